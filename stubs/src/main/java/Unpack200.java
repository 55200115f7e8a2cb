import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Stand-in for the JDK's unpack200 tool (gone since JDK 14), run by stubs/bin/unpack200:
 * Unpack200 <in.pack[.gz]> <out.jar> unpacks a Pack200 archive (gzipped or not) into a jar with
 * Apache Commons Compress. Exits 1 with a message when it cannot, as for any input that is no
 * Pack200 archive.
 */
public class Unpack200
{
	public static void main(String[] args)
	{
		// Exactly two paths: unlike the JDK tool, no options such as -r or -v, and no '-' for
		// standard input.
		if (args.length != 2)
		{
			System.err.println("Usage: unpack200 <in.pack.gz> <out.jar>");
			System.exit(1);
		}
		try
		{
			byte[] b = Files.readAllBytes(Paths.get(args[0]));
			InputStream in = new ByteArrayInputStream(b);
			if (b.length > 1 && b[0] == 0x1f && b[1] == (byte) 0x8b)
				in = new GZIPInputStream(in);
			if (new DataInputStream(in).readInt() != 0xCAFED00D)
				throw new IOException("not a Pack200 archive");
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1])))
			{
				Pack200.newUnpacker().unpack(new ByteArrayInputStream(b), out);
			}
		}
		catch (Exception e)
		{
			System.err.println("unpack200: " + args[0] + ": " + e);
			System.exit(1);
		}
	}
}
