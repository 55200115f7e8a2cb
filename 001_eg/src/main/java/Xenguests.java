import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one guest VM's attributes. The getters for hostIp, ipAddress and osName turn null or empty
 * into "-", while getGuestDt reads the raw fields.
 */
public class Xenguests {
 private String hostIp=null;   
 private String ipAddress = null;
 private String vmName=null;
 private String vmDesc=null;
 private String bootPolicy=null;
 private String vmInstallDate=null;
 private String shutdown=null;
 private String reboot=null;
 private String crash=null;
 private String vmStatus =null;
 private String osName=null;
 private String hostName=null;
 private String netLabel=null;
 private HashMap diskUtil=null;
 private HashMap netUtil=null;
 private String xenTools=null;
 private Double [] cpuUtil=null;
 private Double [] memUtil=null;
 private double diskCapacity=0;
 private double memoryStaticMax = 0;
 private double actualMemory = 0;
 private String uuid=null;
 /**
  * vCpu starts at 1, and platformId and domainId start at -1, until a setter or getPlatformId
  * assigns them.
  */
 private int vCpu =1;
 private int platformId=-1;
 private long domainId=-1;
 private boolean isXenToolUptoDate = false;
 private ArrayList snapshotList= null;
 
 /**
  * set the vm description
  *  @param description set as string
  * */
 public void setVmDesc(String description){
	 vmDesc =description;
 }
 /**
	 * Retrieve the vm description
	 */
 public String getVmDesc(){
	 return vmDesc;
 }

 /**
  * Set the vm boot policy value.
  * 
  *  @param bootPolicy set as string boot policy.
  * 
  * */
 
 public void setHvmBootPolicy(String bootPolicy){
	 this.bootPolicy =bootPolicy;
 }
 /**
	 * get the hvm boot policy of the vm.
	 * @return bootPolicy retrieve boot policy .
	 */
 public String getHvmBootPolicy(){
	return bootPolicy;
 }
 /**
	 * Set the vm installation date.
	 * @param vmInstallDate set as string .
	 */
 public void setVmInstallDate(String vmInstallDate){
	 this.vmInstallDate =vmInstallDate;
 }
 
 /**
	 * get the vm installation date.
	 * @return installDate retrieve vm installed date.
	 */
 public String getVmInstallDate(){
	return vmInstallDate;
 }
 /**
	 * Set the configuration of vm shutdown.
	 * @param shutdown set as string .
	 */
 public void setShutdown(String shutdown){
	 this.shutdown =shutdown;
 }
 
 /**
	 * get vm shutdown configuration.
	 * @return vm shutdown configuration.
	 */
 public String getShutdown(){
	return shutdown;
 }
 /**
	 * Set the configuration of reboot .
	 * @param reboot set as string .
	 */
 public void setReboot(String reboot){
	 this.reboot =reboot;
 }
 
 /**
	 * get vm reboot configuration.
	 * @return vm reboot configuration.
	 */
 public String getReboot(){
	 return reboot;
 }
 /**
	 * Set the value of crash .
	 * @param crash set as string .
	 */
 public void setCrash(String crash){
	 this.crash=crash;
 }
 
 /**
	 * get vm crash status.
	 * @return vm crash configuration.
	 */
 public String getCrash(){
	 return crash;
 }
/**
 * Set the actual memory of the vm.
 * @param vmActualMemory set as double.
 */
 public void setVmActualMemory(double vmActualMemory){
	 this.actualMemory =vmActualMemory;
 }
 
 /**
	 * get vm actual memory.
	 * @return actualMemory vm actual memory.
	 */
 
