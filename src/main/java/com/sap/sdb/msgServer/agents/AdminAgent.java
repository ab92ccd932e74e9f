/*
 * AdminAgent carries out administrative commands for the message server and returns each result as
 * a Notification. doCommand picks a handler by the notification's runtime class and, where there
 * is one, its type code. The handlers create and drop destinations and list destinations and
 * subscriptions. They also register, unregister and unsubscribe consumers, add or remove browser
 * selectors, count send orders and reset send orders. Most handlers borrow a pooled
 * UserConnection, commit on success and return the connection in a finally block. The
 * AdminException, NamingException and InvalidSelectorException they throw are turned by doCommand
 * into an ErrorNotification.
 */
package com.sap.sdb.msgServer.agents;

import com.sap.sdb.msgServer.Resources;
import com.sap.sdb.msgServer.client.QueueImpl;
import com.sap.sdb.msgServer.client.TopicImpl;
import com.sap.sdb.msgServer.database.ConsumerList;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.DestinationList;
import com.sap.sdb.msgServer.database.SendOrderTable;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.jndi.JndiService;
import com.sap.sdb.msgServer.msgselector.MsgSelector;
import com.sap.sdb.msgServer.service.JmsService;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.ActivateAdminNotification;
import com.sap.sdb.msgServer.util.BrowserRegNotification;
import com.sap.sdb.msgServer.util.ConsumerEntity;
import com.sap.sdb.msgServer.util.DeactivateAdminNotification;
import com.sap.sdb.msgServer.util.DestinationAdminNotification;
import com.sap.sdb.msgServer.util.DestinationAuth;
import com.sap.sdb.msgServer.util.DestinationEntity;
import com.sap.sdb.msgServer.util.ErrorNotification;
import com.sap.sdb.msgServer.util.IDNotification;
import com.sap.sdb.msgServer.util.ListDestAdminNotification;
import com.sap.sdb.msgServer.util.MessageConsumerInfo;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationQueue;
import com.sap.sdb.msgServer.util.PingingActiveConsumerException;
import com.sap.sdb.msgServer.util.RequestServerTimeAdminNotification;
import com.sap.sdb.msgServer.util.ResetAdminNotification;
import com.sap.sdb.msgServer.util.ServerTimeNotification;
import com.sap.sdb.msgServer.util.StreamString;
import com.sap.sdb.msgServer.util.VectorNotification;

import java.sql.SQLException;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * The AdminAgent handles commands to manage the msgServer instance.
 *
 * This Agent handles the creation/drop of destinations, returns a list of
 * destinations and their subscriptions, registers/unregisters consumers and
 * browsers and resets send orders.
 */
public class AdminAgent extends Agent {
  /**
   * The JmsService passed to the constructor, kept so register can hand it to
   * ConsumerList.register; other methods reach the service through the inherited getJmsService().
   */
  JmsService mService = null;

  /**
   * Create a new adminAgent
   *
   * @param setupParam the JmsService
   * @param notQueue NotificationQueue for communication
   */
  public AdminAgent(JmsService setupParam, NotificationQueue notQueue) throws ServiceException {
    // The agent's name comes from the resource bundle; the notification queue is passed on
    // unchanged to the base Agent.
    super(setupParam, Resources.getString("AdminAgent.AdminAgent"), notQueue);

    mService = setupParam;
  }

