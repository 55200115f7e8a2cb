/*
 * Applies the same edits as SetupSSLIplanet6 to servers without server.xml, where a single
 * obj.conf holds both the Init section and the object blocks. main requires the "-serverpath" flag
 * and an existing path, and makes sure the path ends in "/". A directory containing server.xml is
 * handed to SetupSSLIplanet6 instead. Otherwise main calls readConfigFile, checkForUpdate and
 * updateConfigFile in that order on one shared lines list, running the last two only when their
 * conditions hold. errorMsg starts as "TRUE" and keeps the latest failure message, which main
 * prints.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class SetupSSLNetscape{
	/**
	 * Indexes found by checkForUpdate's scan, where 0 stands for no match.
	 */
	int loadModuleLineNo;
	int pathCheckLineNo;
	int addLogLineNo;
	String httpdFile;
	String errorMsg = "TRUE";
	boolean writeFlag = false;
	BufferedReader reader = null;
    BufferedWriter writer = null;
	/**
	 * The whole file, filled by readConfigFile, extended by checkForUpdate and written back by
	 * updateConfigFile.
	 */
	Vector lines = new Vector(10,2);

	/**
	  * 	args[0] should be -serverpath, args[1] the netscape webserver Path
	  */
	public static void main(String  args[]){
		// Both the flag and the path are required, so fewer than two arguments prints usage.
		if(args.length  <= 1)
		{
			System.out.println("Insufficient arguments ");
			System.out.println(" Usage :- java SetupSSLNetscape -serverpath <netscape server_path > ");
			return;
		}
		SetupSSLNetscape  netscape = null;
		if(! args[0].equals("-serverpath"))
		{
			System.out.println(" Usage :- java SetupSSLNetscape -serverpath <netscape server_path > ");
			return;
		}
		File f = new File(args[1]);
		if(! f.exists())
		{
			args[1] = ": Server path  doesn't not exist ...";
			System.out.println(": Server path  doesn't not exist ...");
			return;
		}
		// File names are appended directly, so "/opt/web" becomes "/opt/web/" and then
		// "/opt/web/obj.conf".
		if(args[1].endsWith("/") == false)
		{
			args[1] = args[1]+"/";
		}
		f = new File(args[1]+"server.xml");
		if(f.exists())
		{
			//it is iplanet server 6.0 or more than that
			SetupSSLIplanet6 iplanet6  = new SetupSSLIplanet6(args[1]);
			// The helper's constructor already did all reading and writing, so only its message
			// remains to print.
			System.out.println(iplanet6.errorMsg);
			return;
		}
		else
		{
			netscape = new SetupSSLNetscape(args[1]+"obj.conf");
		}
		netscape.readConfigFile();
		// Any read or close failure leaves a message other than "TRUE", so the possibly partial
		// list is neither changed nor written back.
		if(netscape.errorMsg.equals("TRUE"))
			netscape.checkForUpdate();
		// The file is rewritten only when it was read whole and checkForUpdate inserted something.
		if(netscape.writeFlag == true)
		{
			netscape.updateConfigFile();
		}
		System.out.println(netscape.errorMsg);
	}

	/**
	 * Only stores the path; no file is touched until readConfigFile runs.
	 */
	public SetupSSLNetscape(String httpdFile){
		this.httpdFile =  httpdFile;
	}

	/**
	 * Scans the whole file for the library and the first load-types line, and only the default
	 * object block for directives, then inserts missing lines into lines and sets writeFlag. The
	 * Init line is inserted first, at loadTypeLineNo+1, and counted in additionalLineCount so
	 * later indexes shift past it.
	 */
	void checkForUpdate(){
		String line = "";
		boolean blockFound = false;
		int blockStartLine = 0;
		int firstPathCheckLineNo = 0;
		int  countPathCheck = 0;
		int objTypeLineNo = 0;
		int objTypeLineNo1 = 0;
		int  countObjType = 0;
		int serviceLineNo = 0;
		int lastServiceLineNo = 0;
		int  countService = 0;
		int additionalLineCount = 0;
		int firstAddLogLineNo = 0;
		int  countAddLog = 0;
		int authTransLineNo = 0;
		int authTransLineNo1 = 0;
		int  countAuthTrans = 0;
		int nameTransLineNo = 0;
		pathCheckLineNo  = 0;
		int size = lines.size();
		int  loadTypeLineNo = 0;
		int loadTypeLineNo1 = 0;
		int  countLoadType = 0;
		loadModuleLineNo = 0;
		addLogLineNo = 0;
		for( int i=0; i<size; i++ )
        {
			line = (String)lines.get(i);
			if(line == null)
			{
				break;
			}
			line = line.trim();
			if((line.length() <= 0) || (line.startsWith("#")))
			{
				continue;
			}
			line = line.toLowerCase();
			// These two checks run before the block test, so they see lines outside any object
			// block.
			if(line.indexOf("lib_eg_ssl.so") != -1)
			{
				loadModuleLineNo = i;
			}
			if(line.indexOf("load-types") != -1)
			{
				if(countLoadType == 0)
				{
					loadTypeLineNo = i;
				}
				countLoadType = 1;
			}
			if(line.indexOf("<object") != -1  && line.indexOf("default") != -1)
			{
				blockFound = true;
			}
			if(line.indexOf("</object>") != -1  && blockFound == true)
			{
				blockFound = false;
			}
			if(blockFound == false)
			{
				continue;
			}
			if(line.startsWith("pathcheck"))
			{
				if(countPathCheck == 0)
				{
					firstPathCheckLineNo = i;
				}
				countPathCheck = 1;
				if(line.indexOf("getrequest") != -1)
				{
					pathCheckLineNo = i;
				}
			}
			if(line.startsWith("authtrans"))
			{
				authTransLineNo = i;
				countAuthTrans++;
			}
			if(line.startsWith("nametrans"))
			{
				nameTransLineNo = i;
			}
			if(line.startsWith("objecttype"))
			{
				if(countObjType == 0)
				{
					objTypeLineNo = i;
				}
				countObjType++;
			}
			if(line.startsWith("service"))
			{
				if(countService == 0)
				{
					serviceLineNo = i;
				}
				countService = 1;
				lastServiceLineNo = i;
				countService++;
			}
			if(line.startsWith("addlog"))
			{
				if(countAddLog == 0)
				{
					firstAddLogLineNo = i;
				}
				countAddLog = 1;
				if(line.indexOf("getresponse") != -1)
				{
					addLogLineNo = i;
				}
			}
		}
		if(loadModuleLineNo == 0)
		{
			lines.add(loadTypeLineNo+1,"Init fn=load-modules shlib=\"/opt/egurkha/lib/lib_eg_ssl.so\" funcs=getRequest,getResponse");
			// The offset fits when the Init line lands above the object block: load-types at 3 and
			// NameTrans at 12 put the Init line at 4 and PathCheck at 12 + 1 + 1 = 14.
			additionalLineCount++;
			writeFlag = true;
		}

		if(pathCheckLineNo == 0)
		{
			int pathCheckInsertAt = 0;
			if(firstPathCheckLineNo == 0)
			{
				if(nameTransLineNo != 0)
				{
					pathCheckInsertAt = nameTransLineNo   + 1 + additionalLineCount;
				}
				else if(authTransLineNo != 0)
				{
					pathCheckInsertAt = authTransLineNo   + 1 + additionalLineCount;
				}
				else if(objTypeLineNo != 0)
				{
					pathCheckInsertAt = objTypeLineNo - 1 +  additionalLineCount;
				}
				else
				{
					pathCheckInsertAt = serviceLineNo -  1 + additionalLineCount;
				}
			}
			else
			{
				pathCheckInsertAt = firstPathCheckLineNo  + additionalLineCount;
			}
			lines.add(pathCheckInsertAt,"PathCheck fn=getRequest");
			// AddLog positions now include both earlier insertions, e.g. last Service at 30 gives
			// 30 + 1 + 2 = 33.
			additionalLineCount++;
			writeFlag = true;
		}

		if(addLogLineNo == 0)
		{
			int addLogInsertAt = 0;
			if(firstAddLogLineNo == 0)
			{
				addLogInsertAt = lastServiceLineNo + 1 + additionalLineCount;
			}
			else
			{
				addLogInsertAt = firstAddLogLineNo  + additionalLineCount;
			}
			lines.add(addLogInsertAt,"Addlog fn=getResponse");
			writeFlag = true;
		}
	}

	/**
	 * Only an error in opening the file stops this method; the last error is kept in errorMsg.
	 */
	void readConfigFile()
	{
        try
        {
            reader = new BufferedReader( new FileReader(httpdFile ) );
        }
        catch( IOException e )
        {
			errorMsg = "Error in opening the file "+httpdFile;
			return;
        }

        try
        {
            String this_Line = "";

            while(((this_Line = reader.readLine()) != null) &&  (this_Line != null))
            {
				// Stored without terminators; updateConfigFile writes the platform line separator
				// after each.
				lines.add(this_Line);
            }
        }
        catch( IOException e )
        {
            // The partly filled list stays in lines, and the close below still runs.
            errorMsg = "Error in reading the file "+httpdFile;
        }
        try
        {
			reader.close( );
		}
		catch( IOException e )
		{
            errorMsg = "Error when closing  the file "+httpdFile+" data may not be read properly";
        }
	}

	/**
	 * Writes lines back over httpdFile, truncating it on open; a failed write sets errorMsg but
	 * the loop continues with the next line, and a close failure overwrites any earlier message.
	 */
	void updateConfigFile()
	{
		try
        {
			writer = new BufferedWriter( new FileWriter(httpdFile) );
		}
		catch( IOException e )
        {
			errorMsg = "eGurkha cannot opened the file "+httpdFile+" for writing ..";
			return;
		}
		int size = lines.size();
		for( int i=0; i<size; i++ )
        {
			try
			{
				String line = (String)lines.get(i);
				if(line == null)
				{
					// Stops at the first null entry.
					break;
				}
				writer.write(line, 0, line.length( ) );
				writer.newLine( );

			}
			catch( IOException e )
			{
				errorMsg = "Error when eGurkha write in the file"+httpdFile;
			}
		}
		try
		{
			writer.close( );
		}
		catch( IOException e )
		{
            errorMsg = "Error when closing  the file "+httpdFile+" data may not be written properly";
        }
	}
}
