/*
 * Plain holder for one virtual machine's identity, placement, capacity and storage details, filled
 * through setters and read through getters, with no checks or conversions in between. The String
 * fields start empty except nonNdfsDetails, the three booleans start false, the numeric fields
 * start at -5, and every Hashtable and ArrayList field starts null. Each setter stores the
 * reference it is given, so later changes a caller makes to a passed list or table are visible
 * through the getter.
 */
import java.util.ArrayList;
import java.util.Hashtable;

public class  NutanixVms {

	/**
	 * Each String field stays empty until its setter runs, and it holds null only if a caller
	 * passes null.
	 */
	private String strVmName = "";
	public void setVmName(String strVmName) {
		this.strVmName = strVmName;
    }
    public String getVmName(){
		return this.strVmName;
    }
	private String strPowerState = "";
	public void setPowerState(String strPowerState) {
		this.strPowerState = strPowerState;
    }
    public String getPowerState(){
		return this.strPowerState;
    }
	private String strOs = "";
	public void setOS(String strOs) {
		this.strOs = strOs;
    }
    public String getOS(){
		return this.strOs;
    }
	private String strIpaddr = "";
	public void setIpAddress(String strIpaddr) {
		this.strIpaddr = strIpaddr;
    }
    public String getIpAddress(){
		return this.strIpaddr;
    }

	/**
	 * The VM id, vmUuid and the generic uuid field are independent; none is derived from another,
	 * so each must be set on its own.
	 */
	private String strVmId = "";

	public void setVmId(String strVmId) {
		this.strVmId = strVmId;
	}

	public String getVmId() {
		return strVmId;
	}

	private String strHpvHostname = "";
	public void setHostName(String strHpvHostname) {
		this.strHpvHostname = strHpvHostname;
    }
    public String getHostName(){
		return this.strHpvHostname;
    }

	private String vmUuid = "";
	public void setVmUuid(String vmUuid) {
		this.vmUuid = vmUuid;
    }
    public String getVmUuid(){
		return this.vmUuid;
	}

	/**
	 * The host id and host uuid are also independent of each other and of the host name above.
	 */
	private String strHostId = "";
	public void setHostId(String strHostId) {
		this.strHostId = strHostId;
	}
	public String getHostId() {
		return this.strHostId;
	}

	private String strHostUuid = "";
	public void setHostUuid(String strHostUuid) {
		this.strHostUuid = strHostUuid;
	}
	public String getHostUuid() {
		return this.strHostUuid;
	}

	private String strClusUuid = "";
	public void setClusterUuid(String strClusUuid){
		this.strClusUuid = strClusUuid;
	}
	public String getClusterUuid(){
		return this.strClusUuid;
	}
	
	private String str_Uuid = "";
	public void setUuid(String str_Uuid){
		this.str_Uuid = str_Uuid;
	}
	public String getUuid(){
		return this.str_Uuid;
	}
	
	/**
	 * The three flags are independent, and setting one never changes another.
	 */
	private boolean bol_acropolVM = false;
	public void setAcropolisVm(boolean bol_acropolVM){
		this.bol_acropolVM = bol_acropolVM;
	}
	public boolean getAcropolisVm(){
		return this.bol_acropolVM;
	}

	private boolean bol_runNDFS = false;
	public void setRunningOnNdfs(boolean bol_runNDFS){
		this.bol_runNDFS = bol_runNDFS;
	}
	public boolean getRunningOnNdfs(){
		return this.bol_runNDFS;
	}
	
	private boolean bol_controlVM = false;
	public void setControllerVm(boolean bol_controlVM){
		this.bol_controlVM = bol_controlVM;
	}
	public boolean getControllerVm(){
		return this.bol_controlVM;
	}

	/**
	 * Every numeric field starts at -5 and keeps that value until its setter runs. Getters return
	 * the stored value unchanged, so a caller reads -5 for any field that was never set.
	 */
	private long int_numVCpus = -5;
	public void setNumVCpus(long int_numVCpus){
		this.int_numVCpus = int_numVCpus;
	}
	public long getNumVCpus() {
		return this.int_numVCpus;
	}
	
	private long int_cpuReserved = -5;
	public void setCpuReservedInHz(long int_cpuReserved){
		this.int_cpuReserved = int_cpuReserved;
	}
	public long getCpuReservedInHz(){
		return this.int_cpuReserved;
	}
	
	/**
	 * The memory, disk and CPU reservation values are stored exactly as passed; neither the
	 * setters nor the getters scale or round them.
	 */
	private long int_MemoryCapacityInBytes = -5;
	public void setMemoryCapacityInBytes(long int_MemoryCapacityInBytes) {
		this.int_MemoryCapacityInBytes = int_MemoryCapacityInBytes;
	}
	public long getMemoryCapacityInBytes() {
		return this.int_MemoryCapacityInBytes;
	}
	private long int_MemResrvCapa = -5;
	public void setMemoryReservedCapacityInBytes(long int_MemResrvCapa){
		this.int_MemResrvCapa = int_MemResrvCapa;
	}
	public long getMemoryReservedCapacityInBytes(){
		return this.int_MemResrvCapa;
	}

