/*
 * Reads eg_agents.ini under the install directory and gathers each variable whose name contains
 * "EsxMemoryTest", keyed by its second "::" segment. For each gathered value it parses server
 * details, runs vSphereServerValidator2 on them and prints the resulting messages. If nothing is
 * gathered, it prints a notice instead.
 */
import com.eg.IniFile;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class vSphereValidator {

	public static void main(String args[]){
		
		String installLocation = EgInstallInfo.getInstallDir(); 
		String iniPath = installLocation + "/" + "agent" + "/" + "config" + "/" + "eg_agents.ini";
		
		IniFile iniFile = new IniFile(iniPath, true);
		String[] subjects = iniFile.getSubjects();
		
		Hashtable<String, String> ht = new Hashtable<String, String>();
		
		for(String subject : subjects){
			Vector<String> vars = iniFile.getVariables(subject, true);
			Vector<String> values = iniFile.getAllValues(subject);
			
			// Variables and values are paired by position, so the i-th value is taken as belonging
			// to the i-th variable.
			if(vars != null && vars.size() > 0 && values != null && values.size() > 0){
				for(int i = 0; i < vars.size(); i++){
					String var = vars.get(i);
					if(var.indexOf("EsxMemoryTest") > -1){
						String val = values.get(i);
						// "EsxMemoryTest::rpt" gives key "rpt"; a later variable with the same key
						// replaces the earlier value.
						ht.put(var.split("::")[1],val);
					}
				}
			}
		}
		
		
		if(ht != null && ht.size() !=0){
			
				Set<String> set = ht.keySet();
				Iterator<String> i = set.iterator();
				
				
				while(i.hasNext()){
					String rptName = i.next();
					System.out.println("Reporting Name : " + rptName);
					String fullAttrVal = ht.get(rptName);
					
					// Only the second comma-separated field is used, trimmed and split on whitespace runs;
					// "p,x a b c d" gives tokens x, a, b, c, d.
					String[] attrValArr = fullAttrVal.split(",")[1].trim().split("\\s+");
					
					// Half the tokens after the first, rounded down: 5 tokens give (5-1)/2 = 2
					// slots, one per pair the loop below fills.
					String serverDetailsArr[] = new String[(attrValArr.length-1)/2];
					
					int recCnt = 0;
					
					// Tokens after the first one come in pairs, joined as "first:second"
					for(int j = 1 ; j + 1 < attrValArr.length; j+=2){
						serverDetailsArr[recCnt] = attrValArr[j] +":"+attrValArr[j+1];
						recCnt++;
					}
					
					vSphereServerValidator2 esxServerValidator = new vSphereServerValidator2(serverDetailsArr, false);
					
					esxServerValidator.validate();
					
					System.out.println(esxServerValidator.validationMsgs);
					System.out.println("************************************************************************************************");
			}
		} else {
			// Reached when no subject in the file has an EsxMemoryTest variable.
			System.out.println("vSphere components are not managed in this agent.");
		}
		

	}
	
}
