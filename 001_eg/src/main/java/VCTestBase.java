/*
 * The three tables come from the same helper, each mapping a managed-object id to a one-entry
 * table. Hosts put the name under "hostname"; VMs and datastores put it under "name".
 */
import java.util.Hashtable;

import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * The vCenter's inventory for the vCenter tests: once per cycle isDataCollected logs in
 * (VSphereConnection) and reads its VMs, hosts and datastores, each by managed-object id.
 */
public class VCTestBase extends GenericTest
{
	Hashtable vms;
	Hashtable hosts;
	Hashtable datastores;

	public VCTestBase(String[] args)
	{
		super(args);
	}

	public boolean isDataCollected()
	{
		return VSphereConnection.read(this, "the inventory", si -> {
			// Assigned one by one, so a failure part way leaves the later tables from the previous
			// cycle. All three are null before the first successful read.
			vms = names(si, "VirtualMachine", "name");
			hosts = names(si, "HostSystem", "hostname");
			datastores = names(si, "Datastore", "name");
		});
	}

	/** managed-object id -> { field: name } of every entity of the type */
	static Hashtable names(ServiceInstance si, String type, String field) throws Exception
	{
		Hashtable table = new Hashtable();
		ManagedEntity[] list = new InventoryNavigator(si.getRootFolder()).searchManagedEntities(type);
		for (int i = 0; list != null && i < list.length; i++)
		{
			Hashtable entry = new Hashtable();
			entry.put(field, list[i].getName());
			// Keyed by managed-object id, so entities with equal names stay apart.
			table.put(list[i].getMOR().getVal(), entry);
		}
		return table;
	}

	public Hashtable getAllVCVmDetails()
	{
		return vms;
	}

	public Hashtable getAllVCEsxHostDetails()
	{
		return hosts;
	}

	public Hashtable getVCDatastoreRef()
	{
		return datastores;
	}
}
