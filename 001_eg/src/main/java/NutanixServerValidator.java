/*
 * Checks whether a cluster management server's REST gateway can be reached with the configured
 * credentials, and records the outcome as three label and result messages. The constructor parses
 * "-key:value" arguments into the public fields, decrypting both password arguments, and then
 * calls validate, so all checking happens during construction. validate calls getConnection, which
 * sends one authenticated GET for the clusters resource and keeps the open connection in the
 * shared connection field that disconnect closes. When that request fails, validate probes the
 * host and then the web port to pick which messages to record. getValidationMsgs returns the list
 * afterwards.
 */
import com.eg.EgSSL;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;

class NutanixServerValidator  extends EgServerValidator{

	/**
	 * getConnection stores each opened connection here so that disconnect can close it on every
	 * exit path, whether the request succeeded or failed.
	 */
	public java.net.HttpURLConnection connection = null;
	public String reportingName = "";
	public String test = "";
	public String host="";
	public String port = "";
	public String webport = "";
	public String PrismUser = "";
	public String PrismPassword = "";
	public String domain = "";
	public String isAgentLess = "";
	public boolean isSSL = false;
	public String alMode = "";
	public String alUser = "";
	public String alPassword = "";
	public String sshPort = "";
	public String validationErrorMessage = "";
	/**
	 * Each request URL is the scheme, the address, the web port, this prefix and a resource name;
	 * getConnection appends "clusters".
	 */
	public String prefix = "/PrismGateway/services/rest/v1/";
	/**
	 * Each entry is a label and a result joined by "$#$", and validate adds exactly three. The
	 * list stays null until the constructor's parsing loop has finished.
	 */
	public ArrayList validationMsgs = null;

