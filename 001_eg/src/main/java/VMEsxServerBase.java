/*
 * Samples host statistics by running esxtop in batch mode, prefixed with a configurable sudo
 * command, and caches one header row and one value row in static fields that all instances share.
 * getData serializes on a string constant and refreshes the cache when more than 27% of the
 * measure period has passed since the last run. Each constructor overwrites the static period and
 * sudo prefix, so the most recently built instance sets them. Helpers also read the last vmstat
 * line and match VM guest names.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for VMware VM measures
 */
class VMEsxServerBase  extends GenericTest {

  /** Last time the measures were sampled */
  private static long lastMeasureTime = 0L;
  /**
   * Either null or a two-element list holding the column names and then the matching values.
   */
  private static ArrayList measures = null;
  /**
   * Used as the lock in getData. String literals are interned, so any code locking on the same
   * literal shares this lock.
   */
  protected static final String esxserver = "esx";
  private static long measureTime = 0L;
  
  private static String sudoCmdStr = "sudo";
  
  ESXInfo esx = ESXInfo.getESXInfo();

  /**
   * Constructor
   * @param args Command line arguments passed to the delegator
   */
  public VMEsxServerBase(String[] args) {
    super(args);
    // A second argument, when present, overrides the measurement host as the target.
    if (args.length >= 2) {
      targetHost = new String(args[1]);
    } else {
      targetHost = new String(measurementHost);
    }
    // Static, so every instance's period replaces the previous one.
    measureTime = this.measurePeriod;
    
    String sudoCmd = getValueForParam("sudocmd");
    if (sudoCmd != null && sudoCmd.length() > 0 && !sudoCmd.equalsIgnoreCase("none")) {
      sudoCmdStr = sudoCmd;
    }
    
    // Pushes the sudo prefix into ESXInfo, so its commands use the same prefix.
    ESXInfo.setSudoCmd(sudoCmdStr);
  }

  public static void main(String[] args){ 
    VMEsxServerBase b = new VMEsxServerBase(args);
    ArrayList list = getData();
    ArrayList columns=(ArrayList)list.get(0);
 
    ArrayList data = (ArrayList)list.get(1);

    for (int i=0; i<columns.size(); i++) {
      String name = (String)columns.get(i);
      // Removes one leading and one trailing double quote from each name and value before printing
      // "name,value".
      if (name.startsWith("\"")) {
        name = name.substring(1);
      }
      if (name.endsWith("\"")) {
        name = name.substring(0,name.length()-1);
      }

      String value = (String)data.get(i);
      if (value.startsWith("\"")) {
        value = value.substring(1);
      }
      if (value.endsWith("\"")) {
        value = value.substring(0,value.length()-1);
      }
      System.out.println(name + "," + value);
    }
  }

  public static void executeCommand() {
   
    ArrayList dataLines = null;
    ArrayList colname = null;
    ArrayList value = null;

    // Batch mode with a 3-second delay and two iterations; its comma-separated output is read line
    // by line below.
    dataLines = getMeasures(sudoCmdStr + " /usr/bin/esxtop -b -d 3 -n 2");
    // Set before parsing, so a failed or empty run still counts and is not retried until the next
    // interval.
    lastMeasureTime = System.currentTimeMillis();
    colname = null;
    value = null;
    measures = new ArrayList();
    try {
      if (dataLines != null) {
        colname = new ArrayList();
        value = new ArrayList();
        for (int i = 0; i < dataLines.size(); i++) {
                  
          String line = (String) dataLines.get(i);
          if ((i!=0) && (i!=2))
            continue;

          StringTokenizer tokens = new StringTokenizer(line, ",");
          while (tokens.hasMoreTokens()) {
            String field = tokens.nextToken();
            if (i==0){
                colname.add(field);
              }
            else if(i==2){
              value.add(field);
            }
          }          
        }
        measures = new ArrayList();
        // If either list is empty, measures stays an empty list, and getData then returns null.
        if (colname != null && colname.size() > 0 && value !=null && value.size() > 0) {
            measures.add(colname);
            measures.add(value);
          }

      } else {
        measures = null;
      }

    } catch (Exception e) {
      System.out.println("Exception   :" + e);
    }
  }
  
