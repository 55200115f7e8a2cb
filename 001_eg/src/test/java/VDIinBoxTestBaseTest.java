/*
 * Writes the .cli files that SshApplianceStandIn serves over SSH on a port it picks.
 * VDIinBoxTestBase.collectMeasures logs in and parses each file into records, which go in the
 * static measureHashTable under "<Kind>Output:<rptName>". The lookups and duration helpers are
 * then checked on that table. A second collect within the measure period leaves the table as it
 * was.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VDIinBoxTestBase.collectMeasures against the appliance's SSH stand-in, and the lookups on its table. */
public class VDIinBoxTestBaseTest
{
	@TempDir
	Path data;

	@Test
	void collectFillsTheTableOncePerPeriodAndLookupsDecode() throws Exception
	{
		// A "remember" line starts a record, and each "key value type" line adds a field; names
		// are %-escaped.
		Files.writeString(data.resolve("template.cli"), "remember template 1\nid t1 s\nname Office%20Desk%2FA s\n"
				+ "remember template 2\nid t2 s\nname Dev s\n");
		Files.writeString(data.resolve("instance.cli"), "id orphan s\nremember instance 1\nid v1 s\n");
		Files.writeString(data.resolve("resource.cli"), "remember resource 1\nid r1 s\nremember resource 2\nid r2 s\n\n\n");
		SshServer sshd = new SshApplianceStandIn(data.toFile()).startSsh(0, "admin", "pw");
		try
		{
			VDIinBoxTestBase v = new VDIinBoxTestBase(new String[] { "-rptName", "box1", "-VDI_in_a_box_host", "127.0.0.1",
					"-VDI_in_a_box_username", "admin", "-VDI_in_a_box_password", "pw", "-ssh_port", String.valueOf(sshd.getPort()) });
			String out = StdoutCapture.of(v::collectMeasures);
			Hashtable t = VDIinBoxTestBase.measureHashTable;
			assertEquals(2, ((ArrayList) t.get("TemplateOutput:box1")).size());
			// The id lookup matches "T1" to t1, and findAndReplaceAllString undoes the %20 and %2F
			// escapes.
			assertEquals("Office Desk/A", v.findAndReplaceAllString(v.getValueBasedOnID("T1", "name", "TemplateOutput")));
			// the last record is kept though blank lines follow it
			assertEquals("[{id=r1}, {id=r2}]", t.get("ResourceOutput:box1").toString());
			// a pair before the first "remember" ends the parse with nothing gathered
			assertFalse(t.containsKey("InstanceOutput:box1"));
			// a file the appliance lacks leaves no entry
			assertFalse(t.containsKey("ImageOutput:box1"), out);
			// the remote clock, read with date +%c: a time an hour and two minutes back gives 1:2
			String then = new java.text.SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", java.util.Locale.US)
					.format(new java.util.Date(System.currentTimeMillis() - 3725000L));
			assertEquals("1:2", v.findDuration(then));
			// within 0.9 measure periods the appliance is not asked again
			Files.writeString(data.resolve("template.cli"), "remember template 1\nid t9 s\nname X s\n");
			v.collectMeasures();
			// The table still holds the first parse, so t9 is not found and the lookup gives "".
			assertEquals("", v.getValueBasedOnID("t9", "name", "TemplateOutput"));
		}
		finally
		{
			sshd.stop(true);
		}
	}
}
