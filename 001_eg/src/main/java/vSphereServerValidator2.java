/*
 * The constructor parses the web service settings and fills in a default port. validate then runs
 * three checks in turn, host reachability, the web port and a real login, stopping at the first
 * that fails. host, reachTimeout and the two reachability checks come from EgServerValidator.
 * Every outcome adds exactly three entries to validationMsgs, always in the same label order, so
 * readers can take them by position.
 */
import java.util.ArrayList;

/**
 * Validates the vSphere web service settings of a server from "-key:value" arguments (-host,
 * -webPort, -ssl, -Esx_user, -Esx_password) and stores the results as "label$#$result" strings in
 * validationMsgs.
 */
class vSphereServerValidator2 extends EgServerValidator {

	public String webPort = "";
	public boolean isSSL = false;
	public String esxUser = "";
	public String esxPassword = "";
	/**
	 * Entries accumulate, so calling validate twice adds six.
	 */
	public ArrayList validationMsgs = new ArrayList();

	public vSphereServerValidator2(String[] masterConfig, Boolean isStandAlone) {
		// The superclass gets the same array; this loop reads only the four web service keys.
		super(masterConfig);
		for (int i = 0; masterConfig != null && i < masterConfig.length; i++) {
			// An entry without a colon throws here, since indexOf gives -1, so every entry must be
			// -key:value. Only the key is trimmed, so the value keeps its spaces.
			String key = masterConfig[i].substring(0, masterConfig[i].indexOf(":")).trim();
			String value = masterConfig[i].substring(masterConfig[i].indexOf(":") + 1);
			if (key.equalsIgnoreCase("-webPort")) {
				webPort = value;
			} else if (key.equalsIgnoreCase("-ssl")) {
				// Only true or yes, in any case, turn SSL on.
				isSSL = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
			} else if (key.equalsIgnoreCase("-Esx_user")) {
				esxUser = value;
			} else if (key.equalsIgnoreCase("-Esx_password")) {
				// The password arrives encrypted and is decrypted before use.
				esxPassword = EgCrypt.decrypt(value);
			}
		}
		// "default" or no web port: the protocol's own
		if (webPort.length() == 0 || webPort.equalsIgnoreCase("default") || webPort.equalsIgnoreCase("none")) {
			// For example, -ssl:yes with -webPort:default gives 443, and without SSL the port
			// becomes 80.
			webPort = isSSL ? "443" : "80";
		}
	}

	/** Adds three entries in this order: connectivity, host, web port; the first failing check is named. */
	public void validate() {
		if (!isIPReachable()) {
			validationMsgs.add("vSphere Connectivity$#$Failed");
			validationMsgs.add("Host IP/Name$#$vSphere server IP/Name '" + host + "' is invalid or unreachable");
			validationMsgs.add("Web Port$#$NA");
		} else if (!isSpecificPortReachable(webPort)) {
			validationMsgs.add("vSphere Connectivity$#$Failed");
			validationMsgs.add("Host IP/Name$#$OK");
			validationMsgs.add("Web Port$#$vSphere web port " + webPort + " does not accept connections");
		} else if (!login()) {
			// Any exception during login is reported here as a refused logon, not only a wrong
			// password.
			validationMsgs.add("vSphere Connectivity$#$Invalid username/password; logon denied");
			validationMsgs.add("Host IP/Name$#$OK");
			validationMsgs.add("Web Port$#$OK");
		} else {
			validationMsgs.add("vSphere Connectivity$#$OK");
			validationMsgs.add("Host IP/Name$#$OK");
			validationMsgs.add("Web Port$#$OK");
		}
	}

	/** The user and password log in at the server's /sdk. */
	private boolean login() {
		try {
			// The session is logged out at once, since only whether the login succeeded matters.
			// isSSL is passed as the text true or false.
			VSphereConnection.logout(VSphereConnection.login(host, webPort, String.valueOf(isSSL), esxUser, esxPassword, reachTimeout));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
