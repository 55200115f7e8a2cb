/*
 * Collects one configuration row per processor by running shell commands and parsing their text
 * output. computeMeasures drives the run: getProcessors reads `psrinfo -v` into alternating id and
 * speed entries, `uname -p` gives the processor type, getCaption greps prtconf for that type, and
 * `uname -X` and prtconf supply machine and system-configuration strings shared by every row. Each
 * processor's list of values goes to addNewMeasure, keyed by its processor id. A command with no
 * output leaves "-" or an empty string in its column; no processors at all, or an exception, sets
 * configError instead.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**********************************************************************************************

ProcessorInfo_cf.java

Component Type: Agent compute function for  Operating System Element

Purpose : Collect information about cpu installed on systems.

Input Details: empty string list

Output Details:

This will return the list of installed processors, its caption, speed, and other
information.

Security information:

User running agent must have permission to for following command to be
execute successfully.

  prtconf(1m)
  uname(1)

**********************************************************************************************/
public class ProcessorInfo_cf extends GenericTest {

  /**
   * Shared command runner; every shell call in this class goes through getMeasures and this
   * instance.
   */
  EgUtilities egu = EgUtilities.createInstance();

  public ProcessorInfo_cf(String args[]) {
    super(args);
    // Registers nine measures and marks this as a configuration-info test with the base class.
    setMeasureCount(9);
    setConfigInfoTestFlag(true);

  }

  private ArrayList getMeasures(String command)
  {
    // Returns the command's output one line per element; most callers treat a null or empty list
    // as no data.
    return egu.getCommandOutputLines(command);
  }

  private ArrayList getCaption(String arg)
  {
    // The argument goes unquoted into the shell pipeline and grep -i matches it case-insensitively
    // anywhere in a line, so each matching prtconf line yields one caption in output order.
    ArrayList vlist = getMeasures("/usr/sbin/prtconf | grep -i " + arg);
    if(vlist == null || vlist.size() == 0) return new ArrayList();

    String temp=null;
    int indexOfLineStart = -1;
    int size = vlist.size();

    ArrayList caption = new ArrayList() ;

    for(int index = 0; index < size; index++)
    {
     temp = (String)vlist.get(index);

      // Keeps the trimmed text before the first '(', so 'cpu-name (driver x)' gives 'cpu-name'; a
      // line with no '(' or one starting with '(' becomes '-'.
      indexOfLineStart = temp.indexOf("(");

      if (indexOfLineStart > 0) temp  = temp.substring(0,indexOfLineStart).trim();
      else temp  = "-";

      caption.add(temp);
    }

    return caption;
  }

  //This will return processor type for e.g. sparc
  private String getProcessorType()
  {
    String processorType = "-";

    ArrayList vlist = getMeasures("uname -p");

    if(vlist == null || vlist.size() == 0) return processorType;

    // Only the first output line is used.
    return (String)vlist.get(0);
  }

  private ArrayList getProcessors()
  {
    //This will contain the process speed and corresponding processor number
    // Structure of this Arraylist:
    // element 0 : processor number;
    // element 1 : speed for processor 0;
    // element 2 : processor number;
    // element 3 : speed for processor;
    // and so on...

    ArrayList processors = new ArrayList();

    String temp=null, mhz=null ;
    int indexOfLineStart = -1;

    ArrayList vlist = getMeasures("/usr/sbin/psrinfo -v");
    if(vlist == null || vlist.size() == 0) return processors;

    mhz = "-"; temp = "-";
    int size = vlist.size();
    for(int index = 0; index < size; index++)
    {
      temp = (String)vlist.get(index);

      // A status line yields the processor id as the first whitespace-separated token after
      // 'processor ', e.g. '... processor 0 as of ...' adds '0'.
      if(temp.startsWith("Status of ") && temp.indexOf("processor") >= 0)
      {
        indexOfLineStart = temp.indexOf("processor ");

        if(indexOfLineStart >= 0)
        {
          temp = temp.substring(indexOfLineStart + "processor ".length());

          StringTokenizer stk = new StringTokenizer(temp);
          if(stk.countTokens() >= 1) processors.add(stk.nextToken());
        }
      }   

      // temp may already have been cut by the branch above. For a line ending ' operates at 1200
      // MHz,', mhz becomes ' MHz' (last space up to before the comma), temp shrinks to ' 1200',
      // and '1200 MHz' is stored.
      if(temp.endsWith("Hz,"))
      {
        mhz = temp.substring(temp.lastIndexOf(' '), temp.length() - 1);
        temp = temp.substring(0, temp.lastIndexOf(' '));
        temp = temp.substring(temp.lastIndexOf(' '));
        processors.add((temp + mhz).trim());
      }
    }//for loop ends

    return processors;
  }

  public void computeMeasures(Hashtable tempHash) {

   // meAgentless comes from the base class; an agentless run produces no rows here.
   if(!meAgentless)
   {
    try{

        ArrayList  processors = getProcessors();
        // With no processor lines there is nothing to report, so the run is flagged as a
        // configuration error.
        if(processors == null || processors.size() == 0)
        {
          configError = true;
          return;
        }

        String systemManufacturer = "-", processorType = "-";
        ArrayList caption =null;
        String processorNumber = "-", systemNameAndRev="";

          ArrayList vlist = getMeasures("uname -p");
          processorType = "";
          if(vlist != null && vlist.size() > 0)  processorType = (String)vlist.get(0);

          // The processor type from uname -p is reused as the prtconf grep pattern for captions.
          caption = getCaption(processorType);
          if(caption == null)caption = new ArrayList();

          vlist = getMeasures("uname -X | grep Machine | cut -d'=' -f2");
          if(vlist.size() > 0) systemManufacturer = (String)vlist.get(0);

          vlist = getMeasures("/usr/sbin/prtconf | grep \"System Configuration:\"");
          if(vlist != null && vlist.size() > 0) systemNameAndRev = (String) vlist.get(0);

          // Keeps only the text after the first colon, e.g. 'System Configuration:  X Y' becomes
          // 'X Y'.
          int indexOfLineStart = systemNameAndRev.indexOf(":");
          if(indexOfLineStart >= 0) systemNameAndRev = systemNameAndRev.substring(indexOfLineStart + 1).trim();

          int l = 0;
          // processors holds id/speed pairs, so half its size is the processor count; l walks it
          // two entries per iteration, which relies on each id being followed by its speed.
          int size = processors.size()/2;
          int ccapsize=caption.size();
          ArrayList arrList = null;
          for(int i = 0 ; i< size; i++)
          {
            arrList = new  ArrayList();
            processorNumber = (String)processors.get(l++);

            arrList.add(systemManufacturer);
            // Captions are matched to processors by position; a processor without one gets '-'.
            if(ccapsize > i) arrList.add(caption.get(i));
            else
              arrList.add("-");
            arrList.add(systemNameAndRev);

            arrList.add("-");
            arrList.add("-");

            arrList.add(processors.get(l++));
            arrList.add(processorType);

            arrList.add("-");

            // Row order is manufacturer, caption, system name, two placeholders, speed, type, one
            // placeholder; the processor id is the key.
            addNewMeasure(processorNumber,arrList);
          }

      }catch(Exception e){
        e.printStackTrace();
        configError = true;
        return;
      }
    }//if !meAgentLess end
  }


  public static void main(String arg[]) throws Exception
  {
    Hashtable hashTable = new Hashtable();
    ProcessorInfo_cf processorInfo_cf = new ProcessorInfo_cf(arg);

    // Runs one collection using the command-line arguments passed to the base class.
    processorInfo_cf.computeMeasures(hashTable);
  }
}
