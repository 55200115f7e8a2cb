/*
 * Copies the DD lines held in the associated test's mqJMSDDArrayList into this object through
 * addLine, then uploads them with the given start and end fields. printOut prefixes each progress
 * message with the class name and the current time.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JBossEgJMSTest_DD extends EgTest_DD {
  boolean uploadStatus = false;
  private String entity = null;
  private static String myDatePattern = "dd/MM/yy hh:mm:ss a";
  /**
   * hh is a 12-hour clock, so the trailing a marker tells morning from afternoon.
   */
  private static SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern);

  public JBossEgJMSTest_DD(String dd_file) {
    super(dd_file);
    // entity holds the runtime class name and tags every printOut and error-log message.
    entity = getClass().getName();
    printOut("inside constructor");
  }

  public void recentMessagesCount_dd(String start_desc, String start_date, String extra_param, String start_time, String start_type, String end_desc, String end_date, String end_time, String end_type, String interval, EgTest associated_test) {
    try {
      // Get the DD lines from the JBossEgJMSTest Object
      ArrayList ddList = ((JBossEgJMSTest) associated_test).mqJMSDDArrayList;

      // With no lines the method returns before uploadResults, so nothing is uploaded for this
      // interval.
      if (ddList == null || ddList.isEmpty() || ddList.size() < 1) {
        printOut("ddList is null or empty ,So test returning ");
        return;
      }

      if (ddList != null && ddList.size() > 0) {
        String ddLine = null;

        for (int i = 0; i < ddList.size(); i++) {
          ddLine = (String) ddList.get(i);

          if (ddLine == null || ddLine.length() <= 0) {
            continue;
          }

          printOut("DEBUG : Adding DD line " + ddLine);
          addLine(ddLine);

        }// for ends
      }

    } catch (Exception ex) {
      logToErrorFile("Error", "[ " + entity + " ]  :" + ex.toString());
      printOut(" Exception:" + ex.toString());
      ex.printStackTrace();
    }// catch ends 
    // The upload is still attempted if copying the lines threw, and it sends whatever addLine
    // received before the failure.
    try {

      uploadStatus = uploadResults(start_desc, start_date, start_time, start_type, end_desc, end_date, end_time, end_type, interval);
      printOut(" recentMessagesCount_dd ->\tuploadStatus : " + uploadStatus);
      if (uploadStatus) {
      } else {

      }
    } catch (Exception e) {
      e.printStackTrace();
      logToErrorFile("Error", "[ " + entity + " ]   : Exception while uploading");
    }

  }// recentMessagesCount_dd ends

  public void printOut(String printMsg) {
    System.out.println(" >> [ " + entity + " ] :  [ " + mySDF.format(new Date()) + " ] : >> " + printMsg);
  }
}