  /**
   * Do this command and return the result
   *
   * @param notification the Notification to do
   * @return Notification resulting Notification
   */
  public Notification doCommand(Notification notification) {
    // The count is raised for every notification before dispatch, including notifications that end
    // in the "no command" error.
    increaseNotificationCount();

    try {
      // Each branch either returns or falls through; a DestinationAdminNotification or
      // ListDestAdminNotification whose type matches none of its codes falls out of the try and
      // gets the error built at the end.
      if (notification instanceof DestinationAdminNotification) {
        DestinationAdminNotification da_notif = (DestinationAdminNotification) notification;

        if (da_notif.getType() == DestinationAdminNotification.CREATE_DESTINATION) {
          create(da_notif);
          return FreeLists.getOkNotification();
        } else if (da_notif.getType() == DestinationAdminNotification.DROP_DESTINATION) {
          drop(da_notif.getIsQueue(), da_notif.getDestinationName());
          return FreeLists.getOkNotification();
        } else if (da_notif.getType() == DestinationAdminNotification.GET_SENDORDER_COUNT) {
          return getSendorderCount(da_notif.getDestinationName(), da_notif.getIsQueue());
        }
      } else if (notification instanceof ListDestAdminNotification) {
        ListDestAdminNotification list_notif = (ListDestAdminNotification) notification;

        if (list_notif.getType() == ListDestAdminNotification.LIST_DESTINATION) {
          Vector dests = listDestinations(list_notif.getIsQueue(), list_notif.getDestinationName());

          return new VectorNotification(dests);
        } else if (list_notif.getType() == ListDestAdminNotification.LIST_SUBSCRIPTION) {
          Vector subs = listSubscriptions(list_notif.getIsQueue(), list_notif.getDestinationName());

          return new VectorNotification(subs);
        }
      } else if (notification instanceof RequestServerTimeAdminNotification) {
        return new ServerTimeNotification(JmsService.getTimeStamp());
      } else if (notification instanceof DeactivateAdminNotification) {
        DeactivateAdminNotification deactNotif = (DeactivateAdminNotification) notification;

        // These are four separate ifs, not an else-if chain, and the branch returns OK afterwards
        // even when no type code matched, unlike the destination and list branches.
        if (deactNotif.getType() == DeactivateAdminNotification.UNSUBSCRIBE_DESTINATION) {
          unsubscribe(deactNotif.getConsumerID());
        }

        if (deactNotif.getType() == DeactivateAdminNotification.UNREGISTER_DESTINATION) {
          unregister(deactNotif.getConsumerID(), deactNotif.getReceiverClientAddress(),
            deactNotif.getRemove());
        }

        if (deactNotif.getType() == DeactivateAdminNotification.IGNORE_CONSUMER_BY_SENDORDER_POLLING) {
          // Ignoring a consumer stores the current server time as the start time; passing -1 (the
          // branch below) takes the consumer into account again.
          setIgnoreBySendOrderPolling(deactNotif.getReceiverClientAddress().getString(),
            JmsService.getTimeStamp());
        }

        if (deactNotif.getType() == DeactivateAdminNotification.TAKE_INTO_ACCOUNT_CONSUMER_BY_SENDORDER_POLLING) {
          setIgnoreBySendOrderPolling(deactNotif.getReceiverClientAddress().getString(), -1);
        }

        return FreeLists.getOkNotification();
      } else if (notification instanceof ResetAdminNotification) {
        ResetAdminNotification resetNotif = (ResetAdminNotification) notification;

        resetSendOrder(resetNotif.getMessageID(),
          resetNotif.getConsumerID(), 
          resetNotif.getIsQueue(), 
          resetNotif.getIsDurable());

        return FreeLists.getOkNotification();
      } else if (notification instanceof ActivateAdminNotification) {
        ActivateAdminNotification activateNotif = (ActivateAdminNotification) notification;

        if (!activateNotif.getSecondTry()) {
          // Check authorization on destination unless this is a second try

          checkAuthorization(activateNotif.getDestinationName(), 
            activateNotif.getIsQueue(), 
            activateNotif.getClientID(), true);
        }

        // The -1 is never returned: register either returns an ID or throws.
        long consumerID = -1;

        try {
          consumerID = register(activateNotif);
        } catch (PingingActiveConsumerException pacEx) {
          // A consumer that is being pinged while still active yields a null result rather than an
          // ErrorNotification, so callers must handle null.
          return null;
        }

        return new IDNotification(consumerID);
      } else if (notification instanceof BrowserRegNotification) {
        BrowserRegNotification bowserNot = (BrowserRegNotification) notification;

        boolean register = bowserNot.getRegister();
        long id = bowserNot.getID();

        if (register) {
          String msgSelector = bowserNot.getMsgSelector();

          // A null selector string registers the browser with a null selector; a malformed string
          // makes the MsgSelector constructor throw InvalidSelectorException, which the catch
          // below reports as an ErrorNotification.
          MsgSelector selector = ((msgSelector != null) ? new MsgSelector(msgSelector) : null);

          // Browser selectors are keyed by the browser's ID boxed as a Long; removal below uses
          // the same key.
          getJmsService().addBrowserSelector(new Long(id), selector);
        } else {
          getJmsService().removeBrowserSelector(new Long(id));
        }

        return FreeLists.getOkNotification();
      }
    } catch (AdminException ex) {
      return new ErrorNotification(ex);
    } catch (NamingException ex) {
      return new ErrorNotification(ex);
    } catch (InvalidSelectorException ex) {
      return new ErrorNotification(ex);
    }

    // Reached only when no branch returned, for example an unknown notification class.
    return new ErrorNotification(Resources.getString("AdminAgent.No_command_was_executed"));
  }

