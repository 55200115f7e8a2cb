/*
 * Samples the TCP segment counters printed by "netstat -s -P tcp" on each executeTest call and
 * reports four measures: received, sent and retransmitted segments per second, plus the
 * retransmission percentage. The constructor reads the target host and an optional minimum sent
 * rate. executeTest runs the command and scans every output line with getValue, turning each
 * counter into a rate against the value kept from the previous call. Those previous values live in
 * the three prev fields, which carry state from one call to the next. Every path after the
 * agentless check ends in updateAllResultSets.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
*    <code>TcpTrafficTest</code> class gathers TCP segment traffic
*    statistics (received, sent, retransmitted) using netstat. <p>
*    
*/

public class TcpTrafficTest extends EgTest
{
    
    private double prevsegmentsRecvd ;
    private double prevsegmentsSent ;
    private double prevsegmentsRetrmt ;
    
    private static int segmentsRecvdRateIndex = 0 ;
    private static int segmentsSentRateIndex = 1 ;
    private static int segmentsRetrmtRateIndex = 2 ;
 
   private static int pctRetrmtIndex = 3;

    private String index ;
    
    
    EgUtilities egutil = null;

    private int minSegmentsSentRate = -1;
    
    
    /**
    * Main method for TcpTrafficTest
    */
    public static void main( String args[] )
    {
		TcpTrafficTest tcpTrafficTest = new TcpTrafficTest( args ) ;
        tcpTrafficTest.executeTest() ;
    }
    
    /**
    * Constructs the TcpTrafficTest object.
    * Reads host name and minimum segments sent rate.
    */
    public TcpTrafficTest( String args[] )
    {
	super( args ) ;
	
	String segmentsSentMin = null;
	
	
	
	int length = args.length;
	// Arguments are read as flag/value pairs by stepping two at a time, so a flag at an odd
	// position is never examined; "-host h -Segments_sent_min 50" sets targetHost to h and the
	// minimum to 50.
	for( int i = 0; i < length; i = i + 2)
	{
	    if( args[i].equalsIgnoreCase( "-host" ))
		targetHost = new String( args[i+1] );
		else if( args[i].equalsIgnoreCase( "-Segments_sent_min" ))
		segmentsSentMin = new String( args[i+1] );
			
	}
	
	// An unparsable minimum leaves -1, which turns off the minimum check when the percentage is
	// computed.
	if( segmentsSentMin != null)
	{
		try {
			minSegmentsSentRate = Integer.parseInt(segmentsSentMin);
		} catch(Exception e)
		{
			minSegmentsSentRate = -1;
		}
	}
		

    index = new String( siteName + siteAndInfoSeparator +
			infoFieldSeparator ) ;
			
		
	super.numOutputFields = 4 ;
	
	egutil = EgUtilities.createInstance();

    }// TcpTrafficTest Constructor
    
