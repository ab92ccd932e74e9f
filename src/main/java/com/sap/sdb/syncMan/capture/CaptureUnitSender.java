package com.sap.sdb.syncMan.capture;

import com.sap.sdb.syncMan.message.MessageFreeList;
import com.sap.sdb.syncMan.message.RowSendMessage;

import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSender;
import javax.jms.TopicPublisher;

/**
 * Sender for captured messages for a single subscription.
 */
class CaptureUnitSender {

    /**
     * In topic mode at most one message is held back, so the final one can still be flagged as
     * last before it is published.
     */
    private RowSendMessage       m_topicMsgToSend = null;
    /**
     * This is non-null only for non-master units. addDataMessage and sendLastMessage use it to
     * tell queue mode from topic mode.
     */
    private LinkedList           m_queueMsgToSendList = null;
    /**
     * One JMS message object is reused for every send of this unit.
     */
    private Message              m_jmsMessage = null;
    private QueueSender          m_queueSender = null;
    private TopicPublisher       m_topicPublisher = null;

    private int                  m_cachedTransDataSize = 0;
    private int                  m_transMsgCount = 0;

    // cached column data size above which the queued messages are sent
    private static final int MAX_CACHED_TRANS_DATA_SIZE = 32 * 1024;


    CaptureUnitSender(CaptureUnit unit) throws JMSException {
        if (unit.isMaster()) {
            m_jmsMessage = CaptureManager.getJMSTopicMessage();
            m_topicPublisher = CaptureManager.getJMSTopicPublisher(unit.getDestination());
        }
        else {
            m_queueMsgToSendList = new LinkedList();
            m_jmsMessage = CaptureManager.getJMSQueueMessage();
            m_queueSender = CaptureManager.getJMSQueueSender(unit.getDestination());
        }
    }

    synchronized void addDataMessage(RowSendMessage msg) throws JMSException {
        // cache the message
        m_transMsgCount += 1;
        if (m_queueMsgToSendList == null) {
            if (m_topicMsgToSend != null) sendTopicMessage();
            m_topicMsgToSend = msg;
        }
        else {
            // The size check runs before the message is added, so the message that crosses the
            // limit opens the next batch. With 30000 bytes cached and a 4000-byte message, the
            // 30000 are sent and the count restarts at 4000.
            m_cachedTransDataSize += msg.getColumnDataSize();
            if (m_cachedTransDataSize > MAX_CACHED_TRANS_DATA_SIZE) {
                sendCachedQueueMessages();
                // sendCachedQueueMessages has just zeroed the size, so it restarts from the new
                // message alone.
                m_cachedTransDataSize = msg.getColumnDataSize();
            }
            m_queueMsgToSendList.addLast(msg);
        }
    }

    /**
     * All cached messages go out as one JMS message: the first sets it up with the total count,
     * the rest append and the last one finishes it. An empty list sends nothing.
     */
    private synchronized void sendCachedQueueMessages() throws JMSException {
        int msgCount = m_queueMsgToSendList.size();
        if (msgCount == 0) return;

        boolean isFirst = true;
        Iterator iter = m_queueMsgToSendList.iterator();
        while (iter.hasNext()) {
            RowSendMessage currMsgToSend = (RowSendMessage)iter.next();
            if (isFirst) {
                currMsgToSend.initMultiJMSMessage(m_jmsMessage, msgCount);
                isFirst = false;
            }
            else {
                currMsgToSend.appendToJMSMessage(m_jmsMessage);
                if (!iter.hasNext()) {
                    currMsgToSend.finishMultiJMSMessage(m_jmsMessage);
                }
            }
            // return sent message to list
            MessageFreeList.freeRowSendMessage(currMsgToSend);
        }

        // send everything
        m_queueSender.send(m_jmsMessage);

        // clean the list
        m_queueMsgToSendList.clear();
        m_cachedTransDataSize = 0;
    }


    synchronized void sendLastMessage() throws JMSException {
        m_transMsgCount += 1;

        if (m_queueMsgToSendList == null) {
            if (m_topicMsgToSend != null) {
                // Only the held-back message can still be flagged; earlier ones are already
                // published.
                m_topicMsgToSend.setIsLastInTransaction();
                sendTopicMessage();
            }
        }
        else {
            // only mark and send when there are cached messages
            if (!m_queueMsgToSendList.isEmpty()) {
                RowSendMessage lastMsg = (RowSendMessage)m_queueMsgToSendList.getLast();
                lastMsg.setIsLastInTransaction();
                sendCachedQueueMessages();
            }
        }

        // reset the count at the end of the transaction
        m_transMsgCount = 0;
    }

    /**
     * Needs a pending m_topicMsgToSend.
     */
    private void sendTopicMessage() throws JMSException {
        // send the data message
        boolean sendToAll = m_topicMsgToSend.buildJMSMessage(m_jmsMessage);
        m_topicPublisher.publish(m_jmsMessage);

        // if the message was sent to one client only we still have to notify other receivers about the end of
        // the transaction, but only if there was more than one message in the transaction
        if (!sendToAll && m_transMsgCount > 1) {
            if (m_topicMsgToSend.getIsLastInTransaction()) {
                // This overwrites the shared JMS message after the data was published, so the end
                // marker goes out as a second message.
                m_topicMsgToSend.createEndOfTransJMSMsg(m_jmsMessage);
                m_topicPublisher.publish(m_jmsMessage);
            }
        }

        // return sent message to list
        MessageFreeList.freeRowSendMessage(m_topicMsgToSend);
        // Clears the slot so the next call does not publish the same message again.
        m_topicMsgToSend = null;
    }

}
