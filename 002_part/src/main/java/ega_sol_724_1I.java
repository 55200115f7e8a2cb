/*
 * Applies an agent upgrade to a Unix install. Before installing, it deletes the .snmp/mibs tree.
 * Around each replaced file, it backs up and merges the agent jar, expands pack200 .gz files and
 * kills running winexe and SmbCopy processes. After installing, it removes obsolete jars, rewrites
 * the start_agent and runa scripts, creates their debug copies, sets chmod modes, clears working
 * directories and records the upgrade in eg_counter.ini. All steps share the install directory
 * passed to the constructor and append to one autoupgrade.log. The jar merge depends on call
 * order: filePreProcessing must rename eg_agent.jar to eg_agent.jar.old before the new jar is
 * written, and filePostProcessing then merges the .old jar into the new one.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

/**
 * The public hook methods drive the upgrade, and the private methods do the file, jar, script and
 * process work; most failures are logged or printed and then swallowed, so callers get no error
 * signal.
 */
public class ega_sol_724_1I implements UpgradeHelper{

	/**
	 * Shared utilities instance that getOSInfo uses to run uname; killOtherExecProcesses creates
	 * its own local instance instead.
	 */
	EgUtilities egu;
	/**
	 * Paths are built by plain concatenation such as egInstallDir + "lib", so this value must end
	 * with a separator for them to fall inside it; joins that start with "/" give a doubled slash,
	 * which Unix resolves as one.
	 */
	private String egInstallDir = null; 
	private String egAgentAutoUpgradeOut = null;
	public static final String fileSeparator = System.getProperty("file.separator");

	public ega_sol_724_1I (String installDir){
		egInstallDir = installDir;
		egu = EgUtilities.createInstance();
		// Example: with installDir "/x/" the log path is "/x/agent/logs/autoupgrade.log" on Unix.
		egAgentAutoUpgradeOut = egInstallDir + "agent" + fileSeparator + "logs" + fileSeparator + "autoupgrade.log";
	}

	/**
	 * The result of deleteDir is ignored, so a tree that was only partly removed (deleteDir stops
	 * at the first entry it cannot delete) goes unreported.
	 */
	public void preInstallProcessing () {
		File mib = new File(egInstallDir+"/.snmp/mibs");

		deleteDir(mib);
	}

	public void filePreProcessing(String fileName)
	{
		/*
		 * This implementation does the following
		 * before updating the eg_agent.jar 
		 * calls the saveExistingAgentJarVersion() to save the existing jar 
		 * and renames the existing jar to eg_agent.jar.old.
		 * */
		File file = new File(egInstallDir + fileName);
		// Only the last path element is compared, so a file of that name in any directory triggers
		// the jar handling.
		String fileonly = file.getName();
		if (fileonly.equals("eg_agent.jar")||fileonly.equals("eg_agent.jar.gz")){
			// The copy must come before the rename, because after backupTheAgentJarFile there is
			// no lib/eg_agent.jar left to copy. Neither result is checked, so the upgrade
			// continues even if both steps fail.
			saveExistingAgentJarVersion();
			backupTheAgentJarFile();
		}

		// 	kill the existing running process so that we can replace winexe with the new version.
		if(fileonly.equals("winexe") || fileonly.equals("winexe.2")){
			// SmbCopy is killed along with the named binary; matching is a substring test on the
			// ps output, see killOtherExecProcesses.
			killOtherExecProcesses("SmbCopy");
			killOtherExecProcesses(fileonly);
		}
	}

	/**
	 * Copies lib/eg_agent.jar byte by byte into a fixed backup name and replaces any earlier
	 * backup. Returns true on success; after any failure it closes whichever streams were opened
	 * and returns false.
	 */
	private boolean saveExistingAgentJarVersion() {
		/* Copies the current agent jar to eg_agent_jar_ega_sol_724_1I_backup 
		 * */
		String currentJarFile = egInstallDir+ "lib" + fileSeparator+"eg_agent.jar";
		String backupJarFile = egInstallDir+ "lib" + fileSeparator+"eg_agent_jar_ega_sol_724_1I_backup";
		int data = 0;
		FileInputStream fis  = null;
		FileOutputStream fileOutputStream = null;
		try{
			// The current jar is opened before the old backup is removed, so a missing jar fails
			// here and leaves the existing backup untouched.
			fis = new FileInputStream(currentJarFile);
			File backupJar = new File(backupJarFile);
			try{
				if(backupJar.exists())
					backupJar.delete();
			}catch(Exception e){
				System.out.println(e.toString());
			}
			fileOutputStream = new FileOutputStream(backupJarFile); 
			// Unbuffered read() returns one byte per call and -1 at end of file.
			while ((data = fis.read()) != -1){ 
				fileOutputStream.write(data); 
			}
			fileOutputStream.close();
			fis.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try{			
				if(fileOutputStream != null)
					fileOutputStream.close();

				if(fis != null)
					fis.close();
			}catch(Exception ne){}
		}
		return false;
	}

	public void filePostProcessing(String fileName) {
		/*
		 * Calls the updateEgAgentJar() to add the ICTests to new jar
		 */
		File file = new File(egInstallDir + fileName);
		String fileonly = file.getName();
		// For the agent jar, a packed .gz file is first expanded into lib/eg_agent.jar, so
		// updateEgAgentJar has a plain jar to merge with eg_agent.jar.old. Other .gz files are
		// expanded next to themselves with the suffix removed, for example lib/x.jar.gz becomes
		// lib/x.jar.
		if(fileonly.equals("eg_agent.jar")||fileonly.equals("eg_agent.jar.gz")){
			if(fileonly.endsWith(".gz"))
				unpackAgentFile();
			updateEgAgentJar();

		}else{
			if(fileonly.endsWith(".gz"))
				unpackJarFiles(file);
		}

	}

