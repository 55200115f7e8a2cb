/**
 * Base of the tests whose measures come through a native library (JNI), which calls back into
 * the test and, on failure, leaves its message in errorMsg.
 */
public class FGenericTest extends GenericTest
{
	/** Set by the autoDiscovery parameter: the test discovers its descriptors itself. */
	public boolean isAuto = false;

	public FGenericTest(String[] args)
	{
		// Passes the arguments to GenericTest unchanged, and isAuto keeps its false default here.
		super(args);
	}
}
