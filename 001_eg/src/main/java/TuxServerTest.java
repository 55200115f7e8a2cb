/*
 * Runs the egtuxserverw program and, when it could be run, turns the loaded v_measures lines into
 * one row of ten numbers per INFO entry. The lines are read as a flat sequence: an INFO line
 * naming the entry, then its ten value lines, repeated getNoOfInfos() times.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TuxServerTest extends EgTux
{
    private String s_cmd = "egtuxserverw";
    /**
     * Number of value lines after each INFO line, and also the number of values in each row.
     */
    int i_measureCnt = 10;

    public TuxServerTest( String args[] )
    {
        super( args, "TuxServerTest" );
        
        this.setMeasureCount( this.i_measureCnt );
    }

    public void computeMeasures( Hashtable resultHash )
    {
        executeProgram( s_cmd, env  );
        
        if ( couldExec )
        {
            int i_infocnt = 0, i_curindex = 0;
            
            loadMeasures();
            
            i_infocnt = getNoOfInfos();
            
            sop( "i_infocnt = "+i_infocnt );
            
            for ( int i=0; i<i_infocnt; i++ )
            {
                String s_measure = (String)this.v_measures.elementAt( i_curindex++ );
                    
                // StringTokenizer treats ';' as a delimiter character, so "INFO;;x" yields "INFO"
                // then "x".
                StringTokenizer st = new StringTokenizer( s_measure, ";;" );
                
                // INFO
                st.nextToken();
                
                // s_info
                String s_info = st.nextToken();
                
                
                sop( "s_info = "+ s_info );
                
                ArrayList measures = new ArrayList();
                
                for ( int j=0; j<this.i_measureCnt; j++ )
                {
                	double d_value = -1;
                	
                    // i_curindex runs across both loops, so the next INFO line must follow the
                    // tenth value line directly.
                    s_measure = (String)this.v_measures.elementAt( i_curindex++ );

                    st = new StringTokenizer( s_measure, ";;" );

                    // measure name
                    st.nextToken();
                    
                    String s_value = st.nextToken();
                    
                    // A non-numeric value such as "n/a" is stored as -1, which keeps ten entries
                    // per row in their order.
                    try { d_value = Double.parseDouble( s_value ); } catch( NumberFormatException nfe ) { d_value = -1; }

                    sop( "d_value = "+ d_value );
                    
                    measures.add( new Double(d_value) );
                }
                
                this.addNewMeasure( s_info, measures );
            }    
        }
    }

    public static void main( String args[] )
    {
        TuxServerTest servtest = new TuxServerTest( args );

        servtest.executeTest();
    }
}
