/*
 * Turns measure values into the text the database takes.
 */
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * How measure values are written for the database.
 */
public class EgDbInfo
{
	/** The value as plain decimal text, rounded to two places (e.g. 0.12345 gives "0.12"). */
	public static String formatValue(double value)
	{
		// toPlainString never uses exponent form; 1e10 gives "10000000000.00".
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
