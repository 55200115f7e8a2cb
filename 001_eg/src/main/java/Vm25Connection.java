/*
 * getEsxConnection and disconnectEsx work as a pair around one session, and VCHelper reads si
 * directly in between.
 */
import com.eg.VmSessionInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;

/**
 * A session on the vSphere web service (vim25, through the vSphere Java client). Each login
 * records its session key for the URL with VmSessionInfo; a logout removes it again.
 */
public class Vm25Connection {

	ServiceInstance si = null;
	private String urlString = "";
	private String sessionKey = null;

	public boolean getEsxConnection(URL url, String user, String password) {
		try {
			si = new ServiceInstance(url, user, password, true);
			urlString = url.toString();
			// Taken after the login succeeds, so only successful logins are recorded with
			// VmSessionInfo.
			sessionKey = si.getServerConnection().getUserSession().getKey();
			VmSessionInfo.addVariables(urlString, sessionKey);
			return true;
		} catch (Exception e) {
			System.out.println("Exception occured in [Vm25Connection] while connecting to " + url + ": " + VSphereConnection.reason(e));
			// Cleared so disconnectEsx does nothing after a failed login.
			si = null;
		}
		return false;
	}

	public void disconnectEsx() {
		if (si != null) {
			VSphereConnection.logout(si);
			// Removes the same URL and key pair the login recorded. A second getEsxConnection
			// therefore needs a disconnectEsx first, or the earlier pair stays recorded.
			VmSessionInfo.deleteVariables(urlString, sessionKey);
			si = null;
		}
	}
}