  /*
   * Turns SendOrderPolling on/off with the address of consumer
   */
  private void setIgnoreBySendOrderPolling(String receiverClientAddress, long startTime) {
    // Delegates to the static ConsumerList, so the setting is keyed only by the client address
    // string and is not stored in this agent.
    com.sap.sdb.msgServer.database.ConsumerList.setIgnoreBySendOrderPolling(receiverClientAddress, startTime);
  }

  /*
   * Creates a destination.
   */
  private void create(DestinationAdminNotification dest_ad) throws NamingException, AdminException {
    boolean isQueue = dest_ad.getIsQueue();
    String name = dest_ad.getDestinationName();
    DestinationEntity dest;
    UserConnection dbConnection = null;

    try {
      dbConnection = DBConnectionPool.useConnection();
      // reinit returns the existing destination for this name and kind, or null; a non-null result
      // stops creation before anything is persisted or bound.
      dest = com.sap.sdb.msgServer.database.DestinationList.reinit(dbConnection, name, isQueue);

      if (dest != null) {
        throw new DestinationAlreadyExistsException(name);
      }

      dest = new DestinationEntity();
      dest.setName(name);
      dest.setQueue(isQueue);

      Vector auth = dest_ad.getAuthentication();

      // Every DestinationAuth in the notification's vector is applied to the new entity; the
      // vector must not be null, or size() throws NullPointerException.
      for (int i = 0; i < auth.size(); i++) {
        dest.setDestinationAuth((DestinationAuth) auth.get(i));
      }

      com.sap.sdb.msgServer.database.DestinationList.persist(dbConnection, dest);

      // For example a queue named "orders" is bound as "jms.queue.orders" and a topic named "news"
      // as "jms.topic.news"; drop rebuilds the same name to unbind it.
      String jndiName = new StringBuffer("jms.")
          .append(isQueue ? "queue." : "topic.")
          .append(name)
          .toString();
      Object object;

      if (isQueue) {
        object = new QueueImpl(name);
      } else {
        object = new TopicImpl(name);
      }

      // The JNDI bind comes before the commit, so a NamingException from rebind skips the commit
      // and the persisted destination row is not committed.
      JndiService.rebind(jndiName, object);
      dbConnection.commit();
    } catch (JMSException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } catch (SQLException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } finally {
      // The connection goes back to the pool on every path; if useConnection itself threw,
      // dbConnection is still null here.
      DBConnectionPool.returnConnection(dbConnection);
    }
  }

  /*
   * Drops a destination.
   */
  private void drop(boolean isQueue, String name) throws NamingException, AdminException {
    UserConnection dbConnection = null;

    try {
      dbConnection = DBConnectionPool.useConnection();

      long consumerID = -1;
      // The ID is looked up without the borrowed connection; an ID of zero or less is treated as
      // "no such destination", and then only the final commit runs and the command still returns
      // OK.
      long destID = DestinationList.getDestinationID(name, isQueue);

      if (destID > 0) {
        Vector consumers = ConsumerList.getConsumersForDestination(dbConnection, destID);

        // Commits the read of the consumer list before the active-consumer check, so no read
        // transaction stays open while that check runs.
        dbConnection.commit();

        // Any consumer that is still active aborts the drop with an AdminException before anything
        // is deleted.
        for (int i = 0; i < consumers.size(); i++) {
          consumerID = ((ConsumerEntity) consumers.get(i)).getID();

          MessageConsumerInfo aConsumer = ConsumerList.getActiveConsumer(consumerID);

          if (aConsumer != null) {
            throw new AdminException("Subscriber with ID <" + consumerID + "> still active, close session or subscriber first");
          }
        }

        // The destination row is deleted first, then its send orders in store 2 and store 1, the
        // same two store codes getSendorderCount counts under its persistent and transient labels.
        DestinationList.deleteByName(dbConnection, name, isQueue);
        SendOrderTable.deleteForDestination(dbConnection, 2, destID);
        SendOrderTable.deleteForDestination(dbConnection, 1, destID);

        // Each unsubscribe borrows its own pooled connection and commits on its own, so these run
        // outside dbConnection's transaction while the deletes above are still uncommitted.
        for (int i = 0; i < consumers.size(); i++) {
          unsubscribe(((ConsumerEntity) consumers.get(i)).getID());
        }

        String jndiName = new StringBuffer("jms.").append(isQueue ? "queue." : "topic.").append(name).toString();

        JndiService.unbind(jndiName);

        // The summary is logged only when verbose exception logging is on; it reports how many
        // consumers were removed.
        if (JmsService.getVerboseException()) {
          log("drop destination <" + name + ">, deleted " + consumers.size() + " consumers");
        }
      }

      // This commit makes the destination and send-order deletes permanent; an SQLException or
      // JMSException before it skips the commit and becomes an AdminException.
      dbConnection.commit();
    } catch (SQLException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } catch (JMSException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    }
  }

