/*
 * Wraps the ServiceInstance held by a Vm25Connection, so that connection must be logged in before
 * these calls. The Port inner class reaches the same session through the outer instance.
 */
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.mo.util.MorUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Reads managed-object properties over a Vm25Connection's session (an array value comes back as a
 * List) and gives its port for the session manager's calls.
 */
public class VCHelper {

	private Vm25Connection vc;

	public VCHelper(Vm25Connection vc) {
		this.vc = vc;
	}

	public ServiceContent getServiceContent() {
		return vc.si.getServiceContent();
	}

	public Object getDynamicProperty(ManagedObjectReference mor, String path) {
		Object val = MorUtil.createExactManagedObject(vc.si.getServerConnection(), mor).getPropertyByPath(path);
		if (val instanceof Object[])
			return Arrays.asList((Object[]) val);
		return val;
	}

	public Port getService() {
		return new Port();
	}

	/** The session manager's calls that take their keys as a List. */
	public class Port {
		public void terminateSession(ManagedObjectReference sessionMgr, List<String> keys) throws Exception {
			// The list's keys are copied into the array the web service call takes.
			vc.si.getServerConnection().getVimService().terminateSession(sessionMgr, keys.toArray(new String[0]));
		}
	}
}
