/*
 * Reads and writes the agent's nickname in the NICKNAME section of agent/config/eg_nick.ini under
 * the install directory. It also switches the manager-side specs, services and agent settings
 * between nickname and non-nickname use. main takes -get, -set name or -setMgrNick y|n, each
 * optionally followed by -dir path to override the install directory. The nick file path is
 * static, so the last constructor to set it decides which file setNick writes for every instance.
 */
import com.eg.EgAgentInfo;
import com.eg.EgServicesInfo;
import com.eg.EgSpecsInfo3;
import com.eg.IniFile;

import java.util.StringTokenizer;
import java.util.Vector;

public class EgNick extends com.eg.EgNick
{
	public static String nickFile="";
	public static String nickSection="NICKNAME";
	public IniFile nickFilePtr = null;

	public static void main(String[] args)
	{ // args can be -set desiredNick, -get, -setMgrNick y|n
		
		// -set and -setMgrNick read args[1] without a length check, so they need a value after the
		// flag.
		if(args == null) {
			return;
		}
		if(args.length > 0) {
			EgNick eg = null;
			if(args[0].equalsIgnoreCase("-set"))
			{
				eg = new EgNick(args);
				eg.setNick(args[1]);
			}
			else if(args[0].equalsIgnoreCase("-get"))
			{
				eg = new EgNick(args);
				System.out.println("Nickname for this agent is: "+eg.getNick());
			}
			else if(args[0].equalsIgnoreCase("-setMgrNick")) {
				// Any value starting with y or Y turns nicknames on; anything else turns them off.
				if(args[1].startsWith("y") || args[1].startsWith("Y"))
					eg = new EgNick(args,true);
				else
					eg = new EgNick(args,false);
			}
		}


	}

	public EgNick() {
		nickFile=EgInstallInfo.getInstallDir()+"/agent/config/eg_nick.ini";
		nickFilePtr = new IniFile(nickFile);
	}
	
	/**
	 * Only applies the manager setting; the nick file is not opened, so nickFilePtr stays null and
	 * this instance cannot be used for getNick or setNick(nick, true).
	 */
	public EgNick(String[] args, boolean useNicks) {
		if(args != null && args.length > 2 && (args[2].equalsIgnoreCase("-dir"))) {
			EgInstallInfo.setInstallDir(args[3]);
		}

		setUpMgrForNick(useNicks);
	}

	public EgNick(String[] args)
	{
		// -dir is recognised only as the third argument, and its path must follow as the fourth.
		if(args != null && args.length > 2 && (args[2].equalsIgnoreCase("-dir"))) {
			EgInstallInfo.setInstallDir(args[3]);
			nickFile=args[3]+"/agent/config/eg_nick.ini";
		}
		else {
			nickFile = EgInstallInfo.getInstallDir()+"/agent/config/eg_nick.ini";
		}
		nickFilePtr = new IniFile(nickFile);
	}

	/**
	 * Splits the stored value on ':' and collects each part plus its lower-case form without
	 * duplicates, cutting any part over 32 chars to its first 31. For "Web1:web2" the list is
	 * Web1, web1, web2, joined with EgInstallInfo.ipV6Sep. Returns null if no value is stored.
	 */
	public String getNick()
	{
		String value = nickFilePtr.getValue(nickSection,"Nick");
		Vector nicks = new Vector();
		if(value != null) {
			StringTokenizer st = new StringTokenizer(value,":");
			while(st.hasMoreTokens()) {
				String part = st.nextToken();
				if(part != null && part.length() > 32) {
					part = part.substring(0,31);
				}
				if(!nicks.contains(part))
					nicks.add(part);
				if(!nicks.contains(part.toLowerCase()))
					nicks.add(part.toLowerCase());
			}
		}

		for(int i=0; i<nicks.size(); i++) {
			String nick = (String)nicks.get(i);
			if(i==0) {
				value = nick;
			}
			else {
				value += EgInstallInfo.ipV6Sep+nick;
			}
		}
		return value;
	}

	/**
	 * Always stores lower case. The file is opened with the true flag for the update, then
	 * reopened the normal way after saving, so later getNick calls on this instance read the saved
	 * contents.
	 */
	public void setNick(String nick) {
		nick = nick.toLowerCase();
		nickFilePtr = new IniFile(nickFile, true);
		nickFilePtr.setValue(nickSection,"Nick",nick);

        nickFilePtr.saveFile();
		nickFilePtr = new IniFile(nickFile);
    }

	/**
	 * When additive is true, the nick is stored exactly as given, case kept; otherwise it goes
	 * through setNick, which lower-cases it.
	 */
	public void setNick(String nick, boolean additive) {
		if(additive) {
			nickFilePtr = new IniFile(nickFile, true);
			nickFilePtr.setValue(nickSection,"Nick",nick);

			nickFilePtr.saveFile();
			nickFilePtr = new IniFile(nickFile);
        }
		else {
			setNick(nick);
		}
    }

	/**
	 * All three manager-side settings are switched together, on or off, so they agree with one
	 * another.
	 */
	public static void setUpMgrForNick(boolean useNicks)
	{
		EgSpecsInfo3 specsInfo = new EgSpecsInfo3("manager");
		EgServicesInfo servicesInfo = new EgServicesInfo("manager");
		EgAgentInfo agentInfo = new EgAgentInfo("manager");

		if(useNicks) {
			specsInfo.useNicks();
			servicesInfo.setNick();
			agentInfo.setNick();
		}
		else {
			specsInfo.dontUseNicks();
			servicesInfo.unsetNick();
			agentInfo.unsetNick();
		}
	}
}
