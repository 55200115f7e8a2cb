/*
 * Turns the inherited API access result for this reportingName into an availability measure and a
 * response time measure. collectMeasures fills apiConnectivity_Hash, whose entry holds an Integer
 * HTTP status followed by a Long elapsed time in milliseconds. A 200 status gives availability 100
 * and the time in seconds. Any other status gives 0 and adds a failure line to available_DDlist,
 * which OPShiftApiAccsTest_DD reads after the run.
 */
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

public class OPShiftApiAccsTest extends OpenshiftTestBase {
	
	public ArrayList available_DDlist = new ArrayList();

	public OPShiftApiAccsTest(String[] args){
		super(args);
		setMeasureCount(measureCount);	
		isNewDynamicInfoTest = true;
	}

	public void freeTest(){ 
		available_DDlist = new ArrayList();
	}
	
	public void computeMeasures(Hashtable envParams){
		// Cleared on every run so that a failure line from an earlier cycle is not uploaded again.
		available_DDlist = new ArrayList();
		try{
			// -5 remains for any value that no branch sets, for example responseTime when the
			// status is not 200.
			double availability = -5;	
			double responseTime = -5;
			collectMeasures();
			// With no entry for this reportingName, apiOutput is null and the method returns below
			// without adding a measure.
			if(apiConnectivity_Hash == null || apiConnectivity_Hash.size() == 0 || !apiConnectivity_Hash.containsKey("ApiAccessOutput:"+reportingName)){
				availability = 0;
			}
			
			ArrayList apiOutput = null;
			apiOutput = (ArrayList)apiConnectivity_Hash.get("ApiAccessOutput:"+reportingName);
			if(apiOutput==null || apiOutput.size()<2){
				return;
			}
			Integer httpStatus = (Integer)apiOutput.get(0);
			Long timeTakenInMilliSecs = (Long)apiOutput.get(1);
			// A null status skips both branches, so -5 is reported for both values.
			if(httpStatus != null){
				int statusCode = httpStatus.intValue();
				if(statusCode==HttpURLConnection.HTTP_OK){
					availability = 100;		
					responseTime = timeTakenInMilliSecs.doubleValue();
					// Milliseconds become seconds, so 250 gives 0.25. Zero or negative times are
					// left unchanged.
					if(responseTime>0){
						responseTime = responseTime/1000;
					}
				}else{
					availability = 0;
					available_DDlist.add("Failed : HTTP error code : " + statusCode);
				}
			}
			
			ArrayList measureList = new ArrayList();
			measureList.add(new Double(availability));
			measureList.add(new Double(responseTime));
		
			if(isDebugOn){
				System.out.println("[OPShiftApiAccsTest] reportingName : " +reportingName+ " measureList ==> " + measureList);
			}
			addNewMeasure(measureList);
			
		}catch(Exception e){				
			e.printStackTrace();
		}
	}	
}
