import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p><code>TempStatusTest</code> gathers  TEMPERATURE status (OK/FAIL) statistics from Solaris systems
 * using prtdiag cmd.
 */
public class TempStatusTest   extends RunPrtdiag {

    /**
     * Constructor for TempStatusTest
     *
     * @param args Array of parameters passed to the TempStatusTest
     */
    public TempStatusTest( String[] args ) {
        super( args );
        this.setMeasureCount( 1 );
        this.isDynamicInfoTest = true;
    }

    /**
     * Each prtdiag line is expected as "instance#value"; lines that split into anything other than
     * two tokens are logged and skipped.
     */
    public void computeMeasures( Hashtable passedRows )  {
    	ArrayList lines = runPrtdiag( "temperature" );
        if ( lines == null )
            return;

        for ( int i = 0; i < lines.size(); i++ ) {
            StringTokenizer st = new StringTokenizer( ( String ) lines.get( i ), "#" );
            if ( st.countTokens() != 2 )
                System.out.println( "Temperature values are not obtained properly." );
            else {

                ArrayList ovalues = new ArrayList();
	
                String inst = st.nextToken();
                String statusText = st.nextToken();

                double status = 0;
                // numeric temperatures are skipped; only textual status values are reported
                try {
                    // A value that parses as a number adds no measure. "ok" or "okay", in any
                    // case, gives 1, and any other text gives 0.
                    Double.parseDouble( statusText );
                } catch ( Exception e ) {
                	if((statusText.equalsIgnoreCase("ok")) || (statusText.equalsIgnoreCase("okay")))
                        status = 1.0;
                    else
                        status = 0;
                	   ovalues.add( new Double ( status ) );
                       this.addNewMeasure( inst, ovalues );
                }


            }
        }
    }
}
