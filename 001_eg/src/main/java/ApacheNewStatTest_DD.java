/*
 * Each public method here reads one list of strings from an ApacheNewStatTest, passes its
 * non-empty entries, trimmed, to addLine one by one, and then calls uploadResults with the
 * connection and description arguments. The eight methods follow the same steps and differ only in
 * which list field they read. A null or empty list makes a method return before any upload. An
 * exception from uploading is printed and logged to the error file, not rethrown, and the outcome
 * of a completed upload is kept in uploadStatus.
 */
import java.util.ArrayList;

/**
 * Class ApacheNewStatTest_DD
 * It extends the EgTest_DD Class
 */
public class ApacheNewStatTest_DD extends EgTest_DD {

    /**
     * Shared by all eight methods: each completed upload overwrites it, so it reflects the latest
     * call of any of them. It starts false and keeps its old value when a list is empty or
     * uploadResults throws.
     */
    boolean uploadStatus = false;

    /**
     * Passes the tag unchanged to the EgTest_DD constructor.
     */
    public ApacheNewStatTest_DD(String tag) {
        super(tag);
    }

	 /**
	  * Reads ddWaitConnectionList; the other seven methods repeat these steps on other lists.
	  */
	 public  void waitConn_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 // A null test, or one that is not an ApacheNewStatTest, throws here, outside the try
		 // block, so the caller gets the exception.
		 list =  ((ApacheNewStatTest) test).ddWaitConnectionList;
		 String line  = "";

		 // A null or empty list returns at once, so nothing reaches addLine or uploadResults and
		 // uploadStatus is untouched.
		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 // Null and zero-length entries are skipped, but whitespace-only ones pass this
				 // check: "  a " reaches addLine as "a", while "   " reaches it as an empty
				 // string.
				 if(line!=null && line.length() !=0) {
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 // Runs after every entry of the list has gone through addLine; uid is the one
			 // argument not passed on.
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

	 /**
	  * Same steps as waitConn_dd, reading ddStartUpList.
	  */
	 public  void startUp_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 list =  ((ApacheNewStatTest) test).ddStartUpList;
		 String line  = "";

		 // An empty list skips the upload, as in waitConn_dd.
		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 if(line!=null && line.length() !=0) {
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

	 /**
	  * Same steps as waitConn_dd, reading ddReadRequestList.
	  */
	 public  void readRequest_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 list =  ((ApacheNewStatTest) test).ddReadRequestList;
		 String line  = "";

		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 // Entries are trimmed before addLine, so a whitespace-only entry arrives as an
				 // empty string.
				 if(line!=null && line.length() !=0) {
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

	 /**
	  * Same steps as waitConn_dd, reading ddSendReplyList.
	  */
	 public  void sendReply_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 list =  ((ApacheNewStatTest) test).ddSendReplyList;
		 String line  = "";

		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 if(line!=null && line.length() !=0) {
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 // A failed upload (false) and a successful one both return right after this
			 // assignment.
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

	 /**
	  * Same steps as waitConn_dd, reading ddKeepAliveList.
	  */
	 public  void keepAlive_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 list =  ((ApacheNewStatTest) test).ddKeepAliveList;
		 String line  = "";

		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 if(line!=null && line.length() !=0) {
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 // The stack trace goes to standard error; logToErrorFile receives a fixed message
			 // that does not include the exception text.
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

	 /**
	  * Same steps as waitConn_dd, reading ddDnsLookupList.
	  */
	 public  void dnsLookup_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 list =  ((ApacheNewStatTest) test).ddDnsLookupList;
		 String line  = "";

		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 if(line!=null && line.length() !=0) {
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 // As in the other methods, the result overwrites uploadStatus and replaces the value
			 // from any earlier method.
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

	 /**
	  * Same steps as waitConn_dd, reading ddLoggingList.
	  */
	 public  void logging_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 list =  ((ApacheNewStatTest) test).ddLoggingList;
		 String line  = "";

		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 if(line!=null && line.length() !=0) {
					 // Entries are cast to String, so a list element of any other type throws
					 // ClassCastException here, outside the try block.
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

	 /**
	  * Same steps as waitConn_dd, reading ddGraceFinishList.
	  */
	 public  void graceFinish_dd(String adapterClassName,String pkg, String uid, String pwd, String dsn, String ns, String heading, String description, String nameRest, String classTest, EgTest test){
		 ArrayList list = null;
		 // The cast throws for a test that is not an ApacheNewStatTest, before anything is added
		 // or uploaded.
		 list =  ((ApacheNewStatTest) test).ddGraceFinishList;
		 String line  = "";

		 if(list!=null && list.size() != 0) {
			 int arrayLen = list.size();
			 for(int index = 0;index < arrayLen; index++) {
				 line = (String) list.get(index);
				 if(line!=null && line.length() !=0) {
					 addLine(line.trim());
				 }
			 }
		 } else {
			 return;
		 }

		 try{
			 uploadStatus = uploadResults(adapterClassName, pkg, pwd, dsn, ns, heading, description, nameRest, classTest);
			 if(uploadStatus){
				 return;
			 }
			 else{
				 return;
			 }
		 }
		 catch(Exception ex){
			 // Errors are handled here like in the other seven methods, so this method also
			 // returns normally after a failed upload.
			 ex.printStackTrace();
			 logToErrorFile("Error", "Exception while uploading [ADRepHealthTest_DD]");
			 return;
		 }
	}

}
