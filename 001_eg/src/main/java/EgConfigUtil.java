/*
 * Rounds numbers for the configuration tests.
 */
import java.math.BigDecimal;
import java.math.RoundingMode;

/** Helpers of the configuration tests. */
public class EgConfigUtil
{
	/** The value rounded half up to the given number of decimal places, as text. */
	public static String round(double value, int places)
	{
		// valueOf goes through the double's shortest text, so round(2.345, 2) gives "2.35".
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toString();
	}
}
