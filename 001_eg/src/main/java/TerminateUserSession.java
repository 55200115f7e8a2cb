/*
 * Connects to a VMware /sdk endpoint with the vim SDK, logs in, and ends every other session
 * opened by the same user. The constructor builds the URL from command-line arguments and, for
 * SSL, first installs process-wide HTTPS defaults through setSslProperty. getEsxConnection stores
 * the service port and service content in fields, which getDynamicProperty and getObjectProperties
 * then use for PropertyCollector queries. Because of this, those two methods work only after a
 * successful getEsxConnection. disconnectEsx logs out and clears the fields, and doTheWork always
 * calls it after the work.
 */
import com.eg.EgSSL;
import com.vmware.vim.DynamicProperty;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertyFilterSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.ServiceContent;
import com.vmware.vim.UserSession;
import com.vmware.vim.VimPortType;
import com.vmware.vim.VimServiceLocator;

import java.lang.reflect.Method;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class TerminateUserSession {
	
	String vcIp = "";
	String vcUser = "";
	String vcPass = "";
	boolean isSsl = false;
	String strWebPort="default";
	// Connections
	public VimServiceLocator _locator;
	/**
	 * Set by getEsxConnection; _service and _sic are cleared again by disconnectEsx after a
	 * successful logout.
	 */
	public VimPortType _service;
	public ServiceContent _sic;
	public ManagedObjectReference _svcRef;
	public URL up;

	public TerminateUserSession(String args[]) {
		vcIp = args[0];
		vcUser = args[1];
		vcPass = args[2];
		String ssl = args[3];
		
		// Set the value for web port
		strWebPort = args[4];
		if (strWebPort == null || strWebPort.length() == 0)
			strWebPort = "default";
		
		if (ssl != null && !ssl.equalsIgnoreCase("none") && (ssl.equalsIgnoreCase("yes") || ssl.equalsIgnoreCase("true"))) {
			// If ssl is set to true, call the EgSSL
			isSsl = true;
		}		
		// Runs before the URL is built and changes JVM-wide HTTPS settings, so every later
		// HttpsURLConnection in the process is affected, not just this one.
		if (isSsl) 
			setSslProperty();
		// Create the VC URL
		String sdk = "";
		if (strWebPort.equalsIgnoreCase("default")) {			
			sdk = "http://" + vcIp + "/sdk";
		} else {			
			sdk = "http://" + vcIp + ":" + strWebPort + "/sdk"; 
		}
		
		if (isSsl) {
			if (strWebPort.equalsIgnoreCase("default")) {			
				sdk = "https://" + vcIp + "/sdk";
			} else {			
				sdk = "https://" + vcIp + ":" + strWebPort + "/sdk"; 
			}
		}
		try {
			up = new URL(sdk);
		} catch(Exception e) {
			up = null;
		}
	}
	
	/**
	 * For callers that already hold the URL; no SSL defaults are installed by this constructor.
	 */
	public TerminateUserSession(URL sdk, String username, String password) {
		up = sdk;
		vcUser = username;
		vcPass = password;
	}
	
	/**
	 * disconnectEsx runs on both paths so the session opened by login is logged out; the result of
	 * getEsxConnection is ignored.
	 */
	public void doTheWork() {
		try {			
			getEsxConnection(up, vcUser, vcPass);
			disconnectEsx();
		} catch (Exception e) {
			e.printStackTrace();
			disconnectEsx();
		}
	}

	public static void main(String[] args) {
		if (args.length < 5) {
			System.out.println("Usage :java TerminateUserSession <vcip> <user> <pass> <ssl> <webPort>");
			return;
		}
		TerminateUserSession tts = new TerminateUserSession(args);
		tts.doTheWork();
	}
	
	public boolean getEsxConnection(URL url, String user, String password) {
	
		try {
			//Connect
			_svcRef = new ManagedObjectReference();
			// A reference whose type and value are both "ServiceInstance" addresses the root
			// object, from which retrieveServiceContent returns the session manager and property
			// collector.
			_svcRef.setType("ServiceInstance");
			_svcRef.set_value("ServiceInstance");
			_locator = new VimServiceLocator();
			// Keeping the session lets the login below apply to the property reads and to
			// terminateSession that follow.
			_locator.setMaintainSession(true);
			_service = _locator.getVimPort(url);
			if(_service == null) {
				return false;
			}
			
			_sic = _service.retrieveServiceContent(_svcRef);
			if(_sic == null) {
				return false;
			}
			ManagedObjectReference sessionMgr = _sic.getSessionManager();

            if (sessionMgr == null) {
                return false;
            }

            // Login must come before reading sessionList. The session it creates becomes
            // currentSession, which is then excluded from termination.
            _service.login(sessionMgr, user, password ,null);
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
            UserSession[] sessionList = (UserSession []) getDynamicProperty(sessionMgr,"sessionList");
			UserSession currentSession = (UserSession) getDynamicProperty(sessionMgr, "currentSession");
			
			String currentSessionId = "";
			if (currentSession != null) {
				currentSessionId = currentSession.getKey();
			}
			if (sessionList != null) {
				// the user without its domain (before a backslash or /, or after @), to compare with the session users below
				int posL = user.indexOf("\\");
				if (posL < 0) {
					posL = user.indexOf("/");
				}
				// With no separator posL is -1, so substring(0) keeps the whole name. Examples:
				// "DOM\\alice" becomes "alice", and "alice@dom" becomes "alice".
				String userName = user.substring(posL + 1);
				if (posL < 0 && userName.indexOf("@") >= 0) {
					userName = userName.substring(0, userName.indexOf("@"));
				}
				ArrayList<String> uuidList = new ArrayList<String>();
				for (int i = 0; i < sessionList.length; i++) {
					String currUser = sessionList[i].getUserName();
					// Only the domain prefix before a backslash or slash is removed from session
					// user names; an @ suffix is kept.
					int curPosL = currUser.indexOf("\\");
					if (curPosL < 0) {
						curPosL = currUser.indexOf("/");
					}
					if (curPosL >= 0) {
						currUser = currUser.substring(curPosL + 1);
					}
					String key = sessionList[i].getKey();
					// If the user logged in now is also logged in
					// other places, terminate those sessions
					if (currUser.equalsIgnoreCase(userName)) {
						// The comparison of keys ignores case, and the current session's key is
						// skipped.
						if (!currentSessionId.equalsIgnoreCase(key)) {
							uuidList.add(key);
						}
					}
				}
				// Returns true without calling terminateSession when no other session of this user
				// exists.
				if (uuidList == null || uuidList.size() == 0) 
					return true;
				int nKeys = uuidList.size();
				// terminateSession in this SDK takes a String array, so the collected keys are
				// copied into one.
				String[] keyList = new String[nKeys];
				for (int kk = 0; kk < nKeys; kk++)
					keyList[kk] = uuidList.get(kk);
				
				_service.terminateSession(sessionMgr, keyList);
			}
			return true;
		} catch (Exception e) {
			System.out.println("Exception occured in [TerminateUserSession] while connecting to the server");
			e.printStackTrace();
		}
		// Reached only after an exception. _service may still be set, and doTheWork's
		// disconnectEsx then logs it out.
		return false;
	}	
	
	public void disconnectEsx() {
		try {
			// Logout happens only when both a port and service content exist. Any exception is
			// swallowed, and in that case the fields keep their values.
			if (_service != null && _sic != null) {
				_service.logout(_sic.getSessionManager());
				_service = null;
				_sic = null;
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Enables EgSSL and sets the Axis secure socket factory property. It then installs, as the
	 * HttpsURLConnection defaults, an SSL context built on TrustAllTrustManager along with
	 * MyHostnameVerifier. Errors are printed and setup simply stops at that point.
	 */
	public void setSslProperty() {
	
		try {
			EgSSL egSsl = EgSSL.getInstance();
			egSsl.enableSSL();
			System.setProperty("org.apache.axis.components.net.SecureSocketFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			TrustAllTrustManager x509TrustManager = null;
			x509TrustManager = new TrustAllTrustManager();
			KeyManager km[] = null;
			TrustManager tm[] = {x509TrustManager};
			
			SSLContext context = null;
			context = SSLContext.getInstance("SSL");
			
			// replacing default factory
			context.init(km,tm, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			
			MyHostnameVerifier hv =new MyHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//
	// Interrogates the server for the value of a property path of a managed object
	//
	public Object getDynamicProperty(ManagedObjectReference mor, String path) {
		 // Reads the first property of the first returned object. A null result, no property set
		 // or any exception yields null.
		 try { 
		  ObjectContent[] objectContents = getObjectProperties(null, mor, new String[] {path});
		  Object objValue = null;
		  
		  if (objectContents != null) {
			  
			  DynamicProperty[] dynamicProperties = objectContents[0].getPropSet();
			  if (dynamicProperties != null) {
			  objValue= dynamicProperties[0].getVal();
			  if(objValue != null) {
			  String className = objValue.getClass().getName();
			  // ArrayOfXxx wrappers: unwrap through their getXxx / get_xxx accessor
		  	  if(className.indexOf("ArrayOf") != -1) {
					  String listName;
					  
					  // Example: a value of class "...ArrayOfUserSession" gives listName
					  // "UserSession", so getUserSession is tried first and get_usersession
					  // otherwise.
					  listName = className.substring(className.indexOf("ArrayOf") + "ArrayOf".length(),className.length());
					  Method meth;
					  // methodExists checks public methods, including inherited ones.
					  // getDeclaredMethod looks only on the value's own class and throws if the
					  // name is absent there, which ends in the outer catch.
					  if(methodExists(objValue, "get"+listName, (Class[]) null))
						  meth = objValue.getClass().getDeclaredMethod("get"+listName,(Class[]) null);
					  else
						  meth = objValue.getClass().getDeclaredMethod("get_"+listName.toLowerCase(),(Class[]) null);
					  
					  if(meth != null)
						  objValue = meth.invoke(objValue,(Object[]) null);
			  }
			  
			  else if (objValue.getClass().isArray()) {
			  objValue = objValue;
			  }
			  
		  	  else {
			  	objValue= objValue;					  
				
			  }
		  }
		 }
		}	
		
		return objValue;	
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true when a public method with that name and parameter types exists; any lookup
	 * exception gives false.
	 */
	boolean methodExists(Object obj, String name, Class paramsArray[]) {
		boolean existed=false;
		try {
		 	Method	meth = obj.getClass().getMethod(name, paramsArray);
		 	if(meth != null) existed=true;
		}catch(Exception e) {
		 	// Do nothing
		}
		return existed;        
	}

	
	/**
	 * Builds one filter for a single object. A null or empty properties array sets all to true, so
	 * every property is fetched. A null collector falls back to the one in _sic, and a null object
	 * returns null without a call.
	 */
	public ObjectContent[] getObjectProperties(ManagedObjectReference propColl, ManagedObjectReference mobj, String []properties) throws Exception  {
		if (mobj == null) {
			return null;
		}
		ManagedObjectReference pc = propColl;
		if (pc == null) {
			pc = _sic.getPropertyCollector();
		}
		
		PropertyFilterSpec spec = new  PropertyFilterSpec();
		spec.setPropSet(new PropertySpec[] {new PropertySpec()});
		spec.getPropSet(0).setAll(new Boolean(properties == null || properties.length == 0)); 
		
		spec.getPropSet(0).setType(mobj.getType());
		spec.getPropSet(0).setPathSet(properties);
		spec.setObjectSet(new ObjectSpec[] {new ObjectSpec()});
		spec.getObjectSet(0).setObj(mobj);
		// Skip set to false makes the object itself part of the result, not only objects reached
		// from it.
		spec.getObjectSet(0).setSkip(Boolean.FALSE);    
		return _service.retrieveProperties(pc, new PropertyFilterSpec[] {spec});
        
	}
	

}
