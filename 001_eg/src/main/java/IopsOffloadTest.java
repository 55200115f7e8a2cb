/*
 * Measures how much read and write traffic is kept off disk by comparing disk I/O counts with NFS
 * I/O counts from the base class. Each call reports three interval ratios, from counter
 * differences since the last call, and three cumulative ratios, from running totals. Those totals
 * persist through a key=value file under the agent logs directory named after reportingName. The
 * constructor loads that file into htDiskIopsValues, and computeMeasures updates the totals and
 * rewrites the file each cycle. Prev_diskIOPs and Prev_nfsIOPs carry the previous raw readings.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

class IopsOffloadTest extends AtlantisILIOBase {

	/**
	 * True until the first computeMeasures call stores a baseline.
	 */
	boolean isFirstime = true;
	/**
	 * Previous raw counters, reads at index 0 and writes at 1; empty until the first cycle
	 * finishes.
	 */
	private ArrayList Prev_diskIOPs = new ArrayList();
	private ArrayList Prev_nfsIOPs  = new ArrayList();
	private DataOutputStream dos    = null;
	private DataInputStream dis     = null;
	private File countersFile       = null;
	private String countersPath     = null;
	/**
	 * Running totals under the keys DiskReads, DiskWrites, NfsReads and NfsWrites, loaded from and
	 * saved to countersFile.
	 */
	private Hashtable htDiskIopsValues =new Hashtable();

	public IopsOffloadTest(String args[]) {
		super(args);

		countersPath = EgInstallInfo.getInstallDir() + "/agent/logs/" + "IopsOffload" + "_" + reportingName +".log";
		countersFile = new File(countersPath);
		readDoubleFromFile();  
		setMeasureCount(measureCount);
	}

	/**
	 * Loads each line as key=value into htDiskIopsValues; a missing file leaves the table empty. A
	 * line without "=" or with a non-numeric value throws, which stops reading at that line while
	 * keys already read stay loaded.
	 */
	private void readDoubleFromFile(){ 

		 try {  
                    if( !countersFile.exists() )  return;
                    dis = new DataInputStream(new FileInputStream(countersFile));
                    String line = null;
                    while( (line = dis.readLine())!= null ){
			 StringTokenizer tokens = new StringTokenizer(line,"=");
                         String key = tokens.nextToken();
                         String value = tokens.nextToken();
			 double dValue=-5;
                         if(value!=null)
                         try{
                              dValue = Double.parseDouble(value.trim());
                         }catch(Exception e) {}
			 htDiskIopsValues.put(key,new Double(value));
                    }
                }catch(Exception e) {
                        e.printStackTrace();
                }finally{
                    // Runs even on failure; when opening failed, dis is null and the resulting
                    // close error is ignored.
                    try { dis.close();}
                    catch(Exception ee) {}
                    dis=null;
                }
	}

	/**
	 * Rewrites the whole file from the table on each call, one line per key such as
	 * DiskReads=1200.0, which readDoubleFromFile parses back.
	 */
	private void writeDoubleToFile(){

		try {
			dos=new DataOutputStream(new FileOutputStream(countersFile));
	
			Enumeration keys = htDiskIopsValues.keys();
			String key;
			Double value = null;
			while( keys.hasMoreElements() ){
				key = (String)keys.nextElement();
				value = (Double)htDiskIopsValues.get(key);
				dos.writeBytes(key + "="+ value);
				dos.writeBytes("\n");
				dos.flush();
			}				
			
                }catch(Exception  e){
                        e.printStackTrace();
                }finally { 
			try { dos.close(); }
			catch(Exception e) {}
			dos=null;
		}
	}

	public void computeMeasures(Hashtable hcategory) {

		// Either list null or empty ends the cycle with no measures and leaves the stored totals
		// and previous readings untouched.
		ArrayList diskIOPs = getIOPSOffLoad();		//get Number of reads and writes to disk
		if(diskIOPs == null || diskIOPs.size() == 0){
			System.out.println(reportingName +
				" [IopsOffloadTest] diskIOPs is =" +diskIOPs+"\t null or empty so return");
			 return ;
		}
		ArrayList nfsIOPs =getNFSIOPSUtilization();	// get Number of reads and writes to nfs
		if(nfsIOPs == null || nfsIOPs.size() == 0){
			System.out.println(reportingName +
				 " [IopsOffloadTest] nfsIOPs is =" +nfsIOPs+"\t null or empty so return");
			return ;
		}

		double diskreads			= -5.0;
		double diskwrites			= -5.0;
		double nfsreads				= -5.0;
		double nfswrites			= -5.0;
		double readOffload			= -5.0;	//offload reads measure: 100 - (reads to disk / reads to nfs * 100)
		double writeOffload			= -5.0;	//offload writes measure: 100 - (writes to disk / writes to nfs * 100)
		double totOffload			= -5.0;	//offload total measure over reads and writes
		double cumulative_writeOffload		= -5.0;	//(cumulative)offload writes 
		double cumulative_readOffload		= -5.0;	//(cumulative)offload reads
		double cumulative_TotOffload		= -5.0; //(cumulative)offload total

		 
		// Index 0 is taken as reads and 1 as writes; a shorter list leaves the -5 defaults.
		if(diskIOPs != null && diskIOPs.size() >= 2) {
			diskreads		= ((Double)diskIOPs.get(0)).doubleValue();
			diskwrites		= ((Double)diskIOPs.get(1)).doubleValue();
		}

		if(nfsIOPs != null && nfsIOPs.size() >= 2) {
			nfsreads 		= ((Double)nfsIOPs.get(0)).doubleValue();
			nfswrites		= ((Double)nfsIOPs.get(1)).doubleValue();
		} 

		// When a live counter is below last cycle's reading (or the saved total, with no reading yet),
		// it was reset and the saved total is added; else the saved total grows by the difference. For
		// example, saved 1000 after a reading of 1000 and current 200 give 1200, then 250 gives 1250,
		// so cumulative ratios keep growing across counter resets.
		if( !firstTime ){ 
			// Totals from the file or the previous cycle; a missing key leaves that counter at its
			// raw current value.
			Double ddiskreads	   = (Double)htDiskIopsValues.get("DiskReads");	
			Double ddiskwrites 	   = (Double)htDiskIopsValues.get("DiskWrites");
			Double dnfsreads	   = (Double)htDiskIopsValues.get("NfsReads");
			Double dnfswrites	   = (Double)htDiskIopsValues.get("NfsWrites");

			try{ 
				if(ddiskreads!=null){
					double saved= ddiskreads.doubleValue();
					double previous = Prev_diskIOPs.size() >= 2 ? ((Double)Prev_diskIOPs.get(0)).doubleValue() : saved;	// last cycle's reading
					if(isDebugOn) System.out.println(reportingName+" [IopsOffloadTest] diskReadValue = "+saved+"\tcurr_diskreads ="+diskreads);
			    		// A negative value marks an unusable reading, so the raw value is kept and
			    		// the total is not advanced.
			    		if( (saved>=0) && (diskreads>=0) ){
						diskreads = saved + diskreads - (diskreads<previous ? 0 : previous);	
				    	}
				}

				if(ddiskwrites!=null){
				 	double saved= ddiskwrites.doubleValue();
				 	double previous = Prev_diskIOPs.size() >= 2 ? ((Double)Prev_diskIOPs.get(1)).doubleValue() : saved;	// last cycle's reading
					if(isDebugOn) System.out.println(reportingName+" [IopsOffloadTest] diskWriteValue = "+saved+"\tcurr_diskWrites ="+diskwrites);
			    		if( (saved>=0) && (diskwrites>=0) ){
						diskwrites = saved + diskwrites - (diskwrites<previous ? 0 : previous);
				    	}
				} 
				if(dnfsreads!=null){
					double saved= dnfsreads.doubleValue(); 
					double previous = Prev_nfsIOPs.size() >= 2 ? ((Double)Prev_nfsIOPs.get(0)).doubleValue() : saved;	// last cycle's reading
				    	if(isDebugOn) System.out.println(reportingName + " [IopsOffloadTest] nfsReadValue = "+saved+"\tcurr_nfsreads ="+nfsreads);
					if( (saved>=0) && (nfsreads>=0) ){
						nfsreads = saved + nfsreads - (nfsreads<previous ? 0 : previous);
				    	}
				}

			    	if(dnfswrites!=null){
					double saved = dnfswrites.doubleValue();
					double previous = Prev_nfsIOPs.size() >= 2 ? ((Double)Prev_nfsIOPs.get(1)).doubleValue() : saved;	// last cycle's reading
					if(isDebugOn) System.out.println(reportingName + " [IopsOffloadTest] nfsWriteValue = "+saved+"\tcurr_nfswrites ="+nfswrites);
			    		if( (saved>=0) && (nfswrites>=0) ){
						nfswrites = saved + nfswrites - (nfswrites<previous ? 0 : previous);
				    	}
				}
			}catch(Exception e)  {}
		}

		// Cumulative read offload is the share of NFS reads that did not reach disk: totals of 300
		// disk and 1200 NFS give 100 - 25 = 75. Zero disk reads give 100. Zero NFS reads with disk
		// reads above zero give an infinite ratio, and the clamp below turns the result into 0.
		if (diskreads >= 0 && nfsreads >=0) {

			double ratio = 0;				
			try{
			 	ratio = diskreads == 0 ? 0 : diskreads/nfsreads;
			}catch(Exception e){ratio=0;}

			cumulative_readOffload = 100 - ( ratio*100);	
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] cumulativeReadOffload ="+cumulative_readOffload );
			// More disk than NFS traffic would give a negative share, so it is reported as 0.
			if (cumulative_readOffload < 0) { 
				cumulative_readOffload = 0;
			}	
		}
		if(diskwrites >=0 && nfswrites >=0 ) {
 				
			double ratio = 0;				
			try{
			 	ratio = diskwrites == 0 ? 0 : diskwrites/nfswrites;
			}catch(Exception e){ ratio=0; }
			
			cumulative_writeOffload = 100 - (ratio*100);
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] cumulativeWriteOffload ="+cumulative_writeOffload );
			if(cumulative_writeOffload < 0) {
				cumulative_writeOffload = 0;
			}
		}

		// The total uses the summed reads and writes, so it is weighted by volume rather than
		// averaging the two ratios.
		if(diskreads >=0 && nfsreads >=0 && diskwrites >=0 && nfswrites >=0 )  {
			
			double diskTotal = diskreads + diskwrites;
			double nfsTotal = nfsreads  + nfswrites;
			double ratio  = -5.0;				
			try{
			 	ratio = diskTotal == 0 ? 0 : diskTotal/nfsTotal;
			}catch(Exception e){ratio=0;}
			
			cumulative_TotOffload = 100 - (ratio*100); 
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] cumulativeTotOffload ="+cumulative_TotOffload );
			if(cumulative_TotOffload < 0 ) {
				cumulative_TotOffload = 0;	
			}
		}
		
		// The first call has no previous readings, so it reports -5 for the three interval ratios.
		// It stores the current lists as the baseline and saves the totals before returning.
		if (isFirstime) {
			ArrayList measureList = new ArrayList();
			measureList.add(new Double(-5.0));				
			measureList.add(new Double(-5.0));				
			measureList.add(new Double(-5.0));				
			measureList.add(new Double(cumulative_readOffload));			//offloadReads
			measureList.add(new Double(cumulative_writeOffload));			//offloadWrites
			measureList.add(new Double(cumulative_TotOffload));
			addNewMeasure(measureList);
			Prev_diskIOPs = diskIOPs;
			Prev_nfsIOPs = nfsIOPs;
			htDiskIopsValues.put("DiskReads",new Double(diskreads));
			htDiskIopsValues.put("DiskWrites",new Double(diskwrites));
			htDiskIopsValues.put("NfsReads",new Double(nfsreads));
			htDiskIopsValues.put("NfsWrites",new Double(nfswrites));
			writeDoubleToFile();
			isFirstime = false;
			return;
		}
		
		double prev_diskreads			= -5.0;
		double prev_diskwrites			= -5.0;
		double prev_nfsreads			= -5.0;
		double prev_nfswrites			= -5.0;

		double diskreadsDelta             	= -5.0;
		double diskwritesDelta            	= -5.0;
		double nfsreadsDelta              	= -5.0;
		double nfswritesDelta             	= -5.0;

		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] diskIOPs ="+diskIOPs);
		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] Prev_diskIOPs ="+Prev_diskIOPs);
		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] nfsIOPs ="+nfsIOPs );
		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] Prev_nfsIOPs ="+Prev_nfsIOPs);

		// A missing baseline leaves the previous values at -5, which keeps the matching
		// differences and ratios at -5.
		if (Prev_diskIOPs != null && Prev_diskIOPs.size() >= 2) {
			prev_diskreads		= ((Double)Prev_diskIOPs.get(0)).doubleValue();
			prev_diskwrites		= ((Double)Prev_diskIOPs.get(1)).doubleValue();
		}
		if (Prev_nfsIOPs != null && Prev_nfsIOPs.size() >= 2)  {
			prev_nfsreads		= ((Double)Prev_nfsIOPs.get(0)).doubleValue();
			prev_nfswrites		= ((Double)Prev_nfsIOPs.get(1)).doubleValue();
		}
		// Differences use the raw current counters, not the accumulated totals; the totals only
		// gate them by being non-negative. A counter that dropped gives a negative difference, so
		// that interval ratio stays -5.
		if (diskreads >= 0 && prev_diskreads >=0)
			diskreadsDelta     = ((Double)diskIOPs.get(0)).doubleValue() - prev_diskreads;
		if ( diskwrites >= 0 && prev_diskwrites >=0)
			diskwritesDelta    = ((Double)diskIOPs.get(1)).doubleValue() - prev_diskwrites;
		if ( nfsreads >= 0 && prev_nfsreads >=0)
			nfsreadsDelta      = ((Double)nfsIOPs.get(0)).doubleValue() - prev_nfsreads;
		if (  nfswrites >= 0 &&  prev_nfswrites >=0)  
			nfswritesDelta     = ((Double)nfsIOPs.get(1)).doubleValue() - prev_nfswrites;
	
		if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] diskreads ="+diskreadsDelta+"\tnfsreads ="+nfsreadsDelta );
		if(isDebugOn)   System.out.println(reportingName+" [IopsOffloadTest] diskWrites ="+diskwritesDelta+"\tnfswrites ="+nfswritesDelta );

		// For example, disk reads from 100 to 160 and NFS reads from 200 to 440 give 60/240 =
		// 0.25, a read offload of 75.
		if (diskreadsDelta >= 0 && nfsreadsDelta >=0) {

			double ratio = 0;				
			try{
			 	ratio = diskreadsDelta == 0 ? 0 : diskreadsDelta/nfsreadsDelta;
			}catch(Exception e){ratio=0;}

			readOffload = 100 - ( ratio*100);	
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] readOffload ="+readOffload );
			if (readOffload < 0) { 
				readOffload = 0;
			}	
		}
		if(diskwritesDelta >=0 && nfswritesDelta >=0 ) {
 				
			double ratio = 0;				
			try{
			 	ratio = diskwritesDelta == 0 ? 0 : diskwritesDelta/nfswritesDelta;
			}catch(Exception e){ ratio=0; }
			
			writeOffload = 100 - (ratio*100);
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] writeOffload ="+writeOffload );
			if(writeOffload < 0) {
				writeOffload = 0;
			}
		}

		if(diskreadsDelta >=0 && nfsreadsDelta >=0 && diskwritesDelta >=0 && nfswritesDelta >=0 )  {
			
			double diskTotal = diskreadsDelta + diskwritesDelta;
			double nfsTotal = nfsreadsDelta  + nfswritesDelta;
			double ratio  = -5.0;				
			try{
			 	ratio = diskTotal == 0 ? 0 : diskTotal/nfsTotal;
			}catch(Exception e){ratio=0;}
			
			totOffload = 100 - (ratio*100); 
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] totalOffload ="+totOffload );
			if(totOffload < 0 ) {
				totOffload = 0;	
			}
		}
		// Stored after the ratios so the next call measures from this reading.
		Prev_diskIOPs = diskIOPs;
		Prev_nfsIOPs = nfsIOPs ;
		
		// Order: interval read, write and total, then cumulative read, write and total.
		ArrayList measureList = new ArrayList();
		measureList.add(new Double(readOffload));				
		measureList.add(new Double(writeOffload));				
		measureList.add(new Double(totOffload));				
		measureList.add(new Double(cumulative_readOffload));			//offloadReads
		measureList.add(new Double(cumulative_writeOffload));			//offloadWrites
		measureList.add(new Double(cumulative_TotOffload));

		if(isDebugOn) System.out.println(reportingName+" [IopsOffloadTest] measureList ="+measureList); 
		addNewMeasure(measureList);
		// Saved every cycle so a restart continues the cumulative totals from this point.
		htDiskIopsValues.put("DiskReads",new Double(diskreads));
		htDiskIopsValues.put("DiskWrites",new Double(diskwrites));
		htDiskIopsValues.put("NfsReads",new Double(nfsreads));
		htDiskIopsValues.put("NfsWrites",new Double(nfswrites));
		writeDoubleToFile();

	}
	/**
	 * Runs one cycle with debug output off; on a new instance that cycle can reach only the
	 * first-call branch.
	 */
	public static void main(String[] args){
		IopsOffloadTest test = new IopsOffloadTest(args);

	test.isDebugOn = false;
		test.computeMeasures(new Hashtable());
	}
}
