/*
 * Uploads the per-target rows collected by MultiHostNetTest as detail lines, with one method for
 * the packet loss rows and one for the availability rows.
 */
import java.util.ArrayList;

public class MultiHostNetTest_DD extends EgTest_DD
{
    /**
     * Holds the result of the most recent uploadResults call made by either method.
     */
    boolean   uploadStatus = false;
    public MultiHostNetTest_DD(String name)
    {
        super( name );
    }

    public void avg_packet_loss_dd( String siteNm, String testNm, String measureNm,
            String infoArea, String subInfoArea, String scopeName,
            String fieldNames, String tgtName, String fieldTypes,
            String interval, EgTest test )
    {
        try
        {
            // The test passed in must be a MultiHostNetTest; any other type throws
            // ClassCastException, which is caught and logged before the upload step runs.
            ArrayList list = ((MultiHostNetTest) test).packetLossDD;

            // An empty list returns from the whole method, so nothing is uploaded for that cycle.
            if( list == null || list.size() == 0) return;
            if( list != null && list.size() > 0 )
            {
                for(int i=0; i<list.size(); i++)
                {
                    this.addLine( (String) list.get(i) );
                }
            }
        }        
        catch ( Exception e )
        {
            String szErr =  EgInstallInfo.getStackTraceAsString( e );
            this.logToErrorFile("Error", szErr );
        }

        try
        {
            // The upload sits in its own try block, so a failure while adding lines does not stop
            // the lines already added from being sent.
            uploadStatus = uploadResults ( siteNm, testNm, infoArea, subInfoArea, scopeName,
                    fieldNames, tgtName,
                    fieldTypes, interval );
            if ( uploadStatus == true )
            {
            }
        }
        catch ( Exception e )
        {
            this.logToErrorFile("Error", "Exception while uploading MultiHostNetTest" );
        }
    }

    public void avg_network_avail_dd( String siteNm, String testNm, String measureNm,
            String infoArea, String subInfoArea, String scopeName,
            String fieldNames, String tgtName, String fieldTypes,
            String interval, EgTest test )
    {
        try
        {
            // Follows the same flow as avg_packet_loss_dd, reading the availability rows, whose
            // loss field is "-".
            ArrayList list = ((MultiHostNetTest) test).availabilityDD;

            if( list == null || list.size() == 0) return;
            if( list != null && list.size() > 0 )
            {
                for(int i=0; i<list.size(); i++)
                {
                    this.addLine( (String) list.get(i) );
                }
            }
        }        
        catch ( Exception e )
        {
            String szErr =  EgInstallInfo.getStackTraceAsString( e );
            this.logToErrorFile("Error", szErr );
        }

        try
        {
            uploadStatus = uploadResults ( siteNm, testNm, infoArea, subInfoArea, scopeName,
                    fieldNames, tgtName,
                    fieldTypes, interval );
            if ( uploadStatus == true )
            {
            }
        }
        catch ( Exception e )
        {
            this.logToErrorFile("Error", "Exception while uploading MultiHostNetTest" );
        }
    }
}
