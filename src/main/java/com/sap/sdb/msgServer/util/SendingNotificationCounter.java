/*
 * Bounds how many notifications count as in use. incr and decr change the count, and waitForSpace
 * calls JmsThread.performWait when the request, added to those already waiting, would exceed the
 * limit.
 */
package com.sap.sdb.msgServer.util;

import com.sap.sdb.msgServer.agents.JmsThread;

public class SendingNotificationCounter {
	
	private int m_used   = 0;
	private int m_limit  = 10;
	private int m_wanted = 0;
	
	private static final String WAIT_REASON = "send queue space";

	public SendingNotificationCounter(int limit) {
		// The limit never drops below 10; a smaller argument keeps the default.
		if (limit > m_limit) {
			m_limit = limit;
		}
	}

	public void decr() {
		decr(1);
	}

	public synchronized void decr(int counter) {
		m_used -= counter;
		if (m_used < 0) {
			m_used = 0;
		}
		// Example: with limit 10 and used 8, waitForSpace(3) records wanted as 3; decr(1) then
		// brings used to 7, and 7 + 3 = 10 fits, so waiters are notified.
		if (m_wanted > 0 && (m_used + m_wanted) <= m_limit) {
			// release all waiting requests at once
			m_wanted = 0;
			notifyAll();
		}
	}

	public synchronized void incr() {
		m_used++;
	}
	
	public synchronized void waitForSpace(int wantedNotifications) throws InterruptedException {
		if (wantedNotifications <= 0) {
			return;
		}
		if ((m_used + m_wanted + wantedNotifications) > m_limit) {
			m_wanted += wantedNotifications;
			if (m_wanted > m_limit) {
				m_wanted = m_limit;
			}
			JmsThread.performWait(this, 0L, WAIT_REASON);
		}
	}
	
	public synchronized int used() {
		return m_used;
	}
}
