/*
 * Runs the utsession -p and utwho -c -a -H commands through EgUtilities, parses their tabular
 * output into tables, and reports four session counts as one measure row. computeMeasures calls
 * the two parsers in turn. The utsession table, keyed by token id, drives the counting. The utwho
 * table, keyed by its second-to-last column, is kept in the public sessionData field for the
 * detail class to read. If utsession writes anything to standard error, the first count comes from
 * the utwho row count and the other three are -5. freeTest replaces sessionData with an empty
 * table between runs.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class UtSessionTest extends GenericTest
{
	/**
	 * Command runner shared by both parsers; it is created once in the constructor.
	 */
	EgUtilities egu = null;
	
	public UtSessionTest (String[] args)
    {	
    	super(args);
    	    	
		// Four measures, matching the four values computeMeasures adds per run.
		setMeasureCount(4);			
		egu = EgUtilities.createInstance();	    		 		
    }

	/**
	 * Filled by computeMeasures from the utwho output and read directly by UtSessionTest_DD, so it
	 * must be set before the detail class runs.
	 */
	public Hashtable sessionData = null;
	
    /**
     * Resets sessionData to an empty table rather than null, so the detail class sees no rows and
     * skips its upload.
     */
    public void freeTest(){        
    	sessionData = new Hashtable();        	
    } 

    public static void main(String[] args) {	     
        UtSessionTest s = new UtSessionTest(args);
        // The table argument is not read by computeMeasures, so an empty one is enough here.
        s.computeMeasures(new Hashtable());        
    }

    public void computeMeasures(Hashtable ht) {
    	
    	ArrayList cur_measure = new ArrayList();
    	
    	// Both commands run on every call, even when the first fails, so sessionData is refreshed
    	// each run.
    	Hashtable activeData = executeUtSessionCommand();
    	sessionData = executeUtwhoCommand();
    	
    	int active_sessions = 0;
    	int ok_sessions = 0;
    	int disconnected_sessions = 0;
    	int recycled_sessions = 0;
    	    	
    	// Null here means utsession produced error lines. An empty table, from no data rows or no
    	// output at all, takes the else branch and yields four zeros.
    	if(activeData == null)
    	{
    		if(sessionData != null)
        	{
        		ok_sessions = sessionData.size();        		
        	}
    		// -5 marks the three counts that cannot be derived without utsession output.
    		active_sessions = -5;
    		disconnected_sessions = -5;
    		recycled_sessions = -5;
    	}
    	else
    	{
    		// Each entry holds a four-element list built by executeUtSessionCommand. Positions 1
    		// to 3 are read by index, so that list's layout and this lookup must change together.
    		Enumeration keys = activeData.keys();
			                        	            	        	
			while ( keys.hasMoreElements() ) 
	     	{				
				ArrayList currentSession = null;
				String token = (String)keys.nextElement();
				currentSession = (ArrayList)activeData.get(token);				
				
				String state = (String)currentSession.get(3);
				String disp = (String)currentSession.get(2);
				String unixId = (String)currentSession.get(1);
				
				if(state.equals("I") || state.equals("IA") || state.equals("AI") || 
					state.equals("IE") || state.equals("EI") || state.equals("IEA"))
				{
					//inactive sesions
					active_sessions++;
				}	
				else if((state.equals("") || state.equals("EA") || state.equals("OK") || 
					state.equals("E") || state.equals("A")) && !disp.equals("???"))
				{
					//active sessions
					ok_sessions++;
				}
				else if(state.equals("D") || state.equals("DEA") || state.equals("DE") ||
					state.equals("ED") || state.equals("DA") || state.equals("AD"))
				{
					//disconnected session
					disconnected_sessions++;
				}	
				else
				{
					//recyled session
					recycled_sessions++;
				}					
	     	}			
    	}	   	
    	
    	    	
    	// The order here fixes the measure order: ok, disconnected, active, recycled.
    	cur_measure.add(new Double(ok_sessions));		
	    cur_measure.add(new Double(disconnected_sessions));
	    cur_measure.add(new Double(active_sessions));
	    cur_measure.add(new Double(recycled_sessions));	    
	    	    		    	
    	addNewMeasure(cur_measure);
    }  
    
    /**
     * Parses utsession output into a table from token id to [token id, unix id, disp, idle].
     * Returns null only when the command wrote to standard error, and an empty table when the
     * command result is null or has fewer than two parts.
     */
    private Hashtable executeUtSessionCommand()
	{
		Hashtable result = new Hashtable();
		final String sessionCmd = "/opt/SUNWut/sbin/utsession -p";
    	
		// The result is read as a list whose element 0 holds standard-output lines and element 1
		// holds standard-error lines.
		ArrayList trimmedOutputDetails = egu.getExecOutputLines(sessionCmd);
		
		if(trimmedOutputDetails != null && trimmedOutputDetails.size() >= 2)
		{		
			ArrayList outputLines = (ArrayList)(trimmedOutputDetails.get(0));
			ArrayList errorLines  = (ArrayList)(trimmedOutputDetails.get(1));
			
			// Any error line discards all output lines, even valid ones.
			if(errorLines != null && errorLines.size() > 0)
			{
				//there is an error
				return null;
			}
			else if(outputLines != null)
			{
				for(int i=0;i<outputLines.size();i++)
				{
					String line = (String)outputLines.get(i);
					line = line.trim();
					
					if(line.length() == 0)
					{
						// ignore blank line
						continue;
					}
					else if(line.indexOf("Token ID") >= 0 && line.indexOf("Registered Name") >= 0 && line.indexOf("Unix ID") >= 0 &&
						line.indexOf("Disp") >= 0 && line.indexOf("State") >= 0)
					{
						// Header line - ignore it
						continue;
					}
					else if(line.startsWith("---"))
					{
						// ignore
					}
					else
					{
						// Splits on whitespace, so runs of spaces between columns produce no empty
						// tokens.
						StringTokenizer st = new StringTokenizer(line);
						ArrayList elements = new ArrayList();
						while(st.hasMoreTokens())
						{
							elements.add(st.nextToken());
						}
						// Columns are read from the end so a multi-word registered name does not
						// shift them. Example: "t1 Reg Name u1 12 OK 5" has seven tokens and gives
						// unix id u1, disp 12, state OK and idle 5. A four-token row is padded so
						// its missing last column reads as "", and a three-token row its last two.
						if(elements.size() >= 3)
						{			
							//pad missing last columns
							while(elements.size() < 5)
								elements.add("");
							
							String token_id = (String)elements.get(0);		
							String unix_id = (String)elements.get(elements.size()-4);
							String disp = (String)elements.get(elements.size()-3);
							String state = (String)elements.get(elements.size()-2);
							String idle = (String)elements.get(elements.size()-1);
							
							// The state column parsed above is not stored; only these four values
							// go into the row.
							ArrayList values = new ArrayList();
							values.add(token_id);
							values.add(unix_id);
							values.add(disp);
							values.add(idle);
							
							// A repeated token id overwrites the earlier row, so only the last
							// line for a token is kept.
							result.put(token_id,values);										
						}
					}
				}			
			}	
		}	
				
		return result;
	}


    /**
     * Parses utwho output into a table keyed by the second-to-last column, each value being [token
     * id, unix id, disp, last column]. Error lines are not checked, so stderr output does not
     * prevent parsing.
     */
    private Hashtable executeUtwhoCommand()
	{
		Hashtable result = new Hashtable();
		final String utwhoCmd = "/opt/SUNWut/bin/utwho -c -a -H";
    	
		ArrayList trimmedOutputDetails = egu.getExecOutputLines(utwhoCmd);
		
		// Empty table when the command result is null or has fewer than two parts.
		if(trimmedOutputDetails != null && trimmedOutputDetails.size() >=2)
		{		
			ArrayList outputLines = (ArrayList)(trimmedOutputDetails.get(0));
			
			if(outputLines != null)
			{
				for(int i=0;i<outputLines.size();i++)
				{
					String line = (String)outputLines.get(i);
					line = line.trim();
					
					if(line.length() == 0)
					{
						// ignore blank line
						continue;
					}
					else if(line.indexOf("DISP") >= 0 && line.indexOf("Token") >= 0 && line.indexOf("User") >= 0 &&
						line.indexOf("IP Address") >= 0 && line.indexOf("Model.CID") >= 0)
					{
						// Header line - ignore it
						continue;
					}
					else if(line.startsWith("---"))
					{
						// ignore
					}
					else
					{
						StringTokenizer st = new StringTokenizer(line);
						ArrayList elements = new ArrayList();
						while(st.hasMoreTokens())
						{
							elements.add(st.nextToken());
						}
						// Rows with fewer than five tokens are dropped; there is no padding here.
						// Example: tokens "a b c d e" give token a, unix id b, disp c, key d and
						// info e.
						if(elements.size() >= 5)
						{												
							// Columns after the first are counted from the end, so extra middle
							// tokens are skipped rather than shifting the fields.
							String token_id = (String)elements.get(0);		
							String unix_id = (String)elements.get(elements.size()-4);
							String disp = (String)elements.get(elements.size()-3);
							String ip = (String)elements.get(elements.size()-2);
							String info = (String)elements.get(elements.size()-1);
							
							ArrayList values = new ArrayList();
							values.add(token_id);
							values.add(unix_id);
							values.add(disp);
							values.add(info);
							
							// Rows that share this key overwrite each other, so the table holds
							// one row per key.
							result.put(ip,values);										
						}
					}
				}			
			}	
		}	
				
		return result;
	}
}
