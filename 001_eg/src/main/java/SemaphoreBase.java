import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
* 	SemaphoreBase.java --->> Concrete class extending GenericTest.<br>
* Collects the stream, semaphore and shared memory kernel parameters reported by sysdef into datacoll.<br>
*/


public class SemaphoreBase extends GenericTest{

    /**
     * Static, so every instance shares it. Keys are parameter names; a later collection overwrites
     * the same key and never removes old ones.
     */
    protected static Properties datacoll = new Properties();

	public SemaphoreBase(String[] scenario){			// constructor

		super(scenario); 		// Invoke super class GenericTest Constructor 
 	  }//end of public SemaphoreBase constuctor 
	

	/**
	 * Returns the process's stdout lines in order; stderr is not read.
	 */
	private ArrayList getMeasures(String strCmd[])
	{
		Runtime run = Runtime.getRuntime();
		Process proc = null;
		ArrayList alsData = new ArrayList();
		try{
			proc = run.exec(strCmd);
		}catch(Exception e){
			e.printStackTrace();
			return alsData;
		}   
			

		BufferedReader b = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	    String strInfo=null;
	    try{
		    while((strInfo = b.readLine())!=null){
				strInfo.trim();
				alsData.add(strInfo);
		    }
		try{
			b.close(); 		
		}catch(Exception ex){}
		b = null;
		}catch(Exception e){
			e.printStackTrace();
			if (b != null) {
                try {
                    b.close();
                } catch (Exception improb) { }			
			}
        	}
		
		return alsData;
	}
                                                              
 
	public boolean collectMeasures() {
		String sysdefCmd = null;
		ArrayList outputLines = null;
		String[] cmd = null;
		
                try {
			// tr removes spaces, so each remaining line is the value, a tab, and the name in
			// parentheses.
			sysdefCmd="/usr/sbin/sysdef | egrep 'NSTRPUSH|STRMSGSZ|STRCTLSZ|SEMMNI|SEMMNS|SEMMNU|SEMMSL|SEMOPM|SEMUME|SEMVMX|SEMAEM|SHMMAX|SHMMIN|SHMMNI|SHMSEG' | tr -d ' '";
                        // The first line printed by which is used as the shell path. The pipes in
                        // sysdefCmd only work when a shell runs them, which Runtime.exec does not
                        // provide.
                        cmd = new String[]{"which","sh"};	
                        outputLines = getMeasures(cmd);
                        if(outputLines==null || outputLines.size()==0){
                                return(false);
                        }
                        cmd=null;
                        String shellPath = (String)outputLines.get(0);
			shellPath = shellPath.trim();
			outputLines.clear();
                        cmd=new String[]{shellPath,"-c",sysdefCmd};
                        outputLines = getMeasures(cmd);
	
			if(outputLines==null || outputLines.size()==0)
			{
				return(false);
			}
			for(int i=0;i<outputLines.size();i++)
			{
				String key="";
				String val="";
				String line = (String)outputLines.get(i);
				// the parameter name is in the last parentheses, the value is the first tab separated token
				int f_index = line.lastIndexOf("(");
				int l_index = line.lastIndexOf(")");
				// A line without parentheses throws here. The whole call then returns false, but
				// keys stored from earlier lines stay in datacoll.
				key = line.substring(f_index+1,l_index);
				StringTokenizer st = new StringTokenizer(line,"\t");
				val = st.nextToken();
				datacoll.put(key,val);

	
			}
			return(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return(false);
	}


	/**
	 * This locks only this instance. datacoll is static, so two instances can still write it at
	 * the same time.
	 */
	public synchronized boolean computeValues() {
			boolean collected = collectMeasures();
			if(collected==false)		
			{
				return(false);
			}else  		
			{
				return(true);
			}
	
	}



	/*
	* main method created only for testing.
	*/
	public static void main(String args[])throws Exception{
		Hashtable hshPr = new Hashtable();
		
		SemaphoreBase pr = new SemaphoreBase(args);

	}// end of main method

}// end of SemaphoreBase class
