import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Reports how much I/O is offloaded from disk: 100 minus disk I/O as a percentage of NFS I/O, both
 * per interval and cumulative.
 */
class IopsOffloadTest extends AtlantisILIOBase {

	boolean isFirstime = true;
	private ArrayList Prev_diskIOPs = new ArrayList();
	private ArrayList Prev_nfsIOPs  = new ArrayList();
	private DataOutputStream dos    = null;
	private DataInputStream dis     = null;
	private File f1                 = null;
	private String installdir       = null;
	private Hashtable htDiskIopsValues =new Hashtable();

	public IopsOffloadTest(String args[]) {
		super(args);

		// Counters survive agent restarts in a per-reportingName file of "name=value" lines.
		installdir = EgInstallInfo.getInstallDir() + "/agent/logs/" + "IopsOffload" + "_" + reportingName +".log";
		f1 = new File(installdir);
		readDoubleFromFile();  
		setMeasureCount(measureCount);
	}

	/**
	 * Loads the counters saved by the last cycle. A missing file leaves the table empty.
	 */
	private void readDoubleFromFile(){ 

		 try {  
                    if( !f1.exists() )  return;
                    dis = new DataInputStream(new FileInputStream(f1));
                    String info = null;
                    while( (info = dis.readLine())!= null ){
			 StringTokenizer sz = new StringTokenizer(info,"=");
                         String diskValue = sz.nextToken();
                         String value1 = sz.nextToken();
			 double dValue1=-5;
                         if(value1!=null)
                         try{
                              dValue1 = Double.parseDouble(value1.trim());
                         }catch(Exception e) {}
			 htDiskIopsValues.put(diskValue,new Double(value1));
                    }
                }catch(Exception e) {
                        e.printStackTrace();
                }finally{
                    try { dis.close();}
                    catch(Exception ee) {}
                    dis=null;
                }
	}

	/**
	 * Rewrites the whole file each time, with one "key=value" line per counter.
	 */
	private void writeDoubleToFile(){

		try {
			dos=new DataOutputStream(new FileOutputStream(f1));
	
			Enumeration keys = htDiskIopsValues.keys();
			String val1;
			Double val = null;
			while( keys.hasMoreElements() ){
				val1 = (String)keys.nextElement();
				val = (Double)htDiskIopsValues.get(val1);
				String s1 =	val1 + "="+ val;
				dos.writeBytes(s1);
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

		 
		// Index 0 is reads and index 1 is writes in both lists. A shorter list leaves that pair at
		// -5.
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
			Double ddiskreads	   = (Double)htDiskIopsValues.get("DiskReads");	
			Double ddiskwrites 	   = (Double)htDiskIopsValues.get("DiskWrites");
			Double dnfsreads	   = (Double)htDiskIopsValues.get("NfsReads");
			Double dnfswrites	   = (Double)htDiskIopsValues.get("NfsWrites");

			try{ 
				if(ddiskreads!=null){
					double d1= ddiskreads.doubleValue();
					double p1 = Prev_diskIOPs.size() >= 2 ? ((Double)Prev_diskIOPs.get(0)).doubleValue() : d1;	// last cycle's reading
					if(isDebugOn) System.out.println(reportingName+" [IopsOffloadTest] diskReadValue = "+d1+"\tcurr_diskreads ="+diskreads);
			    		if( (d1>=0) && (diskreads>=0) ){
						diskreads = d1 + diskreads - (diskreads<p1 ? 0 : p1);	
				    	}
				}

				if(ddiskwrites!=null){
				 	double d2= ddiskwrites.doubleValue();
				 	double p2 = Prev_diskIOPs.size() >= 2 ? ((Double)Prev_diskIOPs.get(1)).doubleValue() : d2;	// last cycle's reading
					if(isDebugOn) System.out.println(reportingName+" [IopsOffloadTest] diskWriteValue = "+d2+"\tcurr_diskWrites ="+diskwrites);
			    		if( (d2>=0) && (diskwrites>=0) ){
						diskwrites = d2 + diskwrites - (diskwrites<p2 ? 0 : p2);
				    	}
				} 
				if(dnfsreads!=null){
					double d3= dnfsreads.doubleValue(); 
					double p3 = Prev_nfsIOPs.size() >= 2 ? ((Double)Prev_nfsIOPs.get(0)).doubleValue() : d3;	// last cycle's reading
				    	if(isDebugOn) System.out.println(reportingName + " [IopsOffloadTest] nfsReadValue = "+d3+"\tcurr_nfsreads ="+nfsreads);
					if( (d3>=0) && (nfsreads>=0) ){
						nfsreads = d3 + nfsreads - (nfsreads<p3 ? 0 : p3);
				    	}
				}

			    	if(dnfswrites!=null){
					double d4 = dnfswrites.doubleValue();
					double p4 = Prev_nfsIOPs.size() >= 2 ? ((Double)Prev_nfsIOPs.get(1)).doubleValue() : d4;	// last cycle's reading
					if(isDebugOn) System.out.println(reportingName + " [IopsOffloadTest] nfsWriteValue = "+d4+"\tcurr_nfswrites ="+nfswrites);
			    		if( (d4>=0) && (nfswrites>=0) ){
						nfswrites = d4 + nfswrites - (nfswrites<p4 ? 0 : p4);
				    	}
				}
			}catch(Exception e)  {}
		}

		// Cumulative read offload: 20 disk reads against 100 NFS reads give 100 - 20 = 80. More
		// disk than NFS reads would go negative and is floored at 0.
		if (diskreads >= 0 && nfsreads >=0) {

			double tmpval = 0;				
			try{
			 	tmpval = diskreads == 0 ? 0 : diskreads/nfsreads;
			}catch(Exception e){tmpval=0;}

			cumulative_readOffload = 100 - ( tmpval*100);	
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] cumulativeReadOffload ="+cumulative_readOffload );
			if (cumulative_readOffload < 0) { 
				cumulative_readOffload = 0;
			}	
		}
		if(diskwrites >=0 && nfswrites >=0 ) {
 				
			double tmpVal = 0;				
			try{
			 	tmpVal = diskwrites == 0 ? 0 : diskwrites/nfswrites;
			}catch(Exception e){ tmpVal=0; }
			
			cumulative_writeOffload = 100 - (tmpVal*100);
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] cumulativeWriteOffload ="+cumulative_writeOffload );
			if(cumulative_writeOffload < 0) {
				cumulative_writeOffload = 0;
			}
		}

