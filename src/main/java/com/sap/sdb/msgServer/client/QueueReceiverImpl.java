package com.sap.sdb.msgServer.client;

import com.sap.sdb.msgServer.util.ActivateAdminNotification;
import com.sap.sdb.msgServer.util.NotificationException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * A client uses a <CODE>QueueReceiverImpl</CODE> for receiving messages that have been sent to
 * a queue. It is registered on the server, not yet active, when it is created, so that it can
 * receive synchronously; setting a listener activates it.
 */
public class QueueReceiverImpl extends MessageConsumerImpl implements QueueReceiver {

    private Queue myQueue;

    public QueueReceiverImpl(Queue queue, SessionImpl session, String selector) throws JMSException
    {
        super(session, selector);
        myQueue = queue;
        ActivateAdminNotification n = new ActivateAdminNotification(queue.getQueueName(), "",
                session.getNetworkHandler().getClientID(), null, getID(),
                true, false, myServerSideConsumerID, selector, false, false);
        try {
            myServerSideConsumerID = session.getNetworkHandler().requestID(n);
        } catch (NotificationException ne) {
            throw new JMSException("Unable to get a consumer id for queue receiver from the server: " + ne);
        }
    }

    public Queue getQueue() throws JMSException
    {
        return myQueue;
    }

    protected String getName() throws JMSException
    {
        return myQueue.getQueueName();
    }

    protected int getType()
    {
        return CONSUMER_TYPE_QUEUERECEIVER;
    }
}
