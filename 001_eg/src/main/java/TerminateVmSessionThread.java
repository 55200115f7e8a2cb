public class TerminateVmSessionThread extends Thread {
	
	private boolean _isDone = false;
	private boolean _isThreadStarted = false;
	//Default is 30 secs
	private int timeOut	= 30000;
	private Object oo = null;
	private int thisType = 0;
	
	public TerminateVmSessionThread (Object oo, int type) {
		this.oo = oo;
		this.thisType = type;
		this.start();
	}
	
	public void disconnect ()
	{
		if (thisType == 1) {
			((TerminateUserSession) oo).disconnectEsx();
		} else if (thisType == 2) {
			Terminate25UserSession t25u = (Terminate25UserSession) oo;
		}
	}
	
	public void run () {
		_isThreadStarted = true;
		
		try {
			if (thisType == 1) {
				((TerminateUserSession) oo).doTheWork();
			} else if (thisType == 2) {
				((Terminate25UserSession) oo).doTheWork();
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
