/*
 * Reports local network adapters as configuration measures by running shell commands and parsing
 * their text output. computeMeasures finds sh with "which sh", lists interfaces from "ifconfig -a"
 * through getAdapter, takes one MAC address from arp for the local hostname, and adds one measure
 * row per adapter. getAdapter returns a flat list of name and status pairs that computeMeasures
 * walks two at a time. An empty command result sets the inherited configError flag, and agentless
 * runs skip all of this.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class NwAdapterTest_cf extends GenericTest{
	
	public NwAdapterTest_cf(String[] masterConfig){
	    super(masterConfig);
	    setMeasureCount(4);
        setConfigInfoTestFlag(true);
	}
	
	/**
	 * Returns the command's output lines, trimmed; none if the command cannot be started.
	 */
	private ArrayList getMeasures(String[] cmd){
		Runtime rt = Runtime.getRuntime();
		Process p = null;
		ArrayList aList = new ArrayList();
		try{       
			// If exec fails, the method returns an empty list, and the callers treat that as a
			// configuration error.
			p = rt.exec(cmd);
		}catch(Exception e){
			e.printStackTrace();
			return aList;
		}		
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));		
		String line = null;	
		try{
		// Only standard output is read. Each line is trimmed, so the positions that getAdapter
		// tests count from the first non-blank character.
		while ((line = reader.readLine()) != null){
			line = line.trim();
			aList.add(line);
		}
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if(reader != null){
				try{
					reader.close();
				}catch(Exception e){}
				reader = null;
			}
		}
		return aList;
	}

	private ArrayList getAdapter(String sh){		
		String name = "-";
		String status = "-";
		ArrayList ifconfigLines = getMeasures(new String[]{sh,"-c","ifconfig -a"});
		if(ifconfigLines == null || ifconfigLines.size() == 0){
		    configError = true;
		    return null;
		}
		ArrayList nameList = new ArrayList();
		String line = "";
		int len = ifconfigLines.size();
		for(int i=0; i<len; i++){
		    line = (String)ifconfigLines.get(i);
		    int index = line.indexOf(":");		    
		    name = "-";
		    status = "-";
		    // A line is an interface header only when a colon appears after position 0, before
		    // "flags=". For example, "eth0: flags=4163<UP,RUNNING>" gives "eth0" and "RUNNING".
		    if(index > 0 && line.indexOf("flags=") > index){
		        name = line.substring(0, index);
		        // The status is "RUNNING" only if that word appears after position 0 on the header
		        // line; otherwise it stays "-".
		        index = line.indexOf("RUNNING");
		        if(index > 0){
		            status = "RUNNING";
		        }
		        // Name and status are always added as a pair, which keeps the list at an even
		        // length for computeMeasures' step of two.
		        nameList.add(name);
		        nameList.add(status);
		    }
		}		
		return nameList;
	}
	
	private String getMacAddress(String sh){
		String macAddress = "-";
		// The backticks make the shell substitute the local host name, so only this machine's own
		// ARP entry is looked up.
		ArrayList arpLines = getMeasures(new String[]{sh,"-c","/usr/sbin/arp `hostname`"});
		if(arpLines == null || arpLines.size() == 0){
		    return "-";
		}
		// Only the first line is parsed. For "host (ip) at aa:bb:cc:dd:ee:ff [ether] on eth0", the
		// text after " at " up to the next space gives "aa:bb:cc:dd:ee:ff". Without " at ", the
		// result is "-".
		String arpLine = (String)arpLines.get(0);
		int index = arpLine.indexOf(" at ");		
		if(index > 0){
		    macAddress = arpLine.substring(index+4).trim();
		    index = macAddress.indexOf(" ");
		    if(index > -1){
		        macAddress = macAddress.substring(0,index);
		    }		    
		}else{
		    macAddress = "-";
		}
		return macAddress;
	}
	
	public void computeMeasures(Hashtable envParams){
		if(meAgentless){
			return;
		}
		try{
			// The first line of the output is taken as the shell path that every later command is
			// run with.
			ArrayList al = getMeasures(new String[]{"which","sh"});
			if(al == null || al.size() == 0){
				configError = true;
				return;
			}
			String sh = ((String)al.get(0)).trim();
            al = getAdapter(sh);
            if(al == null || al.size() == 0){
                configError = true;
                return;
            }
            // The MAC address is looked up once and repeated on every adapter's row.
            String macaddress = getMacAddress(sh);
            ArrayList mes = new ArrayList();
            String adapter = "";
            int len = al.size();
            // Steps by two over the name and status pairs. Each row holds the status, the MAC
            // address and "-", and is added under the adapter's name.
            for(int i=0; i<len; i=i+2){
				adapter = (String)al.get(i);
				mes.add(al.get(i+1));
				mes.add(macaddress);
				mes.add("-");
				addNewMeasure(adapter, mes);
				// A new list is created for each row because addNewMeasure receives the list
				// object itself.
				mes = new ArrayList();
			}
		}catch(Exception e){
			e.printStackTrace();
			configError = true;
			return;
		}
		
	}
	
	public static void main(String[] args) throws Exception{
	    Hashtable ht = new Hashtable();
		NwAdapterTest_cf nw = new NwAdapterTest_cf(args);
		nw.computeMeasures(ht);
	}
}
