/*
 * Lists NFS mounts from /etc/mnttab and probes each mount point on a DirExistThread, waiting at
 * most the timeout for each mount. Results are returned as "mount?exists?responseTime" strings and
 * also printed as "eG=" lines, followed by a completion line for whoever reads the output.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EgNfsCheck {
	/**
	 * Wait per mount, in milliseconds; 30 s unless -timeout sets it.
	 */
	long timeout = 30*1000;
	static String mnttab = "/etc/mnttab";

	public EgNfsCheck(String[] args) {
		if(args != null) {
			for(int i=0; i<args.length; i++) {
				// The value is in seconds and is stored as milliseconds; an unparsable value falls
				// back to 30 s, and so does a missing one.
				if(args[i].equalsIgnoreCase("-timeout")) {
					try{
						timeout = Long.parseLong(args[i+1]);
						timeout = timeout * 1000;
					}
					catch (Exception e){
						timeout = 30*1000;
					}
				}
			}
		}
	}

	/**
	 * Each line needs at least three whitespace-separated fields: the resource, the mount point
	 * and the file system type. Types nfs, nfs2, nfs3 and nfs4 match in any case and are kept as
	 * "resource?mountpoint". Returns null if the file cannot be opened or read.
	 */
	public ArrayList getNfsDirs() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(mnttab));
			ArrayList nfsDirs = new ArrayList();
			if(br != null) {
				String lineStr;
				while((lineStr=br.readLine())!=null) {
					StringTokenizer st = new StringTokenizer(lineStr);
					if(st.countTokens() < 3)
						continue;
					String fsName = st.nextToken();
					String dirName = st.nextToken();
					String type = st.nextToken();
					if(type.toLowerCase().equalsIgnoreCase("nfs") || type.toLowerCase().equalsIgnoreCase("nfs2") || type.toLowerCase().equalsIgnoreCase("nfs3") || type.toLowerCase().equalsIgnoreCase("nfs4")) {
						nfsDirs.add(fsName+"?"+dirName);
					}
				}
				try{
					br.close();
				}
				catch(Exception e) {}
			}
			return nfsDirs;
		}
		catch(Exception e) {
			try{
				if(br != null)
					br.close();
			}
			catch(Exception e2) {}
			return null;
		}
	}

	public static void main(String[] args) {
		EgNfsCheck check = new EgNfsCheck(args);
		check.checkNfs();
		// Exits with status -1 whatever the outcome; the printed lines carry the results.
		System.exit(-1);
            Runtime.getRuntime().halt(1);
	}

	public ArrayList checkNfs() {
		long defaultTimeout = timeout;
		ArrayList dirs = getNfsDirs();
		if(dirs == null)
			return null;

		ArrayList retval = new ArrayList();
		for(int i=0; i<dirs.size(); i++) {
			String entry = (String)dirs.get(i);
			int index = entry.indexOf("?");
			if(index >= 0) {
				String fsName = entry.substring(0,index);
				String mountName = entry.substring(index+1);
				DirExistThread det = new DirExistThread(mountName,timeout);
				long sleepdur = 1000;
				// Polls once a second, so the wait rounds up to whole seconds: a 2500 ms timeout
				// allows 3 sleeps, and 30000 ms allows 30. Whatever done, fileExist and respTime
				// hold when the loop ends is recorded, even if the probe has not finished.
				for(int j=0; j<defaultTimeout; j+=sleepdur) {
					try{
						Thread.sleep(sleepdur);
					}
					catch(Exception e){}
					if(det.done)
						break;
				}
				retval.add(mountName+"?"+det.fileExist+"?"+det.respTime);
				System.out.println("eG="+mountName+" "+det.fileExist+" "+det.respTime);
			}
		}
		System.out.println("Nfs eG done!");
		return retval;
	}
}
