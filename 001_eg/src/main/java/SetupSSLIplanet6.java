/*
 * Edits a web server's two text configuration files in place so that the lib_eg_ssl.so module and
 * its getRequest/getResponse functions are loaded and used. The constructor reads obj.conf and
 * magnus.conf from the given directory into objLines and magnusLines. It then inserts "PathCheck
 * fn=getRequest" and "Addlog fn=getResponse" into the default object block of obj.conf where they
 * are missing, and an Init load-modules line into magnus.conf. Both files are read before either
 * is written, obj.conf is written before magnus.conf, and the first failing step ends the chain.
 * errorMsg holds "TRUE" until a step fails, then carries that step's message, which main prints.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class SetupSSLIplanet6{
	String objFile;
	String magnusFile;
	/**
	 * Line indexes found by the latest scan, reset to 0 at the start of each update method; 0 also
	 * stands for no match, so a directive on the very first line counts as absent.
	 */
	int loadModuleLineNo;
	int pathCheckLineNo;
	int addLogLineNo;
	/**
	 * Success sentinel; each failure overwrites it, so only the latest error message survives.
	 */
	String errorMsg = "TRUE";
	boolean writeFlag = false;
	/**
	 * Shared by every read and write in turn; each call opens a fresh stream here and closes it
	 * before returning.
	 */
	BufferedReader reader = null;
    BufferedWriter writer = null;
	/**
	 * Whole files as unmodified lines, blanks and comments included, so a rewrite reproduces them
	 * apart from inserted lines; capacity starts at 10 and grows by 2.
	 */
	Vector objLines = new Vector(10,2);
	Vector magnusLines = new Vector(10,2);

	/**
	  * 	args[0] should be netscape webserver Path
	  */
	public static void main(String   args[]){
		if(args.length<=0)
		{
			System.out.println("Please provide serverPath ");
			return;
		}
		// The constructor does all the work, so its errorMsg is the whole outcome.
		System.out.println(new SetupSSLIplanet6(args[0]).errorMsg);
	}

	public SetupSSLIplanet6(String serverPath){
		// File names are appended directly, so the path must end in a separator: "/srv/web/" gives
		// "/srv/web/obj.conf".
		objFile = serverPath+"obj.conf";
		magnusFile  = serverPath+"magnus.conf";
		// A failed read returns before any write, leaving both files untouched.
		if(readConfigFile(objFile,objLines) == false)
		{
			return;
		}
		if(readConfigFile(magnusFile,magnusLines) == false)
		{
			return;
		}

		// If rewriting obj.conf fails, magnus.conf is left as it was.
		if(updateObjFile(objLines) == false)
		{
			return;
		}
		updateMagnusFile(magnusLines);
	}

	/**
	 * Appends each line of fileName to lines and returns true, or sets errorMsg and returns false
	 * on an open, read or close failure; a list partly filled by a failed read is not cleared.
	 */
	boolean readConfigFile(String fileName, Vector lines)
	{
        try
        {
            reader = new BufferedReader( new FileReader(fileName ) );
        }
        catch( IOException e )
        {
			errorMsg = "Error in opening the file "+fileName;
			return false;
        }

        try
        {
            String this_Line = "";

            while(((this_Line = reader.readLine()) != null) &&  (this_Line != null))
            {
				// Stored without terminators; updateConfigFile adds the platform line separator
				// back.
				lines.add(this_Line);
            }
        }
        catch( IOException e )
        {
            errorMsg = "Error in reading the file "+fileName;
			try { reader.close( ); } catch( IOException e1 ) { }
			return false;
        }
        try
        {
			reader.close( );
		}
		catch( IOException e )
		{
            errorMsg = "Error when closing  the file "+fileName+" data may not be read properly";
			return false;
        }
		return true;
	}

	/**
	 * Checks directives only between an opening line containing both "<object" and "default" and
	 * the next "</object>", inserts the two lines where absent, and returns the result of
	 * rewriting obj.conf.
	 */
	boolean  updateObjFile(Vector objLines){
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
		int size = objLines.size();
		loadModuleLineNo = 0;
		addLogLineNo = 0;

		for( int i=0; i<size; i++ )
        {
			line = (String)objLines.get(i);
			if(line == null)
			{
				break;
			}
			// Trimming, skipping blanks and # comments, then lowercasing makes matching ignore
			// indentation and case; the stored line keeps its original form.
			line = line.trim();
			if((line.length() <= 0) || (line.startsWith("#")))
			{
				continue;
			}
			line = line.toLowerCase();
			if(line.indexOf("<object") != -1  && line.indexOf("default") != -1)
			{
				blockFound = true;
			}
			// The closing line ends the block before the directive checks, so later lines are
			// ignored until another default object opens.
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
				// A PathCheck without getrequest still records where PathCheck lines begin, so the
				// new one can go in front of them.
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
			// NameTrans and AuthTrans keep their last match; ObjectType keeps its first; Service
			// keeps both first and last.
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
		// Preference order: before the first PathCheck; else after the last NameTrans; else after
		// the last AuthTrans; else at the index just before the first ObjectType, failing that the
		// first Service.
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
			objLines.add(pathCheckInsertAt,"PathCheck fn=getRequest");
			// The insert shifts later lines down one, so the AddLog index adds this count: last
			// Service at 20 and PathCheck inserted at 10 gives 20 + 1 + 1 = 22.
			additionalLineCount++;
			writeFlag = true;
		}

		// AddLog goes before the first existing AddLog, or just after the last Service when there
		// is none.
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
			objLines.add(addLogInsertAt,"Addlog fn=getResponse");
			writeFlag = true;
		}
		return updateConfigFile(objFile,objLines);
	}

	/**
	 * Records the last line mentioning lib_eg_ssl.so and the first load-types line, inserts the
	 * Init line just after load-types when the library is not mentioned, and rewrites magnus.conf;
	 * with no load-types line the index stays 0 and the line goes in at position 1.
	 */
	boolean updateMagnusFile(Vector magnusLines){
		boolean blockFound = false;
		String line = "";
		int size = magnusLines.size();
		int  loadTypeLineNo = 0;
		int loadTypeLineNo1 = 0;
		int  countLoadType = 0;
		pathCheckLineNo  = 0;
		loadModuleLineNo = 0;
		addLogLineNo = 0;
		for( int i=0; i<size; i++ )
        {
			line = (String)magnusLines.get(i);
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
		}
		if(loadModuleLineNo == 0)
		{
			magnusLines.add(loadTypeLineNo+1,"Init fn=load-modules shlib=\"/opt/egurkha/lib/lib_eg_ssl.so\" funcs=getRequest,getResponse");
			writeFlag = true;
		}
		return updateConfigFile(magnusFile,this.magnusLines);
	}

	/**
	 * Writes each entry followed by the platform line separator, stopping at the first null entry;
	 * a write error closes the stream and returns false.
	 */
	boolean updateConfigFile(String fileName, Vector lines)
	{
		try
        {
			// FileWriter truncates the file on opening, so from here the old contents exist only
			// in lines and a later failure leaves a partly written file.
			writer = new BufferedWriter( new FileWriter(fileName) );
		}
		catch( IOException e )
        {
			errorMsg = "eGurkha cannot opened the file "+fileName+" for writing ..";
			return false;
		}
		int size = lines.size();
		for( int i=0; i<size; i++ )
        {
			try
			{
				String line = (String)lines.get(i);
				if(line == null)
				{
					break;
				}
				writer.write(line, 0, line.length( ) );
				writer.newLine( );

			}
			catch( IOException e )
			{
				errorMsg = "Error when eGurkha write in the file"+fileName;
				try { writer.close( ); } catch( IOException e1 ) { }
				return false;
			}
		}
		try
		{
			writer.close( );
		}
		catch( IOException e )
		{
            errorMsg = "Error when closing  the file "+fileName+" data may not be written properly";
			return false;
        }
		return true;
	}
}
