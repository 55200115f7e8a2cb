import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p><code>TemperatureTest</code> gathers  TEMPERATURE statistics from Solaris systems
 * using prtdiag cmd.
 */
public class TemperatureTest  extends RunPrtdiag {

    /**
     * Constructor for TemperatureTest
     *
     * @param args Array of parameters passed to the TemperatureTest
     */
    public TemperatureTest( String[] args ) {
        super( args );
        this.isDynamicInfoTest = true;
        this.setMeasureCount( 1 );
    }

    /**
     * Each line is expected as "instance#value"; only numeric values become a measure, one per
     * instance.
     */
    public void computeMeasures( Hashtable passedRows ) {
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
                String temp = st.nextToken();
               

                double fTemp;
                // A non-numeric value leaves the instance out of the results.
                try {
                    fTemp = ( Double.parseDouble(temp) );
                } catch ( Exception e ) {

                    // No numeric temperature for this instance;
                    // ignore it without printing error messages
                    continue;
                }

                ovalues.add( new Double ( fTemp ) );

                this.addNewMeasure( inst, ovalues );
            }
        }
    }
}