  /*
   * List destinations.
   */
  private Vector listDestinations(boolean isQueue, String name) {
    // Delegates entirely to DestinationList; no pooled connection is borrowed here.
    return com.sap.sdb.msgServer.database.DestinationList.listDestinations(isQueue, name);
  }

  /*
   * List subscriptions.
   */
  private Vector listSubscriptions(boolean isQueue, String name) throws AdminException {
    Vector subs = new Vector();
    // The ID is not checked, unlike in drop: whatever getDestinationID returns for an unknown name
    // is passed straight to the consumer query.
    long dest = DestinationList.getDestinationID(name, isQueue);
    UserConnection dbConnection = null;

    try {
      dbConnection = DBConnectionPool.useConnection();

      Vector consumers = ConsumerList.getConsumersForDestination(dbConnection, dest);

      dbConnection.commit();

      for (int i = 0; i < consumers.size(); i++) {
        // Each entry reads label, consumer ID, comma, label, subscription, comma, label, state,
        // with the three labels taken from the resource bundle.
        String temp = new StringBuffer().append(Resources.getString("AdminAgent.Consumer"))
            .append(((ConsumerEntity) consumers.get(i)).getID()).append(",").append(Resources.getString("AdminAgent.Subscription"))
            .append(((ConsumerEntity) consumers.get(i)).getSubscription()).append(",").append(Resources.getString("AdminAgent.State"))
            .append(((ConsumerEntity) consumers.get(i)).getStateAsString()).toString();

        subs.add(temp);
      }
    } catch (SQLException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    }

    return subs;
  }

  /*
   * Register a subscriber.
   */
  private long register(ActivateAdminNotification activateNotif) throws AdminException, PingingActiveConsumerException {
    // When verbose admin logging is on, every field of the request is logged on its own line
    // before registration.
    if (JmsService.getVerboseAdmin()) {
      log(new StringBuffer().append("AdminAgent.register : ")
          .append("\nname=").append(activateNotif.getDestinationName())
          .append("\n").append("subscription=").append(activateNotif.getSubscriptionName())
          .append("\n").append("clientID=").append(activateNotif.getClientID())
          .append("\n").append("sessionQueueID=").append(activateNotif.getSessionQueueID())
          .append("\n").append("sessionListenerID=").append(activateNotif.getSessionListenerID())
          .append("\n").append("isQueue=").append(activateNotif.getIsQueue())
          .append("\n").append("isDurable=").append(activateNotif.getIsDurable())
          .append("\n").append("consumerID=").append(activateNotif.getConsumerID())
          .append("\n").append("msgSelector=").append(activateNotif.getMessageSelector())
          .append("\n").append("isActive=").append(activateNotif.getIsActive())
          .append("\n").append("noLocal=").append(activateNotif.getNoLocal())
          .append("\n").toString());
    }

    UserConnection dbConnection = null;

    try {
      dbConnection = DBConnectionPool.useConnection();

      // A PingingActiveConsumerException from ConsumerList.register is not caught here; it passes
      // through the finally block, which still returns the connection, and on to doCommand.
      long newConsumerID = ConsumerList.register(dbConnection, mService, activateNotif);

      // The commit comes after register, so the returned consumer ID refers to a committed
      // registration.
      dbConnection.commit();

      return newConsumerID;
    } catch (SQLException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } catch (InvalidSelectorException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } catch (JMSException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    }
  }

  /*
   * Unregister a subscriber.
   */
  private void unregister(long consumerID, StreamString clientID, boolean remove) throws AdminException {
    UserConnection dbConnection = null;

    if (JmsService.getVerboseAdmin()) {
      log(new StringBuffer().append("->AdminAgent.unregister : ").append("\nconsumerID=").append(consumerID)
          .append("\n").append("remove=").append(remove).append("\n").toString());
    }

    try {
      dbConnection = DBConnectionPool.useConnection();
      // unregisterAndCommit commits by itself, so there is no commit here; unlike most handlers,
      // failures are rethrown without logException.
      ConsumerList.unregisterAndCommit(dbConnection, this.getJmsService().getSendingQueue(), consumerID, clientID, remove);
    } catch (SQLException ex) {
      throw new AdminException(ex.toString());
    } catch (JMSException ex) {
      throw new AdminException(ex.toString());
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    }

    // The exit log runs only on success, since any exception leaves the method before it.
    if (JmsService.getVerboseAdmin()) {
      log(new StringBuffer().append("<-AdminAgent.unregistered : ").append("\nconsumerID=").append(consumerID)
          .append("\n").append("remove=").append(remove).append("\n").toString());
    }
  }

