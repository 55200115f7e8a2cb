/*
 * isDataCollected runs one VSphereConnection.read whose callback fills two tables: licenses
 * through readLicenses, and mgmtServer from the ads. options. The getters only hand these tables
 * out, so they return null until a read first reaches them.
 */
import java.util.Calendar;
import java.util.Hashtable;

import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.OptionValue;

/**
 * Base of the vCenter configuration tests. Once per cycle isDataCollected logs in to the vCenter's
 * web service (VSphereConnection) and reads its licences and its Active Directory settings (the
 * ads.* options).
 */
public class VCConfigBase extends GenericTest
{
	Hashtable licenses;
	Hashtable mgmtServer;

	public VCConfigBase(String[] args)
	{
		super(args);
	}

	public boolean isDataCollected()
	{
		return VSphereConnection.read(this, "the vCenter", si -> {
			readLicenses(si.getLicenseManager().getLicenses());
			Hashtable ad = new Hashtable();
			OptionValue[] ads = si.getOptionManager().queryOptions("ads.");
			// Maps each option key to the name the test publishes. ads. options outside this list
			// are dropped.
			String[][] names = { { "ads.timeout", "Timeout" }, { "ads.maxFetchEnabled", "MaxFetchEnabled" }, { "ads.maxFetch", "Maximum_num_of_users" },
					{ "ads.checkIntervalEnabled", "Validation_Period_Enabled" }, { "ads.checkInterval", "Validation_Period" } };
			for (int i = 0; ads != null && i < ads.length; i++)
				for (int n = 0; n < names.length; n++)
					if (names[n][0].equals(ads[i].getKey()))
						ad.put(names[n][1], String.valueOf(ads[i].getValue()));
			// Built after the loop, so a failure in the option query leaves the previous cycle's
			// table in place.
			mgmtServer = new Hashtable();
			mgmtServer.put("ACTIVE_DIRECTORY_SETTINGS", ad);
		});
	}

	/** licence name -> Product, License Key, Expires, Product Features, Label, Capacity, Available */
	void readLicenses(LicenseManagerLicenseInfo[] list)
	{
		licenses = new Hashtable();
		for (int i = 0; list != null && i < list.length; i++)
		{
			// The edition key stands as product until a ProductName property replaces it. expires
			// stays "Never" without an expirationDate property.
			String product = list[i].getEditionKey(), expires = "Never", features = "";
			KeyAnyValue[] props = list[i].getProperties();
			for (int p = 0; props != null && p < props.length; p++)
				if (props[p].getKey().equals("ProductName"))
					product = String.valueOf(props[p].getValue());
				else if (props[p].getKey().equals("expirationDate"))
					expires = ((Calendar) props[p].getValue()).getTime().toString();
				else if (props[p].getKey().equals("feature") && props[p].getValue() instanceof KeyValue)
					features += (features.length() > 0 ? ", " : "") + ((KeyValue) props[p].getValue()).getValue();
			String label = "";
			for (int l = 0; list[i].getLabels() != null && l < list[i].getLabels().length; l++)
				label += (label.length() > 0 ? ", " : "") + list[i].getLabels()[l].getValue();
			Hashtable lic = new Hashtable();
			lic.put("Product", product);
			lic.put("License Key", list[i].getLicenseKey());
			lic.put("Expires", expires);
			lic.put("Product Features", features.length() > 0 ? features : "-");
			lic.put("Label", label.length() > 0 ? label : "-");
			lic.put("Capacity", list[i].getTotal() + " " + list[i].getCostUnit());
			// Total less used, so a licence of 16 with 6 used gives "10".
			lic.put("Available", String.valueOf(list[i].getTotal() - list[i].getUsed()));
			// Licences of the same name keep only the last one.
			licenses.put(list[i].getName(), lic);
		}
	}

	public Hashtable getLicenseSummary()
	{
		return licenses;
	}

	/** ACTIVE_DIRECTORY_SETTINGS -> Timeout, MaxFetchEnabled, Maximum_num_of_users, Validation_Period_Enabled, Validation_Period */
	public Hashtable getVCMgmtServerConfigMeasures()
	{
		return mgmtServer;
	}
}
