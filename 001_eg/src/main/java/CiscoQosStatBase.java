/*
 * Collects interface names and class-map and policy-map names over SNMP for one reporting name,
 * and publishes them in the static totalHash. collectMetrics throttles the work. All instances
 * with the same reportingName share one lock object and one last-run time, both held in static
 * tables. A run happens only when at least 90% of measurePeriod has passed since that time.
 * collectMeasures walks three tables with getMeasures and fetches one name per interface with
 * getStrFromOID. It then stores three maps, each keyed by row index, under the reporting name.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class CiscoQosStatBase extends EgSnmpGenericTest
{
  
  /**
   * Last run time for each reportingName, shared by every instance in the JVM; written under gSync
   * in the constructor and under the name's lock in collectMetrics.
   */
  private static Hashtable lastTimeHash = new Hashtable();
  /**
   * Guards the check-and-put on syncHash, so two constructors for the same name end up with one
   * lock object between them.
   */
  private static String gSync = new String("gSync");
  /**
   * Maps each reportingName to the one String object that all instances with that name synchronize
   * on.
   */
  private static Hashtable syncHash = new Hashtable();
  /**
   * Replaced in the constructor by the shared lock object from syncHash.
   */
  private String sync =new String("ciscoQOS");
  /**
   * Working copy of the shared last-run time; loaded from and written back to lastTimeHash around
   * each check.
   */
  private long lastTime = 0;
  /**
   * Latest result for each reportingName: a table with keys InterfaceName, ClassMap and PolicyMap,
   * replaced whole by each collectMeasures that completes.
   */
  protected static Hashtable totalHash = new Hashtable();
 
  public CiscoQosStatBase(String[] args)
  {
    super(args);
    synchronized( gSync ) 
    {  
      // The first instance for a reporting name registers the lock object and seeds its last-run
      // time with 0. The lookup in getLastExecutionTime therefore always finds an entry, and the
      // first call always runs.
      if( syncHash.get(reportingName) == null )
      {
        syncHash.put(reportingName,new String(reportingName));
        setLastExecutionTime();
      }
      // Every instance with this reportingName gets the same String object, so synchronized(sync)
      // in collectMetrics serializes them all.
      sync = (String)syncHash.get(reportingName);         
    }
  }
  
  private void setLastExecutionTime()
  {
    lastTimeHash.put(reportingName,new Long(lastTime));
  }
  
  private void getLastExecutionTime()
  {
    lastTime = ((Long)lastTimeHash.get(reportingName)).longValue();
  }   
  
  
  /**
   * Collects only when the shared last-run time is at least 90% of measurePeriod old. Example:
   * measurePeriod 300000 gives period 270000, so a call 200000 after the recorded time does
   * nothing and one 280000 after it collects. The lock is held across both the check and the
   * collection, so a second instance waiting on it then sees the new time and skips.
   */
  public void collectMetrics()
  {
    synchronized( sync )
    {
      getLastExecutionTime();
      long now = System.currentTimeMillis();
      long diff = now-lastTime;
      long period = (long) (measurePeriod * 0.9D);
      boolean run = false;
      if(diff >= period)
      {
        run = true;
        lastTime = now;
        setLastExecutionTime();
      }
      if(run)
      {
        collectMeasures();
        // The time is stored again after collecting, so the next window is counted from when
        // collection ended, not from when it began.
        lastTime = System.currentTimeMillis();
        setLastExecutionTime();
      }
    }
  }
  
  /**
   * Any exception is logged and leaves this name's previous totalHash entry in place, because the
   * put at the end is never reached.
   */
  public void collectMeasures()
  {
    try
    {
      
      String qosIfIndexOID = ".1.3.6.1.4.1.9.9.166.1.1.1.1.4";
      String ifNameOID = ".1.3.6.1.2.1.2.2.1.2";
      String cmNameOID = ".1.3.6.1.4.1.9.9.166.1.5.1.1.2";
      String objectTypeOID = ".1.3.6.1.4.1.9.9.166.1.5.1.1.3";
      
      Hashtable innerHash = new Hashtable();
      Hashtable qosIfIndexHash = getMeasures(qosIfIndexOID);
      System.out.println(entity+" qosIFIndex :" + qosIfIndexHash);
      Hashtable ifNameHash = new Hashtable();
      String qosIndex = "";
      String indexOID = "";
      String ifName = "";
      // Each value of the index walk is an interface index, appended to the name column's OID to
      // fetch that one interface's name. Blank or failed lookups are left out, so the map can hold
      // fewer keys than the walk.
      for(Enumeration e = qosIfIndexHash.keys() ; e.hasMoreElements() ;)
      {
        qosIndex = (String)e.nextElement();
        indexOID = (String)qosIfIndexHash.get(qosIndex);
        ifName = getStrFromOID(ifNameOID + "." +indexOID); 
        if(ifName != null && ifName.trim().length() > 0 )
        {
          ifNameHash.put(qosIndex,ifName);            
        }
      }
      System.out.println("IF Name Hash : " + ifNameHash);
    
      Hashtable innerClassMapHash = new Hashtable();
      Hashtable innerPolicyMapHash = new Hashtable();
      String cmID = "";
      String cmName = "";
      String objectType = "";
      
      // Both walks are keyed by the same row index, so a name row joins its type row by key; a row
      // with no type gets "" and is dropped below.
      Hashtable cmNameHash = getMeasures(cmNameOID);
      Hashtable objectTypeHash = getMeasures(objectTypeOID);

      for(Enumeration e = cmNameHash.keys() ; e.hasMoreElements() ;)
      {
        cmID = (String)e.nextElement();
        cmName = (String)cmNameHash.get(cmID);
        objectType = (String)objectTypeHash.getOrDefault(cmID, "");
        
        // Rows typed "2" go to ClassMap and rows typed "1" go to PolicyMap; any other type, or
        // none, is dropped.
        if(objectType.trim().equalsIgnoreCase("2"))
        {
          innerClassMapHash.put(cmID,cmName);
        }
        
        if(objectType.trim().equalsIgnoreCase("1"))
        {
          innerPolicyMapHash.put(cmID,cmName);
        }
        
      }    
      System.out.println("Class Map Hash :" +innerClassMapHash);
      System.out.println("Policy Map Hash :" + innerPolicyMapHash);
      
      innerHash.put("InterfaceName", ifNameHash);
      innerHash.put("ClassMap", innerClassMapHash);
      innerHash.put("PolicyMap", innerPolicyMapHash);
      
      totalHash.put(reportingName, innerHash);
    }
    catch(Exception e)
    {
      logToErrorFile("Exception :","CiscoQosStatBase Exception occured in collectMeasures() for " + targetHost , e.toString() );
    }
    
  }
  
  /**
   * Returns the first value of a single request, or "" when runSnmpCmdForOid reports failure; an
   * exception while reading rhs is logged and also yields "".
   */
  public String getStrFromOID(String oid)
  {
    String out = "";
    boolean success = runSnmpCmdForOid(oid);
    try
    {
      if(success)
      {
        out = rhs[0];
      }
    }
    catch(Exception e)
    {
      logToErrorFile("Exception :","CiscoQosStatBase Exception occured in getStrFromOID() for " + targetHost , e.toString() );
    }
    return out;
  }
  
  /**
   * Keys are the trimmed lhs entries; a blank value is kept as "". The table is empty when the
   * request fails or throws.
   */
  public Hashtable getMeasures(String oid)
  {
    Hashtable ht = new Hashtable();
    String key = "";
    String value = "";
    boolean success = runSnmpCmdForOid(oid);
    try
    {
      if(success)
      {
        for(int i = 0; i < lhs.length; i++)
        {
          key = lhs[i].trim();
          value = "";
          if(rhs[i] != null && rhs[i].trim().length() > 0)
          {
            value = rhs[i].trim();
            
          }
          // A repeated key keeps the value of its last occurrence.
          ht.put(key,value);
        }
      }
    }
    catch(Exception e)
    {}
    
    return ht;
  }
  

     /**
      * Runs one collection with fixed arguments through computeMeasures, so the period check in
      * collectMetrics does not apply.
      */
     public static void main(String[] args)  
    {
           String[] newArgs = 
           {
                   "-snmpPort","161",
                   "-port","NULL",
                   "-snmpVersion","v1",
                   "-snmpCommunity", "public",
                   "-host", "192.168.8.206",
                   "-rptName", "CisQos"
           };
           
           Hashtable prevData = new Hashtable();
           CiscoQosStatBase test = new CiscoQosStatBase(newArgs);
         test.computeMeasures(prevData);
   }
  
  /**
   * Calls collectMeasures directly, without the lock or period check of collectMetrics; the
   * parameters table is not read.
   */
  @Override
  public void computeMeasures(Hashtable parameters) {
                collectMeasures();
        }
  
}
