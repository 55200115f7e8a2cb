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
		// Cleared on every run so that an old error is not uploaded again.
		available_DDlist = new ArrayList();
		try{
			double val = -5;	
			double buff = -5;
			collectMeasures();
			// With no entry for this reportingName, l is null and the method returns below without
			// adding a measure.
			if(apiConnectivity_Hash == null || apiConnectivity_Hash.size() == 0 || !apiConnectivity_Hash.containsKey("ApiAccessOutput:"+reportingName)){
				val = 0;
			}
			
			ArrayList l = null;
			l = (ArrayList)apiConnectivity_Hash.get("ApiAccessOutput:"+reportingName);
			// Index 0 must hold the HTTP status and index 1 the elapsed milliseconds.
			if(l==null || l.size()<2){
				return;
			}
			Integer httpStatus = (Integer)l.get(0);
			Long timeTakenInMilliSecs = (Long)l.get(1);
			if(httpStatus != null){
				int tmpVal = httpStatus.intValue();
				if(tmpVal==HttpURLConnection.HTTP_OK){
					val = 100;		
					buff = timeTakenInMilliSecs.doubleValue();
					if(buff>0){
						// Milliseconds become seconds, e.g. 2500 gives 2.5. Zero or negative
						// values are kept as they are.
						buff = buff/1000;
					}
				}else{
					// A non-200 status gives availability 0, leaves the time at -5, and keeps the
					// error text for detailed diagnosis.
					val = 0;
					String errorMsg = "Failed : HTTP error code : " + tmpVal;
					available_DDlist.add(errorMsg);
				}
			}
			
			ArrayList measureList = new ArrayList();
			measureList.add(new Double(val));
			measureList.add(new Double(buff));
		
			if(isDebugOn){
				System.out.println("[OPShiftApiAccsTest] reportingName : " +reportingName+ " measureList ==> " + measureList);
			}
			addNewMeasure(measureList);
			
		}catch(Exception e){				
			e.printStackTrace();
		}
	}	
}
