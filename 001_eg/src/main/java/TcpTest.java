import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
*    <code>TcpTest</code> class gathers TCP statistics from Solaris systems
*    using netstat. <p>
*    
*    Output fields: <br>
*	(1) rate of incoming connections; <br>
*	(2) rate of outgoing connections; <br>
*	(3) current connections; <br>
*	(4) rate of completed connection drops <br>
*	(5) rate of half-open connection drops <br>
*    <p>
*    Errors: <br>
*	(1) "netstat" exception: output of "netstat" could not be read <br>
*    <p>
*    
*/
public class TcpTest extends EgTest
{
    /**
     * Counter values from the previous run; each rate is the change from these over
     * timeSinceLastTest. A stored value below zero suppresses that rate until a fresh sample has
     * been stored.
     */
    private long prevActiveOpens = -1 ;
    private long prevPassiveOpens = -1 ;
    private long prevListenDrops = -1 ;
    private long prevListenDropQ0s = -1 ;
    /** The four counters above, per zone, when the test walks the zones from the global zone. */
    private java.util.Hashtable prevByZone = new java.util.Hashtable() ;
   
    /**
     * Column positions within a result row; they must stay within the five fields set in
     * numOutputFields.
     */
    private int incomingConnRateIndex = 0 ;
    private int outgoingConnRateIndex = 1 ;
    private int currentConnsIndex = 2 ;
    private int completedConnDropsIndex = 3;
    private int halfOpenConnDropsIndex = 4;

	public int ddDisplayLimit = 10;
	private String index;
private String zoneName;
	
	String ddCommand = "";
	public boolean reportNames = false;
	
    public ArrayList al_DDOutput = new ArrayList();
	/**
	 * These mark out the tcpCurrEstab value in a zone's netstat line, which runs from the "=" up
	 * to the tcpOutSegs name that follows on the same line.
	 */
	public static final String DELIMITER = "=";
	public static final String TCP_OUT_SEGS = "tcpOutSegs";
    
    /**
    * Main method for TcpTest
    *
    * @param args Array of parameters passed to the TcpTest
    */
    public static void main( String[] args )
    {
		TcpTest tcpTest = new TcpTest( args ) ;	
        tcpTest.executeTest();
    }

	private long activeOpens ;
	private long passiveOpens ;
	private long currentConns ;
	private long listenDrops ;
	private long listenDropQ0s ;
	
	private EgUtilities egutil = EgUtilities.createInstance();
	private boolean is_non_global_zone = false;
    