	private void backupTheAgentJarFile() {
		/*
		 Renames eg_agent.jar to eg_agent.jar.old
		 Checks for old file.
		 If exists deletes it and renames the old to eg_agent.jar.old
		 */
		String theFilename = "lib" + fileSeparator + "eg_agent.jar";
		File backupFile = new File(egInstallDir+theFilename+".old");
		File targetFile = new File(egInstallDir+theFilename);
		// The old backup is deleted first because File.renameTo can fail when the target exists on
		// some platforms; if that delete fails, the rename failure below is logged instead.
		if(backupFile.exists())
			backupFile.delete();
		// Once the rename succeeds, the new jar can be written in place, and eg_agent.jar.old
		// becomes the source of the entries that updateEgAgentJar carries over.
		if(targetFile.renameTo(backupFile))
			writeToAgentAutoUpgradeLog("","","Has been renamed to " + backupFile.toString());
		else{
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:backupTheFile()","Could not rename existing " + targetFile);
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:backupTheFile()","Please manually update the file " + targetFile);
		}

	}
	private void backupTheFile(String theFilename) {
		/*
		 Renames the given file to <file>.old
		 If an old backup exists it is deleted first.
		 */
		File backupFile = new File(egInstallDir+theFilename+".old");
		File targetFile = new File(egInstallDir+theFilename);
		if(backupFile.exists())
			backupFile.delete();
		if(targetFile.renameTo(backupFile))
			writeToAgentAutoUpgradeLog("","","Has been renamed to " + backupFile.toString());
		else{
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:backupTheFile()","Could not rename existing " + targetFile);
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:backupTheFile()","Please manually update the file " + targetFile);
		}

	}


	/**
	 * Opens the log in append mode for each message and closes it again. The method is
	 * synchronized, so concurrent callers on one instance do not interleave lines. The line is
	 * level, a space, then source and message with nothing between them: ("ERROR","a:b()","oops")
	 * writes "ERROR a:b()oops" and ("","","text") writes " text". If the file cannot be opened,
	 * the message is dropped after a note on stderr.
	 */
	private synchronized void writeToAgentAutoUpgradeLog(String level, String source, String message) {
		EgDateInfo edi = new EgDateInfo();
		edi.egetDate();
		new EgConfigInfo("agent");
		PrintWriter autoUpgradeout = null;
		try {
			autoUpgradeout = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		} catch (Exception e) { System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file "); return;}
		autoUpgradeout.println(level + " " +source + message);
		autoUpgradeout.close();
	}

	private void updateEgAgentJar() {
		/*
		 * Merges the previous agent jar into the new one:
		 * entries of eg_agent.jar.old that are not present in the new eg_agent.jar
		 * (and all *_ex.class entries) are written into eg_agent_tmp.jar,
		 * followed by every entry of the new eg_agent.jar.
		 * The new and old jars are then deleted and the tmp jar is renamed to eg_agent.jar.
		 */
		try{
			// The temp jar is the merge target; the JarOutputStream below truncates it, so
			// leftovers from an earlier run do not survive.
			File tmpJar = new File(egInstallDir+"lib"+fileSeparator+"eg_agent_tmp.jar");
			if (!tmpJar.exists())
				tmpJar.createNewFile();
			File oldJar = new File(egInstallDir+"lib"+fileSeparator+"eg_agent.jar.old");
			// Without the .old jar nothing is merged and the new jar stays as it is.
			if (!oldJar.exists()){
				writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:addICTestsToAgentJar()","  eg_agent.jar.old does not exist");
			}
			else{
				JarInputStream newJarIn = null;
				JarInputStream newJarNamesIn = new JarInputStream(new FileInputStream(egInstallDir+"lib"+fileSeparator+"eg_agent.jar"));
				Hashtable newJarEntries = new Hashtable();
				JarEntry jarEntry = null;
				// The first pass reads only the entry names of the new jar into a table, so the
				// old jar can be filtered in a single scan.
				while(( jarEntry = newJarNamesIn.getNextJarEntry()) != null){
					String jarEntryName = jarEntry.getName();
					newJarEntries.put(jarEntryName,jarEntryName);
					newJarNamesIn.closeEntry();
				}
				newJarNamesIn.close();
				newJarNamesIn = null;
				JarInputStream oldJarIn = new JarInputStream(new FileInputStream(egInstallDir+"lib"+fileSeparator+"eg_agent.jar.old"));
				JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(egInstallDir+"lib"+fileSeparator+"eg_agent_tmp.jar"));
				JarEntry oldEntry = null;
				while((oldEntry = oldJarIn.getNextJarEntry()) != null){
					String oldEntryName = oldEntry.getName();
					// An old entry is skipped when the new jar has an entry of the same name,
					// unless its name ends in _ex.class, which is always written. Example:
					// com/A.class present in both jars comes from the new jar, com/B.class missing
					// from the new jar is kept from the old one, and com/C_ex.class is written
					// from the old jar either way.
					if(!oldEntryName.endsWith("_ex.class")){
						if(newJarEntries.get(oldEntryName)!= null)
							continue;
					}
				
					// Only the entry name is carried over; the fresh JarEntry gets default
					// compression and takes no times or attributes from the source.
					jarOut.putNextEntry(new JarEntry(oldEntryName));
					byte[] buffer = new byte[1024];
					int nbytes = 0;
					// read returns -1 at the end of the current entry, not at the end of the whole
					// jar.
					while((nbytes = oldJarIn.read(buffer,0,buffer.length)) != -1){
						jarOut.write(buffer,0,nbytes);
					}
					oldJarIn.closeEntry();
					jarOut.closeEntry();
				}
				oldJarIn.close();
				// The second pass reopens the new jar and appends all of its entries after the old
				// ones that were carried over.
				newJarIn = new JarInputStream(new FileInputStream(egInstallDir+"lib"+fileSeparator+"eg_agent.jar"));
				JarEntry entry = null;
				while((entry = newJarIn.getNextJarEntry())!= null){
					String entryName = entry.getName();
					jarOut.putNextEntry(new JarEntry(entryName));
					byte[] dat = new byte[1024];
					int bData = 0;
					while((bData = newJarIn.read(dat,0,dat.length)) != -1){
						jarOut.write(dat,0,bData);
					}
					newJarIn.closeEntry();
					jarOut.closeEntry();
				}
				newJarIn.close();
				newJarIn = null;
				jarOut.close();

				// The new and old jars are deleted before the rename so that the temp jar can take
				// the name eg_agent.jar; the delete results are only logged, and the rename is
				// logged only when it succeeds.
				File newJar = new File(egInstallDir+"lib"+fileSeparator+"eg_agent.jar");
				writeToAgentAutoUpgradeLog("","","deleting eg_agent.jar file....." +  newJar.delete());
				writeToAgentAutoUpgradeLog("","","deleting eg_agent_old.jar file....." + oldJar.delete());
				if(tmpJar.renameTo(newJar))
					writeToAgentAutoUpgradeLog("","","Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar");
			}
		}catch(InterruptedIOException e){
			// Any I/O failure ends the merge at that point and is only logged; the jar files on
			// disk keep whatever state the earlier steps left them in.
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:While adding the IC Tests to AgentJar...",e.toString());
			
		} catch (FileNotFoundException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:While adding the IC Tests to AgentJar...",e.toString());
			
		} catch (IOException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:While adding the IC Tests to AgentJar...",e.toString());
			
		}
	}


