/*
 * Reports ZFS usage for each file system that is not a clone by running zfs commands and parsing
 * their columns with StringTokenizer. computeMeasures lists file systems once, then for each one
 * gathers space, snapshot, clone, compression and quota figures and hands a fixed-order list of
 * twelve values to addNewMeasure. runCommand and EgUtilities.getCommandOutputLines supply the
 * command output, and convertToGB scales size strings. The three public hashtables collect raw
 * snapshot and clone lines per file system during a run, and freeTest replaces them with empty
 * tables.
 */
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ZFSDiskusageTest extends GenericTest {
	/**
	 * Snapshot lines from the grep, keyed by file system name, for each file system that has at
	 * least one snapshot.
	 */
	public Hashtable ddHash_snap = new Hashtable();
	
	/**
	 * Keyed by file system name; each value holds every clone line from the listing, not only the
	 * clones of that key.
	 */
	public Hashtable ddHash_clone = new Hashtable();
	
	/**
	 * Holds the same snapshot lines as ddHash_snap, but only for file systems whose summed
	 * snapshot size is above zero.
	 */
	public Hashtable ddHash_total_used = new Hashtable();
	
	public ZFSDiskusageTest(String args[]) {
		super(args);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest=true;
			
	}
			
	public void computeMeasures(Hashtable params) {	
		// -5 is the value reported for any figure whose step fails or never runs.
		double snap_count 		= -5;
		double snap_used		= -5;
		double clone_count		= -5;
		double clone_used		= -5;
		double compress_status  = -5;
		double compress_ratio	= -5;
		double quota			= -5;
	
	
		/* Nothing is measured when the agentless flag is set */
		if (meAgentless) {
			// Returns before any command runs, so no measures are added in that mode.
			return;
		}		
		
			try {
				String cmd="/usr/sbin/zfs list -o origin,name";			
				EgUtilities utilObj = EgUtilities.createInstance();
				ArrayList array_of_op=runCommand(cmd);				
				
				if(array_of_op != null && array_of_op.size() > 0) {					
					// Starts at 1 because the first output line is the column header.
					for (int i = 1; i < array_of_op.size(); i++) {
						
						String line =(String) array_of_op.get(i);
						
						if (line == null || line.trim().length() == 0) {
							continue;
						}
						
						/* only file systems without an origin (not clones) */
						if (!line.startsWith("-")) {
							// An origin column of "-" marks a file system that was not cloned from
							// a snapshot; every other line is skipped here.
							continue;
						}
						
						StringTokenizer st = new StringTokenizer(line);
						
						String instanceName = st.nextToken(); /* first column is the origin */
						instanceName = st.nextToken();											  /* second column is the file system name */
						
						if (instanceName==null || instanceName.length() == 0) {
							continue;
						}
						double avail_space		 = 0;
						double used_space		 = 0;
						double	refer_space		 = 0;
						double total_space		 = 0 ;
						double	used_percent	 = 0;
						// Resets the figures for each file system so a failed step cannot report
						// the previous file system's values.
						snap_count = snap_used = clone_count = clone_used = compress_status = compress_ratio = quota = -5;
						
								
						try {
							ArrayList usedSpaceOutput = runCommand("/usr/sbin/zfs list " +instanceName);
							
							if(usedSpaceOutput == null || usedSpaceOutput.size() == 0) {
								// Skips the file system entirely, so no measures are added for it.
								continue;
							}
								 
							if(usedSpaceOutput != null && usedSpaceOutput.size() > 0) {
								// The second line holds the data; tokens after the name are used,
								// avail and refer, in that order.
								String usedLine=(String) usedSpaceOutput.get(1);
								StringTokenizer stTemp = new StringTokenizer(usedLine);
								if(stTemp.countTokens()>=4){
									stTemp.nextToken();
									
									
									used_space		=convertToGB(stTemp.nextToken());

									avail_space		=convertToGB(stTemp.nextToken());

									refer_space		=convertToGB(stTemp.nextToken());

									
								}
							}
														
							// Example: used 2 GB and avail 6 GB give a total of 8 GB and a used
							// percent of 2 / 8 * 100 = 25.
							total_space		= avail_space + used_space;
							
							// Guards the division when both sizes are zero, which would otherwise
							// give NaN.
							if (used_space == 0 && avail_space == 0 ) {
								used_percent =  0;
							}
							else {
								used_percent	= (used_space / total_space) * 100;
							}
							
						}catch(Exception e){
							logToErrorFile("ERROR",entity,"error in executing used Space Cmd");
						}						
						
						/* Fourth: Snapshot space */
						try {
						String snapLine;
						String tmp;
						double snap_size		=0;
						// Matches lines starting with the file system name followed by "@", which
						// is how snapshot names are formed.
						ArrayList snapLines=utilObj.getCommandOutputLines("/usr/sbin/zfs list -t snapshot | grep '^"+instanceName+"@'");
						
						if(snapLines != null && snapLines.size() > 0) {
						
							
						snap_count	= snapLines.size();							
						ddHash_snap.put(instanceName,snapLines);					
							for (int l= 0;l < snapLines.size(); l++) {								
								snapLine=(String)snapLines.get(l);								
								StringTokenizer st1= new StringTokenizer(snapLine);	
								if(st1.countTokens()>=5){
									st1.nextToken();									
									// The second token of a snapshot line is its used size, which
									// is summed across all snapshots.
									tmp=st1.nextToken();
									
									try {
										if((tmp !=null) && !tmp.equals("") && tmp.trim().length() != 0) 
										snap_size=snap_size +convertToGB(tmp);
									} catch(Exception ee) {
										logToErrorFile("ERROR",entity,"Error In converting to gb");
									}
								}
							}
							snap_used=snap_size;
							
							if(snap_used > 0)								
								ddHash_total_used.put(instanceName,snapLines);
								
						 }else{
							 // No matching lines means zero snapshots rather than the -5 default.
							 snap_count=0;
							 snap_used=0;
						 }
						}catch(Exception e){
							logToErrorFile("ERROR",entity,"Error while executing snapshot list command");
						}
						
						/*Fifth: Clone Count and its Used Space*/
						try{
								String cloneLine;								
								String temp;
								double cloneSize=0;								
								int cnt=0;
								ArrayList clist=new ArrayList();
								// Drops lines whose origin is "-", leaving cloned file systems;
								// the header survives the grep, so the loop starts at 1.
								ArrayList list = utilObj.getCommandOutputLines("/usr/sbin/zfs list -o origin,name,used,avail,refer,mountpoint | grep -v '^-'"); 								
								
								if(list != null && list.size() > 0) {									
									for(int j = 1; j < list.size(); j++) {										
										clist.add(list.get(j));
										cloneLine=(String) list.get(j);
										
										StringTokenizer st2= new StringTokenizer(cloneLine);
										String origin=st2.nextToken();															
										StringTokenizer originTokens = new StringTokenizer(origin,"@");
										// An origin such as "pool/fs@snap" gives "pool/fs", which
										// is compared with the current file system name.
										String orgCloneName=originTokens.nextToken();
								
										if(instanceName.equals(orgCloneName)){
											cnt=cnt+1;
											st2.nextToken();
											// Third token is the clone's used column, since the
											// origin and name come first.
											temp=st2.nextToken();																						
											if(temp.equals("") || temp ==null || temp.trim().length() == 0)
											{
												// A blank used value sets the running total to -5,
												// but later matches still add to it.
												cloneSize =-5;
											}	
											else {
												cloneSize=cloneSize +convertToGB(temp);
											}
										}
									}
									ddHash_clone.put(instanceName,clist);							
								}							
								// With no matching clones both figures end at 0, not -5.
								clone_count=cnt;							
								clone_used=cloneSize;								
						}catch(Exception e){							
							logToErrorFile("ERROR",entity,"Error In Executing The clone command");
							e.printStackTrace();
						}
						
						/*Step-6: Compression Status*/
						try {
						 String compressionLine;						
						 String temp;
						
						ArrayList compressionLines=utilObj.getCommandOutputLines("/usr/sbin/zfs get compression "+instanceName);	
						
						if(compressionLines != null && compressionLines.size() > 0) {
							// zfs get prints a header and then one row whose third token is the
							// property value.
							compressionLine=(String)compressionLines.get(1);						
							StringTokenizer st4= new StringTokenizer(compressionLine);														
								st4.nextToken();
								st4.nextToken();
								temp=st4.nextToken();	
								// Only "off" counts as disabled; any other value, such as a named
								// algorithm, reports 1.
								if(temp.equalsIgnoreCase("off"))
								 compress_status=0;							
								else
								 compress_status=1;
						 }
						}catch(Exception e){
							logToErrorFile("ERROR",entity,"Error In Executing The Compression Status command");
						}
							
							
						/*Step-7: Compression Ratio*/
						try {
						String temp;
						double comp_ratio=0;
						
						ArrayList ratioLines=utilObj.getCommandOutputLines("/usr/sbin/zfs get compressratio "+instanceName);	
						
							if(ratioLines != null && ratioLines.size() > 0) {
							String ratioLine=(String)ratioLines.get(1);						
							StringTokenizer st6= new StringTokenizer(ratioLine);														
							st6.nextToken();
							st6.nextToken();
							temp=st6.nextToken();							
							
							if((temp==null) || temp.trim().length() == 0 || temp.equals(""))
							{
								comp_ratio=0;
							}	
							else {
								// Example: "1.50x" gives 1.5; a value without "x" leaves the ratio
								// at 0.
								if (temp.indexOf("x") >= 0) {
									comp_ratio=Double.parseDouble(temp.substring(0,temp.indexOf("x")));
									
								}
									
							}		
							
						}else{
							comp_ratio=0;
						}
							compress_ratio=comp_ratio;
						
						}catch(Exception e){
							logToErrorFile("ERROR",entity,"Error In Executing The Compress Ratio Command");
						}
						
						/*Step-8 Quota*/
						try {
						String quotaLine;						
						String temp;
						ArrayList quotaLines=utilObj.getCommandOutputLines("/usr/sbin/zfs get quota "+instanceName);
						double q=0;
						if(quotaLines != null && quotaLines.size() > 0) {	
							quotaLine=(String)quotaLines.get(1);						
							StringTokenizer st8= new StringTokenizer(quotaLine);														
							st8.nextToken();
							st8.nextToken();
							temp=st8.nextToken();							
							
							if((temp !=null) && temp.trim().length() != 0 && !temp.equals(""))
							{
								try{
									// A quota of "none" has no unit letter, so convertToGB drops
									// its last character, fails to parse the rest and returns 0.
									q=convertToGB(temp);
								}catch(Exception e){
									q=-5;
								}
							}							
							
						}
						// An empty output leaves q at 0, so quota reports 0 rather than -5 in that
						// case.
						quota=q;
						}catch(Exception e){
							logToErrorFile("ERROR",entity,"Error While Executing The Quota Command");
						}							
									
									// The order of these twelve values is the order in which they
									// are handed to addNewMeasure for this file system.
									ArrayList measuresList=new ArrayList();
									
									measuresList.add(new Double(avail_space));
									measuresList.add(new Double(used_space));
									measuresList.add(new Double(refer_space));									
									measuresList.add(new Double(total_space));
									measuresList.add(new Double(used_percent));
									
									measuresList.add(new Double(snap_count));
									measuresList.add(new Double(snap_used));
									
									measuresList.add(new Double(clone_count));
									measuresList.add(new Double(clone_used));
									measuresList.add(new Double(compress_status));
									measuresList.add(new Double(compress_ratio));
									
									measuresList.add(new Double(quota));
									
									
						addNewMeasure(instanceName, measuresList);
						
												
					}
				}
			}catch(Exception ee){
				logToErrorFile("ERROR",entity,"ZFS not found or ZFS not installed");
			}			
		
	}
	/**
	 * Returns only the standard output lines of the command, or null when the zfs binary is
	 * absent, the result does not have exactly two parts, or an exception is thrown.
	 */
	private ArrayList runCommand(String command) {
		ArrayList ar = null;
		
		try {			
			EgUtilities  utilobj = EgUtilities.createInstance();
			String cmd="/usr/sbin/zfs";		
			// Checks for the zfs binary itself, whatever command string was passed.
			if(!(new File(cmd)).exists()){			
				logToErrorFile("ERROR",entity,"zfs not found");			
			}
			else{
				ar = utilobj.getExecOutputLines(command);
				if (ar == null || ar.size() != 2) {
					return null;
				}
	
				// The first part holds output lines and the second holds error lines.
				ArrayList my_lines = (ArrayList) ar.get(0);
				ArrayList my_error_lines = (ArrayList)  ar.get(1);
				ar = my_lines;
			
				if (my_error_lines != null && my_error_lines.size() > 0 ) {
					// Error lines are printed but the output lines are still returned.
					System.out.println("Error Message [ZFSDiskusageTest] Could not Run command " + command + "  Error msg =" + my_error_lines.toString() );
				}
			}		
		}catch(Exception e) {
			ar = null;
		}
		return (ar);   
		}                                          
	/**
	 * Scales a size with a B, K, M, G or T suffix to GB. For example, "512M" gives 512/1024 = 0.5 and
	 * "1T" gives 1024, both before formatValue.
	 */
	private double convertToGB(String sizeValue) {
		
		double convertedValue = 0;
		double fullValue=0;
		int unitIndex=0;
		double GB_DENOM  = 0;
		try {
			
			 sizeValue = sizeValue.trim().toUpperCase();
			
			// Letters are checked in the order K, M, G, T, B, so the first letter found in that
			// order decides the scale.
			if (sizeValue.indexOf("K") >= 0) {
				unitIndex = sizeValue.indexOf("K");
				GB_DENOM  = 1024.0 * 1024;
			} else if (sizeValue.indexOf("M") >= 0) {
				unitIndex = sizeValue.indexOf("M");
				GB_DENOM  = 1024.0;
			} else if (sizeValue.indexOf("G") >= 0) {
				unitIndex = sizeValue.indexOf("G");
				GB_DENOM = 1;
			} else if (sizeValue.indexOf("T") >= 0) {
				unitIndex = sizeValue.indexOf("T");
				// Dividing by 1/1024 multiplies terabytes by 1024.
				GB_DENOM = 1D/1024;
			} else if (sizeValue.indexOf("B") >= 0) {
				unitIndex = sizeValue.indexOf("B");
				GB_DENOM = 1024.0 * 1024 * 1024;
			}
		// With no unit letter, or a letter at index 0, the last character is dropped and the rest
		// is parsed unscaled. Any parse failure returns 0 rather than throwing.
		if (unitIndex > 0) {
		convertedValue = Double.parseDouble(EgDbInfo.formatValue(Double.parseDouble(sizeValue.substring(0,unitIndex))/GB_DENOM));
		}else{
		convertedValue = Double.parseDouble(sizeValue.substring(0,sizeValue.length()-1));
		}
		}catch(Exception e){
			convertedValue =0;
		}
		return convertedValue;
	}

	public void freeTest() {	
		// Replaces the tables because computeMeasures only adds entries, so names no longer listed
		// would otherwise remain.
		ddHash_snap = new Hashtable();	
		ddHash_clone= new Hashtable();
		ddHash_total_used= new Hashtable();
	}
}
