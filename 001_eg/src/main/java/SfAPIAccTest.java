/*
 * Measures login and query response times of the partner SOAP API. The constructor reads the
 * email, password and security_token parameters and logs an error for a blank, "NULL" or "none"
 * user name or password. computeMeasures logs in through apiLogin, which leaves the connection in
 * loginConnection, and times one query over it with sampleQuery. It then always logs out and
 * reports status, login time and query time, in that order.
 */
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.ws.ConnectorConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class SfAPIAccTest extends GenericTest{
	PartnerConnection loginConnection;
	private String username = "";
	private String password = "";
	private String security_token = "";
	public ArrayList ddInstanceList = new ArrayList();
	/**
	 * Validation only logs; the object is still built and computeMeasures still runs with the
	 * rejected values.
	 */
	public SfAPIAccTest(String argument[]){
		super(argument);
		setMeasureCount(measureCount);
		username = getValueForParam("email");
		password =  getValueForParam("password");
		security_token = getValueForParam("security_token");
		if(username == null || username.trim().length() == 0 || username.equalsIgnoreCase("NULL") || username.equalsIgnoreCase("none"))
		{
			logToErrorFile("Error",entity,"User Name is not valid ..");
			return;
		}

		if(password == null || password.trim().length() == 0 || password.equalsIgnoreCase("NULL") || password.equalsIgnoreCase("none"))
		{
			logToErrorFile("Error",entity,"Password is not valid ..");
			return;
		}
	}
	/**
	 * If login fails, loginConnection is not assigned, so the query throws and sampleQuery reports
	 * -5 while status and login time stay 0.
	 */
	public void computeMeasures(Hashtable previousMeasureSet){
		ArrayList metricsBlock = new ArrayList();
		double loginTime = 0.0;
		double status = 0.0;
		double queryTime = 0.0;
		try{
			ArrayList loginResult = apiLogin();
			if(loginResult != null && loginResult.size() > 0){
				loginTime = ((Double)loginResult.get(0)).doubleValue();
				status = ((Double)loginResult.get(1)).doubleValue();
			}
			queryTime = sampleQuery();
		}
		catch(Exception e){
			logToErrorFile("Error",entity,EgInstallInfo.getStackTraceAsString(e));
		}
		finally{
			logout();
		}
		// Status comes first here, while apiLogin's list holds the time first and the status
		// second.
		metricsBlock.add(new Double(status));
		metricsBlock.add(new Double(loginTime));
		metricsBlock.add(new Double(queryTime));
		addNewMeasure(metricsBlock);
	}
	/**
	 * Returns a two-element list: elapsed login seconds, then 1.0 on success or 0.0 on failure; on
	 * failure the time stays 0.
	 */
	private ArrayList apiLogin(){
		int success = 0;
		double webServiceTime = 0;
		ArrayList result = new ArrayList();
		try{
		  // Make a login call
		  Date startTime,endTime;
		  startTime = new Date();
		  ConnectorConfig config = new ConnectorConfig();
		  config.setUsername(username);
		  // The login address is the library's own unless the login_url parameter names another.
		  if(getValueForParam("login_url") != null)
			config.setAuthEndpoint(getValueForParam("login_url"));
		  // A token that is not blank, "NULL" or "none" is appended directly to the password.
		  if(security_token != null && security_token.trim().length() > 0 && ! security_token.equalsIgnoreCase("NULL") &&  ! security_token.equalsIgnoreCase("none") ){
			config.setPassword(password+security_token);
		  }else{
			config.setPassword(password);
		  }
		 loginConnection = Connector.newConnection(config);
		 endTime = new Date();
		 success = 1;
		 if(success != 0){
			// Seconds, e.g. 75.5 s is reported as 75.5.
			webServiceTime = ((endTime.getTime()-startTime.getTime())/1000.0);
		 }
		 else{
			webServiceTime = -5;
		 }
		}catch(Exception e){
			success = 0;
			logToErrorFile("Error",entity,EgInstallInfo.getStackTraceAsString(e));
			logout();
		}
		result.add(new Double(webServiceTime));
		if(success != 0){
			result.add(new Double(1.0));
		}
		else{
			result.add(new Double(0.0));
		}
		return result;
	}
	/**
	 * Seconds for one single-row Contact query, e.g. 250 ms gives 0.25; 0.0 when the result is
	 * null or empty or takes under a millisecond, -5 on any exception.
	 */
	private double sampleQuery(){
		String query = "SELECT FirstName, LastName FROM Contact LIMIT 1";
		double server_rtt = 0.0;
		 try {
			long startTime = System.currentTimeMillis();
		  QueryResult result = loginConnection.query(query);
		  if (result == null || result.getSize() <= 0) {

		  } else {
            long endTime = System.currentTimeMillis();
            if(endTime > startTime){
                server_rtt = (endTime - startTime)/1000.0;
            }
		  }
		 } catch(Exception e) {
            server_rtt = -5;
		 }
		 return server_rtt;
	}
	/**
	 * Errors are logged, not thrown, so this can run from finally without stopping the measures
	 * from being added.
	 */
	private void logout(){
		try{
		  // logout call
		  if(loginConnection != null)
		loginConnection.logout();
		}catch(Exception e){
				logToErrorFile("Error",entity,EgInstallInfo.getStackTraceAsString(e));
		}
	}
	public static void main(String[] args){
		SfAPIAccTest salesforce = new SfAPIAccTest(args);
		salesforce.computeMeasures(new Hashtable());
	}
}