  /**
   * Returns element 0 of getExecOutputLines as the output lines, or null if the result has fewer
   * than two elements or no lines.
   */
  private static ArrayList getMeasures(String sCommand){
    ArrayList lines = null;
    ArrayList data = null;
    ArrayList dataLines = null;
    lines = EgUtilities.createInstance().getExecOutputLines(sCommand);
    if (lines != null && lines.size() >= 2) {
        data = (ArrayList) lines.get(0);
        if (data != null && data.size() > 0) {
          dataLines = data;
        } else {
          System.out.println("The output of the command "
              + " " + sCommand + " is not in expected format. Output is: "
              + data);
          return null;
        }

      } else {
        System.out.println(sCommand+ "command failed to execute. Data is "
            + lines);
        return null;
      }
      return dataLines;
  }
  
  public static ArrayList getData() {
    long curTime = System.currentTimeMillis();
    synchronized (esxserver) {
      // With measurePeriod 300000, a refresh runs once more than 81000 ms have passed. Before any
      // constructor runs, measureTime is 0, so every call refreshes.
      if ((curTime - lastMeasureTime) > (0.27*measureTime)) {
        executeCommand();
      }
      if (measures != null && measures.size() > 0) {
        return measures;
      }
      return null;
    }
  }
  
  /**
   * Returns the distinct names of the registered VM guests
   * @return Vector of vmnames
   */
  public Vector getVMNames() {
    // Keeps the first occurrence of each non-empty name, in guest order; the comparison is
    // case-sensitive.
    Vector vmnames = new Vector();
    ArrayList vmGuests = VmHelper.getVmHelper().getRegisteredVmGuests(esx);
    if (vmGuests == null || vmGuests.size() == 0) {
      return (vmnames);
    }
    int cnt = vmGuests.size();
    for (int i=0; i<cnt; i++) {
      VmGuest guest = (VmGuest)vmGuests.get(i);
      String vmname = guest.getVmName();
      if (vmname != null && vmname.length() > 0 && !vmnames.contains(vmname)) {
        vmnames.add(vmname);
      }
    }
    return(vmnames);
  }
  public Vector getVmstatData() {
    try
     {
       double runqs = -5,swapped = -5,cpuidle = -5;
       int samples = 2,interval = 5;
       // Runs vmstat with a 5-second interval and two samples, then reads only the last output
       // line.
       ArrayList data = VMEsxServerBase.getMeasures(new String("vmstat "+interval+ " "+samples));
       if (data != null && data.size() > 0) {        
         String lastLine = (String)data.get(data.size()-1);
         StringTokenizer st = new StringTokenizer(lastLine);
         int tokenCount = st.countTokens();
         String tokens[] = new String[tokenCount];
         for(int j=0 ;j < tokenCount;j++)
         {
           tokens[j] = st.nextToken();
           switch(j)           
           {
             case 0:
               // Token 0 goes into the first element and token 1 into the second. A missing token
               // leaves -5, and a non-numeric one throws, which makes the method return null.
               runqs = Double.parseDouble(tokens[j]);
               break;
             case 1:
               swapped = Double.parseDouble(tokens[j]); 
               break;
             case 11:
               cpuidle = Double.parseDouble(tokens[j]);
               break;
             default:
               break;
           }
         }
         Vector v = new Vector();
         v.add(new Double(runqs));
         v.add(new Double(swapped));
         return v;
       } 
       else
       {
         System.out.println("Failed to run vmstat");
         return null;
      }
     }
     catch(Exception e)
     {
      System.out.println("Failed to run vmstat");
      return null;
     }    
  }

  /**
   * True if any name equals vmname ignoring case, or starts with it ignoring case. For example,
   * "web01" matches "web".
   */
  public boolean isVmName(Vector vmnames, String vmname) {
    if (vmnames != null && vmnames.size() > 0) {
      int cnt = vmnames.size();
      for (int i=0; i<cnt; i++) {
        String vm = (String)vmnames.get(i);
        if (vm.equalsIgnoreCase(vmname)) {
          return(true);
        }
        if(vm.toLowerCase().startsWith(vmname.toLowerCase())){
          return(true);
        }
      }
    }
    return(false);
  }
}
