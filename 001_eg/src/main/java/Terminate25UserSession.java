/*
 * Connects to a VMware SDK endpoint with the given user and ends that user's other sessions. The
 * constructor builds the endpoint URL from command-line arguments, and doTheWork passes it to
 * getEsxConnection. That method connects through Vm25Connection and reads the session manager's
 * sessionList and currentSession through VCHelper. It terminates every session of the same user
 * except the current one, but only if VmSessionInfo lists that session's key for this URL. The
 * connection is closed before returning on both the success and the exception path.
 */
import com.eg.VmSessionInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.UserSession;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class Terminate25UserSession {
	
	String vcIp = "";
	String vcUser = "";
	String vcPass = "";
	boolean isSsl = false;
	String strWebPort="default";
	public URL up;

	/**
	 * Expects at least five arguments in the order ip, user, password, ssl, web port, which main
	 * enforces; if the URL cannot be built, up is left null.
	 */
	public Terminate25UserSession(String args[]) {
		vcIp = args[0];
		vcUser = args[1];
		vcPass = args[2];
		String ssl = args[3];
		
		// Set the value for web port
		strWebPort = args[4];
		if (strWebPort == null || strWebPort.length() == 0)
			strWebPort = "default";
		
		// Only "yes" or "true", in any case, switch to https; any other value, including null,
		// keeps http.
		if (ssl != null && !ssl.equalsIgnoreCase("none") && (ssl.equalsIgnoreCase("yes") || ssl.equalsIgnoreCase("true"))) {
			// SSL requested: use https for the URL
			isSsl = true;
		}		

		// Create the VC URL
		String sdk = "";
		if (strWebPort.equalsIgnoreCase("default")) {			
			sdk = "http://" + vcIp + "/sdk/vimService";
		} else {			
			sdk = "http://" + vcIp + ":" + strWebPort + "/sdk/vimService"; 
		}
		
		// When SSL is on, the https form replaces the http URL built just above.
		if (isSsl) {
			if (strWebPort.equalsIgnoreCase("default")) {			
				sdk = "https://" + vcIp + "/sdk/vimService";
			} else {			
				sdk = "https://" + vcIp + ":" + strWebPort + "/sdk/vimService"; 
			}
		}
		try {
			up = new URL(sdk);
		} catch(Exception e) {
			up = null;
		}
	}
	
	/**
	 * For callers that already hold the endpoint URL; vcIp, isSsl and strWebPort keep their field
	 * defaults.
	 */
	public Terminate25UserSession(URL sdk, String username, String password) {		
		up = sdk;
		vcUser = username;
		vcPass = password;
	}
	
	/**
	 * The boolean result is discarded, and exceptions are only printed.
	 */
	public void doTheWork() {
		try {			
			getEsxConnection(up, vcUser, vcPass);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		if (args.length < 5) {
			System.out.println("Usage :java Terminate25UserSession <vcip> <user> <pass> <ssl> <webport>");
			return;
		}
		Terminate25UserSession tts = new Terminate25UserSession(args);
		tts.doTheWork();
	}
	
	/**
	 * Returns true only when the connection succeeds and a session manager is found; a failed
	 * connect, a missing session manager or any exception gives false.
	 */
	public boolean getEsxConnection(URL url, String user, String password) {
		Vm25Connection vc 	= new Vm25Connection();
		int exists = 0;
		boolean isEsxConnected = vc.getEsxConnection(url,user,password);
		try {
			if (!isEsxConnected) return false;
			
			VCHelper vch = new VCHelper(vc);
			ManagedObjectReference sessionMgr 	= null;
			
			String urlString 	= url.toString();
									
			boolean isLoginSuccessful = false;
			if (vch != null && vch.getServiceContent() != null) {
				sessionMgr 			= vch.getServiceContent().getSessionManager();
			}
			if (sessionMgr != null) {

				// *******************************
				// Logic
				// *******************************
				// 1. Check what is the session key
				// used to maintain the current session of
				// this user
				// 2. For each session in the session list, compare
				// its user with this user
				// 3. If the session to be terminated is not the
				// session which created this session
				// Add the session key to the list to be terminated
				// 4. If the session list to be terminated is greater
				// than '0', terminate all the user sessions
				// *******************************

				// Get the user name
				int posL = user.indexOf("\\");
				// Reduces the login name to its bare user: "DOM\\alice" and "DOM/alice" become
				// "alice", and "alice@dom" becomes "alice". The @ part is stripped only when there
				// is no backslash or slash.
				if (posL < 0) {
					int posS = user.indexOf("/");
					if (posS >= 0) {
						if ((posS + 1) <= user.length()) {
							user = user.substring((posS + 1));
						}
					} else {
						int posAt = user.indexOf("@");
						if (posAt >= 0) {
							user = user.substring(0,user.indexOf("@"));
						}
					}
				}
				if (posL >= 0) {
					user = user.substring(posL + 1);
				}

				List sessionList = (List) vch.getDynamicProperty(sessionMgr, "sessionList");
				UserSession currentSession = (UserSession) vch.getDynamicProperty(sessionMgr, "currentSession");
				// Only keys in this list are eligible for termination, so sessions not recorded by
				// VmSessionInfo for this URL string are left alone.
				ArrayList<String> sessionKeys = VmSessionInfo.getVariables(urlString);
				
				String currentSessionId = "";
				if (currentSession != null) {
					currentSessionId = currentSession.getKey();
				}
				if (sessionList != null) {
					ArrayList<String> uuidList = new ArrayList<String>();
					for (int i = 0; i < sessionList.size(); i++) {
						UserSession sess = (UserSession) sessionList.get(i);
						String currUser = sess.getUserName();
						// Session user names keep only the part after the first backslash, or
						// failing that the first slash; an @ suffix is not removed here.
						int curPosL = currUser.indexOf("\\");
						if (curPosL < 0) {
							curPosL = currUser.indexOf("/");
						}
						if (curPosL >= 0) {
							currUser = currUser.substring(curPosL + 1);

						}
						String key = sess.getKey();
						// If the user logged in now is also logged in
						// other places, terminate those sessions
						if (currUser.equalsIgnoreCase(user)) {
							// Skipping the current session keeps the connection used for this work
							// alive. Each chosen key is deleted from VmSessionInfo immediately,
							// before terminateSession runs.
							if (!currentSessionId.equalsIgnoreCase(key)) {
								if (sessionKeys.contains(key)) {
									uuidList.add(key);
									// Delete the session key
									VmSessionInfo.deleteVariables(urlString, key);
								}
							}
						}
					}
					// All chosen keys are ended in one terminateSession call; nothing is sent when
					// no key matched.
					if (uuidList != null && uuidList.size() > 0) {
						vch.getService().terminateSession(sessionMgr, uuidList);
						System.out.println(" [Terminate25UserSession] sessions terminated for "+user);
					}
				}
				isLoginSuccessful = true;
			}			
			// Disconnects on both the normal path and the exception path, so the helper's own
			// session is closed either way.
			vc.disconnectEsx();
			return isLoginSuccessful;			
		} catch (Exception e) {
			System.out.println("Exception occured in [Terminate25UserSession] while terminating user sessions");
			vc.disconnectEsx();
			e.printStackTrace();
			return false;
		}
	}

}
