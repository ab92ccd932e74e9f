/*
 * Manages stored connection settings that are filed under an access key, either in one shot
 * through a command option or through an interactive prompt. mainNoExit resets the static fields
 * and parses the options into them, then requires a key of at least 8 characters and loads the
 * stored settings through AccParams. Any setting not given as an option is then filled from the
 * stored values, and the command or the input loop runs. Interactive lines go through processCMD
 * to getParamsFromCMDInput, which edits both the fields and m_params. The "set" command checks and
 * saves those values, and "clear" deletes them. The process exit code is whatever m_retCode holds
 * at the end.
 */
package com.sap.sdb.syncMan.acc;

import com.sap.sdb.programmargs.AccParams;
import com.sap.sdb.programmargs.PasswordPrompt;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.SyncManTokenizer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Every field and method is static, so one set of fields is shared by all calls in a VM. This is
 * why mainNoExit resets them all at its start.
 */
public class SyncManACC {
 
   /**
    * The long option names are matched exactly and are case-sensitive. The parsers also accept the
    * short aliases -n, -d, -A, -u and -c as literals. Every value-taking option reads the single
    * argument that follows it.
    */
   private static final String	DB_HOST 		= "-database_host";
   private static final String	DB_NAME 		= "-database_name";
   private static final String	USER			= "-user";
   private static final String	PASSWORD		= "-password";
   private static final String	ACCESS_KEY 		= "-access_key";
   private static final String	DB_ENCRYPTION	= "-database_encryption";
   private static final String	MSG_ENCRYPTION	= "-msgserver_encryption";
   private static final String	MSG_SERVER		= "-msgserver_host";
   private static final String	JNDI_SERVER		= "-jndiserver_host"; 
   private static final String	MSG_SERVER_PORT	= "-msgserver_port";  
   private static final String	JNDI_SERVER_PORT= "-jndiserver_port";   
   private static final String	MSG_SERVER_ADMIN_PORT = "-msgserver_admin_port";
   private static final String	MSG_SERVER_PASSWORD = "-msgserver_password";
   private static final String	COMMAND 		= "-command";
   private static final String	SYNC_SERVICE_ADMIN_PORT 	= "-sync_admin_port";
   private static final String	SECURITY_PROVIDER 			= "-security_provider";
   
   /**
    * On the command line any of these prints the help and returns 0 at once, so the rest of the
    * arguments are not parsed and no access key is needed.
    */
   private static final String 	HELP1   		= "-help";
   private static final String 	HELP2   		= "-h";
   private static final String 	HELP3   		= "-?";
   
   /**
    * These are the words accepted after -command or -c. They are compared case-insensitively in
    * getParamsFromCMDInput.
    */
   private static final String 	CMD_LIST 		= "list";
   private static final String	CMD_CLEAR 		= "clear";
   private static final String	CMD_SET  		= "set";
   private static final String	CMD_EXISTS 		= "exists";
   
   
   /**
    * These words are compared case-insensitively against the whole input line. readCMDInput checks
    * the quit words on the trimmed line, while processCMD compares the line exactly as given.
    */
   private static final String	CMD_HELP1		= "help"; 
   private static final String 	CMD_HELP2 		= "h";
   private static final String 	CMD_HELP3 		= "?";
   private static final String	CMD_QUIT1 		= "quit";
   private static final String	CMD_QUIT2 		= "bye";
   private static final String	CMD_QUIT3		= "exit";  

   /**
    * 0 means success, or that the key exists. 1 is set by "exists" and "list" when the key is not
    * stored. -1 covers parse, load and command errors. main passes the result to System.exit.
    */
   private static final int		RETCODE_NOERR_TRUE  = 0;
   private static final int		RETCODE_NOERR_FALSE = 1;
   private static final int		RETCODE_ERR         = -1;
   
   
   /**
    * Each field is null until its option is parsed, stored values are copied in, or an interactive
    * line sets it.
    */
   private static String m_Access_Key     		= null;
   private static String m_host           		= null;
   private static String m_database       		= null;
   private static String m_user           		= null;
   private static String m_password       		= null;
   private static String m_db_ssl         		= null;
   private static String m_ms_password    		= null;
   private static String m_msg_server     		= null;
   private static String m_jndi_server    		= null;
   private static String m_ms_admin_port  		= null;
   private static String m_ms_msg_port    		= null;
   private static String m_ms_jndi_port   		= null;
   private static String m_ms_ssl         		= null;
   private static String m_security_provider    = null;
   private static String m_sync_admin_port      = null;
   
