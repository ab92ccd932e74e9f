package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.agents.JmsThread;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The two stages of a send order: SendOrderPolling adds it for building, MessageBuilder takes it,
 * its channel puts it back when it is ready to send, and SocketWriter takes it for sending.
 */
public class SendingNotificationQueue {

	private final LinkedList myBuildList = new LinkedList();
	private final LinkedList mySendList = new LinkedList();

	/**
	 * Takes over the first count orders for building; their array slots are cleared.
	 */
	public synchronized void addSendNotifications(SendNotification[] notifications, int count) {
		for (int i = 0; i < count; i++) {
			myBuildList.addLast(notifications[i]);
			notifications[i] = null;
		}
		notifyAll();
	}

	/**
	 * Blocks until an order waits for building.
	 */
	public synchronized SendNotification getNotificationForBuilding() throws InterruptedException {
		while (myBuildList.isEmpty()) {
			JmsThread.performWait(this, 0, "message to build");
		}
		SendNotification notification = (SendNotification) myBuildList.removeFirst();
		notification.setIsBuildMessage();
		return notification;
	}

	public synchronized void addMessageToSend(SendNotification notification) {
		notification.setIsInSendQueue();
		mySendList.addLast(notification);
		notifyAll();
	}

	/**
	 * Blocks until a built message is ready to send.
	 */
	public synchronized SendNotification getFirstMsgReadyToSend() throws InterruptedException {
		while (mySendList.isEmpty()) {
			JmsThread.performWait(this, 0, "message to send");
		}
		SendNotification notification = (SendNotification) mySendList.removeFirst();
		notification.setIsSending();
		return notification;
	}

	public synchronized int getMessagesToSend() {
		return mySendList.size();
	}

	public synchronized void removeAllNotificationsForConsumer(long consumerID) {
		removeForConsumer(myBuildList, consumerID);
		removeForConsumer(mySendList, consumerID);
	}

	private static void removeForConsumer(LinkedList list, long consumerID) {
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			if (((SendNotification) iter.next()).getConsumerID() == consumerID) {
				iter.remove();
			}
		}
	}
}
