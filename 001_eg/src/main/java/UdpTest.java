/*
 * Samples UDP counters from "netstat -s" output and reports three rates: incoming datagrams,
 * outgoing datagrams and input overflows. Each rate is the change since the previous run divided
 * by timeSinceLastTest, so the prev fields carry counter state between runs of executeTest. After
 * parsing, on both the success and failure paths, the readers are closed, the process is destroyed
 * and updateAllResultSets is called.
 */
import java.io.BufferedReader;
import java.util.StringTokenizer;

public class UdpTest extends EgTest  
{
	private long prevInDatagrams, prevOutDatagrams, prevOverflows;
	/**
	 * Result-set positions of the three rates; numOutputFields is set to 3 to match.
	 */
	private int inDatagramsRateIndex = 0, outDatagramsRateIndex = 1, overflowRateIndex = 2;
	private String index;
	private long inDatagrams, outDatagrams, overflows;

	public static void main (String args[]) 
	{
		UdpTest test ;
		test = new UdpTest(args);
		test.executeTest();
	}
	
	// constructor
	public UdpTest(String args[]) 
	{
		super(args);
		
		// Takes the host from a leading "-host name" argument pair, otherwise from getHostName.
		if(args.length >= 2 && args[0].equalsIgnoreCase("-host"))
			targetHost = new String(args[1]);
		else
			targetHost = this.getHostName();

		index = new String(siteName + siteAndInfoSeparator + infoFieldSeparator);
		numOutputFields = 3;
	}
	
	public boolean executeTest() 
	{
		initTest();
		
		String[] command = new String[1];
		
		command[0] = new String("netstat -s" );
		
		BufferedReader bReaderArr[] = null;
		BufferedReader br = null;

		inDatagrams = -1;
		outDatagrams = -1;
		overflows = -1;
		
		if ( ( bReaderArr =  executeProgram( command[0] )) != null && bReaderArr[1] != null)
		{
			br = bReaderArr[1];
			String line;
			long ret;
			
			try
			{
				while ( ( line = br.readLine()) != null  )
				{
				
					if ( ( ret = getValue( line, "udpInDatagrams" ) ) != -1 )
					{
						inDatagrams = ret;
						
						double value;
						if (timeSinceLastTest <= 0)
							value = -1.0;
						else
						{
							// Example: 1000 before, 1600 now and a timeSinceLastTest of 60 give
							// 10.0; a counter that went down gives -1.
							value = ((double)(inDatagrams - this.prevInDatagrams)) / timeSinceLastTest;
							if (value < 0) value = -1.0;
						}
						// A negative previous count, set after a parse failure, suppresses this
						// run's value; the new count is still saved below.
						if (this.prevInDatagrams < 0) 
							value = -1.0;
						else
						{
							this.addValueToResultSet(index, inDatagramsRateIndex, value);
						}
						this.prevInDatagrams = inDatagrams;
					}
					
					if ( ( ret = getValue( line, "udpOutDatagrams" ) ) != -1 )
					{
						outDatagrams = ret;

						double value;
						if (timeSinceLastTest <= 0)
							value = -1.0;
						else
						{
							value = ((double)(outDatagrams - this.prevOutDatagrams)) / timeSinceLastTest;
							if (value < 0) value = -1.0;
						}
						if (this.prevOutDatagrams < 0)		
							value = -1.0;
						else
						{
							this.addValueToResultSet(index, outDatagramsRateIndex, value);
						}
						this.prevOutDatagrams = outDatagrams;
                    }
					
					if ( ( ret = getValue(line, "udpInOverflows") ) != -1 )
					{
						// Every udpInOverflows line found is added to the total, so overflows
						// stays -1 only if none appears.
						if ( overflows >= 0 )
							overflows += ret;
						else
							overflows = ret;
					}
					
				}

				// Computed once after all lines, since the overflow total is known only at the
				// end.
				double value;
				if (timeSinceLastTest <= 0)
					value = -1.0;
					else
					{
						value = ((double)(overflows - this.prevOverflows)) / timeSinceLastTest;
						if (value < 0) value = -1.0;
					}
					if (this.prevOverflows < 0)		
						value = -1.0;
					else
					{
						this.addValueToResultSet(index, overflowRateIndex, value);
					}
					this.prevOverflows = overflows;
			}
			catch( Exception e )
			{
				// Any failure, such as a non-numeric counter, marks all three baselines invalid,
				// so the next run reports no rates.
				this.prevInDatagrams = -1;
				this.prevOutDatagrams = -1;
				this.prevOverflows = -1;
			}
			
			closeReader(bReaderArr[1] );
			closeReader(bReaderArr[2] );
			if (process != null) destroy(process);
			
			updateAllResultSets();
			return true;
		}
		else
		{
			if (bReaderArr != null)
			{
				closeReader(bReaderArr[1] );
				closeReader(bReaderArr[2] );
			}
			if (process != null) destroy(process);
			
			this.errorMsg = new String("netstat exception ");
			updateAllResultSets();

			return false;
		}
	}
	
	/**
	 * Returns the number after the token equal to name, whether written "name = n" or "name =n",
	 * and -1 when it is absent. A non-numeric value throws.
	 */
	private long getValue( String line, String name )
	{
		StringTokenizer st = null;
		String token = null;
		
		// A cheap substring check avoids tokenizing lines that cannot match.
		if ( line.indexOf( name ) != -1 )
		{
			st = new StringTokenizer( line );
			
			while( st.countTokens() != 0 )
			{
				token = st.nextToken();
				
				if ( token.equalsIgnoreCase( name ) )
				{
					// Reads the token after the matching name; if it is neither "=" nor starts
					// with "=", scanning continues. If the name is the last token, nextToken
					// throws, and executeTest's catch handles that.
					token = st.nextToken();
					
					if ( token.equals( "=" ) )
						return Long.parseLong( st.nextToken().trim() );
					else if ( token.startsWith( "=" ) )
						return Long.parseLong( new String( token.substring( 1 ) ).trim() );
				}
			}
		}
		return -1;
	}
}
