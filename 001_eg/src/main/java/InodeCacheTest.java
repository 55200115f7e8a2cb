/*
 * Reads the inode cache statistics from kstat each cycle and reports five values: current size,
 * maximum size, hits and misses since the previous cycle, and the hit percentage over those. The
 * last cumulative hit and miss counts are kept in prevCacheHits and prevCacheMisses between calls.
 * The difference values therefore need two successful runs, which main shows by running twice one
 * second apart.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Collects Inode Cache hit/Miss stats
 */

public class InodeCacheTest extends GenericTest {

	public EgUtilities egutil = null;
        private String cmd = "kstat -n inode_cache";
        /**
         * -1 means no usable earlier reading; any failed run resets both to -1.
         */
        private double prevCacheHits = -1;
        private double prevCacheMisses = -1;


        public InodeCacheTest(String args[]) {
                super(args);
		egutil = EgUtilities.createInstance();
		setMeasureCount(5);
        }

	public static void main(String args[]) {
		InodeCacheTest test = new InodeCacheTest(args);
		Hashtable params = new Hashtable();
		test.computeMeasures(params);
		try {
		Thread.currentThread().sleep(1000);
	 	} catch (Exception e) {

		}
		test.computeMeasures(params);
	}

	/**
	 * Returns -5 for text that is not a number, which the hit and miss checks treat as a bad
	 * reading.
	 */
	private double parse(String sVal) {
		double dVal = -5;
		try {
			dVal = Double.parseDouble(sVal);
		} catch (Exception e) {
		}
		return dVal;
	}


        public void computeMeasures(Hashtable params) {
		ArrayList cmdOutput = egutil.getExecOutputLines(cmd);
		// Element 0 of the output is used as the list of text lines; fewer than two elements
		// counts as failure.
		if ( (cmdOutput == null) || (cmdOutput.size() < 2)) {
			System.out.println("Failed to run"+cmd);
			setErrorMessage("InodeCacheTest: Failed to run "+cmd);
			prevCacheHits = -1;
			prevCacheMisses = -1;
			return;
		}
		ArrayList al = (ArrayList)cmdOutput.get(0);
		if ((al == null) || (al.size() == 0)){
			prevCacheHits = -1;
			prevCacheMisses = -1;
			return;
		}
                int sz = al.size();
                StringTokenizer st = null;
		double sizeVal = -1;
		double maxSizeVal = -1;
		double cacheHits = -1;
		double cacheMisses = -1;
		double cacheHitsPerSec = -1;
		double cacheMissesPerSec = -1;
		double hitPercent = -1;

                for (int i=0; i< sz; i++) {
			String str = (String)al.get(i);
			str = str.trim();
			if (str.startsWith("size")) {
				st = new StringTokenizer(str);
				// Only lines of exactly two tokens whose first token is exactly the label count,
				// so a longer label that merely starts with "size" is ignored.
				if ( (st.countTokens() == 2) && (st.nextToken().equals("size")) ) {
					sizeVal = parse(st.nextToken());
				}
			} else if (str.startsWith("maxsize")) {
				st = new StringTokenizer(str);
				if ( (st.countTokens() == 2) && (st.nextToken().equals("maxsize")) ) {
					maxSizeVal = parse(st.nextToken());
				}
			} else if (str.startsWith("hits")) {
				st = new StringTokenizer(str);
				if ( (st.countTokens() == 2) && (st.nextToken().equals("hits")) ) {
					cacheHits = parse(st.nextToken());
					// The difference from the last reading is reported, e.g. 5000 then 5300 gives
					// 300. A drop gives -5, but the new value still becomes the base for the next
					// cycle.
					if (cacheHits < 0) {
						prevCacheHits = -1;
					} else if (prevCacheHits >= 0) {
						cacheHitsPerSec = cacheHits - prevCacheHits;
						if (cacheHitsPerSec < 0) {
							cacheHitsPerSec = -5;
						}
						prevCacheHits = cacheHits;
					} else {
						// A first reading only seeds the base, so the difference stays -1 this
						// cycle.
						prevCacheHits = cacheHits;
					}
				}
			} else if (str.startsWith("misses")) {
				st = new StringTokenizer(str);
				if ( (st.countTokens() == 2) && (st.nextToken().equals("misses")) ) {
					cacheMisses = parse(st.nextToken());
					if (cacheMisses < 0) {
						prevCacheMisses = -1;
					} else if (prevCacheMisses >= 0) {
						cacheMissesPerSec = cacheMisses - prevCacheMisses;
						if (cacheMissesPerSec < 0) {
							cacheMissesPerSec = -5;
						}
						prevCacheMisses = cacheMisses;
					} else {
						prevCacheMisses = cacheMisses;
					}
				}
			} 
		}
		// Set only when both differences are valid: 90 hits and 10 misses give 90, and no lookups
		// at all count as 100.
		hitPercent = -5;
		if ((cacheHitsPerSec >= 0) && (cacheMissesPerSec >=0)) {
			double lookups = cacheHitsPerSec + cacheMissesPerSec;
			if (lookups == 0) {
				hitPercent = 100;
			} else {
				hitPercent = (cacheHitsPerSec *100)/lookups;
			}
		}
		ArrayList dataList = new ArrayList();
		dataList.add(new Double(sizeVal));
		dataList.add(new Double(maxSizeVal));
		dataList.add(new Double(cacheHitsPerSec));
		dataList.add(new Double(cacheMissesPerSec));
		dataList.add(new Double(hitPercent));
		// Order matches setMeasureCount(5): size, maxsize, hit difference, miss difference, hit
		// percent.
		addNewMeasure(dataList);
	}
}
