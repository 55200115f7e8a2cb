/*
 * Gathers inventory and license data from a remote host over SSH and serves parsed values from it
 * to test code, with the shared tables keyed by reportingName. The constructor reads host, user,
 * password and port parameters under a lock shared by every instance with the same reportingName.
 * collectMeasures throttles refreshes and calls connectWithVDIinaBox, which cats four store files
 * and runs a license query through executeCommandRemotely. Each file's output is split into
 * records by parseFileOutput and put in the static measureHashTable. getValueBasedOnID and
 * findDuration then read that table, or the remote clock, to derive single values.
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class VDIinBoxTestBase extends GenericTest {
  
  
  private String vdi_in_a_box_host = "";
  private String vdi_in_a_box_user = "";
  private String vdi_in_a_box_pwd = "";
  private int sshPort = 22;
  /**
   * Guards syncHash, so that looking up and inserting a per-name lock happens as one step.
   */
  private static String globalSync = new String("VDIinBoxGlobalSync");
  /**
   * Maps reportingName to the String used as that name's lock, so instances reporting under one
   * name serialize on the same object.
   */
  private static Hashtable syncHash = new Hashtable();
  /**
   * Replaced in the constructor by the shared per-name lock from syncHash.
   */
  private String sync = new String("VDIManager");
  /**
   * Maps reportingName to a Long holding the time of its last completed collection.
   */
  private static Hashtable lastTimeHash = new Hashtable();
  /**
   * Keys are "<Kind>Output:" + reportingName, such as "TemplateOutput:" + reportingName. Values
   * are lists of record tables, or raw lines for the license entry.
   */
  public static Hashtable measureHashTable = new Hashtable();
  
  
  public VDIinBoxTestBase(String[] args){
    super(args);
    needAgentlessDD = true;
    
    
    String lock = null;
    // The get and put must happen under one lock, or two instances could each store a different
    // lock object for the same name.
    synchronized(globalSync) {
      lock = (String)syncHash.get(reportingName);
      if(lock == null){
        syncHash.put(reportingName, new String(reportingName));    
      }     
      sync = (String)syncHash.get(reportingName);
    }
    
    // Parameters are read under the per-name lock, the same lock collectMeasures takes.
    synchronized (sync) {
      
      String hostParam = getValueForParam("VDI_in_a_box_host");
      if(hostParam != null && hostParam.trim().length() > 0){
        hostParam = hostParam.trim();
        // Blank values and the markers "null", "none" and "$unconfigured" (in any case) leave the
        // empty-string default in place.
        if(!hostParam.equalsIgnoreCase("null") && !hostParam.equalsIgnoreCase("none") && !hostParam.equalsIgnoreCase("$unconfigured")){
          vdi_in_a_box_host = hostParam;
        }
      }
      
      
      String userParam = getValueForParam("VDI_in_a_box_username");
      if(userParam != null && userParam.trim().length() > 0){
        userParam = userParam.trim();
        if(!userParam.equalsIgnoreCase("null") && !userParam.equalsIgnoreCase("none") && !userParam.equalsIgnoreCase("$unconfigured")){
          vdi_in_a_box_user = userParam;
        }
      }
      
      String passwordParam = getValueForParam("VDI_in_a_box_password");
      if(passwordParam != null && passwordParam.trim().length() > 0){
        passwordParam = passwordParam.trim();
        if(!passwordParam.equalsIgnoreCase("null") && !passwordParam.equalsIgnoreCase("none") && !passwordParam.equalsIgnoreCase("$unconfigured")){
          vdi_in_a_box_pwd = passwordParam;
        }
      }
      
      String portParam = getValueForParam("ssh_port");
      if(portParam != null && portParam.trim().length() > 0){
        portParam = portParam.trim();
        if(!portParam.equalsIgnoreCase("null") && !portParam.equalsIgnoreCase("none") && !portParam.equalsIgnoreCase("$unconfigured")){
          // A non-numeric port such as "22a" falls back to 22.
          try{
            sshPort = Integer.parseInt(portParam);
          }catch(Exception e){
            sshPort = 22;
          }
        }
      }
      
    }  
  }

  
  
  /**
   * Runs at most one remote collection per reportingName per 90% of measurePeriod. With
   * measurePeriod 300000, a call is skipped unless 270000 ms have passed since the last one. On
   * the first call no time is stored, so lastRun is 0 and collection runs.
   */
  public void collectMeasures(){    
    Long lastTime = null;
    long lastRun = 0L;
    synchronized(sync){
      try{
        lastTime = (Long)lastTimeHash.get(reportingName);
        
        if(lastTime != null){
          lastRun = lastTime.longValue();
        }
        
        if(((System.currentTimeMillis() - lastRun)) >= (0.90d * measurePeriod)){
          //connect with VDI in a Box
          connectWithVDIinaBox();          
          // The time is stored after the run, so the interval counts from the end of a collection.
          // connectWithVDIinaBox catches its own errors, so a failed run still resets the timer.
          lastTimeHash.put(reportingName, new Long(System.currentTimeMillis()));
        }
      }catch(Exception e){
        logToErrorFile("ERROR","VDIinBoxTestBase",EgInstallInfo.getStackTraceAsString(e));
      }
      
    }
  }
  
  
  /**
   * Opens a separate SSH session for each of the five commands. A table entry is replaced only
   * when the new result is non-empty, so a failed read leaves the previous data in
   * measureHashTable.
   */
  private void connectWithVDIinaBox(){
    try{
      
      String templateFileName = "/home/kvm/kvm/install/servlet_container/webapps/dt/WEB-INF/etc/store/template.cli";
      String imageFileName = "/home/kvm/kvm/install/servlet_container/webapps/dt/WEB-INF/etc/store/image.cli";
      String resourceFileName = "/home/kvm/kvm/install/servlet_container/webapps/dt/WEB-INF/etc/store/resource.cli";
      String instanceFileName = "/home/kvm/kvm/install/servlet_container/webapps/dt/WEB-INF/etc/store/instance.cli";
      String licenseFileCommand = "/home/kvm/kvm/infrasys/license/citrix/licensing/LS/lmstat -a -c /home/kvm/kvm/install/servlet_container/webapps/dt/WEB-INF/etc/store/license/citrix_startup.lic";
      
      
      ArrayList templateData = executeCommandRemotely("cat " + templateFileName);
      if(templateData != null && templateData.size() > 0){
        ArrayList templateInfo = parseFileOutput(templateData);
        if(templateInfo != null && templateInfo.size() > 0){
          measureHashTable.put("TemplateOutput:" + reportingName, templateInfo);
        }
      }
      
      ArrayList imageData = executeCommandRemotely("cat " + imageFileName);
      if(imageData != null && imageData.size() > 0){
        ArrayList imageinfo = parseFileOutput(imageData);
        if(imageinfo != null && imageinfo.size() > 0){
          measureHashTable.put("ImageOutput:" + reportingName, imageinfo);
        }
      }
      
      ArrayList resourceData = executeCommandRemotely("cat " + resourceFileName);
      if(resourceData != null && resourceData.size() > 0){
        ArrayList resourceInfo = parseFileOutput(resourceData);
        if(resourceInfo != null && resourceInfo.size() > 0){
          measureHashTable.put("ResourceOutput:" + reportingName, resourceInfo);
        }
      }
      
      ArrayList instanceData = executeCommandRemotely("cat " + instanceFileName);
      if(instanceData != null && instanceData.size() > 0){
        ArrayList instanceInfo = parseFileOutput(instanceData);
        if(instanceInfo != null && instanceInfo.size() > 0){
          measureHashTable.put("InstanceOutput:" + reportingName, instanceInfo);
        }
      }
      
      // License output is stored as raw lines and is not passed through parseFileOutput.
      ArrayList licenseData = executeCommandRemotely(licenseFileCommand);
      if(licenseData != null && licenseData.size() > 0){
        measureHashTable.put("LicenseOutput:" + reportingName, licenseData);
      }
      
    }catch(Exception e){
      logToErrorFile("Error","VDIinBoxTestBase",EgInstallInfo.getStackTraceAsString(e));
    }
  }
  
  
  /**
   * Splits lines into records. A line whose first token is "remember" opens a new record, and any
   * other line with three or more tokens adds first token to second token. For example, "remember
   * a b", "id 7 x", "name vm1 x" gives [{id=7, name=vm1}].
   */
  private ArrayList parseFileOutput(ArrayList data){
    ArrayList finalData = new ArrayList();
    Hashtable valueTable = null;
    try{
      String line = null;
      String key = null;
      String value = null;
      StringTokenizer st = null;
      int tokenSize = 0;
      int size = data.size();
      for(int i=0;i<size;i++){
        line = (String)data.get(i);
        if(line == null || line.trim().length() == 0){
          continue;
        }
        line = line.trim();
        st = new StringTokenizer(line);
        tokenSize = st.countTokens();
        // Lines with fewer than three whitespace-separated tokens are ignored.
        if(tokenSize < 3){
          continue;
        }
        key = st.nextToken();
        value = st.nextToken();
        // the third token is skipped
        st.nextToken();
        
        if(key == null || key.trim().length() == 0 || value == null || value.trim().length() == 0){
          continue;
        }
        key = key.trim();
        value = value.trim();        
        if(key.equalsIgnoreCase("remember")){
          // Two "remember" lines in a row add no empty record. A repeated key within one record
          // keeps its last value.
          if(valueTable != null && valueTable.size() > 0){
            finalData.add(valueTable);
            valueTable = new Hashtable();
          }else{
            valueTable = new Hashtable();
          }
        }else{
          // A key line needs an earlier "remember" line. Without one, valueTable is null, the put
          // throws, and the catch returns the records gathered so far.
          valueTable.put(key, value);
        }
      }
      // The open record is added once every line is read, if it is non-empty.
      if(valueTable != null && valueTable.size() > 0){
        finalData.add(valueTable);
      }
      
    }catch(Exception e){
      logToErrorFile("Error","VDIinBoxTestBase",EgInstallInfo.getStackTraceAsString(e));
    }
    return finalData;
  }
  
  /**
   * Builds a new EgJavaSSH with the configured host, port and credentials on every call. Element 0
   * of a result with at least two elements is taken as the output lines. A short or null result or
   * an exception yields an empty list.
   */
  public ArrayList executeCommandRemotely(String command) {
    ArrayList finalData = new ArrayList();
    try {      
      ArrayList result = null;
      
      
      result = new EgJavaSSH(vdi_in_a_box_host, sshPort, vdi_in_a_box_user, vdi_in_a_box_pwd).executeCommand(command);
      
      if (result != null && result.size() >= 2) {
        finalData = (ArrayList) result.get(0);
      } else {
        System.out.println("Failed to execute command " + command + " in vdi box host " + vdi_in_a_box_host );
      }
    } catch (Exception e) {
      logToErrorFile("Error", "VDIinBoxTestBase", EgInstallInfo
          .getStackTraceAsString(e));
    }
    return finalData;
  }
  
  
  /**
   * Replaces each occurrence from left to right, continuing after the inserted text so it is never
   * rescanned. For example, ("a%20b%20", "%20", " ") gives "a b ". find must be non-empty, because
   * indexOf of "" is always 0 and the loop would not advance.
   */
  public String findAndReplaceString(String str, String find, String replace){
    StringBuffer sb = new StringBuffer();
    while(str.indexOf(find) > -1){
      sb.append(str.substring(0,str.indexOf(find)) + replace);
      str = str.substring(str.indexOf(find)+find.length(),str.length());      
    }
    if(str.length() > 0){
      sb.append(str);
    }
    return sb.toString();
  }
  
  
  /**
   * Null or blank input is returned as given, untrimmed. Otherwise the input is trimmed and a
   * fixed set of percent escapes is decoded, one pass per escape in the order listed. Escapes not
   * in the list, such as %25 or %2B, are left as they are.
   */
  public String findAndReplaceAllString(String str){
    String result = "";
    try{
      if(str == null || str.trim().length() <= 0){
        return str;
      }
      result = str.trim();      
      //replace %20 with space
      result = findAndReplaceString(result,"%20"," ");
      //replace %26 with &
      result = findAndReplaceString(result,"%26","&");
      //replace %2C with ,
      result = findAndReplaceString(result,"%2C",",");
      //replace %28 with (
      result = findAndReplaceString(result,"%28","(");      
      //replace %29 with )
      result = findAndReplaceString(result,"%29",")");
      //replace %21 with !
      result = findAndReplaceString(result,"%21","!");      
      //replace %3D with =
      result = findAndReplaceString(result,"%3D","=");
      //replace %3C with <
      result = findAndReplaceString(result,"%3C","<");
      //replace %3E with >
      result = findAndReplaceString(result,"%3E",">");
      //replace %23 with #
      result = findAndReplaceString(result,"%23","#");
      //replace %24 with $
      result = findAndReplaceString(result,"%24","$");
      //replace %27 with '
      result = findAndReplaceString(result,"%27","'");
      //replace %2A with *
      result = findAndReplaceString(result,"%2A","*");
      //replace %2D with -
      result = findAndReplaceString(result,"%2D","-");
      //replace %2E with .
      result = findAndReplaceString(result,"%2E",".");
      //replace %2F with /
      result = findAndReplaceString(result,"%2F","/");
      //replace %3A with :
      result = findAndReplaceString(result,"%3A",":");
      //replace %3B with ;
      result = findAndReplaceString(result,"%3B",";");
      //replace %3F with ?
      result = findAndReplaceString(result,"%3F","?");
      //replace %40 with @
      result = findAndReplaceString(result,"%40","@");
      //replace %5B with [
      result = findAndReplaceString(result,"%5B","[");
      //replace %5C with \
      result = findAndReplaceString(result,"%5C","\\");
      //replace %5D with ]
      result = findAndReplaceString(result,"%5D","]");
      //replace %5F with _
      result = findAndReplaceString(result,"%5F","_");
      //replace %60 with `
      result = findAndReplaceString(result,"%60","`");
      //replace %7B with {
      result = findAndReplaceString(result,"%7B","{");
      //replace %7C with |
      result = findAndReplaceString(result,"%7C","|");
      //replace + with space
      result = findAndReplaceString(result,"+"," ");
      //replace %7D with }
      result = findAndReplaceString(result,"%7D","}");
      
    }catch(Exception e){
      logToErrorFile("Error","VDIinBoxTestBase",EgInstallInfo.getStackTraceAsString(e));
    }
    return result;
  }
  
  
  /**
   * Returns field verifyParam of the record whose "id" matches id, ignoring case, from the list
   * stored under commandName + ":" + reportingName. Blank arguments, an empty table or a missing
   * key give "".
   */
  public String getValueBasedOnID(String id, String verifyParam, String commandName){
    String finalValue = "";
    try{
      if(id == null || id.trim().length() == 0 || verifyParam == null || verifyParam.trim().length() == 0 || commandName == null || commandName.trim().length() == 0){
        return finalValue;
      }
      if(measureHashTable == null || measureHashTable.size() == 0){
        return finalValue;
      }
      
      if(!measureHashTable.containsKey(commandName + ":" + reportingName)){
        return finalValue;
      }
      
      id = id.trim();
      verifyParam = verifyParam.trim();
      ArrayList valueList = (ArrayList)measureHashTable.get(commandName + ":" + reportingName);
      if(valueList != null && valueList.size() > 0){
        int size = valueList.size();
        for(int i =0;i<size;i++){
          Hashtable infoTable = (Hashtable)valueList.get(i);
          if(infoTable == null || infoTable.size() == 0){
            continue;
          }
          String idStr = (String)infoTable.get("id");
          if(idStr == null || idStr.trim().length() == 0){
            continue;
          }
          idStr = idStr.trim();
          
          // The loop does not stop at a match, so when several records share an id, the last one
          // wins. A matching record without verifyParam yields null rather than "".
          if(idStr.trim().equalsIgnoreCase(id)){
            finalValue = (String)infoTable.get(verifyParam);            
          }
        }
      }
      
    }catch(Exception e){
      logToErrorFile("Error","VDIinBoxTestBase",EgInstallInfo.getStackTraceAsString(e));
    }
    return finalValue;
  }
  
  
  /**
   * Returns the time from dateValue to the remote host's current date as "hours:minutes". An
   * unparseable dateValue makes the Date constructor throw, and the catch returns "".
   */
  public String findDuration(String dateValue){
    String dateCommand = "date +%c";
    String finalValue = "";
    long nowSecs = 0L;
    long dateSecs = 0L;
    try{
      if(dateValue == null || dateValue.trim().length() == 0){
        return finalValue;
      }
      dateValue = dateValue.trim();
      dateSecs = new Date(dateValue).getTime()/1000;
      ArrayList currentTime = executeCommandRemotely(dateCommand);
      if(currentTime != null && currentTime.size() > 0){
        String remoteDate = (String)currentTime.get(0);
        if(remoteDate != null && remoteDate.trim().length() > 0){          
          remoteDate = remoteDate.trim();
          // If the remote date is blank, nowSecs stays 0, the difference is negative and "" is
          // returned.
          nowSecs = new Date(remoteDate).getTime()/1000;
        }
        
        // Both times are in whole seconds, so the difference is in seconds. A zero or negative
        // difference leaves the result as "".
        long timeDiff = nowSecs - dateSecs;
        
        //finaValue will be in the format HH:MM
        if(timeDiff > 0){          
          // With timeDiff 9000, hours is 2 and minutes is (9000 - 7200) / 60 = 30, giving "2:30".
          // Minutes are not zero-padded, so 3660 gives "1:1".
          int hours = (int)timeDiff/3600;
          int minutes = ((int)timeDiff - hours*3600)/60;
          finalValue = hours + ":" + minutes;          
        }
      }
    }catch(Exception e){
      logToErrorFile("Error","VDIinBoxTestBase",EgInstallInfo.getStackTraceAsString(e));
    }
    return finalValue;
  }
  
  public static void main(String[] args){
    // Only constructs the object, which reads the parameters; no collection is run.
    new VDIinBoxTestBase(args);
    
  }
  
  
}//end of VDIinBoxTestBase class