		// Total combines reads and writes before dividing, e.g. (20+30)/(100+100) = 25% gives 75.
		if(diskreads >=0 && nfsreads >=0 && diskwrites >=0 && nfswrites >=0 )  {
			
			double tmpval1 = diskreads + diskwrites;
			double tmpval2 = nfsreads  + nfswrites;
			double tmpVal  = -5.0;				
			try{
			 	tmpVal = tmpval1 == 0 ? 0 : tmpval1/tmpval2;
			}catch(Exception e){tmpVal=0;}
			
			cumulative_TotOffload = 100 - (tmpVal*100); 
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] cumulativeTotOffload ="+cumulative_TotOffload );
			if(cumulative_TotOffload < 0 ) {
				cumulative_TotOffload = 0;	
			}
		}
		
		// There is no previous sample in memory yet, so the three interval measures report -5
		// while the cumulative ones are real. Counters are still saved for the next start.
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

		double diskreadsPersec             	= -5.0;
		double diskwritesPersec            	= -5.0;
		double nfsreadsPersec              	= -5.0;
		double nfswritesPersec             	= -5.0;

		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] diskIOPs ="+diskIOPs);
		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] Prev_diskIOPs ="+Prev_diskIOPs);
		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] nfsIOPs ="+nfsIOPs );
		if(isDebugOn)	System.out.println(reportingName+" [IopsOffloadTest] Prev_nfsIOPs ="+Prev_nfsIOPs);

		// The previous lists hold the last cycle's readings as returned, before any saved-total
		// adjustment.
		if (Prev_diskIOPs != null && Prev_diskIOPs.size() >= 2) {
			prev_diskreads		= ((Double)Prev_diskIOPs.get(0)).doubleValue();
			prev_diskwrites		= ((Double)Prev_diskIOPs.get(1)).doubleValue();
		}
		if (Prev_nfsIOPs != null && Prev_nfsIOPs.size() >= 2)  {
			prev_nfsreads		= ((Double)Prev_nfsIOPs.get(0)).doubleValue();
			prev_nfswrites		= ((Double)Prev_nfsIOPs.get(1)).doubleValue();
		}
		// Interval counts are plain differences. A value below the previous one gives a negative
		// count, which skips the matching offload calculation and leaves it at -5.
		if (diskreads >= 0 && prev_diskreads >=0)
			diskreadsPersec     = ((Double)diskIOPs.get(0)).doubleValue() - prev_diskreads;
		if ( diskwrites >= 0 && prev_diskwrites >=0)
			diskwritesPersec    = ((Double)diskIOPs.get(1)).doubleValue() - prev_diskwrites;
		if ( nfsreads >= 0 && prev_nfsreads >=0)
			nfsreadsPersec      = ((Double)nfsIOPs.get(0)).doubleValue() - prev_nfsreads;
		if (  nfswrites >= 0 &&  prev_nfswrites >=0)  
			nfswritesPersec     = ((Double)nfsIOPs.get(1)).doubleValue() - prev_nfswrites;
	
		if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] diskreads ="+diskreadsPersec+"\tnfsreads ="+nfsreadsPersec );
		if(isDebugOn)   System.out.println(reportingName+" [IopsOffloadTest] diskWrites ="+diskwritesPersec+"\tnfswrites ="+nfswritesPersec );

		if (diskreadsPersec >= 0 && nfsreadsPersec >=0) {

			double tmpval = 0;				
			try{
			 	tmpval = diskreadsPersec == 0 ? 0 : diskreadsPersec/nfsreadsPersec;
			}catch(Exception e){tmpval=0;}

			readOffload = 100 - ( tmpval*100);	
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] readOffload ="+readOffload );
			if (readOffload < 0) { 
				readOffload = 0;
			}	
		}
		if(diskwritesPersec >=0 && nfswritesPersec >=0 ) {
 				
			double tmpVal = 0;				
			try{
			 	tmpVal = diskwritesPersec == 0 ? 0 : diskwritesPersec/nfswritesPersec;
			}catch(Exception e){ tmpVal=0; }
			
			writeOffload = 100 - (tmpVal*100);
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] writeOffload ="+writeOffload );
			if(writeOffload < 0) {
				writeOffload = 0;
			}
		}

		if(diskreadsPersec >=0 && nfsreadsPersec >=0 && diskwritesPersec >=0 && nfswritesPersec >=0 )  {
			
			double tmpval1 = diskreadsPersec + diskwritesPersec;
			double tmpval2 = nfsreadsPersec  + nfswritesPersec;
			double tmpVal  = -5.0;				
			try{
			 	tmpVal = tmpval1 == 0 ? 0 : tmpval1/tmpval2;
			}catch(Exception e){tmpVal=0;}
			
			totOffload = 100 - (tmpVal*100); 
			if(isDebugOn) 	System.out.println(reportingName+" [IopsOffloadTest] totalOffload ="+totOffload );
			if(totOffload < 0 ) {
				totOffload = 0;	
			}
		}
		// This must come after the interval math, which reads the old lists.
		Prev_diskIOPs = diskIOPs;
		Prev_nfsIOPs = nfsIOPs ;
		
		// Order is read, write and total interval offload, then the three cumulative ones.
		ArrayList measureList = new ArrayList();
		measureList.add(new Double(readOffload));				
		measureList.add(new Double(writeOffload));				
		measureList.add(new Double(totOffload));				
		measureList.add(new Double(cumulative_readOffload));			//offloadReads
		measureList.add(new Double(cumulative_writeOffload));			//offloadWrites
		measureList.add(new Double(cumulative_TotOffload));

		if(isDebugOn) System.out.println(reportingName+" [IopsOffloadTest] measureList ="+measureList); 
		addNewMeasure(measureList);
		// Saved after reporting so the next cycle, or the next agent start, continues the
		// cumulative counts.
		htDiskIopsValues.put("DiskReads",new Double(diskreads));
		htDiskIopsValues.put("DiskWrites",new Double(diskwrites));
		htDiskIopsValues.put("NfsReads",new Double(nfsreads));
		htDiskIopsValues.put("NfsWrites",new Double(nfswrites));
		writeDoubleToFile();

	}
	public static void main(String[] args){
		IopsOffloadTest obj = new IopsOffloadTest(args);

	obj.isDebugOn = false;
		Hashtable hcategory= new Hashtable();
		obj.computeMeasures(hcategory);
	}
}
