import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the tests that fill their rows in computeMeasures. One cycle (executeTest) calls
 * computeMeasures with the test's parameters and publishes the rows it added.
 */
public class GenericTest extends EgTest
{
	/** The number of measures the test reports: the measureCount parameter (default 0). */
	public int measureCount = 0;
	public boolean isConfigInfoTest = false;
	private ArrayList rows = new ArrayList();

	public GenericTest(String[] args)
	{
		super(args);
		try
		{
			if (getParam("measureCount") != null)
				measureCount = Integer.parseInt(getParam("measureCount"));
		}
		catch (NumberFormatException e)
		{
		}
	}

	public boolean executeTest()
	{
		initTest();
		computeMeasures(new Hashtable(params));
		reportedDescriptors.clear();
		for (int i = 0; i < rows.size(); i++)
		{
			Object[] row = (Object[]) rows.get(i);
			printRow((String) row[0], (ArrayList) row[1]);
		}
		rows.clear();
		printError();
		firstTime = false;
		return true;
	}

	public void computeMeasures(Hashtable paramObj)
	{
	}

	public void setMeasureCount(int count)
	{
		measureCount = count;
	}

	/** A host-wide row. */
	public void addNewMeasure(ArrayList values)
	{
		addNewMeasure("", values);
	}

	/** A row for one descriptor; the same descriptor may come more than once. */
	public void addNewMeasure(String descriptor, ArrayList values)
	{
		rows.add(new Object[] { descriptor, values });
	}

	public void addMeasures(String descriptor, ArrayList values)
	{
		addNewMeasure(descriptor, values);
	}

	public String getValueForParam(String name)
	{
		return getParam(name);
	}

	public void setErrorMessage(String msg)
	{
		errorMsg = msg;
	}

	public void setConfigInfoTestFlag(boolean flag)
	{
		isConfigInfoTest = flag;
	}
}
