import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Stand-in for the JDK's unpack200 tool (gone since JDK 14), run by stubs/bin/unpack200:
 * Unpack200 <in.pack[.gz]> <out.jar> unpacks a Pack200 archive (gzipped or not) into a jar with
 * Apache Commons Compress. Exits 1 with a message when it cannot.
 */
public class Unpack200
{
	public static void main(String[] args)
	{
		if (args.length != 2)
		{
			System.err.println("Usage: unpack200 <in.pack.gz> <out.jar>");
			System.exit(1);
		}
		try (InputStream in = Files.newInputStream(Paths.get(args[0]));
				JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1])))
		{
			Pack200.newUnpacker().unpack(in, out);
		}
		catch (Exception e)
		{
			System.err.println("unpack200: " + args[0] + ": " + e);
			System.exit(1);
		}
	}
}
