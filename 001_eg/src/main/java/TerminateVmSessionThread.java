/**
 * Runs the doTheWork of a TerminateUserSession job (type 1) or a Terminate25UserSession job (type
 * 2) on its own thread, which is started by the constructor. Callers can poll isThreadStarted and
 * isDone. On an exception from the job, disconnect is called, but it logs out only type 1 jobs.
 */
public class TerminateVmSessionThread extends Thread {
	
	private boolean _isDone = false;
	private boolean _isThreadStarted = false;
	//Default is 30 secs
	private int timeOut	= 30000;
	private Object job = null;
	private int thisType = 0;
	
	public TerminateVmSessionThread (Object job, int type) {
		this.job = job;
		this.thisType = type;
		this.start();
	}
	
	public void disconnect ()
	{
		if (thisType == 1) {
			((TerminateUserSession) job).disconnectEsx();
		} else if (thisType == 2) {
			Terminate25UserSession t25u = (Terminate25UserSession) job;
		}
	}
	
	public void run () {
		_isThreadStarted = true;
		
		try {
			if (thisType == 1) {
				((TerminateUserSession) job).doTheWork();
			} else if (thisType == 2) {
				((Terminate25UserSession) job).doTheWork();
			}
		} catch (Exception e) {			
			disconnect();
		}
		_isDone = true;
	}
	
	public boolean isDone () {
		return _isDone;
	}
	
	public boolean isThreadStarted () {
		return _isThreadStarted;
	}
}
