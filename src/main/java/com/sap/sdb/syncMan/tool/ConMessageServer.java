/*
 * Keeps connection settings for a message server and wraps two channels to it. The first is an
 * admin connection that takes text commands over a host, an admin port and optional SSL. The
 * second is JMS access through a JNDI context built from jndi.properties plus the stored hosts and
 * ports. connect() fills missing settings from jndi.properties, asks the user through a modal
 * dialog for any still missing, checks the server version and sends the password. send() and the
 * static list helpers need that admin connection. The durable-subscriber and browsing methods
 * build a fresh JNDI context and JMS connection on each call and close the connection before
 * returning.
 */
package com.sap.sdb.syncMan.tool;

import com.sap.sdb.msgServer.client.AdminConnection;
import com.sap.sdb.msgServer.client.TopicBrowserImpl;
import com.sap.sdb.msgServer.client.TopicSessionImpl;
import com.sap.sdb.syncMan.SyncService;
import com.sap.sdb.syncMan.gui.jface_dialog.MSConnectDialog;
import com.sap.sdb.syncMan.message.SyncManMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class ConMessageServer {

    /**
     * Marker searched for in admin replies; a reply containing it is accepted only if a newline
     * follows the marker text.
     */
    public static final String MS_SERVICE = "SERVICE com.sap.sdb.msgServer.service.JmsService ON PORT ";
    
    /**
     * Prefix of list-type admin replies, which parseVectorResponse splits into items.
     */
    private static final String MS_VECTOR    = "Vector:";

    /**
     * Keys read from jndi.properties; the JMS methods overwrite them with the stored values before
     * creating the JNDI context.
     */
    private static final String JNDI_HOST    = "jndi.host";
    private static final String JMS_HOST     = "jms.host";
    private static final String JNDI_PORT    = "jndi.port";
    private static final String JMS_PORT     = "jms.port";
    
    /** the "actual" MS admin port */
    private int             m_AdminPort = -1;
    
    private String          m_JndiHost  = null;
    /**
     * Ports below 1 count as unset and are replaced from jndi.properties on connect.
     */
    private int             m_JndiPort  = -1;
    private String          m_MsgHost   = null;
    private int             m_MsgPort   = -1;
    /**
     * After the seven-argument connect this holds the password as converted by buildQualifier, and
     * it is sent to the server in the password command.
     */
    private String          m_PassWord  = null;
    
    private boolean         m_useSSL = false;
    
    /**
     * Non-null exactly while connected; isConnected, getUseSSL and send all test it.
     */
    private AdminConnection m_adminConnect = null;
    
    /**
     * Parent for the connect dialog; null when built with the no-argument constructor.
     */
    private Shell                       m_parentShell = null;
    /**
     * Source of the jndi.properties resource; set to the system class loader by the constructor.
     */
    private ClassLoader                 m_classLoader = null;
    
    public ConMessageServer(Shell parentShell) {
        this();
        m_parentShell = parentShell;
    }
    
    public ConMessageServer() {
        m_parentShell = null;
        m_classLoader = ClassLoader.getSystemClassLoader();
    }
    

    /**
     * Closes the admin connection if open and resets every setting to its unset value, so the next
     * no-argument connect() starts again from jndi.properties and the dialog.
     */
    public void disconnect() throws IOException {
        if (m_adminConnect != null) {
            m_adminConnect.close();
            m_adminConnect = null;
        }
        m_MsgPort = -1;
        m_JndiPort = -1;
        m_AdminPort = -1;

        m_JndiHost  = null;
        m_MsgHost   = null;

        m_PassWord  = null;
        m_useSSL    = false;
    }
    
    /**
     * If the jndi.properties resource is absent, Properties.load fails on the null stream; if a
     * port key is absent, Integer.valueOf throws NumberFormatException.
     */
    public void connect() throws IOException {
        Properties prop = new Properties();
        InputStream is = m_classLoader.getResourceAsStream("jndi.properties");
        try {
            prop.load(is);
        } finally {
            if (is != null) is.close();
        }
        
        // Only unset values are filled in, so settings from setConnectParam or an earlier connect
        // take precedence over the file.
        if (m_JndiHost == null) {
            m_JndiHost  = (String) prop.get(JNDI_HOST);
        }
        if (m_MsgHost == null) {
            m_MsgHost   = (String) prop.get(JMS_HOST);
        }        
        if (m_JndiPort < 1) {
            m_JndiPort  = Integer.valueOf((String) prop.get(JNDI_PORT)).intValue();
        }
        if (m_MsgPort < 1) {
            m_MsgPort = Integer.valueOf((String) prop.get(JMS_PORT)).intValue();
        }
        
        // An open admin connection is dropped before reconnecting; disconnect also resets the
        // settings filled in just above.
        if (m_adminConnect != null) {
            disconnect();
        }
        
        // Host, password and admin port have no file defaults, so if any of them is missing the
        // user is asked; a fresh instance has m_AdminPort -1 and therefore always gets the dialog.
        if (  (m_MsgHost  == null) 
            ||(m_MsgHost.length()  < 1) 
            ||(m_PassWord == null) 
            ||(m_PassWord.length() < 1)
            ||(m_AdminPort < 0)) {
            MSConnectDialog dlg = new MSConnectDialog(m_parentShell, m_MsgHost, m_AdminPort, m_PassWord);
            if (dlg != null) {
                dlg.setBlockOnOpen(true);
                int returnCode = dlg.open();
                // Any result other than OK returns without connecting and without an exception.
                if (returnCode != Dialog.OK) return;
                
                m_MsgHost  = dlg.getHost();
                m_AdminPort = dlg.getPort();
                m_PassWord = dlg.getPassword();
                m_useSSL  = dlg.useSSL();
            }
        }
        // Delegates with the collected values; the JMS host and port come only from the fields and
        // the file, never from the dialog.
        connect(m_MsgHost, m_MsgPort, m_JndiHost, m_JndiPort, m_AdminPort, m_PassWord, m_useSSL);
    }	
        
    /**
     * Fills null hosts and ports below 1 from jndi.properties, stores all settings, opens the
     * admin connection and performs a version handshake before logging in. Throws IOException if
     * the server reports a different version or rejects the password or status command.
     */
    public void connect(String msgHost, int msgPort, String jndiHost, int jndiPort, int admin_port, String password, boolean useSSL) throws IOException  {
        Properties prop = new Properties();
        InputStream is = m_classLoader.getResourceAsStream("jndi.properties");
        try {
            prop.load(is);
        } finally {
            if (is != null) is.close();
        }
        
        if (jndiHost == null) {
            jndiHost    = (String) prop.get(JNDI_HOST);
        }
        if (msgHost == null) {
            msgHost     = (String) prop.get(JMS_HOST);
        }        
        if (jndiPort < 1) {
            jndiPort    = Integer.valueOf((String) prop.get(JNDI_PORT)).intValue();
        }
        if (msgPort < 1) {
            msgPort     = Integer.valueOf((String) prop.get(JMS_PORT)).intValue();
        }
        
        m_MsgHost   = msgHost;
        m_MsgPort   = msgPort;

        m_JndiHost  = jndiHost;
        m_JndiPort  = jndiPort;

        // The password is stored qualified: a value starting with a double quote loses its first
        // and last characters, and any other value is upper-cased.
        m_PassWord  = buildQualifier(password);

        m_useSSL    = useSSL;
        m_AdminPort = admin_port;
        
        m_adminConnect = new AdminConnection();
        m_adminConnect.connectToAdminService(m_useSSL, m_MsgHost, m_AdminPort);
        // The reply is compared with SyncService.getVersion() after trimming and ignoring case, so
        // " x.y\r\n" matches "X.Y".
        String tmp = send("version", false);
        if (!tmp.trim().equalsIgnoreCase(SyncService.getVersion())) {
            // On a mismatch the connection is closed and all settings are cleared before throwing.
            disconnect();
            throw new IOException("Wrong Message Server:" 
                                  + tmp + " - Expected version:" + SyncService.getVersion());
        }
        // Both replies go through parseMessageServerRespond, so a rejected password surfaces as an
        // IOException carrying the server text.
        send("password " + m_PassWord, true);
        send("status", true);
    }

    /**
     * Ensures that a durable subscription with the given name and a selector for the client unit
     * exists on the topic. Needs the admin connection, because existing subscriptions are listed
     * through it first; if an entry already reports this subscription as active, nothing is
     * created.
     */
    public void createDurableTopicSubscriber(  String topicName
                                             , String subscriptionName
                                             , String password
                                             , long clientUnitId) throws Exception {
        InitialContext jndi = null;
        
        
        // The check text is built from resource strings; a match counts only at an index above 0,
        // not at the very start of an entry.
        String checkSubs = Resources.getString("AdminAgent.Subscription") + subscriptionName +
                ","+Resources.getString("AdminAgent.State") + Resources.getString("ConsumerEntity.active");
        Vector subs = loadSubscriptions(this, topicName);
        
        for (int i=0; i<subs.size();i++){
            if (subs.get(i).toString().indexOf(checkSubs)>0)
                return;
        }
        
        // Defaults from jndi.properties are overwritten by the stored hosts and by stored ports
        // above 0.
        Properties prop = new Properties();
        InputStream is = m_classLoader.getResourceAsStream("jndi.properties");
        prop.load(is);
        // overwrite default values
        if (m_JndiHost != null) prop.put(JNDI_HOST, m_JndiHost);
        if (m_MsgHost != null) prop.put(JMS_HOST, m_MsgHost);
        if (m_JndiPort > 0) prop.put(JNDI_PORT, Integer.toString(m_JndiPort));
        if (m_MsgPort > 0) prop.put(JMS_PORT, Integer.toString(m_MsgPort));
        
        if (is != null) {
            try {
                is.close();
            } catch (Throwable ignore) {
            }
        }
        /*
         * Look up a JNDI naming context.
         */
        try {
        	// If the JNDI context cannot be created, the stack trace is printed and the whole JVM
        	// exits.
        	jndi = new InitialContext(prop);
        } catch (Exception ex){
            ex.printStackTrace();
            System.exit(-1);
        }
        
        String selector = SyncManMessage.createMessageSelectorString(clientUnitId);
        
        // create subscriber
        TopicConnectionFactory conFactory = (TopicConnectionFactory)jndi.lookup("jms.TopicConnectionFactory");
        // Connects with an empty user name and the given password.
        TopicConnection connection = conFactory.createTopicConnection("", password);
        try {
            TopicSession     session   = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
                
            Topic aTopic = (Topic)jndi.lookup("jms.topic." + topicName);
        
            // noLocal is false; closing the subscriber afterwards leaves the durable subscription
            // registered on the server.
            TopicSubscriber subscriber = session.createDurableSubscriber(aTopic,subscriptionName,selector,false);
        
            subscriber.close();
        } finally {
            connection.close();
        }
    }
    
    /**
     * Removes the named durable subscription: opens a JMS connection the same way as
     * createDurableTopicSubscriber, creates a subscriber for the name on the topic, then
     * unsubscribes the name. Unlike that method it does not need the admin connection.
     */
    public void dropDurableTopicSubscriber( String topicName
            , String subscriptionName
            , String password) throws JMSException, NamingException, IOException {
        InitialContext jndi = null;
        

        
        Properties prop = new Properties();
        InputStream is = m_classLoader.getResourceAsStream("jndi.properties");
        prop.load(is);
        // overwrite default values
        if (m_JndiHost != null) prop.put(JNDI_HOST, m_JndiHost);
        if (m_MsgHost != null) prop.put(JMS_HOST, m_MsgHost);
        if (m_JndiPort > 0) prop.put(JNDI_PORT, Integer.toString(m_JndiPort));
        if (m_MsgPort > 0) prop.put(JMS_PORT, Integer.toString(m_MsgPort));
        
        if (is != null) {
            try {
                is.close();
            } catch (Throwable ignore) {
            }
        }
        /*
         * Look up a JNDI naming context.
         */
        try {
            jndi = new InitialContext(prop);
        } catch (Exception ex){
            ex.printStackTrace();
            System.exit(-1);
        }
        
        
        // create subscriber
        TopicConnectionFactory conFactory = (TopicConnectionFactory)jndi.lookup("jms.TopicConnectionFactory");
        TopicConnection connection = conFactory.createTopicConnection("", password);
        try {
            TopicSession     session   = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
                
            Topic aTopic = (Topic)jndi.lookup("jms.topic." + topicName);
        
            session.createDurableSubscriber(aTopic,subscriptionName);
        
            session.unsubscribe(subscriptionName);
        } finally {
            connection.close();
        }
    }
    
    public String getMsgHost() {
        return m_MsgHost;
    }
    
    public int getAdminPort() {
        return m_AdminPort;
    }
    
    public int getMsgPort() {
        return m_MsgPort;
    }
    
    public String getJndiHost(){
        return m_JndiHost;
    }
    
    public int getJndiPort() {
        return m_JndiPort;
    }
    
    /**
     * Reports SSL only while connected, even if the flag is still set.
     */
    public boolean getUseSSL() {
        return m_useSSL && (m_adminConnect != null);
    }
    
    public String getPassWord() {
        return m_PassWord;
    }
    
    public boolean isConnected() {
        return (m_adminConnect != null);
    }
    
    /**
     * Decides whether an admin reply means success. An empty reply passes. A reply containing
     * MS_SERVICE passes only if a newline follows the marker, and no other test is made. Otherwise
     * a reply passes if it starts with OK or the OkNotification class name, or names
     * DestinationAlreadyExistsException after its first character; everything else fails.
     */
    private boolean parseMessageServerRespond(String respond) {
        if (respond.length() < 1) {
            return true;
        }
        int servicePort1 = respond.indexOf(MS_SERVICE);
        if (servicePort1 > -1) {
            int servicePort2 = respond.indexOf("\n", servicePort1 + MS_SERVICE.length());
            if (servicePort2 > -1) {
                return true;
            } else {
                return false;
            }
        }
        
        if (  respond.startsWith("OK")
            ||respond.startsWith("com.sap.sdb.msgServer.util.OkNotification")) {
            return true;
        }
        if (respond.indexOf("com.sap.sdb.msgServer.agents.DestinationAlreadyExistsException") > 0) {
            // already exists - ignore
            return true;
        }
        
        return false;
    }
    /**
     * helper method to parse the "Vector" message response
     * @param respond server resonse
     */
    public Vector parseVectorResponse(String respond){
        Vector ret = new Vector();
        if (!respond.startsWith(MS_VECTOR)){
            return ret;
        }
        respond=respond.substring(MS_VECTOR.length(), respond.length()-1);
        String item="";
        int index = respond.indexOf("\r\n", 0);
        int lastIndex=0;
        // The test index>0 also ends the loop when a separator sits at position 0, so a list whose
        // first item is empty yields nothing.
        while(index>0){
            // After the first item, lastIndex points at the previous separator; adding 2 skips
            // past it.
            if (lastIndex!=0){
                lastIndex=lastIndex+2;
            }
            item=respond.substring(lastIndex, index);
            ret.add(item);
            lastIndex=index;
            index = respond.indexOf("\r\n", lastIndex+1);
        }
        return ret;
    }
    
    /**
     * Sends one command over the admin connection and returns the reply, turning null into an
     * empty string. With parseRespond set, a reply that parseMessageServerRespond rejects becomes
     * an IOException; without it, any reply is returned unchecked.
     */
    public String send(String command, boolean parseRespond) throws IOException {
        if (m_adminConnect == null) {
            throw new IOException("Message Server: No valid server!"); 
        }
        m_adminConnect.sendMessage(command);
        String ret = m_adminConnect.receivedMessage();
        if (ret == null) {
            ret = "";
        }
        if (parseRespond && !parseMessageServerRespond(ret)) {
            throw new IOException("Message Server:" + ret); 
        }
        
        return ret;
    }
    
    /**
     * this method return a vector of messages on a specific topic
     * @param destName      topic name
     * @param destPass      topic password
     * @param count         number of messages to retrieve for each topic
     * @return vector       messages in the queue or topic
     * @throws JMSException
     * @throws NamingException
     * @throws IOException 
     */
    public Vector getTopicMessages(String destName, String destPass, int count) throws JMSException, NamingException, IOException{
        // Same connection setup as createDurableTopicSubscriber, but a failing JNDI context
        // propagates as NamingException instead of ending the JVM.
        InitialContext jndi = null;
        Message message;
        Vector messages = new Vector();
        
        Properties prop = new Properties();
        InputStream is = m_classLoader.getResourceAsStream("jndi.properties");
        prop.load(is);
        // overwrite default values
        if (m_JndiHost != null) prop.put(JNDI_HOST, m_JndiHost);
        if (m_MsgHost != null) prop.put(JMS_HOST, m_MsgHost);
        if (m_JndiPort > 0) prop.put(JNDI_PORT, Integer.toString(m_JndiPort));
        if (m_MsgPort > 0) prop.put(JMS_PORT, Integer.toString(m_MsgPort));
        
        if (is != null) {
            try {
                is.close();
            } catch (Throwable ignore) {
            }
        }
        /*
         * Look up a JNDI naming context.
         */
        jndi = new InitialContext(prop);
        
        // create browser
        TopicConnectionFactory conFactory = (TopicConnectionFactory)jndi.lookup("jms.TopicConnectionFactory");
        TopicConnection connection = conFactory.createTopicConnection("", destPass);
        TopicSession     session   = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
                
        try {
            Topic aTopic = (Topic)jndi.lookup("jms.topic." + destName);
            try {
                connection.start();
                // Topic browsing relies on the library's TopicSessionImpl, so the session from
                // this factory must be of that class or the cast fails.
                TopicBrowserImpl browser = ((TopicSessionImpl)session).createBrowser(aTopic);
                Enumeration e = browser.getEnumeration();
                int i=0;
                // Stops after count messages or when the browser runs out; a count of 0 or less
                // returns an empty vector.
                while (i<count){
                    if (!e.hasMoreElements()){
                        break;
                    }
                    message = (Message) e.nextElement();
                    messages.add(message);
                    i++;
                }
            } catch (JMSException ex) {
                // Rethrown as a new JMSException that holds only the text of the original.
                throw new JMSException(ex.toString());
            }
        } finally {
            try {
                connection.close();
            } catch (JMSException ex) {
                throw new JMSException(ex.toString());
            }
        }
        return messages;
    }

    /**
     * this method return a vector of messages on a specific queue
     * @param destName      queue name
     * @param destPass      queue password
     * @param count         number of messages to retrieve for each queue
     * @return vector       messages in the queue
     * @throws JMSException
     * @throws NamingException
     * @throws IOException 
     */
    public Vector getQueueMessages(String destName, String destPass, int count) throws JMSException, NamingException, IOException {
        // Queue counterpart of getTopicMessages, using the standard QueueBrowser.
        InitialContext jndi = null;
        Message message;
        Vector messages = new Vector();
        
        Properties prop = new Properties();
        InputStream is = m_classLoader.getResourceAsStream("jndi.properties");
        prop.load(is);
        // overwrite default values
        if (m_JndiHost != null) prop.put(JNDI_HOST, m_JndiHost);
        if (m_MsgHost != null) prop.put(JMS_HOST, m_MsgHost);
        if (m_JndiPort > 0) prop.put(JNDI_PORT, Integer.toString(m_JndiPort));
        if (m_MsgPort > 0) prop.put(JMS_PORT, Integer.toString(m_MsgPort));
        
        if (is != null) {
            try {
                is.close();
            } catch (Throwable ignore) {
            }
        }
        /*
         * Look up a JNDI naming context.
         */
        jndi = new InitialContext(prop);
        
         // create browser
        QueueConnectionFactory conFactory = (QueueConnectionFactory)jndi.lookup("jms.QueueConnectionFactory");
        QueueConnection connection = conFactory.createQueueConnection("", destPass);
        // TopicSession.AUTO_ACKNOWLEDGE is the constant inherited from Session, so the queue
        // session also acknowledges automatically.
        QueueSession     session   = connection.createQueueSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        
        try {
            Queue aQueue = (Queue)jndi.lookup("jms.queue." + destName);
            try {
                connection.start();
                QueueBrowser browser = session.createBrowser(aQueue);
                Enumeration e = browser.getEnumeration();
                int i=0;
                while (i<count){
                    if (!e.hasMoreElements()){
                        break;
                    }
                    message = (Message) e.nextElement();
                    messages.add(message);
                    i++;
                }
            } catch (JMSException ex) {
                throw new JMSException(ex.toString());
            }
        } finally {
            try {
                connection.close();
            } catch (JMSException ex) {
                throw new JMSException(ex.toString());
            }
        }
        return messages;
    }

    
    /**
     * helper method to loadc all destinations(topics and queues) from the MS.
     * @param msCon         the message server connection
     * @throws Exception 
     */
    public static Vector loadAllDestinations(ConMessageServer msCon) throws Exception {
        
        // Both lists send the command text from resources followed by SYNC_%. Replies are not
        // validated, so an error reply without the Vector prefix just adds nothing. Topics come
        // first in the result, then queues.
        if (!msCon.isConnected()) {
            String msg = "Message Server is not connected.";
            throw new Exception(msg);
        }
        
        Vector dest = new Vector();
        String respond = msCon.send(Resources.getString("Message.Server.cmd_ls_topics") + "SYNC_" + "%", false);
        dest=msCon.parseVectorResponse(respond);
        respond = msCon.send(Resources.getString("Message.Server.cmd_ls_queues") + "SYNC_" + "%", false);
        Vector temp = msCon.parseVectorResponse(respond);
        dest.addAll(temp);
        return dest;
    }
    
    
    
    
    /**
     * helper method to loadc all subscribers from the MS for a given topic
     * @param msCon         the message server connection
     * @param topicName     topic
     * @return vector       subscriber
     * @throws Exception 
     */
    public static Vector loadSubscriptions(ConMessageServer msCon, String topicName) throws Exception {
        
        if (!msCon.isConnected()) {
            String msg = "Message Server is not connected.";
            throw new Exception(msg);
        }
        
        // The reply is parsed without validation; createDurableTopicSubscriber searches these
        // entries for an active subscription.
        String respond = msCon.send(Resources.getString("MessageServer.cmd_ls_subscription_topic")+topicName, false);
        return msCon.parseVectorResponse(respond);
    }

    /**
     * For example "\"Pwd\"" gives Pwd and "pwd" gives PWD. The last character of a quoted value is
     * dropped without being checked. Null or empty input throws, because the first character is
     * read unconditionally.
     */
    private static String buildQualifier(String name) {
        String newName; 
       
        // If a qualifier is delimited by a double quote, it must not be converted
        if (name.charAt(0) == '"') {
            newName = name.substring(1, name.length() - 1);
        }
        else {
            newName = name.toUpperCase();
        }
        
        return newName;
    }

    /**
     * Stores the values as given, without file defaults, qualifier conversion or connecting; a
     * later connect() uses them and applies those steps.
     */
    public void setConnectParam(String msgHost, int msgPort, String jndiHost, int jndiPort, int admin_port, String password, boolean use_ssl) {
        m_MsgHost   = msgHost;
        m_MsgPort   = msgPort;
        
        m_JndiHost  = jndiHost;
        m_JndiPort  = jndiPort;
        
        m_AdminPort = admin_port;
        m_PassWord  = password;
        m_useSSL    = use_ssl;           
    }    
    
    /**
     * Host msg1 with admin port 7200 and SSL gives "msg1:7200 with SSL"; unset values print as
     * "null:-1". The SSL suffix follows the raw flag, even when not connected.
     */
    public String toString() {
        return getMsgHost() + ":" + getAdminPort() + (m_useSSL ? " with SSL" : "");
    }
}
