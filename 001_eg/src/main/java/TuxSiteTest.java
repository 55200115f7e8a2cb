/*
 * Runs the egtuxsitew program and converts the loaded v_measures lines into one row of twelve site
 * values per INFO entry. Each entry's lines are matched by measure name, so their order and number
 * may vary. Values are collected until the next "INFO;" line and are then emitted in a fixed
 * order. Names are compared case-insensitively, and unknown names are ignored.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TuxSiteTest extends EgTux
{
    private String s_cmd = "egtuxsitew";
    /**
     * Width of each row; it must equal the twelve values added after the inner loop.
     */
    int i_measureCnt = 12;

    public TuxSiteTest( String args[] )
    {
        super( args, "TuxSiteTest" );
        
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
        		// These are reset for every entry, so a measure missing from its block reports -1;
        		// only Tlisten_state defaults to 0 instead.
        		double d_SiteState = -1, d_SiteCurrClients = -1, d_SiteCurWSClients = -1;
        		double d_SiteCurrConv = -1, d_SiteCurrGt = -1, d_SiteCurrLoadRate = -1;
        		double d_SiteWkComplRate = -1, d_SiteWkInitRate = -1, d_SiteTranInitRate = -1;
        		double d_SiteTranAbtRate = -1, d_SiteTranCmtRate = -1;
        		double d_SiteTlistenState = 0;
        		
        		String s_measure = (String)this.v_measures.elementAt( i_curindex );
                    
                StringTokenizer st = new StringTokenizer( s_measure, ";;" );
                
                // INFO
                st.nextToken();
                
                // s_info
                String s_info = st.nextToken();
                
                
                sop( "s_info = "+ s_info );
                
                ArrayList measures = new ArrayList();
                
                // Moves past the INFO line. The inner loop then leaves i_curindex on the next INFO
                // line, which the outer loop reads without advancing first.
                i_curindex++;
                
                // Also stops at the end of the list, so the last block needs no trailing INFO
                // line.
                while ( i_curindex < this.v_measures.size() )
                {
                	s_measure = (String)this.v_measures.elementAt( i_curindex );
                    
                    // leave the next INFO line for the outer loop
                    if ( s_measure.startsWith( "INFO;" ) ) { break; }

                    st = new StringTokenizer( s_measure, ";;" );

                    // Lines with fewer than two tokens, such as a bare name, are skipped without
                    // touching any value.
                    if ( st.countTokens() < 2 ) { i_curindex++; continue; }
                   	
                    // Measure name
                    String s_measureName = st.nextToken();
                    
                    String s_value = st.nextToken();
                    
                    double d_value = -1;
                    
                    try { d_value = Double.parseDouble( s_value ); } catch( NumberFormatException nfe ) { d_value = -1; }

                    // If a name repeats within a block, the later value wins. Example:
                    // "curr_clts;;5" sets d_SiteCurrClients to 5, which lands fifth in the row,
                    // while "Tran_abt_rate;;n/a" leaves that rate at -1.
                    if ( s_measureName.equalsIgnoreCase( "Site_state" ) )
        				d_SiteState = d_value;
        			else if ( s_measureName.equalsIgnoreCase( "Curr_clts" ) ) 	
        				d_SiteCurrClients = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Cur_ws_clts" ) )
        				d_SiteCurWSClients = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Curr_conv"  ) ) 
        				d_SiteCurrConv = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Curr_gt" ) ) 
        				d_SiteCurrGt = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Curr_load_rate" ) )
        				d_SiteCurrLoadRate = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Wk_completed_rate" ) )
        				d_SiteWkComplRate = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Wk_init_rate" ) ) 
        				d_SiteWkInitRate = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Tran_init_rate" ) )
        				d_SiteTranInitRate = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Tran_abt_rate" ) ) 
        				d_SiteTranAbtRate = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Tran_cmt_rate" ) ) 
        				d_SiteTranCmtRate = d_value;
        			else if ( s_measureName.equalsIgnoreCase ( "Tlisten_state" ) ) 
        				d_SiteTlistenState = d_value;
                    
        			i_curindex++;	
                }

                // Positions in the row come from this order, not from the order the lines arrive
                // or the order of matching above: state, the abort and commit rates, listener
                // state, then the client, conversation, gt, load, work and transaction values.
                measures.add( new Double( d_SiteState ) );
                measures.add( new Double( d_SiteTranAbtRate ) );
                measures.add( new Double( d_SiteTranCmtRate ) );
                measures.add( new Double ( d_SiteTlistenState ) );
                measures.add( new Double( d_SiteCurrClients ) );
                measures.add( new Double( d_SiteCurWSClients ));
                measures.add( new Double( d_SiteCurrConv ) );
                measures.add( new Double( d_SiteCurrGt ) );
                measures.add( new Double( d_SiteCurrLoadRate ) );
                measures.add( new Double( d_SiteWkComplRate ) );
                measures.add( new Double( d_SiteWkInitRate ) );
                measures.add( new Double( d_SiteTranInitRate ) );
                
                this.addNewMeasure( s_info, measures );
            }    
        }
    }

    public static void main( String args[] )
    {
        TuxSiteTest servtest = new TuxSiteTest( args );

        servtest.executeTest();
    }
}