	public NutanixServerValidator(String[] masterConfig, Boolean isStandAlone){
		super(masterConfig);
		String key ="";
		String value="";
		String arg="";
		if(masterConfig!=null && masterConfig.length>0){
			for(int i=0;i<masterConfig.length;i++){
				arg=masterConfig[i];
				// The key is the text before the first colon and the value is everything after it,
				// so "-host:a:b" gives key "-host" and value "a:b". Only the key is trimmed. An
				// argument with no colon makes indexOf return -1, and substring then throws.
				key=arg.substring(0,arg.indexOf(":"));
				value=arg.substring(arg.indexOf(":")+1);
				key=key.trim();
				if(key!=null && key.equalsIgnoreCase("-host")) {
					host=value;
				} else if(key!=null && key.equalsIgnoreCase("-port")) {
					port=value;
				} else if(key!=null && key.equalsIgnoreCase("-webport")) {
					webport=value;
				} else if(key!=null && key.equalsIgnoreCase("-ssl")) {
					// Only "true" or "yes", in any case, turns SSL on; any other value, including
					// an empty one, turns it off.
					if((value!=null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")))) {
						isSSL=true;
					}else {
						isSSL=false;
					}
				}else if(key!=null && key.equalsIgnoreCase("-rptname")) {
					reportingName=value;
				}else if(key!=null && key.equalsIgnoreCase("-test")) {
					test=value;
				}else if(key!=null && key.equalsIgnoreCase("-Prism_IP")) {
					// vCenterIp is inherited. A usable value here takes precedence over -host when
					// getConnection builds the URL.
					vCenterIp=value;
				}else if(key!=null && (key.equalsIgnoreCase("-Prism_user") || key.equalsIgnoreCase("-Nutanix_prism_user"))) {
					PrismUser=value;
				}else if(key!=null && (key.equalsIgnoreCase("-Prism_password") || key.equalsIgnoreCase("-Nutanix_prism_password"))) {
					// The decrypted text is cut at the first "~EG~", so nothing from that marker
					// onward reaches the credentials. Text without the marker is kept whole. The
					// -alpassword branch below handles its value the same way.
					String decrypted = EgCrypt.decrypt(value);
					if(decrypted.indexOf("~EG~")!=-1){
						decrypted = decrypted.substring(0, decrypted.indexOf("~EG~"));
					}
					PrismPassword=decrypted;
				}else if(key!=null && key.equalsIgnoreCase("-domain")) {
					domain=value;
				}else if(key!=null && key.equalsIgnoreCase("-agentless")){
					isAgentLess=value;
					// Only "y", in any case, becomes "true"; every other value, "yes" included, is
					// stored as "false".
					if(isAgentLess!=null && isAgentLess.equalsIgnoreCase("y")){
						isAgentLess="true";
					} else {
						isAgentLess="false";
					}
				}else if(key!=null && key.equalsIgnoreCase("-sshPort")) {
					sshPort=value;
				}else if(key!=null && key.equalsIgnoreCase("-almode")) {
					alMode=value;
				}else if(key!=null && key.equalsIgnoreCase("-aluser")) {
					alUser=value;
				}else if(key!=null && key.equalsIgnoreCase("-alpassword")) {
					String decrypted = EgCrypt.decrypt(value);
					if(decrypted.indexOf("~EG~")!=-1){
						decrypted = decrypted.substring(0, decrypted.indexOf("~EG~"));
					}
					alPassword=decrypted;
				}
			}
		}
		// The list must exist before validate runs because validate adds to it. validate is called
		// last so that every field it reads has already been parsed.
		validationMsgs = new ArrayList();
		validate();
    }

	public void validate(){
		 try{
		// The failure branches go from coarse to fine: an unreachable host is reported before the
		// web port is probed. Only when both answer is a failed request (any non-200 status)
		// reported as a logon denial.
		if(!getConnection()){
			if(!isIPReachable()){
				validationMsgs.add("Nutanix Prism Connectivity"+"$#$Failed");
				// getConnection has already set isUsingVC, so this message names the address the
				// request actually used.
				validationMsgs.add("Host IP/Name"+"$#$"+"Nutanix Prism IP/Name '"+(isUsingVC ? vCenterIp : host)+"' is invalid or Nutanix Prism IP/Name is unreachable");
				validationMsgs.add("Web Port"+"$#$"+"NA");
			}else if(!isSpecificPortReachable(webport)) {
				validationMsgs.add("Nutanix Prism Connectivity"+"$#$"+"Failed");
				validationMsgs.add("Host IP/Name"+"$#$"+"OK");
				validationMsgs.add("Web Port"+"$#$"+"Nutanix Prism Webport settings is incorrect");
			} else{
				validationMsgs.add("Nutanix Prism Connectivity"+"$#$"+"Invalid username/password; logon denied");
				validationMsgs.add("Host IP/Name"+"$#$"+"OK");
				validationMsgs.add("Web Port"+"$#$"+"OK");
			}
		} else {
			validationMsgs.add("Nutanix Prism Connectivity"+"$#$"+"OK");
			validationMsgs.add("Host IP/Name"+"$#$"+"OK");
			validationMsgs.add("Web Port"+"$#$"+"OK");
		}
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
	
	public boolean getConnection(){
		boolean status = false;
		String url = "";
		String prismIp="";
		// A non-empty vCenterIp other than "none" (in any case) replaces host and sets isUsingVC,
		// which validate's messages rely on.
		if(vCenterIp != null && vCenterIp.length()>0 && !vCenterIp.equalsIgnoreCase("none")){
			prismIp = vCenterIp;
			isUsingVC = true;
		} else {
			prismIp = host;
		}
		if(isSSL){
			url = "https://" + prismIp + ":" + webport +prefix+ "clusters";
		} else {
			url = "http://" + prismIp + ":" + webport +prefix+ "clusters";
		}
		try{
			if(url==null || url.equalsIgnoreCase("")){
				return false;
			}

			java.net.URL siteURL = null;
			try{
				if(url.startsWith("https")){
					// This setup is done only for https URLs. An exception here is printed, and
					// the request is still attempted.
					EgSSL.getInstance();
					EgSSL.enableSSL();
				}
			} catch(Exception se){
				se.printStackTrace();
			}
			siteURL = new URL(url);
			// For user "admin" and password "pw", the header becomes "Basic " plus the Base64 of
			// "admin:pw", which is "YWRtaW46cHc=". getBytes uses the platform's default charset.
			String userPassword = PrismUser + ":" + PrismPassword;
			byte[] encodedBytes = Base64.encodeBase64(userPassword.getBytes());
			String base64Encoded = new String(encodedBytes);

			try{
				connection = (java.net.HttpURLConnection)siteURL.openConnection();
				if(connection instanceof HttpsURLConnection){
					((HttpsURLConnection)connection).setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
				}
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// The connect timeout is 500 ms, so a slow connect counts as a failure, while
				// reading the response may wait up to 180000 ms (three minutes).
				connection.setConnectTimeout(500);
				connection.setReadTimeout(180000);
				connection.setRequestProperty("Authorization", "Basic " + base64Encoded);
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.connect();
			} catch(Exception ex){
				disconnect();
				ex.printStackTrace();
				return false;
			}

			// Any status other than 200, such as 401, makes the method return false, and validate
			// then chooses between the host, port and credential messages.
			int respCode = connection.getResponseCode();
			if(respCode!=HttpURLConnection.HTTP_OK){
				disconnect();
				return false;
			}
			// The connection is closed on success as well, so the method reports only reachability
			// and leaves no connection open.
			disconnect();
			status = true;
		}catch(Exception e){
			disconnect();
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Errors while closing are ignored so that cleanup cannot replace the result the caller is
	 * about to return.
	 */
	public void disconnect(){
		try{
			if(connection!=null){
				connection.disconnect();
			}
		}catch(Exception e){}
	}

	public ArrayList getValidationMsgs(){
		return validationMsgs;
	}

	public static void main(String[] args){
		// The messages are built here but neither read nor printed.
		new NutanixServerValidator(args, new Boolean(true));
	}
}
