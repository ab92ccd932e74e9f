package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.database.DestinationList;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.DestinationAuth;
import com.sap.sdb.msgServer.util.DestinationEntity;
import com.sap.sdb.msgServer.util.ErrorNotification;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationChannel;
import com.sap.sdb.msgServer.util.NotificationQueue;
import com.sap.sdb.msgServer.util.OkNotification;
import com.sap.sdb.msgServer.util.StreamString;

import java.io.IOException;
import java.util.Vector;

/**
 * An agent is capable of doing concrete work. There is always an input queue
 * which could be compared with the "in-basket".
 */
public abstract class Agent extends JmsThread {

  // ***********
  // private data
  // ***********
  
  /**
   * the input queue containing all requests for this agent
   */
  private NotificationQueue mNotificationQueue;
  
  /**
   * Indicates, if a answer to the client should be send
   */
  private boolean mAnswerToClient;

  
  // ***********
  // constructor and destructor
  // ***********
  
  /**
   * @param service the JMS service the Agent is running in
   * @param name the name of the agent
   * @param notQueue the queue for incoming notifications, must not be
   *      <code>null</code>
   * @exception ServiceException if failing
   */
  public Agent(JmsService service, String name, 
  		NotificationQueue notQueue) throws ServiceException {
    // The base thread is built first, so a null queue is only rejected after super has run.
    super(service, name);

    if (notQueue == null) {
      throw new ServiceException(service, 
          "Agent constructor failed due to null NotificationQueue parameter");
    }
    
    mNotificationQueue = notQueue;
    mAnswerToClient = true;
  }
  
  
  /**
   * @return the queue containing all requests for the sender agent
   */
  public NotificationQueue getNotificationQueue() {
    return mNotificationQueue;
  }
  
  
  // **************
  // Work and Do
  // **************

  /**
   * This method is called directly from run in the Thread. 
   * Derived agents are not allowed to override this method.
   * <br>A command is taken from the queue an done. As a result
   * an alternative command notification is returned which 
   * is sent back to the client. 
   * @see #doCommand
   */
  public void doWork() throws Exception {
    
    // next command
    Notification notification = getNotificationQueue().pop();
    
    // do the command. Alternative notifications will be returned.
    Notification answer = doCommand(notification);
    
    // send answer if answer not null
    if (answer != null) {
      // if the incoming notification has a client session address send the
      // answer (and no exception occured).
      if (notification.hasClientSessionAddress() && mAnswerToClient) {
        // The answer goes back only when the request carries a client session address and
        // answering has not been switched off with setAnwerToClient.
        answerClient(notification, answer);
      }
      
      // An error answer is sent to the client first, then its exception is rethrown from doWork.
      if (answer instanceof ErrorNotification) {
      	throw ((ErrorNotification)answer).getException();
      }
      
    }
  }
  
  /**
   * This is the core method which does a specific command and
   * which has to be implemented in the connection specific agents.  
   * @param notification the notification to do
   * @return null or an other notification to send back to a client
   */
  public abstract Notification doCommand(Notification notification);

  
  // **************
  // Client Notification
  // **************
  
  /**
   * sends a notification to the client
   * @param question the incoming question to the agent.
   * @param answer the answer from the agent to be sent or null
   */
  private void answerClient(Notification question, Notification answer) {
    
    if (answer != null) {
      try {
        answer.setClientSessionAddress(
            question.getClientSessionAddress());
        // The answer takes the request's session address before it is sent, so send can resolve
        // the client's channel from it.
        JmsOutputManager.send(answer);
  
        // Only after a successful send are OK and message answers returned to the free lists.
        // After this point they must not be touched, because they may be reused. On IOException
        // they are not returned.
        if (answer instanceof OkNotification) {
        	FreeLists.freeOkNotification((OkNotification)answer);
      	}

        if (answer instanceof MessageNotification) { 
        	FreeLists.freeMessageNot((MessageNotification)answer);
        }
   
      }
      catch (IOException ex) {
        // The address printed is the one copied from the request above.
        log("Client <" + answer.getClientSessionAddress().toString() 
            + "> unreachable.");
      }
    }
  }
  
  
  /**
   * Indicates, if the client should be answered or not
   * @param answerToClient the value to indicate
   */
  public void setAnwerToClient(boolean answerToClient) {
    mAnswerToClient = answerToClient;
  }
  
  
  /**
   * checks, if the destination for the agent with the given clientID is
   * opened for read or write access
   * @param destinationName the name of the destination
   * @param isQueue <code>true</code> if the destination is a queue 
   * @param clientID the ID of the agent
   * @param readAccess <code>true</code> if an check wants to be done for
   *    read access
   * @exception AdminException if opening the destination is not allowed 
   */
  protected void checkAuthorization(
      String destinationName, boolean isQueue, 
      StreamString clientID, boolean readAccess) throws AdminException {
    
    // Rule: only entries whose read flag equals readAccess are checked, and entries with a null or
    // empty password are skipped. A match with the channel password grants access. A destination
    // with no entries at all is open.
    boolean authMatch = false;
    
    DestinationEntity dest = 
      DestinationList.getDestination(destinationName, isQueue);

    if (dest == null) {
      throw new AdminException("No destination " + destinationName + " on  server");
    }
    
    // access the output channel
    NotificationChannel channel = JmsOutputManager.getChannel(clientID);
    if (channel == null) {
      throw new AdminException("No notification channel for destination "
  		    + dest.getName() + " on  server");
    }
    
    Vector auth = dest.getAuthentication();
    for (int i = 0; i < auth.size(); i++) {
      DestinationAuth oneAuth = (DestinationAuth) auth.get(i);
      if (oneAuth.getIsReadPass() == readAccess) {
        String destPassword = oneAuth.getPassword();
        if ((destPassword != null) && (destPassword.length() > 0)) {
          if ((channel.getPassword() != null) && 
              (channel.getPassword().equals(destPassword))) {
            authMatch = true;
            break;
          }
          else {
            authMatch = false;
          }
        }
      }
    }
    // A destination with entries but none matching is denied. For example, one holding only read
    // passwords fails every write check.
    if (auth.size() > 0 && !authMatch) {
      throw new AdminException(
          "Invalid authorization for destination " + dest.getName());
    }
  }

}