	/**
	 * Runs chmod on one path and waits for it to finish. A missing path is skipped silently; a
	 * non-zero exit, an I/O error or an interruption is only logged. Runtime.exec(String) splits
	 * the command on whitespace, so a path containing spaces would reach chmod as several
	 * arguments.
	 */
	private void changePermission(String fileName) {
		Process p;
		try {
			if(!(new File(fileName).exists()))
				return;

			// By default change the permission of all other EG commands as 'rwxr-xr-x'
			String cmd = "chmod 755 " + fileName;

			// Agent and syslogd start/stop scripts get 'rwx------'
			if( fileName != null && (fileName.endsWith("stop_agent") || fileName.endsWith("start_agent") || fileName.endsWith("start_syslogd") || fileName.endsWith("stop_syslogd")) ){
				// Example: .../bin/start_agent ends with start_agent and gets 700, while
				// .../bin/runa gets 755.
				cmd = "chmod 700 " + fileName;
			}
			p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			if (p.exitValue() != 0) {
				writeToAgentAutoUpgradeLog("","","Unable to change file permissions..for :" + fileName);
				return;
			}
		} catch (IOException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:changePermission()",e.toString());
			return;
		} catch (InterruptedException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:changePermission()",e.toString());
			return;
		}
		return;
	}

	/**
	 * Works like changePermission but applies 755 recursively to a whole tree; only a path ending
	 * in start_agent or stop_agent gets a non-recursive 700.
	 */
	private void changePermissionForFolder(String fileName) {
		Process p;
		try {
			if(!(new File(fileName).exists()))
				return;

			// By default change the permission recursively as 'rwxr-xr-x'
			String cmd = "chmod -R 755 " + fileName;

			// 'stop_agent' & 'start_agent' scripts get 'rwx------'
			if( fileName != null && (fileName.endsWith("stop_agent") || fileName.endsWith("start_agent")) ){
				cmd = "chmod 700 " + fileName;
			}
			p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			if (p.exitValue() != 0) {
				writeToAgentAutoUpgradeLog("","","Unable to change file permissions..for :" + fileName);
				return;
			}
		} catch (IOException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:changePermission()",e.toString());
			return;
		} catch (InterruptedException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:changePermission()",e.toString());
			return;
		}
		return;
	}

	/**
	* This function will help in creating directory if not exists
	*/

	public boolean createDirIfNeeded(String dirName)
	{
		// Returns true when the path already exists; otherwise it returns the result of mkdirs,
		// which also creates any missing parent directories.
		boolean status = true;
			File dir = new File (dirName);
			if (!dir.exists())
				status = dir.mkdirs();
			return status;
	}

	/**
	* This function will copy all files from source library to target library
	*/
	public boolean copyFiles(String source, String target)
	{
		try{
			// listFiles returns null when source is not a readable directory, and that case counts
			// as nothing to copy and success.
			File [] file_list = new File(source).listFiles();
			if(file_list == null || file_list.length <= 0){
				return true ;
			}
			for (int itr = 0 ; itr < file_list.length; itr++){
				writeToAgentAutoUpgradeLog("","","--------------------");
				if (file_list[itr].isDirectory()){  // If file is a directory, do recursive this function
					createDirIfNeeded(target + fileSeparator + file_list[itr].getName());
					// The result of the recursive call is ignored; errors inside the subtree are
					// logged per file and the loop carries on.
					copyFiles(source + fileSeparator + file_list[itr].getName(), target + fileSeparator + file_list[itr].getName());
				}
				else{
					try{
						File file_to_copy = new File(target + fileSeparator + file_list[itr].getName());
						writeToAgentAutoUpgradeLog("","",target + fileSeparator + file_list[itr].getName());
						if(!file_to_copy.exists())
							file_to_copy.createNewFile();

						// FileOutputStream truncates an existing target, so files already in
						// target are overwritten.
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file_to_copy));
						BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(source + fileSeparator + file_list[itr].getName()));
						int data_read = 0;
						byte[] data = new byte[1024];
						while((data_read = bufferedInputStream.read(data,0,data.length)) != -1)
							bufferedOutputStream.write(data, 0, data_read);
					
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
						bufferedInputStream.close();
						writeToAgentAutoUpgradeLog("","",target + fileSeparator + file_list[itr].getName() + " has been copied");
					}catch(Exception e){
						// A failure on one file is logged and the next file is still copied, so
						// the method can return true even when some copies failed.
						writeToAgentAutoUpgradeLog("Error","",e.getMessage());
					}
				}
			}	
			return true;
		}
		catch(Exception e){
			writeToAgentAutoUpgradeLog("Error","",e.getMessage());
			return false;
		}
	}
	