  /*
   * Unsubscribe a subscriber.
   */
  private void unsubscribe(long consumerID) throws AdminException {
    UserConnection dbConnection = null;

    if (JmsService.getVerboseAdmin()) {
      log(new StringBuffer().append("->AdminAgent.unsubscribe : ").append("\nconsumerID=").append(consumerID)
          .append("\n").toString());
    }

    try {
      dbConnection = DBConnectionPool.useConnection();

      // Also called by drop once for each consumer of a dropped destination, each call using a
      // separate pooled connection and commit.
      ConsumerList.unsubscribe(dbConnection, this.getJmsService().getSendingQueue(), consumerID);
      dbConnection.commit();
    } catch (SQLException ex) {
      throw new AdminException(ex.toString());
    } catch (JMSException ex) {
      throw new AdminException(ex.toString());
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    }

    if (JmsService.getVerboseAdmin()) {
      log(new StringBuffer().append("<-AdminAgent.unsubscribed : ").append("\nconsumerID=").append(consumerID)
          .append("\n").toString());
    }
  }

  /*
   * returns the # of SendOrders 
   */
  public VectorNotification getSendorderCount(String name, boolean isQueue) throws AdminException {
    // Labels come from the resource bundle; each result entry is a label followed by its count.
    String s1 = Resources.getString("AdminAgent.Persistent_to_be_delivered");
    String s2 = Resources.getString("AdminAgent.Persistent_to_be_redelivered");
    String s3 = Resources.getString("AdminAgent.Persistent_async_processed_by_server");
    String s4 = Resources.getString("AdminAgent.Persistent_sync_processed_by_server");
    String s5 = Resources.getString("AdminAgent.Persistent_async_delivered_by_server");
    String s6 = Resources.getString("AdminAgent.Persistent_sync_delivered_by_server");

    String s7 = Resources.getString("AdminAgent.Transient_to_be_delivered");
    String s8 = Resources.getString("AdminAgent.Transient_to_be_redelivered");
    String s9 = Resources.getString("AdminAgent.Transient_async_processed_by_server");
    String s10 = Resources.getString("AdminAgent.Transient_sync_processed_by_server");
    String s11 = Resources.getString("AdminAgent.Transient_async_delivered_by_server");
    String s12 = Resources.getString("AdminAgent.Transient_sync_delivered_by_server");

    Vector tmpVector = new Vector();

    // Entries are pre-filled with count "0" so the layout is fixed: six entries, or twelve when a
    // transient connection exists, even if a store is missing or counting fails.
    tmpVector.add(0, s1 + "0");
    tmpVector.add(1, s2 + "0");
    tmpVector.add(2, s3 + "0");
    tmpVector.add(3, s4 + "0");
    tmpVector.add(4, s5 + "0");
    tmpVector.add(5, s6 + "0");

    // The transient set() calls later are guarded by this same check, so indices 6 to 11 exist
    // whenever they are written.
    if (DBConnectionPool.existsTransientConnection()) {
      tmpVector.add(6, s7 + "0");
      tmpVector.add(7, s8 + "0");
      tmpVector.add(8, s9 + "0");
      tmpVector.add(9, s10 + "0");
      tmpVector.add(10, s11 + "0");
      tmpVector.add(11, s12 + "0");
    }

    // The notification is created around tmpVector before any count is filled in, and the same
    // object is returned at the end.
    VectorNotification not = new VectorNotification(tmpVector);

    UserConnection dbConnection = null;

    if (JmsService.getVerboseAdmin()) {
      log(new StringBuffer().append("->AdminAgent.getSendorderCount : ")
          .append("\ndestination=").append(name).append(",isQueue:")
          .append(String.valueOf(isQueue))
          .append("\n").toString());
    }

    try {
      long temp = 0L;
      long destID = 0L;

      dbConnection = DBConnectionPool.useConnection();
      destID = DestinationList.getDestinationID(name, isQueue);

      // Without a persistent connection, entries 0 to 5 keep their "0" counts.
      if (DBConnectionPool.existsPersistentConnection()) {
        // Store 2 is queried here and store 1 in the transient block; the third and fourth
        // arguments match the labels: (0, false) to be delivered, (0, true) to be redelivered, (1,
        // false) async processed, (2, false) sync processed, (1, true) async delivered, (2, true)
        // sync delivered. For example, a count of 3 for the first call makes entry 0 the first
        // label followed by "3".
        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 0,
          false, 2);
        tmpVector.set(0, s1 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 0,
          true, 2);
        tmpVector.set(1, s2 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 1,
          false, 2);
        tmpVector.set(2, s3 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 2,
          false, 2);
        tmpVector.set(3, s4 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 1,
          true, 2);
        tmpVector.set(4, s5 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 2,
          true, 2);
        tmpVector.set(5, s6 + String.valueOf(temp));
      }

      if (DBConnectionPool.existsTransientConnection()) {
        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 0,
          false, 1);
        tmpVector.set(6, s7 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 0,
          true, 1);
        tmpVector.set(7, s8 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 1,
          false, 1);
        tmpVector.set(8, s9 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 2,
          false, 1);
        tmpVector.set(9, s10 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 1,
          true, 1);
        tmpVector.set(10, s11 + String.valueOf(temp));

        temp = com.sap.sdb.msgServer.database.SendOrderTable.selectCountSendOrdersForDest(dbConnection, destID, 2,
          true, 1);
        tmpVector.set(11, s12 + String.valueOf(temp));
      }

