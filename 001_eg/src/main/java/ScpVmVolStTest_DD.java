import java.util.ArrayList;
import java.util.Hashtable;

/**
* 	Class ScpVmVolStTest_DD--->State measurements DD for each  volume
*
*/
public class ScpVmVolStTest_DD extends EgTest_DD {
	boolean uploadStatus=false;
	Hashtable ddHashtable=null;
	String className=this.getClass().getName();

	public    ScpVmVolStTest_DD(String profile) {
		
		super(profile);
		System.out.println("Called : "+className);

	} // end of ScpVmVolStTest_DD constructor

	
	/**
	 * Builds one DD line per inner list stored for the device, then uploads. The return below
	 * skips the upload when there is no data, but an exception while building still reaches the
	 * upload.
	 */
	private void generic_dd(String profile,String instance,String measurement,String db_level,String messages,String strNSProdID,String strNSManID,String strNSAgentID,String strNSTime,EgTest p,String measurementParam )
	{
		try{
			ScpVmVolStTest scpTest =(ScpVmVolStTest) p;
			ArrayList rows = new ArrayList();
			long charSize=0;
			StringBuffer line;

			// Stays "" unless the instance is "+name" without a trailing "*". For example "+sda1"
			// gives "sda1" and the key "sda1_volume_DD"; any other instance is looked up under the
			// bare suffix.
			String strDeviceId=""; 
			

			/**
			* Get the instance name
			*/

			if(instance.startsWith("+") && !instance.endsWith("*"))	
				strDeviceId = instance.substring(1,instance.length());

			System.out.println("doDD : "+instance+" : trying to get the DD for key : "+strDeviceId);
			
			/**
			* Get ArrayList that contains the arraylists from hashtable for the specific device name
			* If this ArrayList is not empty then there is Dynamic DD for this instance
			*/
			if(scpTest!=null)
				rows = (ArrayList)scpTest.hshListDD.get(strDeviceId+measurementParam);
			// Null or empty means no dynamic DD for this device, and nothing is uploaded.
			if(rows==null || rows.size()<1)
				return;
			String fieldText=null;
			String value=null;
			for(int pos = 0;pos<rows.size();pos++){
				line = new StringBuffer();
				ArrayList fields = (ArrayList)rows.get(pos);

				for(int fieldNo=0;fieldNo<fields.size();fieldNo++) {			
					fieldText=(fields.get(fieldNo) == null) ? null : String.valueOf(fields.get(fieldNo));					
					
					// A null element is blank as well, so it becomes "-".
					value=(fieldText == null||fieldText.equals("") || fieldText.trim().length() == 0)?"-":fieldText;						
					// fieldSep goes only between fields: [a, "", c] gives a<sep>-<sep>c.
					if (fieldNo==fields.size()-1)
						line.append(value);								
					else
						line.append(value).append(fieldSep);
									
				}
				System.out.println(className+" strInfo: "+strDeviceId+" fieldname: "+measurementParam+" DD character size:"+charSize+"  "+line.toString());
				addLine(line.toString());
			}

		}catch(Exception e){
			System.out.println("Exception in "+className+measurementParam+":"+e.toString());
			e.printStackTrace();
		}

		// This is a separate try so that rows added before a failure are still uploaded.
		try{
			uploadStatus=uploadResults(profile,instance,measurement,db_level,messages,strNSProdID,strNSManID,strNSAgentID,strNSTime);
	    	System.out.println(className+" uploadStatus: "+uploadStatus);
	    }catch(Exception e){
			logToErrorFile("Error","Exception while uploading "+className);
	    	e.printStackTrace();
	    }

	}
	
	/** To collect Statistics of disk/volume*/

	public void state_dd(String profile,String instance,String measurement,String db_level,String messages,String strNSProdID,String strNSManID,String strNSAgentID,String strNSTime,EgTest p ) 
	{
		generic_dd(profile, instance, measurement, db_level, messages, strNSProdID, strNSManID, strNSAgentID, strNSTime, p,"_volume_DD");
	}

}