   /**
    * Each flag becomes true only when its option is parsed by mainNoExit.
    * getAccessParamsWithCmdLinePrior uses the flags so stored values never overwrite values given
    * on the command line. The access key and the security provider have no flag.
    */
   private static boolean m_host_exits          = false;
   private static boolean m_database_exits      = false;
   private static boolean m_user_exits          = false;
   private static boolean m_password_exits      = false;
   private static boolean m_db_ssl_exits        = false;
   private static boolean m_ms_password_exits   = false;
   private static boolean m_msg_server_exits    = false;
   private static boolean m_jndi_server_exits   = false;
   private static boolean m_ms_admin_port_exits = false;
   private static boolean m_ms_msg_port_exits   = false;
   private static boolean m_ms_jndi_port_exits  = false;
   private static boolean m_ms_ssl_exits        = false;
   private static boolean m_sync_admin_port_exits = false;

   
   /**
    * When set on the command line this holds the option and its word together, for example
    * "-command list". Interactive handling then overwrites it with the bare word only.
    */
   private static String m_cmd			  = null;
   
   /**
    * This starts at 0 after the reset. Later commands can overwrite it in either direction; for
    * example, "exists" sets 0 after an earlier error had set -1.
    */
   private static int    m_retCode;
   
   
   /**
    * This is created only after the key check passes. Every interactive handler dereferences it.
    */
   private static	AccParams	m_params	  = null;
   
