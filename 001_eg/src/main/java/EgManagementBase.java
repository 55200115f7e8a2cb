/*
 * Runs one remote MBean operation, "getOperation", for the test named by the inherited entity
 * field, and turns MBean descriptors into display names. executeOperations picks the argument list
 * by entity: a pair of time tokens, four size limits, a duration, the inherited measure period or
 * a flag, most read through getValueForParam with fallbacks. beanServerConn must be set before it
 * is called. The static timing table is shared by every instance in the JVM, so the time window
 * for each entity, host and port carries over from call to call. The static GUID and replace
 * helpers need no instance.
 */
import com.eg.EgDateInfo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class EgManagementBase extends GenericTest {
	/**
	 * Must be set by the caller before executeOperations runs; it starts as null.
	 */
	protected MBeanServerConnection beanServerConn = null;
	/**
	 * Maps "entity:host:port" to the last time token sent for that key; it is static, so all
	 * instances share it, and nothing here clears it.
	 */
	protected static Hashtable timing = new Hashtable();
	private EgDateInfo date = new EgDateInfo();

	public EgManagementBase(String args[]) {
		super(args);		
	}

	/**
	 * Every failure, whether in reading parameters or in the remote call, ends in the outer catch,
	 * which prints the stack trace and returns normally, so callers get no sign that the operation
	 * failed. An entity that matches no branch invokes nothing.
	 */
	protected void executeOperations(ObjectName objName) {
		try {
			long egMeasPeriod = 0l;
			try {// get the optional Measurement Period
				egMeasPeriod = Long.parseLong(getValueForParam("egMeasPeriod"));
	
			} catch(Exception e) {
				egMeasPeriod = 0l;
			}

			if (entity.equals("EgUserSessionTest")) {
				// if there already is elements, use the last entry as the old
				// token
				// if there is no element, use current time as the old token
				String newToken = date.egetDate();
				
				// split the date part from the time part
				int iSpace = newToken.indexOf(" ");
				// The token is split only when a space comes after its first character; any other
				// token is used as returned. The time part is kept unchanged, and the first two
				// date fields are swapped from day-first to month-first.
				if (iSpace > 0){
					String szDate = newToken.substring(0, newToken.indexOf(" "));
					String szTime = newToken.substring(newToken.indexOf(" ")+1);
										
					//change date from dd/mm/yyyy format to mm/dd/yyyy format internally
					String szNewDate = changeDateFormat(szDate,"dd/MM/yyyy","MM/dd/yyyy");
					
					newToken = szNewDate + " " +szTime ;
				}
				
				String oldToken;
				
				// On the first call for a key, old and new tokens are equal. On later calls, the
				// previous token becomes the old one; the current token is stored once the call
				// succeeds, so a failed call's window is asked for again.
				if (timing.containsKey(entity + ":" + targetHost + ":" + portNo) == false) {
					oldToken = newToken;
				} else {
					oldToken = (String) timing.get(entity + ":" + targetHost + ":" + portNo);
				}

				// The remote method must take (String, String) in (old, new) order.
				Object[] sessioninfo = { new String(oldToken), new String(newToken), };
				String[] signature = { "java.lang.String", "java.lang.String", };
				beanServerConn.invoke(objName, "getOperation", sessioninfo, signature);
				timing.put(entity + ":" + targetHost + ":" + portNo, newToken);
			} 
			else if (entity.equals("EgDBTablesInfoTest")) {
				long maxTableSize = 1000000;
				long minTableSize = 64;
				long maxRowSize = 1000000;
				long minRowSize = 1000;

				
				// All four values are parsed in one block, so one missing or bad parameter sends
				// every value back to its default, including values that parsed.
				try {

					String strMaxTableSize = getValueForParam("maximum_table_size(KB)");
					String strMinTableSize = getValueForParam("minimum_table_size(KB)");
					String strMaxRowSize = getValueForParam("maximum_row_size");
					String strMinRowSize = getValueForParam("minimum_row_size");
					
					maxTableSize = Long.parseLong(strMaxTableSize);
					minTableSize = Long.parseLong(strMinTableSize);
					maxRowSize = Long.parseLong(strMaxRowSize);
					minRowSize = Long.parseLong(strMinRowSize);
				
				} catch(Exception e) {
					maxTableSize = 0;
					minTableSize = 0;
					maxRowSize = 0;
					minRowSize = 0;
				}
				// A zero, whether parsed or set by the catch, means the default: 1000000 and 64
				// for the table sizes in KB, 1000000 and 1000 for the row sizes.
				if (maxTableSize == 0)
					maxTableSize = 1000000;
				if (minTableSize == 0)
					minTableSize = 64;
				if (maxRowSize == 0)
					maxRowSize = 1000000;
				if (minRowSize == 0)
					minRowSize = 1000;
					
				Object[] sessioninfo = { new Long(maxTableSize), new Long( minTableSize), new Long(maxRowSize), new Long( minRowSize) };
				// The primitive "long" names must match a remote method with four long parameters
				// in max table, min table, max row, min row order.
				String[] signature = { "long", "long", "long", "long" };
				
				beanServerConn.invoke(objName, "getOperation", sessioninfo, signature);

			}
			else if (entity.equals("EgThresholdManagerTest")) {
				double testDuration = 0.0;

				try {// get the optional test duration
					testDuration = Double.parseDouble(getValueForParam("threshold_duration_of_test(minutes)"));
		
				} catch(Exception e) {
					testDuration = 0.0;
				}
				// A zero or unreadable duration falls back to 5 minutes.
				if (testDuration == 0.0)
					testDuration = 5.0;
				

				Object[] sessioninfo = { new Double(testDuration)};
				String[] signature = { "double"};
				
				beanServerConn.invoke(objName, "getOperation", sessioninfo, signature);
			}
			else if (entity.equals("EgTrendManagerTest")) {
				double testDuration = 0.0;

				try {// get the optional test duration
					testDuration = Double.parseDouble(getValueForParam("trend_duration_of_test(minutes)"));
		
				} catch(Exception e) {
					testDuration = 0.0;
				}
				// The trend test defaults to 15 minutes, unlike the threshold test's 5.
				if (testDuration == 0.0)
					testDuration = 15.0;
				

				Object[] sessioninfo = { new Double(testDuration)};
				String[] signature = { "double"};
				
				beanServerConn.invoke(objName, "getOperation", sessioninfo, signature);
			}
			else if (entity.equals("EgUserLogonsTest")) {
				// Sends the inherited measurePeriod as the single long argument.
				Object[] measPeriod = { new Long(measurePeriod), };
				String[] signature = { "long", };
				beanServerConn.invoke(objName, "getOperation", measPeriod, signature);
			} 
			else if (entity.equals("EgMailTrackTest")) {
				boolean bFailureDDOnly=false; // default

				try {// get the optional failure_dd_only flag
					String bValue = getValueForParam("failure_dd_only");
					
					// parseBoolean never throws; only a case-insensitive "true" gives true, and
					// null or any other text gives false.
					bFailureDDOnly = Boolean.parseBoolean(bValue);

				} catch (Exception e) {
					bFailureDDOnly = false;
				}
				
				Object[] sessioninfo = { new Boolean(bFailureDDOnly)};
				String[] signature = { "boolean"};
				
				beanServerConn.invoke(objName, "getOperation", sessioninfo, signature);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the listed entities, keeps the text after the last '=' and maps known names to labels;
	 * with no '=', lastIndexOf gives -1 and the whole string is kept. For example,
	 * "name=EgDbAdapterC" under EgObjectPoolTest becomes "Db Adapter Config". Other entities get
	 * the descriptor back unchanged.
	 */
	protected String formatDescriptor(String descriptor) {
		// Pools
		if (entity.equals("EgObjectPoolTest")) {
			String modifiedDescr = descriptor.substring(descriptor
					.lastIndexOf("=") + 1);
			if (modifiedDescr.equalsIgnoreCase("EgDbAdapterC"))
				modifiedDescr = "Db Adapter Config";
			if (modifiedDescr.equalsIgnoreCase("EgDbAdapterM"))
				modifiedDescr = "Db Adapter Monitor";
			if (modifiedDescr.equalsIgnoreCase("EgDbAdapterR"))
				modifiedDescr = "Db Adapter Reporter";
			if (modifiedDescr.equalsIgnoreCase("EgDbAdapterUI"))
				modifiedDescr = "Db Adapter Admin";
			return modifiedDescr;
		} else if (entity.equals("EgServletInfoTest")) {
			String modifiedDescr = descriptor.substring(descriptor.lastIndexOf("=")+1);
			// These are separate ifs, not else-ifs; no replacement label matches a later key, so
			// at most one mapping applies.
			if (modifiedDescr.equalsIgnoreCase("upload"))
				modifiedDescr = "Upload";
			if (modifiedDescr.equalsIgnoreCase("UploadData"))
				modifiedDescr = "Upload Data";			
			if (modifiedDescr.equalsIgnoreCase("UploadDiagnosis"))
				modifiedDescr = "Upload Diagnosis";
			if (modifiedDescr.equalsIgnoreCase("UploadDiagnosisData"))
				modifiedDescr = "Upload Diagnosis Data";
			if (modifiedDescr.equalsIgnoreCase("download"))
				modifiedDescr = "Download";
			if (modifiedDescr.equalsIgnoreCase("UpgradeServlet"))
				modifiedDescr = "Upgrade";
			if (modifiedDescr.equalsIgnoreCase("ThresholdServlet"))
				modifiedDescr = "Threshold";

			return modifiedDescr;
		} else if (entity.equals("EgExecProcessInfoTest")) {
			// agent helper processes EgThresholdManager, EgTrendManager, EgMailManager
			String modifiedDescr = descriptor.substring(descriptor.lastIndexOf("=")+1);
			if (modifiedDescr.equalsIgnoreCase("EgThresholdManager"))
				modifiedDescr = "Threshold manager";
			if (modifiedDescr.equalsIgnoreCase("EgTrendManager"))
				modifiedDescr = "Trend manager";
			if (modifiedDescr.equalsIgnoreCase("EgMailManager"))
				modifiedDescr = "Mail manager";
	
			return modifiedDescr;
		} else if (entity.equals("EgClusterInfoTest") || entity.equals("EgInfrastructureTest") || entity.equals("EgHelperProcessTest")) {
			return descriptor.substring(descriptor.lastIndexOf("=") + 1);
		}
		
		return descriptor;
	}		
	
	/**
	 * Parsing with a ParsePosition returns null instead of throwing on bad input; format(null)
	 * then throws, and the catch hands back the input unchanged. SimpleDateFormat is lenient by
	 * default, so out-of-range fields roll over instead of failing.
	 */
	private String changeDateFormat(String szDate, String sourceFormat, String destFormat){

		//default is unchanged!
		String szNewDate = szDate;

		try{
		//if for some reason these are not right we should still not exit!
			SimpleDateFormat frmSource = new SimpleDateFormat(sourceFormat);
			Date dtTemp = frmSource.parse(szDate, new ParsePosition(0));
		
			SimpleDateFormat frmDest = new SimpleDateFormat(destFormat);
			szNewDate = frmDest.format(dtTemp);
		}
		catch (Exception ex) {
			szNewDate = szDate;
		}
		return szNewDate;	
	}	
	
	//Based on uuid and current time
	static public String getRandomGuid() {

		String szGuid = null;
		
		try {
			UUID uuid = UUID.randomUUID();  
			long lTime = System.currentTimeMillis();
		
			// The result is the UUID's standard text, a dash, and the current epoch milliseconds.
			szGuid = String.valueOf(uuid) + "-" + lTime;
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		
		return szGuid;
	}
	

	// This just calls regex String.replaceAll just a little easier for callers
	static public String stringReplaceAll(String original, String regex, String replaceWith) {

		// Returns null, after printing the trace, if original is null or regex is not a valid
		// pattern; '$' and '\' in replaceWith are read as group-reference syntax.
		String szNewString = null;
		
		try {
			szNewString = (original.replaceAll(regex, replaceWith));
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		
		return szNewString;
	}

}
