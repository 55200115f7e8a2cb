/*
 * Runs the egtuxservicew program and, if couldExec is set afterwards, reads the loaded v_measures
 * lines back as blocks. Each block is one INFO line carrying the entry name, followed by four
 * name/value lines. Each block becomes one row of four numbers under that name, for getNoOfInfos()
 * blocks in turn.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TuxServiceTest extends EgTux
{
    private String s_cmd = "egtuxservicew";
    /**
     * Sets both the block length and the row width registered through setMeasureCount.
     */
    int i_measureCnt = 4;

    public TuxServiceTest( String args[] )
    {
        super( args, "TuxServiceTest" );
        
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
                    
                // StringTokenizer treats each ';' as a separator and skips empty fields, so the
                // second token is the text after ";;".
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
                	
                    // Advances through the shared index; if the output has fewer lines than blocks
                    // times five, elementAt throws.
                    s_measure = (String)this.v_measures.elementAt( i_curindex++ );

                    st = new StringTokenizer( s_measure, ";;" );

                    // measure name
                    st.nextToken();
                    
                    String s_value = st.nextToken();
                    
                    // Unparseable values become -1 rather than dropping the slot.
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
        TuxServiceTest servtest = new TuxServiceTest( args );

        servtest.executeTest();
    }
}