   /**
    * Thrown while parsing when a user or password is given twice. mainNoExit prints only its
    * message and returns -1.
    */
   private static final class SyncManACCException extends Exception{
		SyncManACCException(String msg){
			super(msg);
		}
	}   
   
   
	/**
	 * Private constructor, not called
	 */
   private SyncManACC() {
	}
		
   
   /**
     * Runs SyncManACC without exiting the VM.
     * @param args command line arguments
     * @return the exit code
     */
  public static int mainNoExit(String[] args) {
	  
	  // The resets are needed because the static fields keep the values from any earlier call in
	  // the same VM.
	  m_Access_Key     		= null;
	  m_host           		= null;
	  m_database       		= null;
	  m_user           		= null;
	  m_password       		= null;
	  m_db_ssl         		= null;
	  m_ms_password    		= null;
	  m_msg_server     		= null;
	  m_jndi_server    		= null;
	  m_ms_admin_port  		= null;
	  m_ms_msg_port    		= null;
	  m_ms_jndi_port   		= null;
	  m_ms_ssl         		= null;
	  m_security_provider   		= null;
	  m_sync_admin_port    	= null;  
	  
	  m_host_exits  			= false;
	  m_database_exits  		= false;
	  m_user_exits  			= false;
	  m_password_exits 		= false;
	  m_db_ssl_exits   		= false;
	  m_ms_password_exits 	= false;
	  m_msg_server_exits 		= false;
	  m_jndi_server_exits 	= false;
	  m_ms_admin_port_exits 	= false;
	  m_ms_msg_port_exits 	= false;
	  m_ms_jndi_port_exits 	= false;
	  m_ms_ssl_exits 			= false;
	  m_sync_admin_port_exits = false;
	  
	  m_cmd			  		= null;
	  m_retCode = RETCODE_NOERR_TRUE;
	  m_params = null;
	   
	   
	  // A value-taking option in last position makes args[i+1] throw. The generic handler below
	  // prints that and returns -1.
	  try {
			int i=0;			
			while(i<args.length){
				if( args[i].equals("-n") || args[i].equals(DB_HOST) ){
					m_host = args[i+1];
					m_host_exits = true;
					i += 2;
				}else if( args[i].equals("-d") || args[i].equals(DB_NAME) ){
					m_database = args[i+1];
					m_database_exits = true;					
					i += 2;
				}else if( args[i].equals("-A") || args[i].equals(ACCESS_KEY ) ){
					m_Access_Key = args[i+1];
					i += 2;
				}else if( args[i].equals("-u") ){
					// The value is split at commas into a user and a password. For example, "-u
					// scott,tiger" sets both, and "-u scott" sets only the user. Tokens after the
					// second are ignored.
					StringTokenizer st = new StringTokenizer( args[i+1], ",");
					if( st.hasMoreTokens() ){
						// A repeated user is rejected only when the user already set has two or
						// more characters.
						if( (( m_user != null )) && ( (m_user.length() > 1 ) ) )
							throw new SyncManACCException( "User " + Resources.getString("CMDLine.Error") );
						m_user = st.nextToken();
						m_user_exits = true;
					}					
					if( st.hasMoreTokens() ){
						if( (( m_password != null )) && ( (m_password.length() > 0 ) ) )
							throw new SyncManACCException( "Password " + Resources.getString("CMDLine.Error") );
						m_password_exits = true;
						m_password = st.nextToken();
					}								
					i += 2;					
				}else if( args[i].equals(USER) ){
					
					if( (( m_user != null )) && ( (m_user.length() > 1 ) ) )
						throw new SyncManACCException( "User " + Resources.getString("CMDLine.Error") );
					
					m_user = args[i+1];
					m_user_exits = true;
					i += 2;							
				}else if( args[i].equals(PASSWORD) ){
					
					// The next argument becomes the password unless it is missing or starts with
					// "-". In that case the loop advances by one and prompts, so "-password -user
					// bob" prompts and then parses "-user bob".
					if( (( m_password != null )) && ( (m_password.length() > 0 ) ) )
						throw new SyncManACCException( "Password " + Resources.getString("CMDLine.Error") );
					
					// prompt for password
					String tmp;
					// The empty catch covers -password as the last argument. That case then falls
					// through to the prompt.
					try {   tmp = args[i+1];
						    if ( !tmp.startsWith("-") )
						        m_password = tmp;	
					}catch(ArrayIndexOutOfBoundsException ex){ }
					
					
					if ( m_password == null || m_password.length() < 1 ){
						i++;
						m_password = PasswordPrompt.getPassword("Database Password:\n");
					}else
						i += 2;
					
					m_password_exits = true;
					
				}else if( args[i].equals(DB_ENCRYPTION) ){
					m_db_ssl = args[i+1];
					m_db_ssl_exits = true;
					i += 2;							
				}else if( args[i].equals(MSG_SERVER) ){
					m_msg_server = args[i+1];
					m_msg_server_exits = true;
					i += 2;							
				}else if( args[i].equals(JNDI_SERVER) ){
					m_jndi_server = args[i+1];
					m_jndi_server_exits = true;
					i += 2;							
				}else if( args[i].equals(MSG_SERVER_PORT) ){
					m_ms_msg_port = args[i+1];
					m_ms_msg_port_exits = true;
					i += 2;							
				}else if( args[i].equals(JNDI_SERVER_PORT) ){
					m_ms_jndi_port = args[i+1];
					m_ms_jndi_port_exits = true;
					i += 2;							
				}else if( args[i].equals(MSG_SERVER_ADMIN_PORT) ){
					m_ms_admin_port = args[i+1];
					m_ms_admin_port_exits = true;
					i += 2;							
				}else if( args[i].equals(SYNC_SERVICE_ADMIN_PORT) ){
					m_sync_admin_port = args[i+1];
					m_sync_admin_port_exits = true;
					i += 2;							
				}else if( args[i].equals(MSG_ENCRYPTION) ){
					m_ms_ssl = args[i+1];
					m_ms_ssl_exits = true;
					i += 2;							
				}else if( args[i].equals(SECURITY_PROVIDER) ){
					m_security_provider = args[i+1];
					i += 2;							
				}else if( args[i].equals(MSG_SERVER_PASSWORD)){

					// This follows the same rules as -password: a repeat is rejected, a missing
					// value or one starting with "-" triggers a prompt, and i moves by one or two.
					if( (( m_ms_password != null )) && ( (m_ms_password.length() > 0 ) ) )
						throw new SyncManACCException( "Message Server Password " + Resources.getString("CMDLine.Error") );
					
					// prompt for password
					String tmp;
					try {   tmp = args[i+1];
						    if ( !tmp.startsWith("-") )
						        m_ms_password = tmp;	
					}catch(ArrayIndexOutOfBoundsException ex){ }
					
					if ( m_ms_password == null || m_ms_password.length() < 1 ){
						i++;
						m_ms_password = PasswordPrompt.getPassword("Message Server Password:\n");
					}else
						i += 2;						
					m_ms_password_exits = true;
					
				}
				else if( args[i].equals(COMMAND) || args[i].equals("-c") )
					{
					  // The option name is kept with its word, so getParamsFromCMDInput later
					  // recognises the pair as a command. For example, "-c exists" is stored as
					  // "-c exists".
					  m_cmd = args[i] + " " + args[i+1];
					  i += 2;							
					}
				else if(  args[i].equals("-help") || args[i].equals(HELP2) || args[i].equals(HELP3) ){
					displayCmdHelp();
					return RETCODE_NOERR_TRUE;
				}else {
					// The reported position is 1-based: with args {"-x"} it prints "position 1:
					// -x".
					System.out.println( "unknown argument in command line at position " + (i+1) + ": " + args[i]);
					displayCmdHelp();
					return RETCODE_ERR;
				}
			}
			
		}catch ( SyncManACCException ex ){	
			System.out.println( ex.getMessage() );
			return RETCODE_ERR;
			
		}catch( Exception ex ){	
			 ex.printStackTrace();
			 return RETCODE_ERR;
		 
		}
		
		// is the Accesskey not valid
		if( m_Access_Key == null || m_Access_Key.length() < 8 ){			  
			 System.out.println("Access key needs to be at least 8 characters.");
			 return RETCODE_ERR;
		}
		
		try {
			// If this throws FileNotFoundException, it is ignored and the stored values are not
			// merged in, so only command-line values are set. Any other exception records -1, but
			// the command or input loop still runs.
			m_params = new AccParams( m_Access_Key, m_security_provider);
			m_params.loadParameters();	
			// take stored values for parameters not given on the command line
			getAccessParamsWithCmdLinePrior();				
		}catch( FileNotFoundException ex ){
		}catch( Exception ex) { 
			ex.printStackTrace();
			m_retCode = RETCODE_ERR;
		}

		try {  
			
		  // A command given with -command runs once and no prompt is shown. Without it, lines are
		  // read from standard input until a quit word or end of input.
		  if( m_cmd != null ){		  
			 processCMD( m_cmd );
		  }else{
		     // getting command input loop
			 readCMDInput(); 
		  }
		  
		}catch( Exception ex) { 
		  ex.printStackTrace();
		  m_retCode = RETCODE_ERR;
		  System.out.println( "Exit SyncManACC due to java exception: " + ex.toString() );
		  
		}
		
		// This returns the code left by the last handler or error, not only the value set at the
		// reset.
		return m_retCode;
  }
  
  
    public static void main(String[] args) {
  	    
    	int retcode = mainNoExit(args);    	
    	System.exit( retcode );
    
  }  
  
     
// ---------------------------------------------------------------------------------------------------------------
 /**
  * Is reading of command line from std input ( command mode )
  */  
  private static void readCMDInput() throws Exception {

	  try {
	        boolean end = false;
	        String s ="";	        
	        
	        BufferedReader stdin = null;
	        stdin = new BufferedReader (new InputStreamReader (System.in));		           
	        
	        // The prompt is written with print and no newline, so the flush is needed to show it
	        // before readLine blocks.
	        while (!end) {
	           System.out.print(">");			           
	           System.out.flush();
	           s = stdin.readLine();
	           
	           // At end of input, for example a piped file that has run out, standard input is
	           // closed and the loop returns without changing the return code.
	           if ( s == null ){
	        	   stdin.close();
	        	   return;
	           }
	           
	           // The line is trimmed first, so " bye " also ends the loop. The return code is left
	           // as it is.
	           if(s.trim().equalsIgnoreCase( CMD_QUIT1 )   ||
	        	  s.trim().equalsIgnoreCase( CMD_QUIT2 )   ||
	        	  s.trim().equalsIgnoreCase( CMD_QUIT3 )){
	        	  end = true;
	        	  break;
	           }
	           // A failing line prints only its message and sets -1, and the loop goes on. One
	           // failed "set" therefore makes the whole session return -1.
	           try {
	        	   processCMD( s );
	           } catch ( Exception ex ) {
	        	   System.out.println( ex.getMessage() );
	        	   m_retCode = RETCODE_ERR;
	           }
	        }	        
	  } catch (IOException ex) {
		 ex.printStackTrace();
	  }
  }
  
