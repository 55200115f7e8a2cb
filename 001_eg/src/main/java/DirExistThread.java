/*
 * Runs one existence and listing check of a folder on a daemon thread, so the caller can poll done
 * and stop waiting when the mount hangs.
 */
import java.io.File;

/**
 * Looks whether a folder (an NFS mount point) can be reached, in a thread of its own, so that a
 * hung mount does not hold up its caller. Started by its constructor; done is set when the
 * look is over, fileExist tells its answer and respTime how long it took (ms, -1 until done).
 * The caller waits for it at most timeout ms.
 */
public class DirExistThread extends Thread
{
	public volatile boolean done = false;
	public volatile boolean fileExist = false;
	public volatile long respTime = -1;
	private String dir;

	public DirExistThread(String dir, long timeout)
	{
		this.dir = dir;
		setDaemon(true);
		start();
	}

	public void run()
	{
		long start = System.currentTimeMillis();
		File f = new File(dir);
		// list() must also succeed, so a plain file or an unlistable folder gives false.
		fileExist = f.exists() && f.list() != null;
		respTime = System.currentTimeMillis() - start;
		done = true;
	}
}
