/*
 * Reads listener lines from a server's config/server.xml and config/ssl.xml, turns each into a
 * security#ip:port entry, and writes all entries, one per line, to an info file in the server
 * root's logs directory. main checks the arguments and handles each file that exists in turn. For
 * each, readConfigFile resets the per-file lists and collects lines starting with <LS, then
 * getConfigInfo turns them into entries appended to finalList. writeData runs last and writes
 * every entry gathered from both files.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class IplanetConfig {

  public static void main(String[] args) {
    
    String parameter = null;
    // At least two arguments are needed; the first must be -serverRoot in any letter case and the
    // second must name an existing path.
    if(args.length >= 2){
      parameter = args[0];
    }else{
      System.out.println("Usage: java IplanetConfig -serverRoot <server root directory> ");
      return;
    }
    if(parameter.equalsIgnoreCase("-serverRoot")){
      if(!new File(args[1]).exists() ){
        System.out.println(" Server root directory \""+args[1] +"\" does not exist " +
            "Please Enter a valid directory ");
        return;
      }
    String proDirectory = args[1];
    // A trailing slash is ensured so the config and logs paths can be built by simple
    // concatenation.
    if(!proDirectory.endsWith("/")){
      proDirectory += "/";
    }    
    String serverXmlPath = proDirectory +"config/server.xml";
    String sslXmlPath = proDirectory +"config/ssl.xml";
    
    IplanetConfig config = new IplanetConfig();
    config.serverRoot = proDirectory;
    if(new File(serverXmlPath).exists()){
      config.readConfigFile(serverXmlPath); 
      config.getConfigInfo();
    }
    if(new File(sslXmlPath).exists()){
      config.readConfigFile(sslXmlPath); 
      config.getConfigInfo();
    }
    config.writeData();
    }else{
      System.out.println("Usage: java IplanetConfig -serverRoot <server root directory> ");
    }
  }
  
  String serverRoot = null;
  InputStream in = null;
  Vector servers = null;
  ArrayList ips =  null;
  ArrayList ports = null;
  ArrayList security =  null;
  /**
   * finalList is created once, while ips, ports and security are replaced on each readConfigFile
   * call, so entries from both files accumulate only here.
   */
  ArrayList finalList = new ArrayList();

  public IplanetConfig() {
  }
  public void getConfigInfo(){
    if(servers!=null && servers.size()>0){
      for(int i=0;i<servers.size();i++){
         boolean ipExists = false;
         boolean securityExists = false;
         boolean portExists = false;
         
         String serverString = ((String)servers.get(i)).toLowerCase();
         // The line is lowercased and split on whitespace, so each attribute arrives as a token
         // such as port="80"; splitting that token on the double quote gives port= and then the
         // value 80.
         StringTokenizer st = new StringTokenizer(serverString);
         int counts = st.countTokens();
         for(int j=0;j<counts;j++){
           String lineStr = st.nextToken();
           // bindingip needs its own test because it does not start with ip.
           if(lineStr.startsWith("ip")||lineStr.startsWith("bindingip") ){
             StringTokenizer sst = new StringTokenizer(lineStr,"\"");
             sst.nextToken();
             ips.add(sst.nextToken());
             ipExists = true;
           }
           if(lineStr.startsWith("port")){
             StringTokenizer sst = new StringTokenizer(lineStr,"\"");
             sst.nextToken();
             ports.add(sst.nextToken());
             portExists = true;
           }
           if(lineStr.startsWith("security")){
             StringTokenizer sst = new StringTokenizer(lineStr,"\"");
             sst.nextToken();
             security.add(sst.nextToken());
             securityExists = true;
           }
         }//for ends 
         // Defaults are added only when a port exists, and a line without a port adds nothing.
         // This keeps ips, ports and security aligned by index.
         if(portExists){
           if(!ipExists){
             ips.add("any");
           }
           if(!securityExists){
             security.add("off");
           }
         }else{
           if(ipExists) ips.remove(ips.size()-1);
           if(securityExists) security.remove(security.size()-1);
         }
       }
      for(int i=0;i<ips.size();i++){
        String ip = (String)ips.get(i);
        String port = (String)ports.get(i);
        String sec = (String)security.get(i);
        // Wildcard addresses become *, so the line <LS id="ls1" port="80" security="off"> gets the
        // default ip any and produces off#*:80.
        if(ip.equalsIgnoreCase("any") || ip.equalsIgnoreCase("inaddr_any") ||ip.equals("0.0.0.0")){
          ip="*";
        }
        String value = sec+"#"+ip +":"+port;
        finalList.add(value);
      }
    }else{
        // A file without listener lines adds nothing to finalList.
        System.out.println("No IpAddresses assigned for this server");
    }
 
  }
  void writeData(){
        String agentInputFileString = serverRoot+"logs/.egurkha_info";
        File agentInputFile = new File(agentInputFileString);
        // Any existing file is deleted and recreated, so the output holds only this run's entries.
        if(agentInputFile.exists()){
           agentInputFile.delete();
        }
        try{
           agentInputFile.createNewFile();
        }catch(Exception e){
        	System.out.println(" File : "+agentInputFileString + " cannot be created ");
        }

        BufferedWriter bw = null;
        try{
           bw = new BufferedWriter(new FileWriter(agentInputFileString));
        }catch(Exception e){
        	 System.out.println(agentInputFileString + " cannot be found");
        }

        // Errors while writing or closing are caught and ignored.
        for(int i=0;i<finalList.size();i++){
        	    String newLine = (String)finalList.get(i);
  		          try{
        		      bw.write(newLine,0,newLine.length());
        		      bw.newLine();
        	    }catch(Exception e){
  		      }
        }
        try{
        	bw.close();
        }catch(Exception e){
        }
  }
  
  
  public void readConfigFile(String serverXml) {
    servers = new Vector();
    ips =  new ArrayList();
    ports = new ArrayList();
    security =  new ArrayList();
    
    FileInputStream in = null;
    BufferedReader br = null;
    try {
      in = new FileInputStream(serverXml);
      br = new BufferedReader(new InputStreamReader(in));
      String line = null;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        // Only lines that start with <LS after trimming are kept, so a listener's attributes must
        // sit on that same line to be read.
        if (line.startsWith("<LS")) {
          servers.add(line);
        }
      }
      br.close();
      in.close();
    } catch (Exception ex) {
    }
  }

}
