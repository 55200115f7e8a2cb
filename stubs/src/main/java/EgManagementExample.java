import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * A short example of EgManagementBase (which has no subclass here): the agent's own MBean is
 * stood in for by one on this JVM's platform MBean server with the getOperation overloads the base
 * calls. Each cycle runs executeOperations for the test named by -entity and reports the
 * -descriptor parameter through formatDescriptor, with the number of calls the MBean got.
 */
public class EgManagementExample extends EgManagementBase
{
	public interface OpsMBean
	{
		void getOperation(String oldToken, String newToken);
		void getOperation(long maxTable, long minTable, long maxRow, long minRow);
		void getOperation(double minutes);
		void getOperation(long measurePeriod);
		void getOperation(boolean failureDDOnly);
	}

	public static class Ops implements OpsMBean
	{
		public int calls = 0;
		public String last = "";
		void got(Object... args) { calls++; last = Arrays.toString(args); }
		public void getOperation(String o, String n) { got(o, n); }
		public void getOperation(long a, long b, long c, long d) { got(a, b, c, d); }
		public void getOperation(double m) { got(m); }
		public void getOperation(long p) { got(p); }
		public void getOperation(boolean f) { got(f); }
	}

	Ops ops = new Ops();
	ObjectName name;

	public EgManagementExample(String[] args) throws Exception
	{
		super(args);
		if (getValueForParam("entity") != null)
			entity = getValueForParam("entity");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		name = new ObjectName("local.agent:type=EgManagementExample,name=" + entity);
		if (server.isRegistered(name))
			server.unregisterMBean(name);
		server.registerMBean(new StandardMBean(ops, OpsMBean.class), name);
		beanServerConn = server;
	}

	public void computeMeasures(Hashtable params)
	{
		executeOperations(name);
		logToErrorFile("info", entity, "getOperation" + ops.last);
		String descr = getValueForParam("descriptor");
		addNewMeasure(descr == null ? "" : formatDescriptor(descr), new ArrayList(Arrays.asList(Double.valueOf(ops.calls))));
	}
}
