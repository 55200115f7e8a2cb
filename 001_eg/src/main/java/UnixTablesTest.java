/*
 * Runs "sar -v 1 1", takes the last line of its output and reports four used/capacity pairs. Each
 * pair gives three numbers: used, capacity, and used as a percentage of capacity. computeMeasures
 * drives the work and relies on parse for each pair, and the twelve values form one row via
 * addNewMeasure.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class UnixTablesTest extends GenericTest
{
    public EgUtilities egutil = null;

    private static String cmd = "sar -v 1 1";

    public UnixTablesTest( String args[] )
    {
        super( args);
        
        egutil = EgUtilities.createInstance();

        // Four pairs times three values each.
        setMeasureCount(4*3);
    }

    public static void main( String args[] )
    {
        Hashtable envHt = new Hashtable();

        UnixTablesTest test = new UnixTablesTest( args);

        test.computeMeasures( envHt );
    }

    private double[] parse(String out)
    {
        int index = out.indexOf("/");
        double[] arr = new double[3];
        arr[0] = -5;
        arr[1] = -5;
        arr[2] = -5;

        // Without a "/" the pair cannot be split, so all three values stay -5.
        if (index < 0) return arr;

        String value = out.substring(0, index);
        String cap = out.substring(index + 1);

        try
        {
            arr[0] = Double.parseDouble( value );
        }
        catch(Exception e)
        {

        }

        try
        {
            arr[1] = Double.parseDouble( cap );
        }
        catch(Exception e)
        {

        }

        // Example: "120/400" gives 120, 400 and 30.0. A capacity of 0 gives a percentage of 0, and
        // an unparsed or negative count gives -5.
        if (arr[1] > 0 && arr[0] >= 0)
        {
            arr[2] = (arr[0] * 100)/arr[1];
        }
        else
        {
            if (arr[1] == 0)
                arr[2] = 0;
            else
                arr[2] = -5;
        }

        return arr;
    }
    
 
    
    public void computeMeasures( Hashtable res )
    {
        ArrayList outputline = egutil.getExecOutputLines(cmd);
        String line = null;

        // The exec result must have at least two entries, with the output lines at position 0.
        // Otherwise an error message is set and no row is added.
        if (outputline == null || outputline.size() < 2)
        {
        	System.out.println("Failed to run" + cmd);
            setErrorMessage("UnixTablesTest: Failed to run " + cmd);
            return;
        }

        outputline = (ArrayList)outputline.get(0);

        if (outputline == null || outputline.size() == 0) return;

        line = (String)outputline.get(outputline.size() - 1);

        StringTokenizer st = new StringTokenizer(line);

        // Needs eight tokens: the pairs are parsed from the second, fourth, sixth and eighth
        // tokens, and the token before each is skipped.
        if (st.countTokens() < 8) return;

        ArrayList resultValues = new ArrayList();
        
        st.nextToken();

        double arr[] = parse(st.nextToken());

        resultValues.add(new Double(arr[0]));
        resultValues.add(new Double(arr[1]));
        resultValues.add(new Double(arr[2]));

        st.nextToken();

        arr = parse(st.nextToken());

        resultValues.add(new Double(arr[0]));
        resultValues.add(new Double(arr[1]));
        resultValues.add(new Double(arr[2]));

        st.nextToken();

        arr = parse(st.nextToken());

        resultValues.add(new Double(arr[0]));
        resultValues.add(new Double(arr[1]));
        resultValues.add(new Double(arr[2]));

        st.nextToken();

        arr = parse(st.nextToken());

        resultValues.add(new Double(arr[0]));
        resultValues.add(new Double(arr[1]));
        resultValues.add(new Double(arr[2]));
        
        this.addNewMeasure(resultValues);
    }
}
