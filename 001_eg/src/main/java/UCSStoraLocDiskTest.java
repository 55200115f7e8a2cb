/*
 * Each computeMeasures is one session. aaaLogin gives a cookie, configResolveClass with that
 * cookie returns the storageLocalDisk elements, and aaaLogout in the finally block ends the
 * session whether the reading succeeded or not. Every call goes through post, which sends one XML
 * method to the single URL built in the constructor and parses the answer's root element. An
 * errorCode attribute on that root marks a refused call.
 */
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import com.eg.EgSSL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The local disks of the UCS manager's blade and rack servers through its XML API
 * (http://host:port/nuova, https with -ssl true): login, the storageLocalDisk class resolved,
 * logout. Per disk (descriptor its id) its operability, 1 operable and 0 not; storageDiskDDHash
 * keeps per disk the eight strings UCSStoraLocDiskTest_DD uploads: slot (id), the module it sits
 * in (its dn less the disk), physical block size, disk state, FSM status, number of blocks,
 * qualifying reason of its state, vendor.
 */
public class UCSStoraLocDiskTest extends GenericTest
{
	Hashtable storageDiskDDHash = new Hashtable();
	String url, username, password;

	public UCSStoraLocDiskTest(String[] args)
	{
		super(args);
		setMeasureCount(measureCount);
		String ssl = getValueForParam("ssl");
		// Only "true" or "yes", in any case, select https. portNo is used as given.
		url = ("true".equalsIgnoreCase(ssl) || "yes".equalsIgnoreCase(ssl) ? "https" : "http") + "://" + targetHost + ":" + portNo + "/nuova";
		username = getValueForParam("username");
		password = getValueForParam("password");
	}

	public void computeMeasures(Hashtable params)
	{
		// Cleared each cycle, so disks gone from the manager drop out of the detail table.
		storageDiskDDHash = new Hashtable();
		String cookie = null;
		try
		{
			Element login = post("<aaaLogin inName=\"" + quote(username) + "\" inPassword=\"" + quote(password) + "\" />");
			if (login.hasAttribute("errorCode"))
			{
				errorMsg = "Login to " + url + " failed: " + login.getAttribute("errorDescr");
				return;
			}
			// Declared outside the try so the finally block knows whether there is a session to
			// end.
			cookie = login.getAttribute("outCookie");
			Element answer = post("<configResolveClass cookie=\"" + cookie + "\" classId=\"storageLocalDisk\" inHierarchical=\"false\" />");
			if (answer.hasAttribute("errorCode"))
			{
				errorMsg = "Local disks of " + url + ": " + answer.getAttribute("errorDescr");
				return;
			}
			NodeList disks = answer.getElementsByTagName("storageLocalDisk");
			for (int i = 0; i < disks.getLength(); i++)
			{
				Element disk = (Element) disks.item(i);
				String dn = disk.getAttribute("dn");
				// The module is the dn up to its last slash, so "a/b/disk-2" gives "a/b". A dn
				// without a slash gives "".
				String[] fields = { disk.getAttribute("id"), dn.substring(0, Math.max(0, dn.lastIndexOf('/'))),
						disk.getAttribute("physicalBlockSize"), disk.getAttribute("diskState"), disk.getAttribute("fsmStatus"),
						disk.getAttribute("numberOfBlocks"), disk.getAttribute("operQualifierReason"), disk.getAttribute("vendor") };
				storageDiskDDHash.put(disk.getAttribute("id"), new ArrayList(java.util.Arrays.asList(fields)));
				ArrayList measures = new ArrayList();
				// Only the exact string "operable" counts 1.
				measures.add(Double.valueOf("operable".equals(disk.getAttribute("operability")) ? 1 : 0));
				addNewMeasure(disk.getAttribute("id"), measures);
			}
		}
		catch (Exception e)
		{
			errorMsg = "UCS manager " + url + ": " + e;
		}
		finally
		{
			try
			{
				// A failed logout is ignored, so it cannot replace the reading's error.
				if (cookie != null)
					post("<aaaLogout inCookie=\"" + cookie + "\" />");
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Posts one method of the XML API; the answer's element. */
	Element post(String method) throws Exception
	{
		EgSSL.enableSSL();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.getOutputStream().write(method.getBytes("UTF-8"));
		// An HTTP status of 400 or above makes getInputStream throw, and computeMeasures reports
		// that as the error.
		byte[] xml = con.getInputStream().readAllBytes();
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	static String quote(String value)
	{
		// Ampersands are replaced first so the entities added afterwards are not escaped again. A
		// null value becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
