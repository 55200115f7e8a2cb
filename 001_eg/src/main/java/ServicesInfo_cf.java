/*
 * Lists the tli services from /etc/inet/inetd.conf and reports each one as a measure row.
 * computeMeasures runs a shell pipeline through getMeasures, turns each returned line into a
 * six-field row keyed by its first and third tokens, gathers the rows in a Hashtable and then
 * hands each to addNewMeasure. Nothing runs when meAgentless is true, and empty output or any
 * exception sets configError.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
*	ServicesInfo_cf.java--->> Concrete class extending GenericTest.<br>
* Reports the tli services configured in /etc/inet/inetd.conf.
*<br>
*/
public class ServicesInfo_cf extends GenericTest{
	

	public ServicesInfo_cf(String[] scenario){			// constructor

	super(scenario); 
 	setMeasureCount(7);
	setConfigInfoTestFlag(true);

	}//end of public ServicesInfo_cf constuctor 
	

	/**
	 * Because this is an instance field, lines from earlier getMeasures calls on the same object
	 * stay in it; getMeasures returns this list, not a fresh one.
	 */
	ArrayList outData = new ArrayList();
	private ArrayList getMeasures(String strCmd)
	{

		Runtime run = Runtime.getRuntime();
		Process proc = null;
		BufferedReader b=null;
		try{//begin of try

			// The cat, egrep and grep pipes only work because sh -c runs the command; exec alone
			// would pass them to the first program as plain arguments.
			proc = run.exec(new String[]{"sh", "-c", strCmd});

			b = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			String strInfo=null;


			while((strInfo = b.readLine())!=null)
			{
				outData.add(strInfo);
			}

		}catch(Exception e){

			e.printStackTrace();

		}finally
		{

			if(b!=null)
			{
                try 
				{
                    b.close();
                } catch (Exception improb) { }
            }         

			b = null;
		}


		return outData;

	}



	@Override
	public void computeMeasures(Hashtable hshServices){

		/* Get the service info. */
	  if(!meAgentless)
	  {
		ArrayList data = null;
		Hashtable RPCTable = null;
		String strTcp = "-";
		String strUdp = "-";
		String strVersion = "-";
		String strMulti = "-";
		String strRpcFlag = "-";
		String strApp = "-";
		data = new ArrayList();
		RPCTable = new Hashtable();

		try{
			String strCmd = "cat /etc/inet/inetd.conf | egrep -v '#|internal' | grep 'tli'";
			data = getMeasures(strCmd);
			if(data==null || data.size()==0)
			{
				configError =  true; 
				return;
			}

			int size = data.size();

			for(int pos=0;pos<size;pos++){
				String strInfo = (String)data.get(pos);
				if(strInfo.startsWith("#") || strInfo.startsWith("/"))
					continue;
				String strInfos=strInfo.trim();
				ArrayList alsData = new ArrayList();
				StringTokenizer st = new StringTokenizer(strInfos);
				// Tokens are taken by position: for "a b c d e f" the key is "a_c" and the row is
				// [a_c, f, -, e, -, -]. A line with fewer than six tokens throws
				// NoSuchElementException, which reaches the catch and sets configError; no rows
				// are reported then, since none are added before the loop ends.
				strApp = st.nextToken();
				st.nextToken();
				String strRpcVersion = st.nextToken();
				strApp = strApp+"_"+strRpcVersion;
				st.nextToken();
				strTcp = st.nextToken();
				strUdp = st.nextToken();
				alsData.add(strApp);
				alsData.add(strUdp);
				alsData.add(strVersion);
				alsData.add(strTcp);
				alsData.add(strMulti);
				alsData.add(strRpcFlag);
			
				// A later line with the same key replaces the earlier row.
				RPCTable.put(strApp,alsData);
				alsData = null;
			}


			// Hashtable key order is unspecified, so measures are added in no fixed order.
			Enumeration servicesInfo = RPCTable.keys();

			while(servicesInfo.hasMoreElements())
			{

				String key = (String)servicesInfo.nextElement();

				addNewMeasure(key, (ArrayList)RPCTable.get(key));

			}

		}catch(Exception e){
			e.printStackTrace();
			configError =  true; return;
		}

	  }

	}

	/*
	* main method created only for testing.
	*/
	public static void main(String args[])throws Exception{
		Hashtable tabData = new Hashtable();
		new ServicesInfo_cf(args).computeMeasures(tabData);


	}// end of main method

}// end of ServicesInfo_cf class
