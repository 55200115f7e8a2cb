/*
 * Checks whether an OpenEdge database can be reached and queried with the supplied credentials,
 * and turns the outcome into display messages. The constructor parses 'key:value' arguments into
 * fields and then calls validate, so the results exist once construction returns. validate tries a
 * JDBC connection through checkProgressDbConnectivity, which in turn probes SELECT access on a
 * fixed set of PUB system tables. Both methods record failures in the shared fields
 * isConnectivityOk, isUserPrevilegeDenied, previlegeDeniedTables, validationErrorMsg and
 * validationErrorMap. validate reads those fields, plus the base class's IP and port reachability
 * checks, to build 'Label$#$Value' strings that getValidationMsgs returns.
 */
import com.eg.IPV6Helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class ProgressDbValidator extends EgServerValidator{
	
	public String reportingName="";
	public String test="";
	public String host="";
	public String port="";
	public String user="";
	public String password="";
	public String domain="";
	public String isAgentLess="";
	public String alMode="";
	public String alUser="";
	public String alPassword = "";
	/**
	 * Starts true and is only ever set to false, on any connection, statement or privilege
	 * failure; checkProgressDbConnectivity returns it.
	 */
	public boolean isConnectivityOk = true;
	public boolean isExternalTest = false;
	public boolean meAgentLess=false;
	private String ssl="false"; 
	private String dbName = "";
	public String validationErrorMsg = "";
	public ArrayList validationMsgs=null;
	public Hashtable validationErrorMap = new Hashtable();
	/**
	 * Set when a table probe fails; previlegeDeniedTables keeps the failing tables in probe order
	 * for validate's message.
	 */
	private boolean isUserPrevilegeDenied=false;
	private ArrayList previlegeDeniedTables = new ArrayList();
	
	public ProgressDbValidator( String[] runtimeInfo,Boolean isExternalTest ){
		super(runtimeInfo);
		if(runtimeInfo!=null && runtimeInfo.length>0){
		  for(int i=0;i<runtimeInfo.length;i++){
			String confStr = runtimeInfo[i];
			// Each entry must contain a colon, or substring throws. The key is trimmed and matched
			// case-insensitively, while the value keeps everything after the first colon
			// untrimmed, so '-host:fe80::1' gives host 'fe80::1'. Unknown keys are ignored, and a
			// repeated key keeps its last value.
			String key = confStr.substring(0,confStr.indexOf(":"));
			String val = confStr.substring(confStr.indexOf(":")+1);
			String keyName = key.trim();
			if(keyName!=null && keyName.equalsIgnoreCase("-host")){
                this.host = val; 
            }else if(keyName!=null && keyName.equalsIgnoreCase("-port")){
                this.port = val;
            }else if(keyName!=null && keyName.equalsIgnoreCase("-database_name")){
                 this.dbName = val;
            }else if(keyName!=null && keyName.equalsIgnoreCase("-rptname")){
                 this.reportingName = val;
            }else if(keyName!=null && keyName.equalsIgnoreCase("-test")){
                this.test = val;
            } else if(keyName!=null && keyName.equalsIgnoreCase("-username")){
                this.user = val;
            } else if(keyName!=null && keyName.equalsIgnoreCase("-password")){
                // The decrypted text is cut at the first '~EG~' marker, if there is one; only the
                // part before it becomes the password.
                String decMsg = EgCrypt.decrypt(val);
                if(decMsg.indexOf("~EG~") != -1){
                    decMsg = decMsg.substring(0, decMsg.indexOf("~EG~"));
                }
                this.password = decMsg;
            } else if(keyName!=null && keyName.equalsIgnoreCase("-agentless")){
                this.isAgentLess = val;
                // Only 'y', in either case, enables agentless mode; any other value is replaced by
                // the string 'false'.
                if(this.isAgentLess!=null && this.isAgentLess.equalsIgnoreCase("y")){
                  this.meAgentLess = true;
                } else {
                  this.isAgentLess = "false";
                }
            } else if(keyName!=null && keyName.equalsIgnoreCase("-almode")){
                this.alMode = val;
            } else if(keyName!=null && keyName.equalsIgnoreCase("-aluser")){
                this.alUser = val;
            } else if(keyName!=null && keyName.equalsIgnoreCase("-alpassword")){
                String decMsg = EgCrypt.decrypt(val);
                if(decMsg.indexOf("~EG~") != -1){
                    decMsg = decMsg.substring(0, decMsg.indexOf("~EG~"));
                }                
                this.alPassword = decMsg;
            } else if(keyName!=null && keyName.equalsIgnoreCase("-ssl")){
            	
            	this.ssl = val;
            }
                 
         }
		}
		validationMsgs = new ArrayList();
		// Validation runs during construction; validationMsgs has to exist first because validate
		// appends to it.
		validate();

	}
	public void validate(){
		
		try{
			// Failures are classified in order: unreachable host, then unreachable port, then,
			// with both reachable, the database's own error text taken from validationErrorMap.
			if(!checkProgressDbConnectivity()){
				if(!isIPReachable()){
			    	validationMsgs.add("Progress Database Server Connectivity$#$Failed");
			    	validationMsgs.add("Host IP/Name$#$Host IP/Name  '"+host+"' is invalid or Host IP/Name is unreachable");
			    	validationMsgs.add("Port$#$NA");
			    }else if(!isPortReachable()){
			    	validationMsgs.add("Progress Database Connectivity$#$Failed");
			    	validationMsgs.add("Host IP/Name$#$OK");
			    	validationMsgs.add("Port$#$Port settings is incorrect");
				}else{ 
					String reason = "";
					reason=(String)validationErrorMap.get("Progressdb_Connectivity");					
					
					// With tables A and B denied, the reason gains ' due to : [ ... ]' plus '
					// (1).A, (2).B', numbered from 1 with a comma between entries.
					if(isUserPrevilegeDenied){
						StringBuffer reasonBf =new StringBuffer(reason);
						int size=previlegeDeniedTables.size();
						reasonBf.append(" due to : [ \"User '"+this.user+"' doesn't have SELECT permission to the following tables:\" ]");
						for(int r=0;r<size;r++){
							String permissionDeniedTable=(String)previlegeDeniedTables.get(r);		
							reasonBf.append( " ("+ (r+1) + ")."+ permissionDeniedTable);
							if(r+1 != size){
								reasonBf.append(",");
							}					
						}
						reason=reasonBf.toString();
						System.out.println("TESTING ::"+reason);
						validationMsgs.add("Progress Database Server Connectivity$#$OK");
					    validationMsgs.add("Host IP/Name$#$OK");
					    validationMsgs.add("Port$#$OK");
				    	validationMsgs.add("Privilege Validation$#$"+reason);
					}else{
						validationMsgs.add("Progress Database Server Connectivity$#$"+reason);
				    	validationMsgs.add("Host IP/Name$#$OK");
				    	validationMsgs.add("Port$#$OK");
					}		
					
				}
				
			}else{						
				validationMsgs.add("Progress Database Connectivity$#$OK");
				validationMsgs.add("Host IP/Name$#$OK");
		    	validationMsgs.add("Port$#$OK");
		    	validationMsgs.add("Privilege Validation$#$OK");
			}			

		} catch(Exception e) {
			e.printStackTrace();
		}
			
	}
	
	public boolean checkProgressDbConnectivity(){
		
		int sqlErrorCode=0;
		String connectionMsg="";
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String driverName = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
		String connectionString = "";
		
		try{
			// The host field itself is replaced by the helper's normalised address, which the
			// unreachable-host message later shows.
			host = com.eg.IPV6Helper.getValidIPAddress(host);
			connectionString = "jdbc:datadirect:openedge://" + host + ":" + port + ";databaseName=" + dbName;
			Class.forName(driverName);            
            con = DriverManager.getConnection(connectionString, user, password);

			if(con!=null){
				// The privilege probe runs only on a live connection and closes it itself; the
				// close in finally below then sees a closed connection, and closeConnnection
				// swallows any error from that.
				checkProgressDBUserprivilege(con);
			}
		}catch(SQLException sql){
			sql.printStackTrace();
			sqlErrorCode=sql.getErrorCode();
			connectionMsg=sql.getMessage();
			isConnectivityOk = false;
			boolean isAccessAuthenticationFailedException=false;
			String exMsg="";

			// Two error codes get fixed readable messages, -20228 for an authorization failure and
			// -20109 for an invalid database name; every other SQL error falls back to text cut
			// from the stack trace.
			if(sqlErrorCode==-20228){
				isAccessAuthenticationFailedException=true;
				connectionMsg="Access denied Authorization failed";
			}else if(sqlErrorCode==-20109){
				isAccessAuthenticationFailedException=true;
				connectionMsg = "Remote Database Name '"+dbName+"' is not valid";
			}

			if(isAccessAuthenticationFailedException){
				exMsg=connectionMsg.trim();
			}else	{
				String strace = getStackTraceAsString(sql);
				// Keeps the text after '[OpenEdge]' up to and including the first ')': the +9
				// skips 'OpenEdge]', so '...[OpenEdge]Bad thing (7)...' becomes 'Bad thing (7)'.
				// With no ')' the result is empty, and a trace that starts with the tag is kept
				// whole.
				if(strace!=null && strace.indexOf("[OpenEdge]") > 0){
					String tempOLog = strace.substring(strace.indexOf("OpenEdge]")+9, strace.length());
					int indxParath = tempOLog.indexOf(")");
					tempOLog = tempOLog.substring(0, indxParath+1);
					strace = tempOLog;
				}
				exMsg = strace;
			}
			validationErrorMsg = exMsg;
			
			// validate reads this key when host and port are reachable but the check failed.
			validationErrorMap.put("Progressdb_Connectivity",this.validationErrorMsg);	        

		}catch(Exception e){
			e.printStackTrace();
			isConnectivityOk = false;
			// Non-SQL failures, such as a driver class that cannot be loaded, store the exception
			// text instead.
			validationErrorMap.put("Progressdb_Connectivity", e.toString());
		}finally{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnnection(con);
		
		}
		
		return isConnectivityOk;		
	}
	
	private void checkProgressDBUserprivilege(Connection con){
		Statement stmt = null;
		ResultSet rs = null;
		int sqlErrorCode=0;
		String connectionMsg="";
		// once set by an authorization failure it stays set for the remaining tables
		boolean isAccessAuthenticationFailedException=false;
		try{
			ArrayList tableList = new ArrayList();
			// SELECT is probed on each of these 22 tables; any failure marks both connectivity and
			// privilege as failed.
			tableList.add("PUB.\"_ActAILog\"");
			tableList.add("PUB.\"_ActBILog\"");
			tableList.add("PUB.\"_ActIOFile\"");
			tableList.add("PUB.\"_ActIndex\"");
			tableList.add("PUB.\"_ActServer\"");
			tableList.add("PUB.\"_Actbuffer\"");
			tableList.add("PUB.\"_Area\"");
			tableList.add("PUB.\"_AreaStatus\"");
			tableList.add("PUB.\"_BuffStatus\"");
			tableList.add("PUB.\"_Connect\"");
			tableList.add("PUB.\"_Latch\"");
			tableList.add("PUB.\"_LockReq\"");
			tableList.add("PUB.\"_UserIO\"");
			tableList.add("PUB.\"_UserLock\"");
			tableList.add("PUB.\"_Logging\"");
			tableList.add("PUB.\"_File\"");
			tableList.add("PUB.\"_Trans\"");
			tableList.add("PUB.\"_ActOther\"");
			tableList.add("PUB.\"_Index\"");
			tableList.add("PUB.\"_IndexStat\"");
			tableList.add("PUB.\"_TableStat\"");
			tableList.add("PUB.\"_DbStatus\"");
			System.out.println("ProgressDbValidator:: tableList::"+tableList);
			String testTable="";
			try{
				// If no statement can be created, the error is stored, the connection is closed
				// and all probes are skipped; the finally block still runs its closes.
				stmt = con.createStatement();  
			}catch(Exception ex){
				String strace = getStackTraceAsString(ex);
				if(strace!=null && strace.indexOf("[OpenEdge]") > 0){
					String tempOLog = strace.substring(strace.indexOf("OpenEdge]")+9, strace.length());
					int indxParath = tempOLog.indexOf(")");
					tempOLog = tempOLog.substring(0, indxParath+1);
					strace = tempOLog;
				}
				validationErrorMsg = strace;
				validationErrorMap.put("Progressdb_Connectivity",this.validationErrorMsg);
				closeConnnection(con);
				isConnectivityOk =false;
				return;
			}
			for(int tl=0;tl<tableList.size();tl++){
				try{
				testTable=(String)tableList.get(tl);
				// 'top 1' limits each probe to at most one row; only whether the query throws
				// matters.
				String testQuery="select top 1 * from "+testTable;
				rs=stmt.executeQuery(testQuery);
				}catch(SQLException sql){
					sql.printStackTrace();
				sqlErrorCode=sql.getErrorCode();
				connectionMsg=sql.getMessage();
				isConnectivityOk = false;
				// Any SQL error here counts as a privilege denial, and the table is recorded.
				isUserPrevilegeDenied=true;
				
				System.out.println("ProgressDbValidator -->> Exception while checking permission for table::"+testTable+"errorCode:"+sqlErrorCode+":messageForErrorCode:"+connectionMsg);
				
				String exMsg="";

				// After a -20228, later failures in this loop report their raw driver message
				// instead of trace text.
				if(sqlErrorCode==-20228){
					isAccessAuthenticationFailedException=true;
					connectionMsg="Access denied Authorization failed";
				}

				if(isAccessAuthenticationFailedException){
					exMsg=connectionMsg.trim();
				}else	{
					String strace = getStackTraceAsString(sql);
					if(strace!=null && strace.indexOf("[OpenEdge]") > 0){
						String tempOLog = strace.substring(strace.indexOf("OpenEdge]")+9, strace.length());
						int indxParath = tempOLog.indexOf(")");
						tempOLog = tempOLog.substring(0, indxParath+1);
						strace = tempOLog;
					}
					exMsg = strace;
				}
				validationErrorMsg = exMsg;
				
				validationErrorMap.put("Progressdb_Connectivity",this.validationErrorMsg);
				previlegeDeniedTables.add(testTable);
				}
			}
			closeResultSet(rs);	
			
			// These two tables follow different rules: only -20228 fails the check, -210083 is not
			// counted as a denial, and any other error goes into the message and the table list
			// without changing isConnectivityOk or isUserPrevilegeDenied.
			ArrayList priPubList=new ArrayList();
			priPubList.add("PUB.\"_DbParams\"");
			priPubList.add("PUB.\"_Startup\"");
			for(int tl=0;tl<priPubList.size();tl++){
				try{
				testTable=(String)priPubList.get(tl);
				String testQuery="select top 1 * from "+testTable;
				rs=stmt.executeQuery(testQuery);
				}catch(SQLException sql){
				sqlErrorCode=sql.getErrorCode();
				connectionMsg=sql.getMessage();
				System.out.println("ProgressDbValidator -->> Exception while checking permission for table::"+testTable+"errorCode:"+sqlErrorCode+":messageForErrorCode:"+connectionMsg);
				boolean isSkipThisRecord=false;

				if(sqlErrorCode==-20228){
					sql.printStackTrace();
					isConnectivityOk = false;
					isUserPrevilegeDenied=true;
					isAccessAuthenticationFailedException=true;
					connectionMsg="Access denied Authorization failed";
				}	
				else if(sqlErrorCode==-210083){
					isAccessAuthenticationFailedException=true;
					isSkipThisRecord =true;
				}


				if(isAccessAuthenticationFailedException){
					// A skipped -210083 leaves validationErrorMsg unchanged, though the map entry
					// is still rewritten with it.
					if(!isSkipThisRecord){
						validationErrorMsg=connectionMsg.trim();
					}
				}else	{
					String strace = getStackTraceAsString(sql);
					if(strace!=null && strace.indexOf("[OpenEdge]") > 0){
						String tempOLog = strace.substring(strace.indexOf("OpenEdge]")+9, strace.length());
						int indxParath = tempOLog.indexOf(")");
						tempOLog = tempOLog.substring(0, indxParath+1);
						strace = tempOLog;
					}
					validationErrorMsg = strace;
				}
				
				validationErrorMap.put("Progressdb_Connectivity",this.validationErrorMsg);
				if(!isSkipThisRecord){
					previlegeDeniedTables.add(testTable);
				}
			  }
			}

		}catch(Exception ex){
			ex.printStackTrace();
			connectionMsg=ex.getMessage();
			// Any other exception marks connectivity failed and stores the trimmed trace text in
			// validationErrorMsg.
			isConnectivityOk =false;
			String strace = getStackTraceAsString(ex);
			if(strace!=null && strace.indexOf("[OpenEdge]") > 0){
				String tempOLog = strace.substring(strace.indexOf("OpenEdge]")+9, strace.length());
				int indxParath = tempOLog.indexOf(")");
				tempOLog = tempOLog.substring(0, indxParath+1);
				strace = tempOLog;
			}
			validationErrorMsg = strace;
		}finally{
			// Runs on every path, including the early return after a failed createStatement.
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnnection(con);
		}
	}
	
	public ArrayList getValidationMsgs() {
		// Returns the list filled during construction.
		System.out.println("########getting Validation Hashtable---->"+this.validationMsgs);
		return this.validationMsgs;
	}
	
    /**
     * These close helpers skip null and swallow any exception, so they can be called on resources
     * that were never opened or are already closed.
     */
    public void closeConnnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
        }
    }
    
    public void closeStatement(Statement st) {
        try {
            if (st != null) {
                st.close();
            }
         } catch (Exception e) {
         }
    }

    public void closeResultSet(ResultSet rs) {
        try {
             if (rs != null) {
                 rs.close();
             }
         } catch (Exception e) {
         }
    }
	public static void main(String args[]){
		
	}	
}
