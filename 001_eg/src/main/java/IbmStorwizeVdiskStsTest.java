/*
 * Turns per-volume status rows collected over SSH or rexec into numeric measures and detail text
 * for each volume. computeMeasures asks getVDiskstats for a table holding a "measures" map and a
 * "ddMeasures" map, both keyed by volume id. Each id gets a three-value measure list through
 * addNewMeasure and one joined detail line in vDiskDDHashtable. That table is read later by
 * IbmStorwizeVdiskStsTest_DD, and freeTest swaps in an empty one.
 */
import com.eg.EgLangInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class IbmStorwizeVdiskStsTest extends IbmstorwizeHelper{

	/**
	 * Maps a volume id to a one-element list holding its detail line; public because the detail
	 * class casts the test object and reads this field directly.
	 */
	public Hashtable vDiskDDHashtable = new Hashtable();
	/**
	 * Shared by every instance; while its length is zero the separator has not been loaded yet.
	 */
	private static String fieldSep = new String("");
	private static String lock = new String("x");

	public IbmStorwizeVdiskStsTest(String[] args) {
		super(args);
		needAgentlessDD = true;              //for reporting DD
		isDynamicInfoTest = true;
		// Checked outside the lock to skip locking once loaded, and again inside it so two
		// constructors arriving together fetch the separator only once.
		if( fieldSep.length() == 0 ){
		  synchronized(lock){
		    if( fieldSep.length() == 0 ){
		      fieldSep = new EgTesterInfo("agent").getDDSeparator1();
		    }
		  }
		}
	}

	public void computeMeasures(Hashtable params)  {

		try{
			// Each early return below leaves the cycle with no measures: no target host, a setup
			// that is not agentless, or neither SSH nor rexec chosen.
			if(targetHost == null || targetHost.equals(""))  return;

			if(!meAgentless  )  {
				System.out.println("IbmStorwizeVdiskStsTest  will be executed in agentless mode alone");
				return;
			}

			if(!isSSH && !isRexec)  return;
			

			// Compared in any letter case; a NONE credential logs an error instead of running
			// remote commands.
			if( alpassword.equalsIgnoreCase("none") || aluser.equalsIgnoreCase("NONE")){
				errorMsg = "IbmStorwizeVdiskStsTest is configured in Agentless and os/aluser can't  be NONE for " + targetHost ;
				logToErrorFile("ERROR",entity,errorMsg);
				return;
			}
			
			String cmdExec = "";
			if(isSSH)	cmdExec = "ssh";
			else if(isRexec)	cmdExec = "rexec";
			
			Hashtable measurehash = getVDiskstats(cmdExec);
			
			
			
			if( measurehash == null || measurehash.size() == 0 || measurehash.isEmpty() ){
			   errorMsg = entity + " command output null or size is zero or empty for " + targetHost;	//No I18N
			   logToErrorFile("WARNING :",entity,errorMsg);
			   return;
			}
			

			Hashtable vDiskStatusHash = (Hashtable)measurehash.get("measures");
			Hashtable vDiskDDHash = (Hashtable)measurehash.get("ddMeasures");

			double status           = 0.0;
		 	double used_capacity 	        = -5.0 ;
			double fast_write_state_measure = -5.0;
			ArrayList measures = null;
			ArrayList vDiskIds = null;
 
		 	// The status map's keys drive the loop, and the detail map is looked up by the same
		 	// id.
		 	vDiskIds = new ArrayList(vDiskStatusHash.keySet());
			ArrayList dataArray = null;

			for(int i=0;i<vDiskIds.size();i++)  {

				 status 			= 0.0;
				 used_capacity 	                = -5.0 ;
				 fast_write_state_measure       = -5.0;
				 dataArray 			= (ArrayList)vDiskStatusHash.get(vDiskIds.get(i));

	
			 	 // Row layout: index 0 is the status word, 1 the used capacity, 2 the fast-write
			 	 // state. Matching ignores case, so "Degraded" gives 3.0; any other word gives 4.0
			 	 // and is logged.
			 	 String vstatus			= (String)dataArray.get(0);	
				 if(vstatus.equalsIgnoreCase("offline")) {
					status = 0.0;
				 } else if(vstatus.equalsIgnoreCase("online")) {
					status = 1.0;
				 } else if(vstatus.equalsIgnoreCase("excluded")) {
					status = 2.0;
				 } else if(vstatus.equalsIgnoreCase("degraded")) {
					status = 3.0;
				 } else {
					status = 4.0;
					logToErrorFile("ERROR :"," [ "+reportingName+" ]:[ " + entity + " ] : "," New status  \"" + vstatus + "\" found");
				 }

		 		
		 		 used_capacity 	        = EgLangInfo.getDoubleValue(((String)dataArray.get(1)).trim());
				 fast_write_state_measure = getFastWriteStatusMeasure((String)dataArray.get(2));

		 		 measures = new ArrayList();
				 measures.add(new Double(status));
				 measures.add(new Double(used_capacity));
				 measures.add(new Double(fast_write_state_measure));

				 if(debug)
				 System.out.println(entity+"  Info    :"+vDiskIds.get(i)+"   Measures  :"+measures);
			
				 addNewMeasure((String)vDiskIds.get(i),measures);


				dataArray = (ArrayList)vDiskDDHash.get(vDiskIds.get(i));
		
				// A missing detail row returns from the whole method, so ids later in the key
				// order get neither measures nor detail this cycle.
				if( dataArray == null || dataArray.size() == 0 || dataArray.isEmpty() ){
					 return;
				}

			 	// The detail row needs seven entries, joined in this order from vdisk_name to
			 	// vdisk_number_copies with fieldSep between each pair.
			 	String vdisk_name = (String)dataArray.get(0);
				String vdisk_UID  = (String)dataArray.get(1);
				String mdiskgrp_name = (String)dataArray.get(2);
				String vdisk_size = (String)dataArray.get(3);
				String vdisk_mdisk_location = (String)dataArray.get(4);
				String vdisk_io_group = (String)dataArray.get(5);
				String vdisk_number_copies = (String)dataArray.get(6);

			 	StringBuffer buffer = new StringBuffer();
				buffer.append( vdisk_name + fieldSep + vdisk_UID + fieldSep + mdiskgrp_name  + fieldSep + vdisk_size );
		    	    	buffer.append( fieldSep + vdisk_mdisk_location + fieldSep + vdisk_io_group + fieldSep  + vdisk_number_copies);

	
				String ddText = buffer.toString();
				ArrayList ddlist = new ArrayList();
				ddlist.add(ddText);
				vDiskDDHashtable.put(vDiskIds.get(i),ddlist);			
				if( debug ){
				 	System.out.println( entity + " DD Line   :" + ddText);
				}

			}

		}catch(Exception e){
			// Any exception, such as a row with too few entries, ends the loop; measures already
			// added stay in place.
			System.out.println("Exception occured with IbmStorwizeVdiskStsTest ______");
			e.printStackTrace();
		}

	}

	/**
	 * Maps the state ignoring case: corrupt 1, repairing 2, empty 3, not_empty 4, anything else
	 * -5.
	 */
	private double getFastWriteStatusMeasure(String fastWriteStatus){
		double fast_write_state_measure = -5.0;
		if(fastWriteStatus.equalsIgnoreCase("corrupt")) {
			fast_write_state_measure = 1.0;
		} else if(fastWriteStatus.equalsIgnoreCase("repairing")) {
			fast_write_state_measure = 2.0;
		} else if(fastWriteStatus.equalsIgnoreCase("empty")) {	
			fast_write_state_measure = 3.0;
		} else if(fastWriteStatus.equalsIgnoreCase("not_empty")) {
			fast_write_state_measure = 4.0;
		}
		return fast_write_state_measure;
	}

	/**
	 * Replaces the table, so lines stored before this call are no longer reachable through the
	 * field.
	 */
	public void freeTest() {
		vDiskDDHashtable = new Hashtable();
	}

}
