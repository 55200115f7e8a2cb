/*
 * Drives one measurement cycle for subclasses. executeTest resets the cycle's state, hands
 * computeMeasures a copy of the parameters, then prints any error left over. Subclasses override
 * computeMeasures and publish each row through addNewMeasure, which prints it at once through
 * printRow. setErrorMessage prints an error immediately and clears errorMsg when it holds the same
 * text, so the end-of-cycle printError does not repeat it.
 */
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the tests that fill their rows in computeMeasures. One cycle (executeTest) calls
 * computeMeasures with the test's parameters; each row is published as it is added.
 */
public class GenericTest extends EgTest
{
	/** The number of measures the test reports: the measureCount parameter (default 0). */
	public int measureCount = 0;
	public boolean isConfigInfoTest = false;

	public GenericTest(String[] args)
	{
		super(args);
		measureCount = numOutputFields;
	}

	public boolean executeTest()
	{
		initTest();
		// Cleared at the start of each cycle, before any row is published.
		reportedDescriptors.clear();
		// A copy, so computeMeasures can change its table without altering the test's own
		// parameters.
		computeMeasures(new Hashtable(params));
		printError();
		// Cleared only after the first full cycle, so code that reads firstTime during
		// computeMeasures still sees the first cycle as first.
		firstTime = false;
		return true;
	}

	public void computeMeasures(Hashtable params)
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

	/** A row for one descriptor, published at once; the same descriptor may come more than once. */
	public void addNewMeasure(String descriptor, ArrayList values)
	{
		printRow(descriptor, values);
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
		System.out.println("ERROR|" + getClass().getName() + "|" + msg);
		if (msg != null && msg.equals(errorMsg))
			errorMsg = ""; // published now, not again at the cycle's end
	}

	public void setConfigInfoTestFlag(boolean configInfoTest)
	{
		isConfigInfoTest = configInfoTest;
	}

	/** True when value matches pattern, where "*" in the pattern stands for any text. */
	public boolean isPatternMatch(String value, String pattern)
	{
		// matches() needs the whole value to fit, so "db*" accepts "db01" but not "mydb01".
		return wildcard(pattern, 0).matcher(value).matches();
	}

	/** The pattern as a regular expression with those flags, "*" standing for any text. */
	static java.util.regex.Pattern wildcard(String pattern, int flags)
	{
		// The -1 limit keeps empty pieces, so "*log" splits into "" and "log" and gives a quoted
		// empty string, then .*, then the quoted "log".
		String[] parts = pattern.split("\\*", -1);
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
			regex.append(i > 0 ? ".*" : "").append(java.util.regex.Pattern.quote(parts[i]));
		return java.util.regex.Pattern.compile(regex.toString(), flags);
	}
}