    /**
    * Constructor for TcpTest
    *
    * Reads host name, name reporting and display limit arguments
    *
    * @param args Array of parameters passed to the TcpTest
    */
    public TcpTest( String[] args )
    {
		super( args );
		
		String reportNamesParam = null;
		String showTop = null;
		int length = args.length;
		// Flags are read as name/value pairs, so each recognised flag takes the next argument as
		// its value.
		for( int i = 0; i < length; i++ )
        {
			if( args[i].equalsIgnoreCase( "-host" ) )
				targetHost = args[i+1];
			else if( args[i].equalsIgnoreCase( "-reportNames" ) )
				reportNamesParam =  args[i+1];
			else if( args[i].equalsIgnoreCase("-Show_top"))
				 showTop = args[i+1];
		}
		
		if( targetHost == null )
			targetHost = getHostName();
			
			// Only "True" or "Yes", in any case, turn name reporting on; any other value, or no
			// flag at all, leaves it off.
			if( reportNamesParam != null)
			{
				if( reportNamesParam.equalsIgnoreCase("True") || reportNamesParam.equalsIgnoreCase("Yes"))
					reportNames = true;
				else
					reportNames = false;
			}
		else
		{
			reportNames = false;
		}
		
			// "none" or an empty value keeps the limit of 10, and a value that fails to parse
			// falls back to 10.
			if(showTop != null && 						
				!showTop.equalsIgnoreCase("none") 
				&& showTop.length() > 0)				
			{
				try {
					ddDisplayLimit = Integer.parseInt(showTop);
					
				} catch(Exception e)
				{
					ddDisplayLimit = 10;  
				}
		}
		
			// Row key for the host-wide row; in a non-global zone each run rebuilds it with
			// "kernel" appended.
			index = new String( siteName+siteAndInfoSeparator+
					infoFieldSeparator ) ;
			
			super.numOutputFields = 5 ;
			
			is_non_global_zone = isNonGlobalZone();
    }
    
 
     /**
    * 	 Runs netstat command to obtain TCP statistics
    *
    *    @return true If test has been executed
    */
    public boolean executeTest()
    {
		initTest();

			// Agentless runs collect nothing here and only mark the test as dynamic.
			if( meAgentless )
		{
			isDynamicInfoTest = true;
			return true;
		}

		ArrayList netopt = null;

		// netstat output kept for detailed diagnosis
		if( !new EgTestInfo("agent").isDDDisabled(  entity ) ) 
			if( reportNames )
			{
				ddCommand = "netstat";
				netopt = egutil.getExecOutputLines(ddCommand); 

			}
			else
			{
				// netstat -n skips name resolution, so addresses appear as numbers when names are
				// not to be reported.
				ddCommand = "netstat -n";			
				netopt = egutil.getExecOutputLines(ddCommand);
			}
			
			// Element 0 of the exec result holds the output lines, and at least two elements are
			// required. When diagnosis is disabled netopt stays null and this is skipped.
			if ( ( netopt != null ) && (netopt.size() >= 2) )
				al_DDOutput = (ArrayList) netopt.get(0);

		String netstatCommand = new String( "netstat -s -P tcp" );
		boolean ret ;
if( is_non_global_zone){
				index = new String( siteName+siteAndInfoSeparator+
					infoFieldSeparator+"kernel") ; 
			}
		
	    // This branch reads the current zone's own counters; the else branch walks every zone from
	    // the global zone.
	    if ( localZone )
		{
			// Starting at -1 means a counter absent from the output is not taken for a real value.
			activeOpens = -1;
			passiveOpens = -1;
		
			currentConns = -1;
			listenDrops = -1;
		
			listenDropQ0s = -1;
		
			
			ret = false;
		
			EgUtilities egUtil = EgUtilities.createInstance() ;
			ArrayList outputLst = egUtil.getExecOutputLines( netstatCommand ) ;
			if( ( outputLst != null ) && (outputLst.size() >= 2) )
			{
				try {
					ArrayList lines = ( ArrayList )outputLst.get( 0 ) ;				
					if( lines != null && lines.size() > 0 )
					{
						// A line may carry several statistics, so every name is looked for on
						// every line.
						for( int i = 0; i < lines.size(); i++)
						{
							String line = ( String ) lines.get( i );
					
						long value = getValue( line, "tcpActiveOpens" );
						if( value != -1 )
						{
							activeOpens = value ;
							double rate ;

							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								// Example: 1500 now and 1200 before, with 60 since the last test,
								// gives 5.0. A negative difference, as after a counter reset, is
								// reported as -5, and so is a non-positive interval.
								rate = (activeOpens - prevActiveOpens)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}
							if(prevActiveOpens >=0)
								addValueToResultSet( index, outgoingConnRateIndex, rate ) ;
							prevActiveOpens = activeOpens ;
						}

						value = getValue( line, "tcpPassiveOpens" );
						if( value != -1 )
						{
							passiveOpens = value ;
							double rate ;
							
							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								rate = (passiveOpens - prevPassiveOpens)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}
							if(prevPassiveOpens >=0)
								addValueToResultSet( index, incomingConnRateIndex, rate ) ;
							prevPassiveOpens = passiveOpens ;
						}
						
						value = getValue( line, "tcpCurrEstab" );
						if( value != -1 )
						{
							currentConns = value ;
							// In a non-global zone the kernel row carries -5 for current
							// connections; the zone's own count is added under the zone row below.
							if( is_non_global_zone )
								currentConns = -5;							
							addValueToResultSet( index, currentConnsIndex, currentConns ) ;
						}
					
						// getValue matches whole tokens, so "tcpListenDrop" does not pick up
						// "tcpListenDropQ0" on the same line.
						value = getValue( line, "tcpListenDrop" );
						if( value != -1 )
						{
							listenDrops = value ;
							double rate ;
							
							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								rate = (listenDrops - prevListenDrops)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}							
							if(prevListenDrops >=0)
								addValueToResultSet( index, completedConnDropsIndex, rate ) ;
							prevListenDrops = listenDrops ;
						}
						
						value = getValue( line, "tcpListenDropQ0" );
						if( value != -1 )
						{
							listenDropQ0s = value ;
							double rate ;
							
							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								rate = (listenDropQ0s - prevListenDropQ0s)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}							
							if(prevListenDropQ0s >=0)
								addValueToResultSet( index, halfOpenConnDropsIndex, rate ) ;
							prevListenDropQ0s = listenDropQ0s ;
						}
						
					}
					
					
					}
				}
				catch (Exception ex)
				{
					// A parse failure part way through leaves the stored counters out of step. All
					// are set to -1, so the next run reports no rates and only stores fresh
					// values.
					prevActiveOpens = -1 ;
					prevPassiveOpens = -1 ;
					prevListenDrops = -1 ;
					prevListenDropQ0s = -1 ;
				}

				String currEstab = null;
				if(is_non_global_zone) {
					ZoneHelper zh = ZoneHelper.getInstance();		
										
					String cmd = "netstat -s -P tcp | grep tcpCurrEstab";
					ArrayList estabLines = zh.getCommandOutput( cmd );
					int numLines = 0;
					
					if( estabLines != null && estabLines.size() > 0 )
						numLines = estabLines.size();
						if( numLines ==0)
							System.out.println("[TcpTest] output of "+" outputLst "+" object is null");
				
					for( int i = 0; i < numLines; i++)
					{
					String line = ( String ) estabLines.get( i );
					
					// the established connection count sits between "=" and "tcpOutSegs"
					currEstab = line.substring( line.indexOf(DELIMITER ) + 1,line.indexOf(TCP_OUT_SEGS));
					currEstab = currEstab.trim();
						
						// Only the established count is known for the zone, so the four rate
						// columns are filled with -5.
						double zoneCurrentConns = new Double(currEstab).doubleValue();
						
						double connDropRate = -5, halfConnDropRate = -5, tcpInRate = -5,tcpOutRate = -5;
						// index now points at the zone row; the next run rebuilds it as the kernel
						// row before use.
						index = new String( siteName+siteAndInfoSeparator+
					infoFieldSeparator+zoneName) ;
						
							addValueToResultSet( index, incomingConnRateIndex, tcpOutRate ) ;
							addValueToResultSet( index, outgoingConnRateIndex, tcpInRate ) ;
			 				addValueToResultSet( index, currentConnsIndex, zoneCurrentConns ) ;
							addValueToResultSet( index, completedConnDropsIndex, connDropRate ) ;
							addValueToResultSet( index, halfOpenConnDropsIndex, halfConnDropRate ) ;
				
					
					}	
				}	
				updateAllResultSets() ;				
				ret = true;
			}
			else
			{
				// error 
				errorMsg = new String( "netstat exception " ) ;
				updateAllResultSets() ;
				ret = false ;
			}
		}
		else
		{
			// the test is run in global zone
			// need to get statistics for all zones
			EgUtilities egUtil = EgUtilities.createInstance() ;
			// One zlogin per zone. A failed or empty command records an error naming that zone and
			// moves on, so errorMsg holds only the last failing zone.
			int len = zonenames.size() ;
			ArrayList outputLst = null;
			for( int i = 0; i < len; i++)
			{
				String zone = ( String )zonenames.get( i ) ;
				// each zone's rates are taken against its own counters of the previous run
				long[] prev = ( long[] )prevByZone.get( zone ) ;
				if( prev == null )
					prev = new long[] { -1, -1, -1, -1 } ;
				prevActiveOpens = prev[0] ; prevPassiveOpens = prev[1] ; prevListenDrops = prev[2] ; prevListenDropQ0s = prev[3] ;
				index = new String( siteName+siteAndInfoSeparator+
					infoFieldSeparator+zone) ;
				String cmd = new String( "zlogin "+zone+" netstat -s -P tcp" ) ;
				outputLst = egUtil.getExecOutputLines( cmd ) ;
				
				if ( ( outputLst == null ) || (outputLst.size() < 2 ) )
				{
					updateAllResultSets() ;
					errorMsg = new String( "TcpTest could not " +
						"be executed for the zone "+zone ) ;
					continue ;
				}
				
				ArrayList lines = (ArrayList) outputLst.get( 0 ) ;
				if( lines != null && lines.size() != 0  )
				{
				try {
					int numLines = lines.size() ;
					for( int j = 0; j < numLines; j++)
					{
						String line = ( String ) lines.get( j );
						long value = getValue( line, "tcpActiveOpens" );
						if( value != -1 )
						{
							activeOpens = value ;
							double rate ;

							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								rate = (activeOpens - prevActiveOpens)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}
							if(prevActiveOpens >=0)
								addValueToResultSet( index, outgoingConnRateIndex, rate ) ;
							prevActiveOpens = activeOpens ;
						}

						value = getValue( line, "tcpPassiveOpens" );
						if( value != -1 )
						{
							passiveOpens = value ;
							double rate ;
							
							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								rate = (passiveOpens - prevPassiveOpens)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}
							if(prevPassiveOpens >=0)
								addValueToResultSet( index, incomingConnRateIndex, rate ) ;
							prevPassiveOpens = passiveOpens ;
						}
						
						value = getValue( line, "tcpCurrEstab" );
						if( value != -1 )
						{
							currentConns = value ;
							addValueToResultSet( index, currentConnsIndex, currentConns ) ;
						}
					
						value = getValue( line, "tcpListenDrop" );
						if( value != -1 )
						{
							listenDrops = value ;
							double rate ;
							
							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								rate = (listenDrops - prevListenDrops)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}
							if(prevListenDrops >=0)
								addValueToResultSet( index, completedConnDropsIndex, rate ) ;
							prevListenDrops = listenDrops ;
						}
						
						value = getValue( line, "tcpListenDropQ0" );
						if( value != -1 )
						{
							listenDropQ0s = value ;
							double rate ;
							
							//Calculate the rate for this test
							if(timeSinceLastTest <=0)
								rate = -5;
							else {
								rate = (listenDropQ0s - prevListenDropQ0s)/timeSinceLastTest ;
								if ( rate <0 )
									rate = -5;
							}							
							if(prevListenDropQ0s >=0)
								addValueToResultSet( index, halfOpenConnDropsIndex, rate ) ;
							prevListenDropQ0s = listenDropQ0s ;
						}
					}
				}
				catch (Exception ex)
				{
					prevActiveOpens = -1 ;
					prevPassiveOpens = -1 ;
					prevListenDrops = -1 ;
					prevListenDropQ0s = -1 ;
					ex.printStackTrace();
				}
				prevByZone.put( zone, new long[] { prevActiveOpens, prevPassiveOpens, prevListenDrops, prevListenDropQ0s } ) ;
				}
				else 
				{
					updateAllResultSets() ;
					errorMsg = new String( "TcpTest could not " +
						"be executed for the zone "+zone ) ;
					continue ;
				}
			}
			// Returns true even when every zone failed.
			updateAllResultSets() ;
			ret = true;
		}
		
		return ret;
    }

	/**
	* Returns the long value that follows the given name
	* in a line of the form "name = value" or "name =value"
	* @param line the line to search
	* @param name the name of the statistic
	* @return long The value, or -1 if not found
	*/
    private long getValue( String line, String name )
    {
		String token ;
		
		// Matching is by whole, case-insensitive token, so the form "name=value" with no space is
		// not found. A missing or non-numeric value throws NoSuchElementException or
		// NumberFormatException to the caller.
		if( line.indexOf( name ) != -1 )
		{
			StringTokenizer st = new StringTokenizer( line ) ;
			while( st.countTokens() != 0 )
			{
				if ( st.nextToken().equalsIgnoreCase( name ) )
				{
					token = st.nextToken() ;

					if( token.equals( "=" ) )
					{
						return Long.parseLong( st.nextToken().trim() ) ;
					}
					else if( token.startsWith( "=" ) )
						return Long.parseLong( new String( token.substring( 1 ) ).trim() ) ;
				}
			}
		}
		
		return -1 ;
    }

	/**
	 * Returns true only when a zonename command exists and its output has no line equal to
	 * "global". As a side effect it stores the first output line in zoneName for the zone row.
	 */
	public boolean isNonGlobalZone()
	{
		File znmSunOS = new File( "/usr/bin/zonename" );
		File znmSolaris = new File( "/sbin/zonename" );
		if ( !znmSunOS.exists() && !znmSolaris.exists() )// no zonename command, so no zones
			return false;

		// zonename returns "global" in the global zone, else the zone name
		ArrayList out = egutil.getExecOutputLines( "zonename" );
		if ( ( out != null ) && (out.size() >= 2) )
		{
			ArrayList outputLines = (ArrayList) out.get( 0 );
			if ( ( outputLines != null ) && (outputLines.indexOf("global") == -1) ) //non-global zone
			{
				zoneName = outputLines.get( 0 ).toString(); 
	
				return true;
			}
			else return false;	
		}
		
		return false;
	}
	
}// TcpTest class
