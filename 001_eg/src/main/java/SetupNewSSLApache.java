/*
 * Makes sure an httpd-style config file names a given module in both a LoadModule and an AddModule
 * line, adding whichever is missing. main parses the flags, then calls readConfigFile,
 * checkForUpdate and updateConfigFile in that order, and these share the lines Vector, writeFlag
 * and errorMsg. errorMsg keeps the value "TRUE" until a step fails, and main prints it as the
 * result. New lines are always appended at the end of the file.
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

public class SetupNewSSLApache {
	/**
	 * Indexes in lines of the last matching LoadModule and AddModule lines, or -1 when none
	 * matched.
	 */
	int lastAddModuleNo,lastLoadModuleNo;
	String httpdFile;
	String errorMsg = "TRUE";
	boolean writeFlag = false;
	  /**
	   * Set only by main from the command-line flags; checkForUpdate reads them, so they must be
	   * set before it runs.
	   */
	  static String moduleName;
      static String moduleFile;
      static String serverPath;
	BufferedReader reader = null;
	BufferedWriter writer = null;
	FileInputStream readFile=null;
	FileOutputStream writeFile=null;
	Vector lines = new Vector(10,2);

	public static void main(String args[]) {
			// Only the argument count is checked. Each flag takes the argument after it, so a flag
			// given last throws ArrayIndexOutOfBoundsException, and an omitted -serverpath leaves
			// serverPath null for the File constructor.
			int argslength = args.length;
			if( argslength < 4) {
		  		System.out.println("insufficient arguments ");
		  		System.out.println(" Usage :- java SetupSSLApache -serverpath <apache server_path > -moduleName <module name> -moduleFile <moduleFile>");
		  		return;
			}
			for(int iterI =0; iterI < argslength; iterI++)
			{
			  if((args[iterI]).equals("-serverpath"))
			  {
			    serverPath = args[iterI + 1];
			  }
			  else if((args[iterI]).equals("-moduleName"))
			  {
			    moduleName = args[iterI + 1];
			  }
			  else if((args[iterI]).equals("-moduleFile"))
			  {
			    moduleFile = args[iterI + 1];
			  }
			}
		  	File serverpath = new File(serverPath);
		  	if( !serverpath.exists() ) 
			{
		  		System.out.println(" file Not exist ...");
		  		return;
		  	}
			SetupNewSSLApache setupApache = new SetupNewSSLApache(serverPath);
		  setupApache.readConfigFile();
	 	  setupApache.checkForUpdate();
		 // The file is rewritten only when it was read whole and a line was added.
		 if( setupApache.writeFlag && setupApache.errorMsg.equals("TRUE") )
			setupApache.updateConfigFile();
		  System.out.println(setupApache.errorMsg);
	}
	public SetupNewSSLApache(String httpdFile) {
		this.httpdFile = httpdFile;
	}
	/**
	 * Matching ignores case, skips lines starting with "#", and uses substrings. A LoadModule line
	 * counts when it contains moduleFile + ".so"; an AddModule line counts when it contains
	 * moduleFile + ".c", so "mod_foo" looks for "MOD_FOO.C".
	 */
	void checkForUpdate() {
		String tmpStr;
		int size = lines.size();
		lastAddModuleNo=-1;lastLoadModuleNo=-1;
		String uprModuleName = moduleName.toUpperCase();
		String uprModuleFile = moduleFile.toUpperCase();
		String gmodFileName=(uprModuleFile+".SO");
		String gmodCFileName=(uprModuleFile+".C");

		for(int i=0;i<size;i++) {
			tmpStr = (String) lines.get(i);
			if(tmpStr==null ) 
			       break;
			tmpStr = tmpStr.trim();
			if(tmpStr.length() > 0) {
				if( tmpStr.startsWith("#")) continue;
				tmpStr =tmpStr.toUpperCase();
				if(tmpStr.indexOf("LOADMODULE") != -1)
				{
					if( tmpStr.indexOf(gmodFileName) != -1 ) 
					 { 
					   lastLoadModuleNo = i ;
					}
				}
				else if(tmpStr.indexOf("ADDMODULE") != -1)
				{	  
					    if( tmpStr.indexOf(gmodCFileName) != -1 ) 
					    {
							lastAddModuleNo = i;
       				}
				}
			}
		}
		if (lastLoadModuleNo == -1 )
		{
			writeFlag = true;
			// For moduleName "foo_module" and moduleFile "mod_foo" this appends "LoadModule
			// foo_module     modules/mod_foo.so"; a moduleFile starting with "mod_eg1" gets
			// libexec/ instead.
			if(moduleFile.startsWith("mod_eg1"))
				{
			lines.add("LoadModule " + moduleName +"     libexec/"+ moduleFile +".so");
				}
			else
				{
				 lines.add("LoadModule " + moduleName +"     modules/"+ moduleFile +".so");
				}

		}
		if (lastAddModuleNo == -1 )
		{
		  	writeFlag = true;
			// With moduleFile "mod_foo" this appends "AddModule mod_foo.c", after any LoadModule
			// line added just above.
			lines.add("AddModule " +moduleFile +".c");
		}

	}
	void readConfigFile() {
		try {
		    // If the open fails, lines stays empty. checkForUpdate then still adds both lines, but
		    // main skips the write because errorMsg is no longer "TRUE".
		    reader = new BufferedReader(new FileReader(httpdFile));
		}
		catch( IOException e) {
			errorMsg="Error in opening the file " + httpdFile;
			return;
		}
		try {
			String tmpStr;
		     while((tmpStr=reader.readLine()) != null && (tmpStr!=null)) {
		    	   lines.add(tmpStr);
		     }
		} catch( IOException e) {
			// A read error keeps the lines read so far, and the changed errorMsg stops main from
			// writing them back.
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
			  // FileWriter truncates the file, so the whole file is rebuilt from lines, with
			  // newLine supplying the platform line separator.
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
				// A failed line write only prints a message and leaves errorMsg at "TRUE", so the
				// run can still report success.
				System.out.println("Error when Agentix write in the file" +
				httpdFile);
			}
		}
		try {
			  writer.close();
		} catch(IOException e) {
			  errorMsg = "Error when closing  the file " + httpdFile + " data may not be written properly";
		}

	}

}