 public double getVmActualMemory(){
	return actualMemory;
 }
	public String getHostIp() {
		// The "-" placeholder is written back to the field, so later reads of hostIp also see "-".
		if(hostIp == null || hostIp.length() ==0){
			hostIp = "-";
		}
		return hostIp;
	}
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}
	
	public String getIpAddress() {
		if(ipAddress == null || ipAddress.length() ==0){
			ipAddress = "-";
		}
		return ipAddress;
	}

	/**
	 * Joins the distinct map values with commas, in the map's iteration order. For example, values
	 * "a", "b", "a" give "a,b", and a single value is stored unchanged. An empty map stores "",
	 * which getIpAddress then reports as "-". The map must not be null.
	 */
	public void setIpAddress(Map ipAddMap) {
		String ipAddr = "";
		String osName = getOsName();
		ArrayList ipAddrList = getIpAddrlist(ipAddMap.values().iterator());
		if(osName !=null)
		osName = osName.toLowerCase();
		 if(ipAddrList.size()==1){
			ipAddr = (String)ipAddrList.get(0);
		}else{
			String ip = "";
			for(int k =0; k<ipAddrList.size();k++){
				if(ip.length()==0)
					ip = (String)ipAddrList.get(k);
				else
					ip = ip + "," + ipAddrList.get(k);
			}
			if(ip.endsWith(",")){
				ip = ip.substring(0, ip.length()-1);
			}
			ipAddr = ip;
		}
		this.ipAddress = ipAddr;
	}
	 /**
	  * Returns each value once, in first-seen order, using equals for the duplicate check. Every
	  * value must be a String or the cast throws.
	  */
	 public ArrayList getIpAddrlist(Iterator ipAddValues){
	    	String ipAdd = "";
	    	ArrayList ipAddrList = new ArrayList();
	    	while(ipAddValues.hasNext()){
	    		ipAdd =(String) ipAddValues.next();
	    		if(!ipAddrList.contains(ipAdd))
	    			ipAddrList.add(ipAdd);
	    	}
	    	return ipAddrList;
	    }
	/**
	 * Like getHostIp, this stores "-" in the field when the name is null or empty, so
	 * getPlatformId never sees null.
	 */
	public String getOsName() {
		if(osName == null || osName.length() ==0){
			osName = "-";	
		}
		return osName;
	}

	/**
	 * Keeps only the text before the first "|", so "abc|def" is stored as "abc". Null is stored as
	 * null.
	 */
	public void setOsName(String osName) {
		if(osName != null)
			if(osName.indexOf("|")>-1)
				osName = osName.substring(0, osName.indexOf("|"));
		this.osName = osName;
	}
	
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	/**
	 * Maps the status text case-insensitively: null gives 0, running gives 1, halted gives 2,
	 * suspended gives 3, and any other text gives -5.
	 */
	public int getVmStatus() {
		if(vmStatus == null)
			return 0;
		if(vmStatus.equalsIgnoreCase("running"))
			return 1;
		if(vmStatus.equalsIgnoreCase("halted"))
			return 2;
		if(vmStatus.equalsIgnoreCase("suspended"))
			return 3;
		else
		return -5;
	}
	public void setVmStatus(String vmStatus) {
		this.vmStatus = vmStatus;
	}
	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getXenTools() {
		return xenTools;
	}
	
	public void setXenTools(String xenTools) {
		this.xenTools = xenTools;
	}
	
	/**
	 * whether the xen tools of the VM are up to date.
	 * @return true if the xen tools are up to date.
	 * */
	public boolean getXenToolsUptoDate(){
		return isXenToolUptoDate;
	}
	
	/**
	 * 
	 * @param isXenToolUptoDate whether the xen tools are up to date.
	 * */
	public void setXenToolsUptoDate(boolean isXenToolUptoDate){
		this.isXenToolUptoDate = isXenToolUptoDate;
	}
	
	/**
	 * get the platform id derived from the OS name: 1 for windows, 2 for linux.
	 * @return platformId platform id of the VM.
	 * */
	public int getPlatformId(){
		// The lowercased name is matched by substring. "microsoft" or "win" is checked first and
		// gives 1, before "linux" gives 2. If neither matches, the last stored platformId is
		// returned, which is -1 unless setPlatformId ran.
		String osName = getOsName();
		osName = osName.toLowerCase();
		if(osName.indexOf("microsoft")>-1 || osName.indexOf("win")>-1)
			platformId = 1;
		else if(osName.indexOf("linux")>-1)
			platformId = 2;
		return platformId;
	}
	
	/**
	 * 
	 * @param platformId platform id of the VM.
	 * */
	public void setPlatformId(int platformId){
		this.platformId = platformId;
	}
	public Double[] getCpuUtil() {
		return cpuUtil;
	}

	public void setCpuUtil(Double[] cpuUtil) {
		this.cpuUtil = cpuUtil;
	}
	public HashMap getDiskUtil() {
		return diskUtil;
	}
	public void setDiskUtil(HashMap diskUtil) {
		this.diskUtil = diskUtil;
	}
	public HashMap getNetUtil() {
		return netUtil;
	}
	public void setNetUtil(HashMap netUtil) {
		this.netUtil = netUtil;
	}
	public String getNetLabel() {
		return netLabel;
	}
	public void setNetLabel(String netLabel) {
		this.netLabel = netLabel;
	}
	
	/**
	 * Builds a fresh map on each call, but the arrays and maps inside are the same objects this
	 * guest holds. osName and ipAddress may be null here, because the getters' "-" placeholder
	 * only applies once a getter has run.
	 */
	public Map getGuestDt(){
		Map vhDt = new HashMap();
		vhDt.put("vmName", vmName);
		vhDt.put("vmStatus", vmStatus);
		vhDt.put("osName", osName);
		vhDt.put("hostName", hostName);
		vhDt.put("cpuUtil",cpuUtil);
		vhDt.put("diskUtil", diskUtil);
		vhDt.put("netUtil", netUtil);
		vhDt.put("ipAddress", ipAddress);
		vhDt.put("memoryStaticMax", new Double(memoryStaticMax));
		vhDt.put("uuid", uuid);
		vhDt.put("vCpu", new Integer(vCpu));
		return vhDt;
	}
	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public Double[] getMemUtil() {
		return memUtil;
	}

	public void setMemUtil(Double[] memUtil) {
		this.memUtil = memUtil;
	}
	public double getDiskCapacity() {
		return diskCapacity;
	}
	public void setDiskCapacity(double diskCapacity) {
		this.diskCapacity = diskCapacity;
	}
	public double getMemoryStaticMax() {
		return memoryStaticMax;
	}
	public void setMemoryStaticMax(double memoryStaticMax) {
		this.memoryStaticMax = memoryStaticMax;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public int getVCPUs() {
		return vCpu;
	}
	public void setVCPUs(int VCPUs) {
		this.vCpu = VCPUs;
	}
	
	/**
	 * Provide the domain id of Guest.
	 * @return domainId long domain id.
	 * 
	 * */
	public long getDomainId(){
		return this.domainId;
	}
	
	/**
	 * Setting the domain id of Guest; null sets -1.
	 * @param domainId domain id.
	 * 
	 * */
	public void setDomainId(Long domainId){
		try{
			if(domainId !=null)
				this.domainId=domainId.longValue();
			else
				this.domainId=-1;
		}catch(Exception e){
		}
	}
	
	public ArrayList getSnapshotInfo(){
		return this.snapshotList;
	}
    public void setSnapshotInfo(ArrayList snapshotList){
		this.snapshotList=snapshotList;
	}
}
