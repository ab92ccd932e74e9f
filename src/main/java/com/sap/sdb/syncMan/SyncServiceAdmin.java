package com.sap.sdb.syncMan;

import com.sap.sdb.programmargs.AccParams;
import com.sap.sdb.programmargs.PasswordPrompt;
import com.sap.sdb.syncMan.tool.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Command-line client for the sync service admin port. It sends a "password" line, then either one
 * command followed by "quit", or every line read from standard input.
 */
public class SyncServiceAdmin 
{

	static Reader from_server = null;
	static PrintWriter to_server = null;
	static Socket s = null;

	private static final String PASSWORD ="-password";
	private static final String ACCESS_KEY ="-access_key";
	private static final String SECURITY_PROVIDER ="-security_provider";	
	
	
	/**
	 * method main to handle the commandline handling
	 * @param args the command line arguments
	 */
	public static void main(String[] args) 
	{
  	try 
  	{
  	  String hostname = null;
  	  String password = null;
  	  String access_key = null;
  	  String security_provider = null;
  	  int portnumber = 0;
  	  String command = null;  	  
  	  boolean useSSL = false;  	  
			
  	  // Each option consumes its value as well. Any other argument is the single command, and a
  	  // second such argument throws.
  	  for (int i = 0; i < args.length; )
  	  {
  	   	// Host, password and port come from the stored parameters. -security_provider takes
  	   	// effect only if it comes before -A.
  	   	if (args[i].equals("-A") || args[i].equals(ACCESS_KEY))
  	   	{
  		  access_key = args[i+1];
				i = i + 2;
					
				AccParams param = new AccParams (access_key,security_provider);
				param.loadParameters(); //overrides the parameters
				// password has to be empty
				if (password != null && password.length() > 0)
				{
					System.out.println("Password " + Resources.getString("CMDLine.Error")); 
					System.exit(1);
				}
				
				hostname = param.getDBHost();
				password = buildLogonQualifier( param.getDBPassword() );
				portnumber = Integer.parseInt( param.getSyncAdminPort());
  	   	}
  	   	else if (args[i].equals(SECURITY_PROVIDER))
  	   	{
  		  security_provider = args[i+1]; 
  		  i = i + 2;
  	   	}
  	   	else if (args[i].equals("-host"))
  	   	{
  		  hostname = args[i+1];
  		  i = i + 2;
  	   	}
  	   	else if (args[i].equals("-port"))
  	   	{
  		  portnumber = Integer.parseInt(args[i+1]);
  		  i = i + 2;
  	   	}
  	   	else if (args[i].equals("-p") || args[i].equals(PASSWORD))
  	   	{
  	   		// password has to be empty, so only the one given by this option will be taken
					if( password != null && password.length() > 0 ) {
  					System.out.println( "Password " + Resources.getString( "CMDLine.Error" ) ); 
  					System.exit( 1 );
  	   		}
  	   		
					// The next argument is taken as the password only if it does not start with
					// "-". Otherwise, or when it is missing, only the option is consumed and the
					// password is prompted for.
					try {
	   				String tmp = args[ i + 1 ];
						if( !tmp.startsWith( "-" ) )
	  		  		password = tmp;
	   				
	   				// else nothing to do, password will be set below
	   			} catch( ArrayIndexOutOfBoundsException e) {
	   				// nothing to do, password will be set below...
	   			}
				
					if( password != null && password.length() >= 1 )
						i = i + 2;
					else {
						i = i + 1;
	  		  		password = PasswordPrompt.getPassword( "SyncService Admin Password:\n" );
					}
	  		// Applies to given and prompted passwords, as to one loaded through -A.
	  		password = buildLogonQualifier( password );
  	  	}
  	   	else if (args[i].equalsIgnoreCase("-encryption"))
  	   	{
  			if (args[i+1] != null && args[i+1].equalsIgnoreCase("ssl"))
  			{
  				useSSL = true;
  			}
  	  		i = i + 2;
  	  	}
  	   	else // any other options have to be in the command
  	   	{
  		  	if (command != null)
  		  	throw new Exception("unknown argument in command line at position "+(i+1)+": "+args[i]);
  		  	command = args[i]; 
  		  	i = i + 1;  		 
  	   	}
  	  }
  	  // The port comes either from -port or from the access key parameters.
  	  if( hostname == null || hostname.length() < 1 ||
          password == null || password.length() < 1 ||
          portnumber < 1 )
        throw new Exception(Resources.getString("Insufficient_Connect_Parameter")
            +" SyncService Admin");
  	  // Make a socket to connect to the server and use it to create
      // Character streams to and from the server.
	  if (useSSL)
	  {
			SSLSocketFactory sslFact = (SSLSocketFactory) 
                                          SSLSocketFactory.getDefault();
			s = sslFact.createSocket (hostname, portnumber);
	  }
	  else
	  {
	      s = new Socket(hostname, portnumber);
	  }
      from_server  = new InputStreamReader(s.getInputStream());
      to_server = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));