  /**
   * This is printed for the help options, for an unknown command-line argument, and for help words
   * typed at the prompt.
   */
  private static void displayCmdHelp(){
	  
	  System.out.println("-access_key     | -A        // access key");
	  System.out.println("-database_host  | -n        // host");		  
	  System.out.println("-database_name  | -d        // database");
	  System.out.println("-user                       // user");
	  System.out.println("-password                   // password");
	  System.out.println("-database_encryption ssl    // use a ssl socket");
	  System.out.println("-msgserver_host             // message server");
	  System.out.println("-msgserver_port             // message server port");
	  System.out.println("-jndiserver_host            // jndi server");
	  System.out.println("-jndiserver_port            // jndi server port");
	  System.out.println("-msgserver_admin_port       // message server admin port"); 
	  System.out.println("-sync_admin_port            // sync service admin port");
	  System.out.println("-msgserver_password         // message server password");
	  System.out.println("-msgserver_encryption ssl   // use ssl sockets");
	  System.out.println("-command                    // command");
	  System.out.println("---- Commands: -----");
	  System.out.println("list                        // list key entries");
	  System.out.println("set                         // set key entries");
	  System.out.println("clear                       // delete key entries");
	  System.out.println("--------------------");
	  System.out.println("-help                       // help");
	  System.out.println("-h                          // help");
	  System.out.println("-?                          // help");
	  
  }

// --------------------------------------------------------------------------------------------------------------- command line handler

