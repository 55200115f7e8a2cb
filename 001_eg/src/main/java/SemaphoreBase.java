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
		String mesrs = null;
		ArrayList mes_arys = null;
		String[] cmd = null;
		
                try {
			// tr removes spaces, so each remaining line is the value, a tab, and the name in
			// parentheses.
			mesrs="/usr/sbin/sysdef | egrep 'NSTRPUSH|STRMSGSZ|STRCTLSZ|SEMMNI|SEMMNS|SEMMNU|SEMMSL|SEMOPM|SEMUME|SEMVMX|SEMAEM|SHMMAX|SHMMIN|SHMMNI|SHMSEG' | tr -d ' '";
                        // The first line printed by which is used as the shell path. The pipes in
                        // mesrs only work when a shell runs them, which Runtime.exec does not
                        // provide.
                        cmd = new String[]{"which","sh"};	
                        mes_arys = getMeasures(cmd);
                        if(mes_arys==null || mes_arys.size()==0){
                                return(false);
                        }
                        cmd=null;
                        String which_result = (String)mes_arys.get(0);
			which_result = which_result.trim();
			mes_arys.clear();
                        cmd=new String[]{which_result,"-c",mesrs};
                        mes_arys = getMeasures(cmd);
	
			if(mes_arys==null || mes_arys.size()==0)
			{
				return(false);
			}
			for(int i=0;i<mes_arys.size();i++)
			{
				String key="";
				String val="";
				String Data = (String)mes_arys.get(i);
				// the parameter name is in the last parentheses, the value is the first tab separated token
				int f_index = Data.lastIndexOf("(");
				int l_index = Data.lastIndexOf(")");
				// A line without parentheses throws here. The whole call then returns false, but
				// keys stored from earlier lines stay in datacoll.
				key = Data.substring(f_index+1,l_index);
				StringTokenizer st = new StringTokenizer(Data,"\t");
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
			boolean flag = collectMeasures();
			if(flag==false)		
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
