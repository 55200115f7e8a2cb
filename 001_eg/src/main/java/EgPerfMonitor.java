/*
 * Collects DB2 statistics for one instance by running shell scripts from the bin directory under
 * the configured home, and saves the numeric results as a properties file in the agent config
 * directory. getDatabases lists database names; writeToFile then runs a per-database script and an
 * instance script, gathering "label = number" lines into one Properties set. A lock file beside
 * the output is created atomically before writing and deleted afterwards, so concurrent runs for
 * the same file take turns. main takes either an instance name, or a file tag followed by the
 * instance name.
 */
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class EgPerfMonitor
{
	/**
	 * Scripts are run by this path plus the script name, so homeDir must be set before an instance
	 * is created.
	 */
	private String scriptDir=com.eg.EgConfigInfo.homeDir + "/bin/";
	private String outputFileName = "";
	private EgUtilities egutil = EgUtilities.createInstance();
	/**
	 * Shared by all instances; supplies egAgentConfigDir for the output and lock files.
	 */
	private static com.eg.EgConfigInfo configInfo = new com.eg.EgConfigInfo();

	public EgPerfMonitor()
	{
	}

	/**
	 * Gets the list of databases.
	 * @return the list of databases.
	 */ 
	private ArrayList getDatabases()
	{

		// Keeps the text after '=' on lines starting "Database name", trimmed and without
		// duplicates. Returns an empty list, never null, when the script yields nothing.
		ArrayList databases = new ArrayList();

		String scriptExecStr = scriptDir + "db2GetDb.sh";
		ArrayList output = egutil.getExecOutputLines(scriptExecStr);

    		if(output==null||output.size()<1) 
    		{
			// No data returned 
			return databases;
    		}

		ArrayList results = (ArrayList) output.get(0);

    		if (results.size()==0)
			return databases;

		String line = "";
    		for(int i=0; i<results.size(); i++)
    		{
	    		line = ((String) results.get(i)).trim();

	    		if(line.startsWith("Database name"))
	    		{
				StringTokenizer tk = new StringTokenizer(line,"=");
				if(tk.hasMoreTokens())
				{
					String label = tk.nextToken();
					String dbName = tk.nextToken().trim();
					if (!databases.contains(dbName))
						databases.add(dbName);
				}
			}
		}
   
		return databases;
	}

	/**
	 * Sleeps until the deadline, recomputing the time left after each wake, so an interrupt does
	 * not shorten the pause. Zero or a negative value returns at once.
	 */
	public static void suspendForPeriod(long milliSeconds)
	{ // suspend from sampling for a X amount of time
		long start = System.currentTimeMillis();
		long end = start + milliSeconds;

		while(milliSeconds > 0)
		{
			try
			{
				Thread.sleep(milliSeconds);
			}
			catch(InterruptedException e)
			{}
			milliSeconds = end - System.currentTimeMillis();
		}
	}

	private void writeToFile(String outputFile, String instanceName)
	{

		String dbName = "";
		int index = 0;
		FileOutputStream out = null; // declare a file output object

		outputFileName  = configInfo.egAgentConfigDir + outputFile ;

		ArrayList databases = getDatabases();
		if (databases == null)
			return;

		

		File lockFile = null;
		try
		{
			String baseName = "";
			if (outputFile != null || !outputFile.equals(""))
				index = outputFile.lastIndexOf(".dat");
			
			// The lock name is the output name with ".dat" replaced by ".loc", e.g. "db2inst1.dat"
			// gives "db2inst1.loc". Without ".dat" the base stays empty and the lock is just
			// ".loc".
			if (index != -1)
				baseName = outputFile.substring(0, index);

			String lckFileName = configInfo.egAgentConfigDir + baseName + ".loc";
			lockFile = new File(lckFileName);
			
			// createNewFile is atomic, so only one process holds the lock at a time. There are up
			// to five tries about a second apart; if all fail, the method returns and nothing is
			// written.
			for (int i = 0; i < 5; i++)
			{
				if (lockFile.createNewFile())
				{
					Properties props = new Properties();
					
					ArrayList output = new ArrayList();
					 props.setProperty("instanceName", instanceName);
					
					  for(int dbNo = 0;dbNo < databases.size() ; dbNo++)
					  {
					    String dName = (String)databases.get(dbNo);
					    // numdb holds the count of listed databases, and each database gets a
					    // "<index>dbName" key even when its script returns no data.
					    props.setProperty("numdb", ""+databases.size());
					    props.setProperty(dbNo+"dbName", dName);					    
					    String scriptExecStr = scriptDir + "db2Perf.sh " + dName;
					    output = egutil.getExecOutputLines(scriptExecStr);
					    
					    if(output==null||output.size()<1)
					    {
					      // No data returned 
					      continue;
					    }
			
					    ArrayList results = (ArrayList) output.get(0);
				
					    if ((results == null) || (results.size()==0) )
					      continue;
					    
					    String line = "";
					    for(int lineNo = 0; lineNo < results.size(); lineNo++)
					    {			      
					      String label = "";
						String name= "";
			   			line = ((String) results.get(lineNo));
				    		if (line.indexOf("=") == -1)
				    		   continue;
				    		else 
				    		{
				    		  StringTokenizer tk = new StringTokenizer(line,"=");
						  if (tk.hasMoreTokens())
						  {
							label = tk.nextToken().trim();							
							// A per-database key is the database name followed by the label with
							// all spaces removed; database SAMPLE with line "Lock waits = 12"
							// gives key "SAMPLELockwaits" and value "12".
							name = dName + label;
							
						  }
						  String value = "";
						  StringBuffer newName = new StringBuffer();
						  if (tk.hasMoreTokens())
						  {
							  value = tk.nextToken().trim();
							  char ch = (value.length() > 0) ? value.charAt(0) : ' ';
							  // Values that do not start with a digit are dropped; a label with
							  // nothing after '=' is still stored, with an empty value.
							  if (!Character.isDigit(ch))
							  {
								  continue;
							  }
						  }
						  
						  StringTokenizer words = new StringTokenizer(name, " ");
						  while(words.hasMoreTokens())
						  {
							  newName.append(words.nextToken());//modify name 
								  
						  }
						  
						props.setProperty(newName.toString(),value);
			    		     }
				     
		  		    }
					  }
					    
				    //Now get running instance 
					String instanceScriptExecStr = scriptDir + "db2Instance.sh";
					output = egutil.getExecOutputLines(instanceScriptExecStr);
					    
					// No instance data: the database values are still written and the lock released.
					ArrayList results = new ArrayList();
					if(output!=null && output.size()>0 && output.get(0)!=null)
						results = (ArrayList) output.get(0);
					    
					String line = "";
					for(int lineNo = 0; lineNo < results.size(); lineNo++)
					{			      
				      		String label = "";
						String name= "";
			   			line = ((String) results.get(lineNo));
			   			if (line.indexOf("=") < 0)
			    			{
				    		  	continue;
			    			}
			    			else 
			    			{
						  StringTokenizer tk = new StringTokenizer(line,"=");
						  if (tk.hasMoreTokens())
						  {
							label = tk.nextToken().trim();														
							// Instance keys use the bare label with spaces removed, under the same
							// digit rule.
							name = label;
							
						  }	
						  String value = "";
						  StringBuffer newName = new StringBuffer();
						  if (tk.hasMoreTokens())
						  {
							  value = tk.nextToken().trim();
							  char ch = (value.length() > 0) ? value.charAt(0) : ' ';
							  if (!Character.isDigit(ch))
							  {
							    continue;
							  }
						  }
						StringTokenizer words = new StringTokenizer(name, " ");
						  while(words.hasMoreTokens())
						  {
							  newName.append(words.nextToken());							  
						  }						
						
						props.setProperty(newName.toString(),value);
			    		     	}
		  		    	}
	

					// The file is written only while the lock is held, and the lock is removed
					// after the stream is closed, so a reader that waits for the lock sees the
					// finished file.
					out = new FileOutputStream(outputFileName);
					props.store(out,null);
					out.close();
					//release the lock
					if (lockFile != null)
						lockFile.delete();
					return;
				}
				else
				{	 				 
					suspendForPeriod(1000);
				 	System.out.println("Waiting for lock ......");			
				}
			}		 
		}
		catch(Exception e)
		{
			// On any failure the stream is closed and the lock deleted, so later runs are not
			// blocked.
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch(Exception e1)
				{ }			
			}
			e.printStackTrace();
			//release the lock
			if (lockFile != null)
				lockFile.delete();
		}		
	}


	public static void main(String args[]) throws IOException
	{
		// One argument: the instance name, written to "db2<instance>.dat".
		if (args.length == 1)
		{
			String instance = args[0].trim();
			String outputFile = "db2" + instance + ".dat" ;	
			EgPerfMonitor egPerf = new EgPerfMonitor();
			ArrayList dbList = egPerf.getDatabases();
			if ( dbList != null)
			{
				for (int i = 0; i < dbList.size(); i++)
				{					
					
				}
			}				
			egPerf.writeToFile(outputFile, instance);
		}
		// Two arguments: the first names the output file "db2<first>.dat" and the second is the
		// instance recorded in it. Any other argument count does nothing.
		if (args.length == 2)
		{
			String outputFile = "db2" + args[0].trim()+ ".dat" ;
			String instance = args[1].trim();
			EgPerfMonitor egPerf = new EgPerfMonitor();
			egPerf.writeToFile(outputFile, instance);
		}
	}
}
