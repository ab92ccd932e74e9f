package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.BrowserNotification;
import com.sap.sdb.msgServer.util.BrowserRegNotification;
import com.sap.sdb.msgServer.util.MessageNotification;
import com.sap.sdb.msgServer.util.Notification;
import com.sap.sdb.msgServer.util.NotificationException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

/**
 * The messages waiting on a queue or topic, fetched one by one from the server. The browser is
 * registered with its selector under an ID of its own; each request names the last message seen
 * and the server answers with the next one, or with none at the end, when the browser is
 * unregistered again.
 */
class BrowserEnumeration implements Enumeration {

    private SessionImpl mySession;
    private String myDestinationName;
    private int myType;
    private long myID;
    private long myLastMessageID;
    private MessageImpl myNextMessage;
    private boolean myIsAtEnd;

    /**
     * @param type BrowserNotification.QUEUE_BROWSER_NOTIFICATION or TOPIC_BROWSER_NOTIFICATION
     */
    BrowserEnumeration(SessionImpl session, String destinationName, int type, String selector)
        throws JMSException
    {
        session.checkSessionState();
        mySession = session;
        myDestinationName = destinationName;
        myType = type;
        myID = ClientOID.getNext();
        myLastMessageID = 0;
        myNextMessage = null;
        myIsAtEnd = false;
        register(true, selector);
    }

    private void register(boolean register, String selector) throws JMSException
    {
        try {
            mySession.getNetworkHandler().requestOK(new BrowserRegNotification(register, myID, selector));
        } catch (NotificationException ex) {
            throw new JMSException("Unable to register the browser: " + ex);
        } catch (InterruptedException ex) {
            throw new JMSException("Unable to register the browser: " + ex);
        }
    }

    /**
     * A failing request ends the enumeration; the failure is logged.
     */
    public boolean hasMoreElements()
    {
        if (myNextMessage == null && !myIsAtEnd) {
            try {
                Notification answer = mySession.getNetworkHandler().request(
                    new BrowserNotification(myDestinationName, myLastMessageID, myID, myType), true);
                if (!(answer instanceof MessageNotification)) {
                    throw new JMSException(String.valueOf(answer));
                }
                myNextMessage = ((MessageNotification) answer).getMessage();
                if (myNextMessage != null) {
                    myLastMessageID = myNextMessage.getMessageID();
                    myNextMessage.prepareForClient();
                } else {
                    myIsAtEnd = true;
                    register(false, null);
                }
            } catch (Exception ex) {
                myIsAtEnd = true;
                mySession.getNetworkHandler().log("Browsing " + myDestinationName + " failed: " + ex);
            }
        }
        return myNextMessage != null;
    }

    public Object nextElement()
    {
        if (!hasMoreElements()) {
            throw new NoSuchElementException("No more messages on " + myDestinationName);
        }
        Object message = myNextMessage;
        myNextMessage = null;
        return message;
    }
}
