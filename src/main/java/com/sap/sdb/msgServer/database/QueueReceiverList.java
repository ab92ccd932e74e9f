/*
 * Keeps an ordered list of consumer infos, with every access synchronized on the instance. New
 * consumers go to the front, getConsumerArray returns an array copy in list order, and
 * reorderConsumerInfo moves a given consumer to the end, so reordering the one just used rotates
 * it behind the others.
 */
package com.sap.sdb.msgServer.database;

import com.sap.sdb.msgServer.util.MessageConsumerInfo;

import java.util.Iterator;
import java.util.LinkedList;

public class QueueReceiverList {

    LinkedList myConsumerList = new LinkedList();

    QueueReceiverList() {
    }

    synchronized void addConsumerInfo(MessageConsumerInfo consumerInfo) {
        myConsumerList.addFirst(consumerInfo);
    }

    public synchronized MessageConsumerInfo[] getConsumerArray() {
        int listSize = myConsumerList.size();
        // An empty list yields null rather than a zero-length array, so callers must check for
        // null.
        if (listSize <= 0) {
            return null;
        }
        // The array is a fresh copy, so callers can iterate it while other threads add or remove
        // consumers.
        MessageConsumerInfo[] consumerList = new MessageConsumerInfo[listSize];
        if (listSize == 1) {
            consumerList[0] = (MessageConsumerInfo) myConsumerList.getFirst();
            return consumerList;
        }
        //listSize > 1
        Iterator iter = myConsumerList.iterator();
        for (int i = 0; i < listSize; i++) {
            consumerList[i] = (MessageConsumerInfo) iter.next();
        }
        return consumerList;
    }

    synchronized void removeConsumerInfo(MessageConsumerInfo consumerInfo) {
        myConsumerList.remove(consumerInfo);
    }

    synchronized int size() {
        return myConsumerList.size();
    }


    /**
     * remove the consumerInfo parameter and add it as the last
     * in the list.
     *
     * @param consumerInfo MessageConsumerInfo
     */
    public synchronized void reorderConsumerInfo(MessageConsumerInfo consumerInfo) {
        // With zero or one entries, or when the consumer is already last, the order is unchanged;
        // a consumer not in the list is not added.
        if (myConsumerList.size() <= 1) {
            return;
        }
        if (consumerInfo == myConsumerList.getLast()) {
            return;
        }
        if (myConsumerList.remove(consumerInfo)) {
            myConsumerList.addLast(consumerInfo);
        }
    }

}
