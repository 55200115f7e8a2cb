/*
 * Passes its arguments to GenericTest and holds one static shared Hashtable.
 */
import java.util.Hashtable;

public class TopConverTest extends GenericTest {

	public static Hashtable htDD_networkinterface = new Hashtable();

	public TopConverTest(String[] args) {
		super(args);
	}
}
