import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * VMServerConnTest is a simple tcp connectivity test. It is basically used to
 * check if a port is open so one can then easily check to see if a server is
 * listening on that port. Examples would be a web server on port 80, a database
 * on port 3306 and an RDP server on port 3389. This does not do any
 * service check just a tcp socket connect to see if the port is assigned to a
 * process. <table border="1">
 * <tr>
 * <td><b>Parameter</b></td>
 * <td><b>Default Value</b></td>
 * <td><b>Description</b></td>
 * </tr>
 * <tr>
 * <td>targetHost</td>
 * <td>&nbsp;</td>
 * <td>Host where server process is running. Can be a DNS name or IP Address.</td>
 * </tr>
 * <tr>
 * <td>targets</td>
 * <td>&nbsp;</td>
 * <td>Comma separated list of ports to check, each optionally given as label:port</td>
 * </tr>
 * <tr>
 * <td>availability</td>
 * <td>%</td>
 * <td>This is 100 if connection succeeded and 0 if it did not.</td>
 * </tr>
 * <tr>
 * <td>response time</td>
 * <td>second</td>
 * <td>This is the time it takes to setup a connection, or -5 when the
 * connection failed.</td>
 * </tr>
 * </table>
 */
public class VMServerConnTest extends GenericTest
{
  String targets = null;  
  private int i_availability;
  private double responseTime;
  private int intPort = 0;
  private int timeOut = 15000;
  TcpHelperThread ph;
  
  public VMServerConnTest(String[] args)
  {
    super(args);
    
    setMeasureCount(measureCount);
    targets = getValueForParam("targets");
    
  }
  
  /**
   * Run test explicitly
   */
  public static void main(String[] args) throws Exception
  {
    (new VMServerConnTest(args)).computeMeasures(new Hashtable());
  }
  
  @Override
  public void computeMeasures(Hashtable conf)
  {
    try
    {
      if (targetHost == null || targetHost.length() == 0 )
      {
        this.setErrorMessage(" [VMServerConnTest] Unexpected values for target host or target port");
        return;
      }
      // Without targets, no measures are added.
      if(targets == null || targets.length() == 0 || targets.equals(""))
      {
         return;
      }
      StringTokenizer sTok = new StringTokenizer(this.targets, ",");
      // Counted before any token is consumed, so the arrays hold one slot per comma-separated
      // entry.
      String[] targetPorts = new String[sTok.countTokens()];
      String[] targetNames = new String[sTok.countTokens()];
      if(targetPorts == null || targetPorts.length == 0)
      {
        return;
      }
      for(int i=0; i<targetPorts.length; i++)
      {
    	String reportingHost = null;
        String currentTargetLabel = sTok.nextToken().trim();
        // A blank entry leaves a null port. parseInt then throws, and that slot is skipped below.
        if(currentTargetLabel == null || currentTargetLabel.length() == 0 )
        {
          continue;
        }
        // Splits at the first colon: "mysql:3306" reports as "mysql" on port 3306, while a plain
        // "80" is both the name and the port.
        int occurenceOfColon = currentTargetLabel.indexOf(':');
        if (occurenceOfColon < 0)
        {
          targetPorts[i] = currentTargetLabel;
          targetNames[i] = currentTargetLabel;
        }
        else
        {
            reportingHost = currentTargetLabel.substring(0, occurenceOfColon);
          targetNames[i] = reportingHost;
          targetPorts[i] = currentTargetLabel.substring(occurenceOfColon + 1);
        }
        
      }
      String targetServer = this.targetHost;
      
      for (int i=0; i<targetPorts.length; i++) 
      {
        try
        {
          this.intPort = Integer.parseInt(targetPorts[i]);
        }
        catch(Exception ex)
        {
          // A port that is not numeric produces no measure at all.
          continue;
        }
        
        long startTime = System.currentTimeMillis();

        boolean doesSocketExist = doesSocketExist(targetServer, this.intPort);
        if(doesSocketExist)
        {
          long endTime = System.currentTimeMillis();
          i_availability = 100;
          // Measured in seconds, for example 250 ms gives 0.25. The value includes the 3 ms
          // polling steps of doesSocketExist.
          responseTime = (endTime - startTime) / 1000d;
                    
          ArrayList dataList = new ArrayList();
          dataList.add(new Double(i_availability));
          dataList.add(new Double(responseTime));

          /*put data to Hashtable*/
          this.addNewMeasure(targetNames[i], dataList);                              
        }
        else
        {
          ArrayList dataList = new ArrayList();
          this.i_availability = 0;
          // An unreachable port reports availability 0 and response time -5.
          this.responseTime = -5D;         
          dataList.add(new Double(this.i_availability));
          dataList.add(new Double(this.responseTime)); 
         
          this.addNewMeasure(targetNames[i], dataList);         
        }
        
      }
    }
    catch(Exception ex)
    {
      String trace=EgInstallInfo.getStackTraceAsString(ex);    
        logToErrorFile("ERROR",this.entity,trace);
    }
  }

  /**
   * Checks is the socket exists
   */
  private boolean doesSocketExist(String target, int port) {
      // Polls the helper thread in 3 ms steps until it reports done or timeOut (15000 ms) passes.
      // Elapsed time is summed from the step lengths and re-read from the clock every fifth pass,
      // because sleeps can overrun.
      ph = new TcpHelperThread(target, port, this.timeOut);

      long timeRemaining = 0;
      long datum = 3;
      long start = System.currentTimeMillis();

      for (int i = 0; ; i++) {

        suspendForPeriod(datum);
        if (ph.done)
          return ph.status;

        // every fifth pass the elapsed time is re-read from the clock
        if (i >= 4) {
          i = -1;
          timeRemaining = System.currentTimeMillis() - start;
        } else {
          timeRemaining += datum;
        }

        // On timeout the helper is interrupted and dropped, and the port counts as closed.
        if (timeRemaining >= this.timeOut) {
          ph.interrupt();
          Thread.currentThread();
          Thread.yield();
          ph = null;
          return false;
        }

        // The last step is shortened so polling does not run past timeOut.
        datum = (this.timeOut - timeRemaining) < datum ? (this.timeOut - timeRemaining) : datum;
        if (datum <= 0) {
          ph.interrupt();
          Thread.currentThread();
          Thread.yield();
          ph = null;
          return false;
        }
      }

  }
  /**
   * Sleeps until a fixed wake-up time. An interrupted or short sleep resumes for the remainder, so
   * at least datum ms pass.
   */
  private void suspendForPeriod(long datum)
  {
    long wakeUpTime = System.currentTimeMillis() + datum;
    while (datum > 0L)
    {
      try
      {
        Thread.currentThread();
        Thread.sleep(datum);
      }
      catch (Exception e)
      {
      }
      datum = wakeUpTime - System.currentTimeMillis();
    }
  }
}
