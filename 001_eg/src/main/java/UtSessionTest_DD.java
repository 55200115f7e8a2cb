/*
 * Turns the utwho table left in UtSessionTest.sessionData into detail lines and uploads them. Each
 * entry produces one line with token id, key, unix id, disp and info, joined by fieldSep, with "-"
 * in place of any empty value. When the table is null or empty, no lines are added and no upload
 * is attempted.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class UtSessionTest_DD extends EgTest_DD
{
	public UtSessionTest_DD (String name)
	{
		super(name);
	}
	
	/**
	 * True only after an upload call returns true. It keeps its previous value when the table is
	 * empty or uploadResults throws.
	 */
	public boolean uploadStatus = false; 
	
	public void Active_sessions_dd 
			(
				String className, 
				String instanceName, 
				String hostName, 
				String resultBasePath, 
        		String classPath, 
        		String vuclassPath,
        		String srcName,
        		String expandDD,
        		String discoverParameters, 
        		String computeParameters, 
        		EgTest test
       		 ){

       		// The test must be a UtSessionTest, or this cast throws ClassCastException.
       		Hashtable sessionData = ((UtSessionTest)test).sessionData;
       		
       		if(sessionData != null && sessionData.size() != 0)
       		{
       			Enumeration sessionKeys = sessionData.keys();
       			String tokenId = "";
       			String unixId = "";
       			String disp = "";
       			String info = "";
       			String ipAddress = "";
       			
			    while( sessionKeys.hasMoreElements() )
			    {
			    	// The table key is written as the second field, between token id and unix id,
			    	// which differs from the order of the stored list.
			    	ipAddress = (String)sessionKeys.nextElement();
			    	
			    	ArrayList sessionValues = (ArrayList)sessionData.get(ipAddress);
			    	
			    	tokenId = (String)sessionValues.get(0);
			    	
			    	// An empty field is replaced with "-", so the joined line always has five
			    	// non-empty fields.
			    	if(tokenId.equals(""))
			    		tokenId = "-";
			    	
			    	unixId = (String)sessionValues.get(1);
			    	
			    	if(unixId.equals(""))
			    		unixId = "-";
			    	
			    	disp = (String)sessionValues.get(2);
			    	
			    	if(disp.equals(""))
			    		disp = "-";
			    	
			    	info = (String)sessionValues.get(3);
			    	
			    	if(info.equals(""))
			    		info = "-";
			    	
			    	addLine(tokenId + fieldSep + ipAddress + fieldSep + unixId + fieldSep + disp + fieldSep + info);
			 		
			    }
			    try
				   {		 	
				 	 	// hostName is accepted by this method but not passed to uploadResults.
				 	 	uploadStatus = uploadResults (
													className, 
													instanceName, 
													resultBasePath, 	
					        						classPath, 
					        						vuclassPath, 
					        						srcName, 
					        						expandDD, 
					        						discoverParameters, 
					        						computeParameters 
				        		  				  );
				     if (uploadStatus)
				     {
				         return;
				     }  
				   }
				   catch (Exception e)
				   {
				   		// Exceptions from uploadResults end the method silently, leaving
				   		// uploadStatus unchanged.
				   		return ;
				   }			    		
       		}	  	     	       		
	}	
}