	/**
	 * Unlike the other numeric fields, this one is a double, so a fractional count such as 1.5 is
	 * kept as is.
	 */
	private double int_NumCpuCores = -5;
	public void setNumCpuCores(double int_NumCpuCores) {
		this.int_NumCpuCores = int_NumCpuCores;
	}
	public double getNumCpuCores() {
		return this.int_NumCpuCores;
	}
	
	private long int_netwrk_adap = -5;
	public void setNumNetworkAdapters(long int_netwrk_adap) {
		this.int_netwrk_adap  = int_netwrk_adap;
	}
	public long getNumNetworkAdapters() {
		return this.int_netwrk_adap;
	}
	
	private long int_DiskCapacty = -5;
	public void setDiskCapacityInBytes(long int_DiskCapacty) {
		this.int_DiskCapacty = int_DiskCapacty;
	}
	public long getDiskCapacityInBytes() {
		return this.int_DiskCapacty;
	}
	
	/**
	 * Stays null until setStats runs, and the caller's table is kept rather than copied.
	 */
	private Hashtable ht_stats = null;
	public void setStats(Hashtable ht_stats){
		this.ht_stats = ht_stats;
	}
	public Hashtable getStats(){
		return this.ht_stats;
	}
	
	/**
	 * The four disk lists are set separately, and nothing here keeps the disks, their uuids, names
	 * and file paths the same length or order.
	 */
	private ArrayList al_noVDisks = null;
	public void setNutanixVirtualDisks(ArrayList al_noVDisks){
		this.al_noVDisks = al_noVDisks;		
	}
	public ArrayList getNutanixVirtualDisks(){
		return this.al_noVDisks;
	}
	
	private ArrayList al_container = null;
	public void setContainerIds(ArrayList al_container){
		this.al_container = al_container;
	}
	public ArrayList getContainerIds(){
		return this.al_container;
	}
	
	private ArrayList al_VDisksuuid = null;
	public void setNutanixVirtualDiskUuids(ArrayList al_VDisksuuid){
		this.al_VDisksuuid = al_VDisksuuid;
	}
	public ArrayList getNutanixVirtualDiskUuids(){
		return this.al_VDisksuuid;
	}	
	
	private ArrayList al_VDisks = null;
	public void setVdiskNames(ArrayList al_VDisks){
		this.al_VDisks = al_VDisks;
	}
	public ArrayList getVdiskNames(){
		return this.al_VDisks;
	}
	
	private String protectionDomainName = "";
	public void setProtectionDomainName(String protectionDomainName) {
		this.protectionDomainName = protectionDomainName;
    }
    public String getProtectionDomainName(){
		return this.protectionDomainName;
    }
	
	private String consistencyGroupName = "";
	public void setConsistencyGroupName(String consistencyGroupName) {
		this.consistencyGroupName = consistencyGroupName;
    }
    public String getConsistencyGroupName(){
		return this.consistencyGroupName;
	}
	
	/**
	 * This is the only String field that starts null rather than empty, so readers must null-check
	 * it.
	 */
	private String nonNdfsDetails = null;
	public void setNonNdfsDetails(String nonNdfsDetails) {
		this.nonNdfsDetails = nonNdfsDetails;
	}
	public String getNonNdfsDetails(){
		return this.nonNdfsDetails;
	}
	
	/**
	 * Stored as text, not as a boolean, so whatever string the caller supplies is returned
	 * unchanged.
	 */
	private String strfingerPrintOnWrite = "";
	public void setFingerPrintOnWrite(String strfingerPrintOnWrite) {
		this.strfingerPrintOnWrite = strfingerPrintOnWrite;
    }
    public String getFingerPrintOnWrite(){
		return this.strfingerPrintOnWrite;
	}
	
	private String stronDiskDedup = "";
	public void setOnDiskDedup(String stronDiskDedup) {
		this.stronDiskDedup = stronDiskDedup;
    }
    public String getOnDiskDedup(){
		return this.stronDiskDedup;
    }
	/**
	 * Stays null until a table is set, like the other collection fields.
	 */
	private Hashtable ht_nutanixGuestTools = null;
	public void setNutanixGuestTools(Hashtable ht_nutanixGuestTools){
		this.ht_nutanixGuestTools = ht_nutanixGuestTools;
	}
	public Hashtable getNutanixGuestTools(){
		return this.ht_nutanixGuestTools;
	}
	/**
	 * The virtual NIC ids and the file path list below both stay null until set.
	 */
	private ArrayList al_virtualNicIds = null;
	public void setVirtualNicIds(ArrayList al_virtualNicIds) {
		this.al_virtualNicIds = al_virtualNicIds;
	}
	public ArrayList getVirtualNicIds(){
		return this.al_virtualNicIds;
	}
	private ArrayList al_vdiskFilePaths = null;
	public void setVDiskFilePaths(ArrayList al_vdiskFilePaths) {
		this.al_vdiskFilePaths = al_vdiskFilePaths;
	}
	public ArrayList getVDiskFilePaths(){
		return this.al_vdiskFilePaths;
	}
}