    /** 
    * Runs the test.
    *    @return true If test has been executed
    */
    public boolean executeTest()
    {
	
	initTest();
	
		if( meAgentless )
	    {
			isDynamicInfoTest = true;
			return true;
	    }
	
	ArrayList outputLst = null;
	String tcptrafficCommand = new String( "netstat -s -P tcp" );
	
	double segmentsRecvd= -1;
	double segmentsSent= -1;
	double segmentsRetrmt= -1;

	double segRecvdRate  = -1;
	// Starting at 0 means that, if no tcpOutSegs line precedes tcpRetransSegs, the percentage
	// comes out as 0, or as -5 when a positive minimum is set.
	double segSentRate  = 0;
	double segRetrmtRate  = -1;
	
				    
	ArrayList lines = new ArrayList();
	
	    
	    outputLst = egutil.getExecOutputLines( tcptrafficCommand );
	    
	    
	    if (outputLst != null && outputLst.size() !=0)
	    {	
		lines = (ArrayList) outputLst.get( 0 );
		if( lines != null && lines.size() > 0 )
		{
		    try {
			for (int i = 0; i < lines.size(); i++)
			{
			    String line = (String) lines.get (i);
			    // The lookups are chained by else, so one line yields at most one of the three
			    // counters, and the first name found wins.
			    double value = getValue( line, "tcpInSegs" );
			    if ( value != -1)
			    {
				segmentsRecvd = value;
				if(timeSinceLastTest <= 0)
				    segRecvdRate = -5;
				else 
				{
				    // A rate is the counter delta divided by timeSinceLastTest; 12000 then 15000
				    // over 60 seconds gives 50 per second. A negative delta, as after a counter
				    // reset, is reported as -5.
				    segRecvdRate = (segmentsRecvd - prevsegmentsRecvd)/timeSinceLastTest;
				    if (segRecvdRate < 0)
					segRecvdRate = -5;
				    
				}
				if (prevsegmentsRecvd >= 0)
				    addValueToResultSet(index, segmentsRecvdRateIndex, segRecvdRate);
				
				prevsegmentsRecvd = segmentsRecvd;
			    }
			    else 
			    {
				value = getValue( line, "tcpOutSegs" );
				if ( value != -1)
				{
				    segmentsSent = value;
				    if(timeSinceLastTest <= 0)
					segSentRate = -5;
				    else
				    {
					segSentRate = (segmentsSent - prevsegmentsSent)/timeSinceLastTest;
					if (segSentRate < 0)
					    segSentRate = -5;
				    }
				    if (prevsegmentsSent >= 0)
					addValueToResultSet(index, segmentsSentRateIndex, segSentRate);
				    prevsegmentsSent = segmentsSent;
				}
				else
				{
				    value = getValue( line, "tcpRetransSegs" );
				    if ( value != -1)
				    {
					segmentsRetrmt = value;
					if(timeSinceLastTest <= 0)
					    segRetrmtRate = -5;
					else
					{
					    segRetrmtRate = (segmentsRetrmt - prevsegmentsRetrmt)/timeSinceLastTest;
					    if (segRetrmtRate < 0)
						segRetrmtRate = -5;
					    
					}
					if (prevsegmentsRetrmt >= 0)
					    addValueToResultSet(index, segmentsRetrmtRateIndex, segRetrmtRate);
					prevsegmentsRetrmt = segmentsRetrmt;
				
					// retransmission percentage; -5 when the sent rate is below the configured minimum
					double retransmission_pct = 0;
					// The percentage uses the sent rate computed from an earlier line of this same
					// output. A sent rate of 200 and a retransmit rate of 4 give 2 percent; with a
					// minimum of 500 the same sample gives -5.
					if (minSegmentsSentRate >= 0)
					{
						if (segSentRate >= minSegmentsSentRate)
						{
							if (segSentRate > 0 && segRetrmtRate >= 0)
								 retransmission_pct = (segRetrmtRate/segSentRate)*100;
							else 
								 retransmission_pct = 0;
						}
						else
							 retransmission_pct = -5;
					}
					else
					{
						if (segSentRate > 0 && segRetrmtRate >= 0)
							 retransmission_pct = (segRetrmtRate/segSentRate)*100;
						else 
							 retransmission_pct = 0;
					}
					
					addValueToResultSet(index, pctRetrmtIndex, retransmission_pct);			
					
					}
				    
				}
				

			    }
			    
			}
		    }
		    catch (Exception ex)
		    {
			// A parse failure ends the scan, but the values already added stay in the result set,
			// and updateAllResultSets still runs below.
			segmentsRecvd = -5;
			segmentsSent = -5;
			segmentsRetrmt = -5;
			
			segRecvdRate = -5;
			segSentRate = -5;
			segRetrmtRate = -5;
		    }
		    
		    
		}
		else
		{
		    // error 
		    errorMsg = new String( "netstat exception " ) ;
		    updateAllResultSets();
		    return false;
		    
		    
		}
	    }
	    else
	    {
		// An absent or empty command result is logged and still returns true, unlike an empty line
		// list, which sets errorMsg and returns false.
		System.err.println("Error in executing the command " + tcptrafficCommand);
		updateAllResultSets();
		return true;
	    }
	
	
	//update the result sets
	updateAllResultSets() ;
	
	return true;
    }

    /**
     * Returns the number after a token matching name, ignoring case, when "=" follows either as
     * its own token or as a prefix such as "=4567". It returns -1 when the name is not in the
     * line; the indexOf pre-check is case-sensitive.
     */
    private long getValue( String line, String name )
    {
	String token ;
	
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
    
}// TcpTrafficTest class
