/*
 * Loads a test or validator class by name and runs it as the agent would. A validator gets its
 * arguments and prints its messages. A test runs for N cycles; after each one, the runner catches
 * a late error message, drives the Class_DD methods over the cycle's descriptors, then frees the
 * test. stopTest is called once, after the last cycle.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Does the agent's part for one test: EgTestRunner Class [-cycles N] test arguments...
 * It creates the test by name and runs N cycles (default 1) measurePeriod apart. After each
 * cycle, it prints an error message the test set after its rows went out; where Class_DD exists,
 * it calls each of its public *_dd methods once per descriptor the cycle reported, then frees
 * the test; after the last cycle it stops the test where it has stopTest(). A validator is
 * created with its arguments, and its messages printed.
 */
public class EgTestRunner
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.out.println("Usage: EgTestRunner <Class> [-cycles N] <test arguments>");
			System.exit(1);
		}
		ArrayList rest = new ArrayList(Arrays.asList(args).subList(1, args.length));
		int cycles = 1;
		// The "-cycles N" pair is removed before the test sees its arguments; a value that is not
		// a number throws.
		int at = rest.indexOf("-cycles");
		if (at >= 0 && at + 1 < rest.size())
		{
			cycles = Integer.parseInt((String) rest.get(at + 1));
			rest.remove(at + 1);
			rest.remove(at);
		}
		String[] testArgs = (String[]) rest.toArray(new String[0]);
		Class cls = Class.forName(args[0]);
		// A class with a public no-argument getValidationMsgs is treated as a validator and is
		// never run as a test.
		if (hasMethod(cls, "getValidationMsgs"))
		{
			validate(cls, testArgs);
			return;
		}
		// The cast makes the array a single argument to the (String[]) constructor.
		EgTest test = (EgTest) cls.getConstructor(String[].class).newInstance((Object) testArgs);
		for (int c = 0; c < cycles; c++)
		{
			if (c > 0)
				Thread.sleep(test.measurePeriod);
			// Reset so that only a message this cycle failed to print is printed here.
			test.printedError = null;
			test.executeTest();
			if (test.errorMsg != null && !test.errorMsg.equals(test.printedError))
				test.printError(); // set after the cycle's results went out
			runDetailedDiagnosis(cls, test);
			test.freeTest();
		}
		if (hasMethod(cls, "stopTest"))
			cls.getMethod("stopTest").invoke(test);
	}

	/** Calls each public *_dd method of Class_DD, by name, once per descriptor the cycle reported. */
	static void runDetailedDiagnosis(Class cls, EgTest test) throws Exception
	{
		Class ddClass;
		try
		{
			ddClass = Class.forName(cls.getName() + "_DD");
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
		// A new diagnosis object is built for every cycle, given the test class's name.
		Object dd = ddClass.getConstructor(String.class).newInstance(cls.getName());
		Method[] methods = ddClass.getMethods();
		// getMethods has no fixed order; sorting by name makes the call order repeatable.
		java.util.Arrays.sort(methods, java.util.Comparator.comparing(Method::getName));
		for (int m = 0; m < methods.length; m++)
		{
			Class[] types = methods[m].getParameterTypes();
			if (!methods[m].getName().endsWith("_dd") || types.length < 2 || types[types.length - 1] != EgTest.class)
				continue;
			int strings = types.length - 1;
			for (int d = 0; d < test.reportedDescriptors.size(); d++)
			{
				Object[] callArgs = new Object[types.length];
				// Unset string slots are "". For foo_dd(9 strings, EgTest), [0] is the host, [1]
				// is "+desc" (replacing the class name), [2] is "foo" and [9] is the test.
				Arrays.fill(callArgs, "");
				callArgs[0] = test.targetHost != null ? test.targetHost : test.measurementHost;
				callArgs[1] = cls.getName();
				callArgs[2] = methods[m].getName().substring(0, methods[m].getName().length() - 3);
				callArgs[strings == 9 ? 1 : 6] = "+" + test.reportedDescriptors.get(d);
				callArgs[strings] = test;
				methods[m].invoke(dd, callArgs);
			}
		}
	}

	static void validate(Class cls, String[] args) throws Exception
	{
		Object validator;
		try
		{
			// The (String[], Boolean) constructor is tried first, with TRUE; setAccessible allows
			// constructors that are not public.
			Constructor ctor = cls.getDeclaredConstructor(String[].class, Boolean.class);
			ctor.setAccessible(true);
			validator = ctor.newInstance(args, Boolean.TRUE);
		}
		catch (NoSuchMethodException e)
		{
			Constructor ctor = cls.getDeclaredConstructor(String[].class);
			ctor.setAccessible(true);
			validator = ctor.newInstance((Object) args);
		}
		ArrayList msgs = (ArrayList) cls.getMethod("getValidationMsgs").invoke(validator);
		// validate() is called only when the constructor produced no messages.
		if ((msgs == null || msgs.isEmpty()) && hasMethod(cls, "validate")) // not yet validated by its constructor
		{
			cls.getMethod("validate").invoke(validator);
			msgs = (ArrayList) cls.getMethod("getValidationMsgs").invoke(validator);
		}
		for (int i = 0; msgs != null && i < msgs.size(); i++)
			System.out.println("VALIDATION|" + msgs.get(i));
	}

	/**
	 * Finds only public methods that take no arguments, inherited ones included.
	 */
	static boolean hasMethod(Class cls, String name)
	{
		try
		{
			cls.getMethod(name);
			return true;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}
}
