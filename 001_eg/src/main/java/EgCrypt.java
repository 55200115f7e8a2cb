/**
 * The agent's password scheme is not known here and is not rebuilt: decrypt and encrypt hand the
 * text back unchanged, so passwords are given in clear (README).
 */
public class EgCrypt
{
	public static String decrypt(String text)
	{
		return text;
	}

	/**
	 * The flag has no effect; both methods return their argument itself, null included.
	 */
	public static String encrypt(String text, boolean flag)
	{
		return text;
	}
}