/**
 * Deletes depth-first, children before the entry itself. The first child that cannot be deleted
 * makes it return false at once and leaves the rest in place. A plain file is simply deleted, and
 * a path that does not exist returns false.
 */
public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
			
        // The directory is now empty so delete it
        return dir.delete();
    }
	
	public void postInstallProcessing()
	{
		remove_eg_btm_unobfuscated_jar();
		removeUnwantedJarFiles();

		// The scripts are rewritten before the chmod calls below, so each listed file gets its
		// mode after its last write.
		updateStartAgent();
		updateRuna();
		changePermissionForFolder(egInstallDir + "/agent/lib");
		changePermissionForFolder(egInstallDir + "/agent/logs");
		changePermissionForFolder(egInstallDir + "/agent/config");
		changePermissionForFolder(egInstallDir + "/agent/data");
		changePermission(egInstallDir + "agent/snmptrapd/stop_trapd");
	
		changePermission(egInstallDir + "/bin/AgentMBeanDiscovery.sh");
		changePermission(egInstallDir + "/bin/check_time");
		changePermission(egInstallDir + "/bin/iAgent_solaris");
		changePermission(egInstallDir + "/bin/reset_agent");
		changePermission(egInstallDir + "/bin/nicstat");
		changePermission(egInstallDir + "/bin/NTPCheck.sh");
		changePermission(egInstallDir + "/bin/runa");
		changePermission(egInstallDir + "/bin/EgVmReport.sh");
		changePermission(egInstallDir + "/bin/runEgPerfmonitor.sh");
		changePermission(egInstallDir + "/bin/setup_agent");
		changePermission(egInstallDir + "/bin/setup_dbagent");
		changePermission(egInstallDir + "/bin/setup_sybase.sh");
		changePermission(egInstallDir + "/bin/sol_lsof.sh");
		changePermission(egInstallDir + "/bin/silent_install");
		changePermission(egInstallDir + "/bin/starta");
		changePermission(egInstallDir + "/bin/starta_debug");
		changePermission(egInstallDir + "/bin/updateJar");
		changePermission(egInstallDir + "/bin/dd/memlist_all_process.sh");
		
		// Updates the modification time of the executables under lib/vmgfiles/win; the * pattern
		// only works because executeCommand runs the line through sh.
		executeCommand("touch " + egInstallDir + "lib" + fileSeparator + "vmgfiles"+ fileSeparator +"win"+ fileSeparator +"*.exe");
                 //clear the data directory
		try{
			writeToAgentAutoUpgradeLog("","","Clearing 'data' directory");
			// Only direct children are deleted; File.delete fails quietly on a non-empty
			// subdirectory, which is then left in place.
			File f = new File(egInstallDir + "agent" + fileSeparator + "data");
			if(f != null){
				File [] fl = f.listFiles();
				if(fl != null && fl.length > 0){
					for(int i = 0 ; i < fl.length ; i++){
						fl[i].delete();
					}
				}
			}
                      
                      //clear the threshold directory

                      writeToAgentAutoUpgradeLog("","","Clearing 'threshold' directory");
			f = new File(egInstallDir + "agent" + fileSeparator + "threshold");
			if(f != null){
				File [] fl = f.listFiles();
				if(fl != null && fl.length > 0){
					for(int i = 0 ; i < fl.length ; i++){
						fl[i].delete();
					}
				}
			}

                      // clear configmgmt/temp content
                      try{
                      // This step has its own try, so a failure here still lets the counter file
                      // be updated below.
                      f = new File(egInstallDir + "agent" + fileSeparator + "configmgmt" + fileSeparator + "temp");
			if(f != null){
				File [] fl = f.listFiles();
				if(fl != null && fl.length > 0){
					for(int i = 0 ; i < fl.length ; i++){
						fl[i].delete();
					}
				}
			}
                
                      }catch (Exception exe){

                            // Ignore any exception coming here
                      }
			// Read-modify-write of eg_counter.ini: existing keys are kept and only the two upgrade
			// keys are replaced. An exception earlier in the outer try skips this step and is
			// swallowed.
			Properties ps = loadEgCounterIniFile();
			ps.setProperty("LastUpgradedPackage","ega_sol_724_1I.zip");
			long currentTime = new EgDateInfo().egetUTCDate(false);
			String currentServerDate = currentTime+"";
			ps.setProperty("LastUpgradedTime",currentServerDate);	
			storeEgCounterIniFile(ps);
			// Removes this helper's own class file from the install root; the log line is written
			// whether or not a file was there.
			File hpClass = new File(egInstallDir + "ega_sol_724_1I" +".class");
			if(hpClass != null && hpClass.exists())
				hpClass.delete();
			writeToAgentAutoUpgradeLog("","","Deleted helper class ega_sol_724_1I" + ".class");
                  }catch (Exception mainExcep){
                        // Ignore the exception here
                   }

	}
	
	/**
	 * Deletes a fixed list of obsolete jars from agent/lib and lib, with one try per file so a
	 * single failure does not stop the rest; the method always returns true.
	 */
	private boolean removeUnwantedJarFiles() {
		
		ArrayList list = new ArrayList();
		list.add(egInstallDir + "agent" + fileSeparator + "lib" + fileSeparator + "httpcore-4.4.5.jar");
		list.add(egInstallDir + "agent" + fileSeparator + "lib" + fileSeparator + "log4j.jar");
		list.add(egInstallDir + "lib" + fileSeparator + "ant-contrib-1.0b2.jar");
		list.add(egInstallDir + "lib" + fileSeparator + "ant-contrib-20020829.jar");
		list.add(egInstallDir + "lib" + fileSeparator + "commons-httpcore.jar");
		
		for(int i = 0 ; i < list.size() ; i++) {
			String filePath = (String)list.get(i);
			try {
				File file = new File(filePath);
				if(file != null && file.exists()){
					file.delete();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// remove old eg_agent_jar_ega_win2008* backups except the 712_1I one
		try {
		
			File f = new File(egInstallDir + "lib");
			if(f != null){
    			File [] fl = f.listFiles();
    			if(fl != null && fl.length > 0){
    				for(int i = 0 ; i < fl.length ; i++){
    
    					String fileName = fl[i].getName();
						// The prefix check is case-sensitive, while the name that is kept is
						// matched ignoring case.
						if (fileName != null && fileName.startsWith("eg_agent_jar_ega_win2008") && !fileName.equalsIgnoreCase("eg_agent_jar_ega_win2008_712_1I_backup")) {
    						fl[i].delete();
    					}
    				}
    			}
    			
			}	
		
			
		} catch (Exception ex) {
		}
		
		return true;
		
		
	}
	
	/**
	 * Rewrites bin/runa line by line, replacing one exact JRE-10 detection line, then creates the
	 * runa_debug and starta_debug copies if they are missing; all exceptions are swallowed.
	 */
	private void updateRuna() {
		
		try {

			
			File runa = new File(egInstallDir + "/bin/runa");
			ArrayList tempRunaList = new ArrayList();
			if(runa != null && runa.exists()){
				
				ArrayList runaFileList = readFile(egInstallDir + "/bin/runa");
				if(runaFileList != null && runaFileList.size() > 0){
				
					for(int i = 0 ; i < runaFileList.size() ; i++){
						
						String line = (String)runaFileList.get(i);
						
						if (line != null) {
							
							// The searched text includes a trailing ")" and must appear verbatim.
							// The replacement drops that ")" and escapes the dot, so the file gets
							// grep "10\." and the dot matches only a literal dot.
							int matchIndex = line.indexOf("isJRE10=`/opt/egurkha/jre/bin/java -version 2>&1 | grep \"10.\" | wc -l`)");
							if (matchIndex > -1) {
								
								line = "isJRE10=`/opt/egurkha/jre/bin/java -version 2>&1 | grep \"10\\.\" | wc -l`"; 
							}
						}
						
						tempRunaList.add(line);
						
					}
					
				} 
				// The file is written back even when no line matched. readFile drops empty lines,
				// so the rewritten script has no blank lines; store refuses an empty list, so an
				// empty runa is left untouched.
				store(egInstallDir + "/bin/runa" , tempRunaList);
			}
			
			// Existing debug copies are never refreshed; new ones are made from the runa and
			// starta files as they stand after the rewrite.
			if (!(new File(egInstallDir + "/bin/runa_debug").exists())) {
				EgInstallInfo.atomicFileCopy(egInstallDir + "/bin/runa", egInstallDir + "/bin/runa_debug");
				changePermission(egInstallDir + "/bin/runa_debug");
			}
			if (!(new File(egInstallDir + "/bin/starta_debug").exists())) {
				EgInstallInfo.atomicFileCopy(egInstallDir + "/bin/starta", egInstallDir + "/bin/starta_debug");
				changePermission(egInstallDir + "/bin/starta_debug");
			}
				
		} catch (Exception ex) {
		}
	}

	/**
	 * Edits bin/start_agent in place. It replaces the jar_list block with one that adds each lib
	 * jar except jconn4.jar to CLASSPATH, adds an explicit jconn4.jar CLASSPATH line, and inserts
	 * JVM options into the launch line. The file is written only when isChanged is set, and
	 * createStartAgentDebugFile then works from the result.
	 */
	private void updateStartAgent() {
	
		String startAgentFile = egInstallDir + "/bin/start_agent";
		boolean isJRE10 = false;
		
		String jreVersionName	=	System.getProperty("java.version");	
		int  versionComparison = jreVersionName.compareTo("10.0");
		if (versionComparison > 0 ) {
			isJRE10 = true;
		}
		
		ArrayList fileList = readFile(startAgentFile);
	
		ArrayList tempFileList = new ArrayList();
		
		// A missing start_agent (readFile gives null) or one with only blank lines leaves
		// everything untouched, including the debug copy.
		if (fileList == null || fileList.size() == 0) {
			return;
		}
		boolean isChanged = false;
		boolean jar_list_changed = false;
		boolean isClassPathChanged = false;
		
		for (int i = 0; i < fileList.size(); i++) {
			String str = (String) fileList.get(i);
			// The jar_list= line opens the block to replace; it and every following line up to a
			// line equal to "fi" in any case are dropped.
			if (str != null && str.startsWith("jar_list=")) {
				jar_list_changed = true;
				isClassPathChanged = true;
			}
			if (jar_list_changed) {
				// drop the old jar_list block up to its closing "fi"
				if (!str.equalsIgnoreCase("fi")) {
					continue;
				}
					
				// The replacement lines are emitted when that "fi" is reached. The "fi" then falls
				// through and is added after them, closing the new if block, whose body ends with
				// "done" from its for loop.
				tempFileList.add("jar_list=`ls $EG_HOME/lib | grep \".jar\" | awk '{print $1}'`");
				tempFileList.add("               if [ \"$jar_list\" ]");
				tempFileList.add("               then");
				tempFileList.add("\t               for jar in $jar_list");
				tempFileList.add("\t\t\t\t   do");
				
				tempFileList.add("\t\t            if [ $jar != \"jconn4.jar\" ]");
				tempFileList.add("\t\t\t\t\tthen");
				
				tempFileList.add("\t\t\t\t\t\tCLASSPATH=$CLASSPATH:$EG_HOME/lib/$jar");
				tempFileList.add("\t\t\t\t\t\texport CLASSPATH");
				tempFileList.add("\t\t\t\t\tfi");
				
				tempFileList.add("\t\t\t\t\tdone");
				
				jar_list_changed = false;
				isChanged = true;
			}
			// Only CLASSPATH= lines after the jar_list block are considered. The jconn4.jar lines
			// are placed before the current line, because str is added at the end of the loop, and
			// they are left out when the original file already has that exact line.
			if (isClassPathChanged) {
				if (str != null && str.startsWith("CLASSPATH=")) {
					
					if (fileList.indexOf("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar") == -1) {
					
					tempFileList.add("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar");
					tempFileList.add("export CLASSPATH");
					isChanged = true;
				
					}
				}
			}
			
			// Each option is added only when absent, so running this again leaves the line as it
			// is. -Xss2m goes right after the first -Xrs (after java when there is none); the
			// later options each go right before " EgMainAgent ", so they follow any option
			// inserted earlier. If " EgMainAgent " is
			// missing, substring throws, and the exception leaves postInstallProcessing, which
			// calls this method outside its try.
			if (str != null && str.startsWith("nohup /opt/egurkha/jre/bin/java")) {
				
				if (str.indexOf("-Xss") == -1) {
					
					// Example: "nohup .../java -Xrs -cp a.jar EgMainAgent x" becomes "nohup
					// .../java -Xrs -Xss2m  -cp a.jar EgMainAgent x"; without -Xrs the option goes
					// right after the java path.
					String after = (str.indexOf("-Xrs") > -1) ? "-Xrs" : "nohup /opt/egurkha/jre/bin/java";
					String startPart = str.substring(0, str.indexOf(after) +  after.length());
					String endPart = str.substring(str.indexOf(after) +  after.length()); 
					
					str = startPart + " -Xss2m " + endPart;
					isChanged = true;
					
				}
			}
			
			if (str != null && str.startsWith("nohup /opt/egurkha/jre/bin/java")) {
				
				if (str.indexOf("-Dhttp.keepAlive=false") == -1) {
					
					// Example: "... -cp a.jar EgMainAgent x" becomes "... -cp a.jar
					// -Dhttp.keepAlive=false  EgMainAgent x"; the shell ignores the extra space.
					String startPart = str.substring(0, str.indexOf(" EgMainAgent "));
					String endPart = str.substring(str.indexOf(" EgMainAgent ")); 
					
					str = startPart + " -Dhttp.keepAlive=false " + endPart;
					isChanged = true;
					
				}
			}
			
			
			if (str != null && str.startsWith("nohup /opt/egurkha/jre/bin/java")) {
				
				// The property is given an empty value, so no authentication scheme is listed as
				// disabled for proxy tunnelling.
				if (str.indexOf("-Djdk.http.auth.tunneling.disabledSchemes=") == -1) {
					
					String startPart = str.substring(0, str.indexOf(" EgMainAgent "));
					String endPart = str.substring(str.indexOf(" EgMainAgent ")); 
					
					str = startPart + " -Djdk.http.auth.tunneling.disabledSchemes= " + endPart;
					isChanged = true;
					
				}
			}
			
			
			if (str != null && str.startsWith("nohup /opt/egurkha/jre/bin/java")) {
				
				if (str.indexOf("-Doracle.jdbc.timezoneAsRegion=false") == -1) {
					
					String startPart = str.substring(0, str.indexOf(" EgMainAgent "));
					String endPart = str.substring(str.indexOf(" EgMainAgent ")); 
					
					str = startPart + " -Doracle.jdbc.timezoneAsRegion=false " + endPart;
					isChanged = true;
					
				}
			}
			
			tempFileList.add(str);
		}
		
		// Nothing is written unless one of the steps above set isChanged.
		if (tempFileList != null && tempFileList.size() > 0 && isChanged) {
			
			store(startAgentFile , tempFileList);
	
		}
		
		// Runs even when start_agent was not rewritten; it does nothing if start_agent_debug
		// already exists.
		createStartAgentDebugFile();
		
		return;
		
		
		
	}
	
	private void createStartAgentDebugFile() {
		
		try {
			
			// checking for start_agent_debug 
			if ((new File(egInstallDir + "/bin/start_agent_debug")).exists()) {
				return;
			}
			
			String start_agent_debug_path = egInstallDir + "/bin/start_agent_debug";
			String startAgentFile = egInstallDir + "/bin/start_agent";
			
			ArrayList tempStartAgentList = new ArrayList();
			
			ArrayList startAgentList = readFile(startAgentFile);
			
			if (startAgentList != null && startAgentList.size() > 0) {
				for (int i = 0; i < startAgentList.size(); i++) {
					
					String line = (String)startAgentList.get(i);
					// Only the launch line is changed: everything up to and including the first
					// ">" is kept, stdout and stderr are sent to agent/logs/agentout and agenterr,
					// and the text from the last "&" onward is kept. Example: "nohup java ...
					// EgMainAgent > /dev/null 2>&1 &" becomes "nohup java ... EgMainAgent
					// >DIR/agent/logs/agentout 2>DIR/agent/logs/agenterr &".
					if (line != null && line.startsWith("nohup ") && line.indexOf("EgMainAgent") > -1) {
						
						String launchPart = line.substring(0, line.indexOf(">") + 1);
						
						// A launch line with no "&" makes substring(-1) throw; the catch below
						// swallows it and no debug file is created.
						String backgroundPart = line.substring(line.lastIndexOf("&"));
						
						line = launchPart + egInstallDir + "/agent/logs/agentout 2>" + egInstallDir + "/agent/logs/agenterr " + backgroundPart; 
						
					}
					
					tempStartAgentList.add(line);
				}
			}
			
			
			if (tempStartAgentList != null && tempStartAgentList.size() > 0) {
				store(start_agent_debug_path , tempStartAgentList);
				
			}
			
			// Gets 755, because the name ends in start_agent_debug and not in start_agent.
			changePermission(egInstallDir + "/bin/start_agent_debug");
			
		} catch (Exception ex) {
		}
		
	}

	private void createNetFlowLogFolder() {
	
		String netFlowLogFolder = egInstallDir  + "NetFlow" +  fileSeparator + "logs";
		File netFlowLogFolderFile = new File(netFlowLogFolder);
		
		if ( !netFlowLogFolderFile.exists()) {
			boolean dirStatus = new File(netFlowLogFolder).mkdirs();
			writeToAgentAutoUpgradeLog("", "", "AutoCorrect and NetFlow/logs folder structure is created" + dirStatus);
			changePermissionForFolder(netFlowLogFolder);
			changePermissionForFolder(egInstallDir  + "NetFlow");
		}
		
	}
	
	private void createSysLogFolder() {
		
		String sysLogFolder = egInstallDir  + "syslog" +  fileSeparator + "logs";
		File sysLogFolderFile = new File(sysLogFolder);
		
		if ( !sysLogFolderFile.exists()) {
			boolean dirStatus = new File(sysLogFolder).mkdirs();
			writeToAgentAutoUpgradeLog("", "", "AutoCorrect and syslog/logs folder structure is created" + dirStatus);
			changePermissionForFolder(sysLogFolder);
			
		}
		
	}

	private boolean remove_eg_btm_unobfuscated_jar() {
		
		
		String unObfuscatedPath = egInstallDir + "lib" + fileSeparator + "btm" + fileSeparator + "eg_btm_unobfuscated.jar";
		
		try {
			
			File file = new File(unObfuscatedPath);
			if(file != null &&  file.exists()){
				file.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		unObfuscatedPath = egInstallDir + "/lib/apm/Java/default/eg_btm_unobfuscated.jar";
	
		
		try {
			
			File file = new File(unObfuscatedPath);
			if(file != null &&  file.exists()){
				file.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		return true;
		
	}
	
	/**
	 * Overwrites filePath with one line per string, encoded as UTF-8 and ended by the platform
	 * line separator. A null or empty list returns false and leaves the file untouched; a write
	 * error returns false after the file has already been truncated.
	 */
	public boolean store(String filePath, ArrayList tempDataList){
		OutputStreamWriter outputStream = null;
		BufferedWriter bufferedOutputStream = null;
		try{

		if(tempDataList == null || tempDataList.size() == 0) {
			return false;
		}
		
		outputStream = new OutputStreamWriter(new FileOutputStream(filePath),"UTF-8");
		bufferedOutputStream = new BufferedWriter(outputStream);
			for(int i = 0; i < tempDataList.size(); i++){
				String message = (String)tempDataList.get(i);
				bufferedOutputStream.write(message, 0, message.length());
				bufferedOutputStream.newLine();
			}
			
			if(bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads all non-empty lines using the platform default charset. It returns null when the file
	 * does not exist and an empty list when reading fails, so callers that test for null or size 0
	 * treat both cases as nothing to do.
	 */
	public ArrayList readFile(String filePath){
		ArrayList tempList = new ArrayList();
		
			InputStreamReader ipReader = null;
			BufferedReader bufferedReader = null;
			try{
				if(!(new File(filePath)).exists())
					return null;
				ipReader = new InputStreamReader (new FileInputStream (filePath)); //could be java.io.FileNotFoundException
				bufferedReader = new BufferedReader(ipReader);
				String line = bufferedReader.readLine();
			
				while (line != null) {
					if (line.equals("") || line.length() <= 0){					//if line is empty, continue
						line = bufferedReader.readLine();
						continue;
					}
					tempList.add(line);
					line = bufferedReader.readLine();
				}
				if(bufferedReader != null)
					bufferedReader.close();
				if(ipReader != null)
					ipReader.close();
				return tempList;
			}catch(Exception exe){
				exe.printStackTrace();
			}
		
		
		return new ArrayList();
	}
	
	/**
	 * Runs uname -p and reports "SPARC" or "AMD64". Output containing sparc in any case (for
	 * example "sparc") gives SPARC, and other output (for example "i386") gives AMD64. No output
	 * or any exception, including a null data list, gives SPARC.
	 */
	public String getOSInfo()
	{
		writeToAgentAutoUpgradeLog("","Here i m getting the OS information ","");
		ArrayList data = new ArrayList();
		boolean gotOutput = false;
		String  returnValue = "AMD64";
		String command = "/sbin/uname -p";
		
		
		String outString = "";
		
		try{
                   	data = egu.getExecOutputLines(command);
			if(data == null || data.size() < 2)	{
				  writeToAgentAutoUpgradeLog("","","Cannot run the executable :" + command);
			}
			// Element 0 of the result is taken as the list of output lines.
			ArrayList data_outList = (ArrayList)data.get(0);
			writeToAgentAutoUpgradeLog("","data ----  ",data+ "");
			writeToAgentAutoUpgradeLog("","data_outList ---  ",data_outList + "");
			if(data_outList != null && data_outList.size() > 0)
				gotOutput = true;
			
			if(gotOutput == false) {
 				returnValue = "SPARC";
				
			}
			else if(data_outList == null && data_outList.size() <= 0){
				
			}
			else{
				for(int i = 0 ; i < data_outList.size() ; i++){
				
					outString = (String)data_outList.get(i);
					outString = outString.trim();
					
					if(outString != null && outString.toUpperCase().indexOf("SPARC") > -1){
						returnValue = "SPARC";
						break;
					}
					else{
						returnValue = "AMD64";
					}
					
				}
			
			}
		}catch(Exception e){
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:getOSInfo()",e.toString());
			returnValue = "SPARC";
		}

		writeToAgentAutoUpgradeLog("","returnValue ---  ", returnValue + "");
		return returnValue;


	}

/**
 * Lists processes with ps -axww, using /usr/ucb/ps when present, filtered by grep, and sends kill
 * -9 to each line whose text after the first space contains procToKill.
 */
private void killOtherExecProcesses(String procToKill) {
		EgUtilities egu = EgUtilities.createInstance();
		// Get the list of matching processes
		ArrayList list = null;
		String command = "ps -axww | grep \"" + procToKill +"\"";
                 if((new File("/usr/ucb/ps")).exists()){
			command = "/usr/ucb/ps -axww | grep \"" + procToKill +"\"";
                }
	 	list = egu.getCommandOutputLines(command);
                writeToAgentAutoUpgradeLog("","",procToKill + "<- procname :executed command to kill process " + command);

		if(list != null && list.size() > 0) {
			for(int i = 0; i < list.size(); i++) {
				String line = (String)list.get(i);
				line = line.trim();
				String pidToKill = "";
				// After trimming, the pid is the text before the first space; a line with no space
				// leaves pidToKill empty.
				if (line != null && line.indexOf(" ") > 0) {
					pidToKill = line.substring(0,line.indexOf(" "));
				}
				//"201 SmbCopy $BLA" to "SmbCopy $BLA"
				String processName = line.substring(line.indexOf(" ") + 1);
				writeToAgentAutoUpgradeLog("","",pidToKill +" pid <--> processName " + processName);
				// The grep command line contains procToKill as well, so it can also appear in the
				// list and match.
				if (processName.indexOf(procToKill) >= 0) {
					command = "kill -9 " + pidToKill;
					egu.getExecOutputLines(command);
                         			writeToAgentAutoUpgradeLog("","",pidToKill +" pid <--> killed pid  " + pidToKill);

				}
			}
		}
	}


private void unpackAgentFile()
	{
		// The path joins egInstallDir and lib with an extra separator, which Unix resolves as one.
		String xFileName       = egInstallDir +fileSeparator+"lib"+fileSeparator+"eg_agent.jar.gz";
		String outFileName     = egInstallDir +fileSeparator+"lib"+fileSeparator+"eg_agent.jar";
		try {
			extractPack(xFileName, outFileName);
		} catch (Exception  e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:unpackJarFiles()",e.toString());
		
		}
		
	}

	private void unpackJarFiles(File theFile)
	{
		String xFileName = theFile.getPath();
		String outFileName = xFileName;
		// The output path is the input path minus ".gz"; a name without that suffix would be
		// passed as both input and output.
		if (xFileName != null && xFileName.endsWith(".gz"))
			outFileName = outFileName.substring(0,outFileName.length() - ".gz".length());
		try {
			System.out.println("inFile ______________"+xFileName);
			System.out.println("outfile ______________"+outFileName);
			
			extractPack(xFileName, outFileName);
		} catch (Exception  e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:unpackJarFiles()",e.toString());
		
		}
	}

	/**
	 * executeCommandAndWait only logs a failed unpack200, so the packed file is deleted whether or
	 * not the output was written.
	 */
	private void extractPack(String xFileName,String outFileName)throws Exception
	{
		File xFile        = new File(xFileName);
		// Runtime.exec splits on whitespace, so the double space adds no empty argument; unpack200
		// receives the input path and then the output path.
		executeCommandAndWait("unpack200 "+xFileName+"  "+outFileName);
		// delete the packed file
		xFile.delete();
		
	}	

	/**
	 * Runs the command directly, without a shell, and waits for it. A non-zero exit, an I/O error
	 * or an interruption is only logged, so the caller cannot tell failure from success.
	 */
	private void executeCommandAndWait(String command){
		
		Process p;
		try {
			p = Runtime.getRuntime().exec(command);
			p.waitFor();
			if (p.exitValue() != 0) {
				writeToAgentAutoUpgradeLog("","","Unable to execute the command " + command);
				return;
			}
		} catch (IOException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:executeCommand()",e.toString());
			return;
		} catch (InterruptedException e) {
			writeToAgentAutoUpgradeLog("ERROR","ega_sol_724_1I:executeCommand()",e.toString());
			return;
		}catch (Exception  exe) {
			writeToAgentAutoUpgradeLog("ERROR","ega_win2012_712_1I:executeCommand()",exe.toString());
			return;
		}
	}
	
	/**
	 * Starts the command through sh, so that its wildcards are expanded, and returns without
	 * waiting for it to finish.
	 */
	private void executeCommand(String command){
		try 
		{
                        Runtime r = Runtime.getRuntime();
			Process p = r.exec(new String[] { "sh", "-c", command });
			int extVal = 0;
			writeToAgentAutoUpgradeLog("INFO","exit value ",String.valueOf(extVal));
			if (extVal != 0)
			{
				writeToAgentAutoUpgradeLog("","","Unable to execute the command " + command);
				return;
			}
		}
		catch (IOException ie) 
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_lin_712_1I:executeCommand()",ie.toString());
			return;
		}
		catch (Exception e) 
		{
			writeToAgentAutoUpgradeLog("ERROR","ega_lin_712_1I:executeCommand()",e.toString());
			return;
		}
	}
	
	/**
	 * Creates an empty eg_counter.ini if it is missing and then loads it; on an I/O error it
	 * returns whatever was loaded, which may be empty.
	 */
	public Properties loadEgCounterIniFile() {
		Properties counterProperties = new Properties();
		FileInputStream fis = null;
		try{
			File counterFile = new File (egInstallDir+"agent"+fileSeparator+"/config/eg_counter.ini");
			if(!counterFile.exists()){
				counterFile.createNewFile();
			}
			fis = new FileInputStream(counterFile);
			if (fis != null){
				counterProperties.load(fis);
				fis.close();
				fis = null;
			}
		}catch(IOException ioe){
			if (fis != null) {
				try {
				   fis.close();
				}catch(Exception xfc) {}
				fis = null;
			}
		}
		return counterProperties;
		
	}
	/**
	 * Overwrites eg_counter.ini with exactly the properties passed in, so the caller must pass the
	 * full set, as loadEgCounterIniFile supplies it; errors are swallowed.
	 */
	public void storeEgCounterIniFile(Properties counterProperties){
		FileOutputStream fos= null;
		try{
			fos = new FileOutputStream (new File (egInstallDir+"agent"+fileSeparator+"/config/"+"eg_counter.ini"));
			if (fos != null){
				counterProperties.store(fos, null);
                fos.close();
				fos = null;
			}
		}catch(Exception e){
			if (fos != null) {
				try {
					fos.close();
				}catch(Exception xfc) {}
				fos = null;
			}
		}
	}		

}