      // Make a character stream to read from the user.
      final BufferedReader from_user =
	          new BufferedReader(new InputStreamReader(System.in));
      // Also make a PrintWriter to send text to the user
      final PrintWriter to_user = new PrintWriter(new OutputStreamWriter(System.out));
      
      to_user.println("Connected to " + s.getInetAddress() + ":" + s.getPort() + ((useSSL) ?" with SSL Connection.":"."));
      to_user.flush();

      // Start a background thread to copy characters the server to the screen
      Thread t = new Thread("Thread-SyncServiceAdmin") { 
        public void run() {
          char[] buffer = new char[1024];  // read in up to 1024 characters at a time.
          try {
            int chars_read;
            while ((chars_read = from_server.read(buffer)) != -1) {
              to_user.write(buffer, 0, chars_read);
              to_user.write(">");
              to_user.flush();
            }
          } catch (IOException e) {
            // If the connection to the server is broken, print exc.
            to_user.println(e);
          }
          to_user.println("Connection closed by the server.");
          to_user.flush();
          System.exit(0);
        }
      };
      // Runs one priority step above the main thread.
      t.setPriority(Thread.currentThread().getPriority() + 1);
      t.start();

      if (password != null ) {
    	    to_server.println("password " + password);
    	    to_server.flush();
      }  
      
      // After sending the command and "quit", main returns. The process ends through the reader
      // thread's System.exit.
      if (command != null) {
    	    to_server.println(command);
    	    to_server.flush();
    	    to_server.println("quit");
    	    to_server.flush();
      }
      else {
    	    String line;
    	    while ((line = from_user.readLine()) != null) {
    	    	to_server.println(line);
    	    	to_server.flush();
    	    }
    	    // Interrupt background thread
    	    t.interrupt();
    	    // And close the connection
    	    s.close();
    	    // We closed the connection, so the server thread won't print a message
    	    to_user.println("Connection closed by client.");
    	    to_user.flush();
      }
 
  	}
  	catch(Exception e)
  	{
  		System.err.println(e);
  		System.err.println("Usage: java AdminClient -host <sync service hostname> -port <sync service admin portnumber [-password <password> \"<command>\"]> -encryption");
  		System.err.println("Usage: java AdminClient -A <acces key> -host <sync service hostname> -port <sync service admin portnumber");		
  		System.err.println("The password will be converted to uppercase,");
  		System.err.println("if not surrounded with double quote signs.");
  		System.exit(1);
  	}
  } // main
  
  /**
   * if the password is quoted, use the password as is
   * else make it uppercase
   * @param password the password given with the option -password
   * @return the processed one
   */
  private static String buildLogonQualifier(String password)
  {
  	// A password whose first character is a double quote loses its first and last characters, e.g.
  	// "\"MixedCase\"" gives MixedCase. Any other password is uppercased, e.g. abc gives ABC.
  	if (password != null && password.length() >= 1)
  	{
  		if (password.charAt(0) == '"')
  			password = password.substring(1, password.length() - 1);
  		else
  			password = password.toUpperCase();
    }
  	return password;
  }
  
}
