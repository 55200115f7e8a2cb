/*
 * Runs /opt/SUNWut/sbin/utdevadm, parses each device line into a name and a status, and records
 * one measure per device. The measure is 100 when the status is exactly "enabled" and 0 otherwise.
 * executeCommand does the parsing and returns a name-to-status table, which computeMeasures walks
 * in the table's own enumeration order.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class UtDevServiceTest extends GenericTest
{
    EgUtilities egu;
	
	public UtDevServiceTest(String args[])
	{
		super(args);
		setMeasureCount(1);

        egu = EgUtilities.createInstance();

	}
		
	public static void main(String[] args)
	{
		new UtDevServiceTest(args).computeMeasures( new Hashtable() );
	}
	
	public void computeMeasures( Hashtable envHt )
	{
        Hashtable nameStatusHt = executeCommand();
        
        if ( nameStatusHt == null ) return;

		Enumeration enumer = nameStatusHt.keys();
		
        while ( enumer.hasMoreElements() )
		{
            ArrayList value = new ArrayList();

			String devName = (String)enumer.nextElement();
			String devStatus = (String)nameStatusHt.get( devName );
			
			// The comparison is case-sensitive, so "Enabled" and "disabled" both yield 0.
			if ( devStatus.equals( "enabled" ) )
                value.add(new Double( 100 ));
			else
                value.add(new Double( 0 ));
			
            addNewMeasure(devName, value);
		}
		
    }
	
	private Hashtable executeCommand()
	{
		Hashtable nameStatusHt = new Hashtable();
		
        	ArrayList attributelines = egu.getExecOutputLines("/opt/SUNWut/sbin/utdevadm");

        	// Missing or short exec output yields an empty table, so no measures are added.
        	if( attributelines == null || attributelines.size() < 2 ) return nameStatusHt;

        	attributelines = (ArrayList)attributelines.get(0);

    		if (attributelines != null)
            {
                for (int i = 0; i < attributelines.size(); i++)
                {
                    String line = ((String)attributelines.get(i)).trim();

                    if (line.length() == 0) continue;
			        // Any line containing these texts is skipped, so a device whose name contains
			        // "Status" is dropped too.
			        if( line.indexOf( "Sun Ray Device Service" ) >= 0 ) continue;
			        if( line.indexOf( "Status" ) >= 0 ) continue;
			        if( line.startsWith( "---") ) continue;

                    StringTokenizer st = new StringTokenizer(line);

                    if (st.countTokens() < 2) continue;

                    ArrayList tokens = new ArrayList();

                    while(st.hasMoreTokens()) tokens.add(st.nextToken());

                    // all tokens but the last form the device name; the last is its status
                    String name = "";

                    // Example: "USB Keyboard  enabled" gives the name "USB Keyboard", joined with
                    // single spaces, and the status "enabled". A repeated name overwrites the
                    // earlier entry.
                    for (int k = 0; k < tokens.size() - 1; k++) name += " " + tokens.get(k);

                    nameStatusHt.put(name.trim(), tokens.get(tokens.size() - 1));
                }
            }
		
		return nameStatusHt;
	}
}
