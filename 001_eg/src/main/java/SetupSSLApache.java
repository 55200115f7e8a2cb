/*
 * Adds fixed LoadModule and AddModule lines for one module to an httpd-style config file, but only
 * when the file already has an SSLEngine or SSLEnable directive. main checks the positional
 * arguments and calls readConfigFile, checkForUpdate and updateConfigFile in that order, sharing
 * the lines Vector, writeFlag and errorMsg with them. Where an existing LoadModule or AddModule
 * line is found, the new lines are inserted right after the last one, and for the "apache" type
 * each is wrapped in an <IfDefine SSL> block.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class SetupSSLApache {
	/**
	 * Indexes into lines set by checkForUpdate, each -1 until a matching line is seen. The last*
	 * pair track the last LoadModule and AddModule lines of any module, and the other fields track
	 * this module's own lines and the SSL directive.
	 */
	int sslEngineLineNo,clearModuleListLineNo,loadModuleLineNo,addModuleLineNo;
	int lastAddModuleNo,lastLoadModuleNo;
	String httpdFile;
	String errorMsg = "TRUE";
	boolean writeFlag = false;
	/**
	 * Holds APACHE_SERVER (0) only when the type argument is exactly "apache"; every other value
	 * gives IBMHTTP_SERVER (1).
	 */
	int serverType;
	int APACHE_SERVER = 0;
	int IBMHTTP_SERVER = 1;
	BufferedReader reader = null;
	BufferedWriter writer = null;
	FileInputStream readFile=null;
	FileOutputStream writeFile=null;
	Vector lines = new Vector(10,2);

	public static void main(String args[]) {
			// Arguments are positional: args[0] must be "-serverpath", args[1] the file, args[2]
			// "-servertype" and args[3] the type.
			if( args.length <= 3 ) {
		  		System.out.println("insufficient arguments ");
		  		System.out.println(" Usage :- java SetupSSLApache -serverpath <apache server_path > -servertype <apache/ibmhttpserver> ");
		  		return;
			}
			if(! args[0].equals("-serverpath") ) {
		  		System.out.println(" Usage :- java SetupSSLApache -serverpath <apache server_path >  -servertype <apache/ibmhttpserver> ");
		  		return;
			}
			if(! args[2].equals("-servertype") ) {
		  		System.out.println(" Usage :- java SetupSSLApache -serverpath <apache server_path >  -servertype <apache/ibmhttpserver> ");
		  		return;
			}
		  	File serverpath = new File(args[1]);
		  	if( !serverpath.exists() ) {
		  		System.out.println(" file Not exist ...");
		  		return;
		  	}
			SetupSSLApache setupApache = new SetupSSLApache(args[1],args[3]);
		  	setupApache.readConfigFile();
	 	  	setupApache.checkForUpdate();
		 	// The write depends only on writeFlag, so it can still happen after a read or close
		 	// error has changed errorMsg.
		 	if( setupApache.writeFlag )
				setupApache.updateConfigFile();
		  	System.out.println(setupApache.errorMsg);
	}
	public SetupSSLApache(String httpdFile,String serverType) {
		this.httpdFile = httpdFile;
		if(serverType.equals("apache")) {
		  	this.serverType = APACHE_SERVER;
		}
		else {
		  	this.serverType = IBMHTTP_SERVER;
		}
	}
	void checkForUpdate() {
		String tmpStr;
		int size = lines.size();
		loadModuleLineNo=addModuleLineNo=clearModuleListLineNo=sslEngineLineNo=-1;
		lastAddModuleNo=-1;lastLoadModuleNo=-1;
		for(int i=0;i<size;i++) {
			tmpStr = (String) lines.get(i);
			if(tmpStr==null ) break;
			tmpStr = tmpStr.trim();
			if(tmpStr.length() > 0) {
				// Each directive name counts wherever it appears in the upper-cased text, so one
				// line can set more than one index.
				if( tmpStr.startsWith("#")) continue;
				tmpStr =tmpStr.toUpperCase();
				if(tmpStr.indexOf("SSLENGINE") != -1 )
					sslEngineLineNo = i;
				if(tmpStr.indexOf("SSLENABLE") != -1 )
					sslEngineLineNo = i;
				if(tmpStr.indexOf("LOADMODULE") != -1 )
					lastLoadModuleNo = i;
				if(tmpStr.indexOf("ADDMODULE") != -1 )
					lastAddModuleNo = i;
				if(tmpStr.indexOf("EGURKHA_MODULE") != -1 )
					loadModuleLineNo = i;
                                if(tmpStr.indexOf("MOD_EGURKHA.C") != -1 )
                                        addModuleLineNo = i;
			}
		}
		// Without the SSL directive the method returns before writeFlag can be set, so main leaves
		// the file unchanged and prints this message.
		if(sslEngineLineNo == -1) {
			errorMsg="This apache server is not SSL enabled \n"+
					 "since the 'SSLEngine/SSLEnable' directive is not available in the httpd.conf file.\n"+
					 "Agentix cannot  install the  SSL feature!\n"+
					 "Please go through the user manual ...";
			 return;
		}
		if (loadModuleLineNo == -1) {
		  	writeFlag = true;
			if( lastLoadModuleNo != -1 ) {
				if( serverType == APACHE_SERVER ) {
					// Inserting shifts later lines down. With the last LoadModule at 10 and the
					// last AddModule at 12, the block fills 11 to 13 and the AddModule line moves
					// to 15, which is why lastAddModuleNo gets 3 added.
					lines.add(lastLoadModuleNo+1,"<IfDefine SSL>");
					lines.add(lastLoadModuleNo+2,"LoadModule egurkha_module     libexec/mod_egurkha.so");
					lines.add(lastLoadModuleNo+3,"</IfDefine>");
					if ( lastAddModuleNo > lastLoadModuleNo )
		  				lastAddModuleNo = lastAddModuleNo + 3;
				}
				else {
					lines.add(lastLoadModuleNo+1,"LoadModule egurkha_module     libexec/mod_ibm_egurkha.so");
					if ( lastAddModuleNo > lastLoadModuleNo )
					  lastAddModuleNo = lastAddModuleNo + 1;
				}
			}
			else {
			  	if( serverType == APACHE_SERVER ) {
					lines.add("<IfDefine SSL>");
					lines.add("LoadModule egurkha_module     libexec/mod_egurkha.so");
					lines.add("</IfDefine>");
				}
				else {
					lines.add("LoadModule egurkha_module     libexec/mod_ibm_egurkha.so");
				}
			}
		}
		if (addModuleLineNo == -1) {
		  	writeFlag = true;
			// The AddModule lines go after the last AddModule only when both kinds were found;
			// otherwise they are appended to the end, after any LoadModule lines appended above.
			if( lastAddModuleNo != -1 && lastLoadModuleNo != -1 ) {
				if( serverType == APACHE_SERVER ) {
					lines.add(lastAddModuleNo+1,"<IfDefine SSL>");
					lines.add(lastAddModuleNo+2,"AddModule mod_egurkha.c");
					lines.add(lastAddModuleNo+3,"</IfDefine>");
				}
				else {
					lines.add(lastAddModuleNo+1,"AddModule mod_egurkha.c");
				}
			}
			else {
			  	if( serverType == APACHE_SERVER ) {
					lines.add("<IfDefine SSL>");
					lines.add("AddModule mod_egurkha.c");
					lines.add("</IfDefine>");
				}
				else {
					lines.add("AddModule mod_egurkha.c");
				}
			}
		}

	}
	void readConfigFile() {
		try {
		    reader = new BufferedReader(new FileReader(httpdFile));
		}
		catch( IOException e) {
			errorMsg="Error in opening the file " + httpdFile;
		}
		try {
			String tmpStr;
		     while((tmpStr=reader.readLine()) != null && (tmpStr!=null)) {
		    	   lines.add(tmpStr);
		     }
		} catch( IOException e) {
			errorMsg="Error in reading the file " + httpdFile;
		}
		try {
			reader.close();
		} catch( IOException e) {
			errorMsg="Error when closing  the file " + httpdFile + " data may not be read properly";
		}
	}

	void updateConfigFile() {
		try {
			  // The file is truncated and rewritten from lines in order, so the inserted lines
			  // land where their indexes put them.
			  writer = new BufferedWriter(new FileWriter(httpdFile));
		} catch(IOException e) {
			  errorMsg= httpdFile + " File cannot "+
							 " opened for Agentix Configuration ";
			  return;
		}
		String tmpStr;
		int size = lines.size();
		int i;
		for(i=0;i<size;i++) {
			try {
				tmpStr=(String)lines.get(i);
				if( tmpStr==null) {
					break;
				}
				writer.write(tmpStr,0,tmpStr.length());
				writer.newLine();
			} catch(IOException e) {
				System.out.println("Error when Agentix write in the file" +
				httpdFile);
			}
		}
		try {
			  writer.close();
		} catch(IOException e) {
			  errorMsg="Error when closing  the file " + httpdFile + " data may not be written properly";
		}

	}

}
