/*
 * Writes queued messages to clients, one chain of send notifications at a time. Each round takes
 * the first ready notification from the service's sending queue and sends its message through
 * JmsOutputManager, which may hand back a further notification that is sent in the same loop.
 * Before each send, the target consumer must still be registered. A failed send unregisters that
 * consumer through a pooled database connection. Every notification and message notification is
 * returned to FreeLists, whether after a successful send or in the finally block.
 */
package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.InvalidSocketException;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.SendNotification;
import com.sap.sdb.msgServer.util.SendingNotificationQueue;
import com.sap.sdb.msgServer.util.StreamString;

import java.io.IOException;
import java.sql.SQLException;

import javax.jms.JMSException;

/**
 * writes the prepared messages to the clients
 */
public class SocketWriter extends JmsThread {

  public SocketWriter(JmsService service) throws ServiceException {
    super(service, "SocketWriter");
  }
  /**
   * implements JmsThread.doWork() : process the next sendnotification
   */
  public void doWork() throws InterruptedException {

    SendingNotificationQueue sendQueue = getJmsService().getSendingQueue();
    // A null result means nothing is ready, so this round does no work.
    SendNotification sendNotification = sendQueue.getFirstMsgReadyToSend();
    if (sendNotification != null) {
      doCommand(sendNotification);
    }
  }

  private void doCommand(SendNotification sendNotification) {

    SendNotification currSend = sendNotification;
    SendNotification nextSend;
    MessageNotification messageNot = null;

    try {
      while (currSend != null) {
        messageNot = currSend.getMessage();
        nextSend = null;

        increaseNotificationCount();
        // A consumer that is gone raises SendingException, so the catch below unregisters it
        // rather than writing to a dead client.
        if (ConsumerList.getActiveConsumer(currSend.getReceiverClientAddress(),
                                           currSend.getConsumerID()) == null) {
          throw new SendingException("ConsumerList: No valid consumer");
        }
        // The returned notification continues the loop; null ends it.
        nextSend = JmsOutputManager.sendChronological(messageNot);

        if (JmsService.getVerboseSendReceive()) {
          log("Sent message <" + messageNot.getMessage().getMessageID() +
              ">, consumer <" + messageNot.getMessageConsumerInfo().getConsumerID() + ">");
        }
        // Each object is freed and its variable nulled right away, so the finally block cannot
        // free it a second time.
        FreeLists.freeSendNotification(currSend);
        currSend = null;
        FreeLists.freeMessageNot(messageNot);
        messageNot = null;
        currSend = nextSend;
        nextSend = null;
      }
    }
    catch(IOException ex) {
      try {
        // Unregistering needs both the notification and its message; if either was already
        // released, the error is only logged.
        if ((currSend != null) && (messageNot != null)) {
          if (currSend.getReceiverClientAddress() != null) {
            // try to unregister the consumer
            handleSendError(messageNot.getMessageConsumerInfo().getConsumerID(),
                            messageNot.getMessageConsumerInfo().getClientSessionAddress().toStreamString(),
                            ex);
          }
        }
        else {
          logException(ex);
        }
      }
      catch(JMSException ex2) { log("doCommand:" + ex2.toString()); }
    }
    catch(SendingException ex) {
      try {
        if ((currSend != null) && (messageNot != null)) {
          if (currSend.getReceiverClientAddress() != null) {
            // try to unregister the consumer
            handleSendError(messageNot.getMessageConsumerInfo().getConsumerID(),
                            messageNot.getMessageConsumerInfo().getClientSessionAddress().toStreamString(),
                            ex);
          }
        }
        else {
          logException(ex);
        }
      }
      catch(JMSException ex2) { log("doCommand:" + ex2.toString()); }
    }
    finally {
      // Whatever an exception left held is freed here.
      if (currSend != null) {
        FreeLists.freeSendNotification(currSend);
      }
      if (messageNot != null) {
        FreeLists.freeMessageNot(messageNot);
      }
    }
  }

  private void handleSendError(long consumerID, StreamString receiverClientAddress,
                               Exception ex) throws JMSException {

    UserConnection dbConnection = null;
    try {

      // InvalidSocketException is logged only in verbose mode; any other exception is always
      // logged.
      if (ex instanceof InvalidSocketException) {
        if (JmsService.getVerboseSendReceive()) {
          log("Error while sending a message:" + ex.getMessage());
        }
      }
      else {
        log("Error while sending a message:" + ex.getMessage());
      }

      // The pooled connection is returned in finally, even when unregistering throws SQLException.
      dbConnection = DBConnectionPool.useConnection();
      ConsumerList.unregisterAndCommit(
        dbConnection, getJmsService().getSendingQueue(), consumerID, receiverClientAddress, false);
    }
    catch(SQLException ex2) {
      logException(ex2);
    }
    finally {
      DBConnectionPool.returnConnection(dbConnection);
    }
  }

}
