/*
 * Uploads the detailed diagnosis for the API access test: the first failure line that an
 * OPShiftApiAccsTest run collected is added with addLine and then sent by uploadResults.
 */
import java.util.ArrayList;

public class OPShiftApiAccsTest_DD extends EgTest_DD {

	public boolean uploadStatus = false;

	public OPShiftApiAccsTest_DD(String serverURL){
		super(serverURL);
	}

	public void Availability_dd(String mcUser, String sessID,String sysID,String rptnme_frm_sf,String testName,String grpName,String prop,String grpDes,String key_filter,String frequency,EgTest eg_test){
		try{
			// The cast requires an OPShiftApiAccsTest. Any other type throws, the exception is
			// caught below, and nothing is uploaded.
			OPShiftApiAccsTest test = (OPShiftApiAccsTest) eg_test;	
			ArrayList ddList = test.available_DDlist;
			// The list is empty after a 200 response, so nothing is uploaded in that case.
			if(ddList == null || ddList.size()==0)
				return;
			String outputVal = null;
			// Only the first entry is used, and computeMeasures adds at most one entry per run.
			outputVal = (String)ddList.get(0);
			if(outputVal!=null && outputVal.trim().length()>0){
				outputVal = outputVal.trim();
				addLine(outputVal);
			}
			try{	
				// uploadStatus keeps the result of the last call, and upload exceptions are logged
				// rather than rethrown.
				uploadStatus = uploadResults(mcUser,sessID,rptnme_frm_sf,testName,grpName,prop,grpDes,key_filter,frequency);
				if(uploadStatus){
					return;
				}
			}catch(Exception se1){
				logToErrorFile("Error","Exception while uploading");
			}		
		}catch(Exception e){		
			e.printStackTrace();
		}
	}
		
}
