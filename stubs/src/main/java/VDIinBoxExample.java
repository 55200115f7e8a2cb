import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A short example of VDIinBoxTestBase (which has no subclass here) doing the agent's part: each
 * cycle runs collectMeasures() against the appliance (-VDI_in_a_box_host, -VDI_in_a_box_username,
 * -VDI_in_a_box_password, -ssh_port), then logs each entry gathered for this report name (store
 * files template, image, resource, instance; licence lines) and reports how many per kind.
 */
public class VDIinBoxExample extends VDIinBoxTestBase
{
	public VDIinBoxExample(String[] args)
	{
		super(args);
	}

	public void computeMeasures(Hashtable params)
	{
		collectMeasures();
		for (String kind : new String[] { "Template", "Image", "Resource", "Instance", "License" })
		{
			ArrayList got = (ArrayList) measureHashTable.get(kind + "Output:" + reportingName);
			if (got == null)
				continue;
			for (Object entry : got)
				logToErrorFile("info", kind, String.valueOf(entry));
			// The measure for each kind is its entry count; a kind with nothing gathered adds no
			// measure.
			addNewMeasure(kind, new ArrayList(Arrays.asList(Double.valueOf(got.size()))));
		}
	}
}