      dbConnection.commit();
    } catch (SQLException ex) {
      // An SQLException ends the method with an AdminException, unlogged, and the partly filled
      // notification is discarded.
      throw new AdminException(ex.toString());
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    }

    if (JmsService.getVerboseAdmin()) {
      log(new StringBuffer().append("<-AdminAgent.getSendorderCount : ")
          .append("\ndestination=").append(name).append(",isQueue:").append(String.valueOf(isQueue))
          .append("\n").toString());
    }

    return not;
  }

  /*
   * Reset a SendOrder.
   */
  private void resetSendOrder(long messageID, long consumerID, boolean isQueue, boolean isDurable) throws AdminException {
    int rowCount;

    UserConnection dbConnection = null;

    try {
      dbConnection = DBConnectionPool.useConnection();

      // In every branch the rows changed in store 2 and store 1 are summed, and exactly one row in
      // total is expected.
      if (isQueue) { // Queue
        rowCount = SendOrderTable.resetQueueOrder(dbConnection, 2, messageID, consumerID);
        rowCount += SendOrderTable.resetQueueOrder(dbConnection, 1, messageID, consumerID);

        // For a queue a count other than one, for example 0 or 2, is only logged when verbose, and
        // the commit still runs.
        if (rowCount != 1) {
          if (JmsService.getVerboseException()) {
            log(new StringBuffer().append(Resources.getString("AdminAgent.Could_not_reset_Sendorder_messsage"))
                .append(messageID).append(">, consumer <").append(consumerID).append(">").toString());
          }
        }
      } else if (isDurable) { // durable topic
        // A durable topic order is reset; a total other than one throws an AdminException carrying
        // the message ID, which skips the commit.
        rowCount = SendOrderTable.resetTopicOrder(dbConnection, 2, messageID, consumerID);
        rowCount += SendOrderTable.resetTopicOrder(dbConnection, 1, messageID, consumerID);
        if (rowCount != 1) {
          throw new AdminException(new StringBuffer().append(Resources.getString("AdminAgent.Could_not_reset_Sendorder"))
              .append(messageID).toString());
        }
      } else { // non-durable topic
        // A non-durable topic order is deleted rather than reset, with the same exactly-one check
        // as for durable topics.
        rowCount = SendOrderTable.deleteTopicOrder(dbConnection, 2, messageID, consumerID);
        rowCount += SendOrderTable.deleteTopicOrder(dbConnection, 1, messageID, consumerID);
        if (rowCount != 1) {
          throw new AdminException(new StringBuffer().append(Resources.getString("AdminAgent.Could_not_reset_Sendorder"))
              .append(messageID).toString());
        }
      }

      // Reached only when no branch threw, so for topics the reset or delete is committed only
      // when exactly one row changed.
      dbConnection.commit();
    } catch (SQLException ex) {
      logException(ex);
      throw new AdminException(ex.toString());
    } finally {
      DBConnectionPool.returnConnection(dbConnection);
    }
  }
}