	private static void processCMD( String completeCMD ) throws Exception {
		// A quit word reaching this point calls System.exit with 0 directly, so mainNoExit never
		// returns its code.
		if( completeCMD.equalsIgnoreCase( CMD_QUIT1 )   ||
				completeCMD.equalsIgnoreCase( CMD_QUIT2 )   ||
				completeCMD.equalsIgnoreCase( CMD_QUIT3 )){
			System.exit( RETCODE_NOERR_TRUE );
		}else{
			if( completeCMD.equalsIgnoreCase( CMD_HELP1 )   ||
					completeCMD.equalsIgnoreCase( CMD_HELP2 )   ||
					completeCMD.equalsIgnoreCase( CMD_HELP3 )){
				displayCmdHelp();
			}else{
				// Everything that is not a quit or help word is handled as an option line or a
				// bare command word.
				getParamsFromCMDInput( completeCMD );
				
			}
		}

	}

	
// ===============================================================================================================
	/**
	 * Used to set the access parameter.
	 * @throws Exception
	 */
	private static void setAccessParams() throws Exception{

		// Host, database, user, password, JNDI port and message port must all be non-empty or
		// nothing is written. The other settings are optional and are stored as "" when null. For
		// example, stored values that lack the two ports make "set" throw.
		if( (m_host != null) && (m_host.length() > 0) &&
				(m_database != null) && (m_database.length() > 0) && 
				(m_user != null) && (m_user.length() > 0) && 
				(m_password != null) && (m_password.length() > 0) &&
		      !((m_ms_jndi_port == null ) || ( m_ms_jndi_port.length() < 1 ))	&&
		      !(( m_ms_msg_port == null ) || (m_ms_msg_port.length() < 1))

				){
			
			
			m_params.setDBHost( m_host );
			m_params.setDBName( m_database );
			
			m_params.setDBUser( m_user );
			m_params.setDBPassword( m_password );			

			// Only a value equal to "ssl", ignoring case, is kept; anything else is stored as "".
			// "SSL" is stored as "SSL", while "tls" or null become "".
			boolean db_ssl = ( m_db_ssl != null && m_db_ssl.equalsIgnoreCase("ssl")) ? true : false;

			if( db_ssl )
				m_params.setDB_SSL( m_db_ssl);
			else
				m_params.setDB_SSL( "" );
			
			
			if( m_ms_admin_port != null )
				m_params.setMsgSvrAdminPort( m_ms_admin_port );
			else
				m_params.setMsgSvrAdminPort( "" );
			
			if( m_ms_password != null )
				m_params.setMsgAdminPassword( m_ms_password );
			else
				m_params.setMsgAdminPassword( "" );
			
			if( m_msg_server != null )
				m_params.setMsgServer( m_msg_server );
			else
				m_params.setMsgServer( "" );
			
			
			// The message-server encryption uses the same rule: only a case-insensitive "ssl" is
			// kept.
			boolean msssl = ( m_ms_ssl != null && m_ms_ssl.equalsIgnoreCase("ssl")) ? true : false;
			if( msssl )
				m_params.setMsg_SSL( m_ms_ssl );
			else
				m_params.setMsg_SSL( "" );
			
			if( m_jndi_server != null )
				m_params.setJndiServer( m_jndi_server );
			else
				m_params.setJndiServer( "" );
					
			if( m_ms_jndi_port != null )
				m_params.setJndiPort( m_ms_jndi_port );
			else
				m_params.setJndiPort( "" );
			
			if( m_ms_msg_port != null )
				m_params.setMsgPort( m_ms_msg_port );
			else
				m_params.setMsgPort( "" );
					
			if( m_sync_admin_port != null )
				m_params.setSyncAdminPort( m_sync_admin_port );
			else
				m_params.setSyncAdminPort( "" );	
					
			
			// This is the only save with true. The "clear" path saves with false.
			m_params.saveParameters( true );
			
			writeProt( "Access key written.");					
		}else{
			throw new Exception("Insufficient access parameters. Missing 'host' or 'database' or 'user' or 'password' or 'jndi port' or 'msg server port'");	

		}
	}
	
// ===============================================================================================================
	private static void writeProt(String msg){
		System.out.println(msg);
	}
	
	/**
	 * Fills every parameter not given on the command line from the stored access parameters.
	 * @throws Exception
	 */
	private static void getAccessParamsWithCmdLinePrior() throws Exception{
		
		if ( !m_host_exits )
			m_host = m_params.getDBHost();
		
		if ( !m_database_exits )
			m_database = m_params.getDBName();
			
		if ( !m_user_exits )
			m_user = m_params.getDBUser();

		if ( !m_password_exits )
			m_password = m_params.getDBPassword();
		
		if ( !m_db_ssl_exits )
			m_db_ssl = m_params.getDB_SSL();
		
		if ( !m_ms_admin_port_exits )
			m_ms_admin_port = m_params.getMsgSvrAdminPort();
		
		if ( !m_ms_password_exits )
			m_ms_password = m_params.getMsgAdminPassword();

		if ( !m_msg_server_exits )
			m_msg_server = m_params.getMsgServer();
		
		if ( !m_ms_ssl_exits )
			m_ms_ssl = m_params.getMsg_SSL();
		
		if ( !m_jndi_server_exits )
			m_jndi_server = m_params.getJndiServer(); 
		
		if ( !m_ms_jndi_port_exits )
			m_ms_jndi_port = m_params.getJndiPort();
		
		if ( !m_ms_msg_port_exits )
			m_ms_msg_port = m_params.getMsgPort();
		
		if ( !m_sync_admin_port_exits )
			m_sync_admin_port = m_params.getSyncAdminPort();		
		
	}
	
// ===============================================================================================================
	/**
	 * Reads all parameters from the stored access parameters.
	 * @throws Exception
	 */
	private static void getAccessParams() throws Exception {
		
		m_host = m_params.getDBHost();
		m_database = m_params.getDBName();
		m_user = m_params.getDBUser();
		m_password = m_params.getDBPassword();
		m_db_ssl = m_params.getDB_SSL();
		m_ms_admin_port = m_params.getMsgSvrAdminPort();
		m_ms_password = m_params.getMsgAdminPassword();
		m_msg_server = m_params.getMsgServer();
		m_ms_ssl = m_params.getMsg_SSL();
		m_jndi_server = m_params.getJndiServer(); 
		m_ms_jndi_port = m_params.getJndiPort();
		m_ms_msg_port = m_params.getMsgPort();
		m_sync_admin_port = m_params.getSyncAdminPort();
		
		
	}
	
	
// ===============================================================================================================	
	/**
	 * Handles one input line such as "-user name", "-password" or "-command list".
	 * @param completeCMD the input line
	 * @throws Exception
	 */
	private static void getParamsFromCMDInput( String completeCMD ) throws Exception {
		
		String		cmd;
		SyncManTokenizer st = new SyncManTokenizer( completeCMD.toCharArray() );		
				
		cmd = st.nextWordToken();
		
		// A null first word, as for a line with no words, is ignored without changing the return
		// code.
		if ( cmd == null )
			return;
		
		// When the first word is just "-", the next word is appended, so the pair is matched as a
		// single option such as "-user".
		if ( cmd.equalsIgnoreCase("-"))
			cmd += st.nextWordToken();
		// a bare command word, as the help lists it, stands for "-command <word>"
		else if ( !cmd.startsWith("-") ) {
			// The rewritten line always starts with "-command", so the recursion is at most one
			// level deep.
			getParamsFromCMDInput( COMMAND + " " + completeCMD );
			return;
		}
	
		if( cmd.equals("-n") || cmd.equals(DB_HOST) ){
			m_host = st.nextWordToken();
			// With no word after the option, m_params gets "localhost" but m_host stays null.
			// "list" would then show localhost while "set" still fails its host check.
			m_params.setDBHost( m_host == null ? "localhost" : m_host );
		} else if( cmd.equals(COMMAND) || cmd.equals("-c") ) {
			m_cmd = st.nextWordToken();
			// A missing command word becomes "", which reaches the unknown-command branch and sets
			// -1.
			if ( m_cmd == null )
				m_cmd = "";
			
			if( m_cmd.equalsIgnoreCase( CMD_CLEAR )){
				// The deletion is saved straight away, and the fields are then reloaded from the
				// emptied parameters.
				m_params.deleteParams();
				m_params.saveParameters( false );
				getAccessParams	();
				System.out.println("Access key deleted.");

			} else if ( m_cmd.equalsIgnoreCase( CMD_EXISTS ) ){
					// In one-shot mode this 0 or 1 becomes the value mainNoExit returns.
					if ( m_params.containsKey( m_Access_Key )){
						System.out.println("Access key " + m_Access_Key + " exists.");
						m_retCode = RETCODE_NOERR_TRUE;		  	    
					}else{
						System.out.println("Access key " + m_Access_Key + " does not exist.");
						m_retCode = RETCODE_NOERR_FALSE;
					}
			  
			  } else if( m_cmd.equalsIgnoreCase( CMD_LIST ) ) {
				  
			  // Listing requires the key to be stored; otherwise it sets 1 and prints nothing
			  // more. Both passwords are always shown masked.
			  if ( !m_params.containsKey( m_Access_Key )){
				  System.out.println("Access key " + m_Access_Key + " does not exist.");
				  m_retCode = RETCODE_NOERR_FALSE;
				  return;						  
			  }
			  writeProt("Access Key:                " + m_Access_Key );
			  
			  writeProt("Database Host:             " + m_params.getDBHost());
			  writeProt("Database Name:             " + m_params.getDBName());
			  writeProt("Database User:             " + m_params.getDBUser());
			  writeProt("Database Password:         " + "**********");
			  writeProt("Database Secure:           "   + m_params.getDB_SSL());
			  writeProt("Message Server Host:       "   + m_params.getMsgServer());
			  writeProt("Message Server Port:       "   + m_params.getMsgPort());
			  writeProt("Jndi Server Host:          "   + m_params.getJndiServer());
			  writeProt("Jndi Server Port:          "   + m_params.getJndiPort());
			  writeProt("Message Server Admin Port: "   + m_params.getMsgSvrAdminPort());
			  writeProt("Message Server Password:   "   + "**********");
			  writeProt("Message Server Secure:     "   + m_params.getMsg_SSL());
			  writeProt("Sync Service Admin Port:   "   + m_params.getSyncAdminPort());
			  
			  
		  } else if ( m_cmd.equalsIgnoreCase( CMD_SET ) ){
		  	            // This writes the current field values, whether they came from options,
		  	            // stored values or earlier lines, into m_params and saves them when the
		  	            // required settings are present.
		  	            setAccessParams();	
		  
		  }else{
		    	System.out.println( "unknown command : " + m_cmd );
		    	m_retCode = RETCODE_ERR;    	
		  }
	}else if (cmd.equals("-d") || cmd.equals(DB_NAME) ){
		m_database = st.nextWordToken();
		m_params.setDBName( m_database );
		
	}else if( cmd.equals("-u") ){
		
		// Interactively the user and password are separate words, not the comma pair used on the
		// command line. A missing password word leads to the prompt below.
		try {
			m_user = st.nextWordToken();
		}catch( NoSuchElementException ex ){
		}
		m_params.setDBUser( m_user );
		
		// prompt for password
		
		try {
			// read on command line
			m_password = st.nextWordToken();
		} catch ( NoSuchElementException ex){
			m_password = null; 
		}
		if ( m_password == null || m_password.length() < 1 )
		     m_password = PasswordPrompt.getPassword("Password:\n");		
		
		m_params.setDBPassword( m_password );
		
	}else if ( cmd.equals( USER ) ) {
			  // Unlike -u, this sets only the user and never prompts.
			  m_user = st.nextWordToken();
			  m_params.setDBUser( m_user );
		
	  }else if( cmd.equals( PASSWORD ) ){
		  
			    // prompt for password
		  
			    try {
			    	// read on command line
			    	m_password = st.nextWordToken();
			    } catch ( NoSuchElementException ex){
			    	m_password = null; 
			    }
			    if ( m_password == null || m_password.length() < 1 )
			    	 m_password = PasswordPrompt.getPassword("Password:\n");		
			    
			    m_params.setDBPassword( m_password );
		  
	  }else if( cmd.equals( DB_ENCRYPTION ) ){
		  // The field keeps the raw word, but m_params receives "" unless the word is "ssl" in any
		  // case.
		  m_db_ssl = st.nextWordToken();
			    
			    boolean db_ssl = ( m_db_ssl != null && m_db_ssl.equalsIgnoreCase("ssl")) ? true : false;
			    if( db_ssl )
			    	m_params.setDB_SSL( m_db_ssl );
			    else
			    	m_params.setDB_SSL( "" );			
		    
	  }else if( cmd.equals( MSG_SERVER ) ){
		  m_msg_server = st.nextWordToken();
		  
		  m_params.setMsgServer( m_msg_server );
		  
	  }else if( cmd.equals( JNDI_SERVER ) ){
		  m_jndi_server = st.nextWordToken();
		  
		  m_params.setJndiServer( m_jndi_server );
		  
	  }else if( cmd.equals( MSG_SERVER_PORT ) ){
		  m_ms_msg_port = st.nextWordToken();
		  
		  m_params.setMsgPort( m_ms_msg_port );
		  
	  }else if( cmd.equals( JNDI_SERVER_PORT ) ){
		  m_ms_jndi_port = st.nextWordToken();
		  
		  m_params.setJndiPort( m_ms_jndi_port );
		  
	  }else if( cmd.equals( MSG_SERVER_ADMIN_PORT ) ){
		  m_ms_admin_port = st.nextWordToken();
		  
		  m_params.setMsgSvrAdminPort( m_ms_admin_port );
		  
	  }else if( cmd.equals(SYNC_SERVICE_ADMIN_PORT) ){
			 // Like the other host and port options here, the next word is stored as it is, even
			 // when it is null.
			 m_sync_admin_port = st.nextWordToken(); 
			 m_params.setSyncAdminPort( m_sync_admin_port );
			 
		      
	  }else if( cmd.equals( MSG_ENCRYPTION ) ){
		  // Only a case-insensitive "ssl" is passed to m_params; any other word is stored as "".
		  m_ms_ssl = st.nextWordToken(); 
				 
		  boolean msssl = ( m_ms_ssl != null && m_ms_ssl.equalsIgnoreCase("ssl")) ? true : false;
		  if( msssl )
				 m_params.setMsg_SSL( m_ms_ssl );
		  else
			     m_params.setMsg_SSL( "" );
			 
	  }else if(  cmd.equals( MSG_SERVER_PASSWORD ) ){
		  
		  try {
		   // read on command line
		   m_ms_password = st.nextWordToken();
		  } catch ( NoSuchElementException ex){
		   m_ms_password = null; 
		  }
		  // A missing or empty word prompts. The prompt text is the same as for the database
		  // password.
		  if ( m_ms_password == null || m_ms_password.length() < 1 )
		   m_ms_password = PasswordPrompt.getPassword("Password:\n");  
		    
		  m_params.setMsgAdminPassword( m_ms_password );
	  
	  	}else {
	  		// An unknown option only sets -1. In interactive mode the loop keeps reading.
	  		System.out.println( "unknown argument : " + cmd );
	  		m_retCode = RETCODE_ERR;
	  	}	  
	}  
}
