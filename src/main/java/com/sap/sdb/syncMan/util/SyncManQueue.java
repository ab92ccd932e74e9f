/*
 * A first-in-first-out queue that subclasses fill with pushInternal and drain with popInternal,
 * all under the monitor of the queue object itself. A push appends at the tail and wakes one
 * waiting thread. A pop blocks while the list is empty, then removes the head. While it waits, a
 * SyncManThread is parked through its waitSemaphore with this queue's ID, and any other thread
 * uses plain Object.wait. The timed pop treats 0 as "wait forever" and otherwise throws once the
 * deadline passes with nothing queued.
 */
package com.sap.sdb.syncMan.util;

import com.sap.sdb.syncMan.SyncManThread;

import java.util.LinkedList;

abstract public class SyncManQueue {
    private LinkedList m_lList;
    private String m_ID;

    protected SyncManQueue() {
        m_lList = new LinkedList();
        // Without an explicit ID, the queue is labelled with the decimal string of its hash code.
        m_ID = Integer.toString(this.hashCode());
    }

    protected SyncManQueue(String id) {
        m_lList = new LinkedList();
        m_ID = id;
    }

    public String getID() {
        return m_ID;
    }
    protected synchronized Object popInternal() throws InterruptedException {
        // we wait for data import
        while(this.getQueueSize() == 0) {
            Thread thr = Thread.currentThread ();
            if(thr instanceof SyncManThread) {
                ((SyncManThread)thr).waitSemaphore(this, 0, m_ID);
            } else {
                wait();
            }
        }
        return removeFirstObject();
    }
    protected synchronized Object popInternal(long timeout) throws Exception {
        // we wait for data import
        if(timeout == 0) {            
            return popInternal();
        }
        long start=System.currentTimeMillis();
        long current=start;
        // Each pass waits only for the time left, so with a timeout of 500 ms and 200 ms gone, the
        // next wait is at most 300 ms.
        while(this.getQueueSize() == 0 && (current-start) < timeout) {
            Thread thr = Thread.currentThread ();
            if(thr instanceof SyncManThread) {
                ((SyncManThread)thr).waitSemaphore(this, (timeout-(current-start)), m_ID);
            } else {
                wait((timeout-(current-start)));
            }
            current=System.currentTimeMillis();        
        }
        
        // An empty queue after the loop means the deadline passed, so the caller gets an Exception
        // naming the queue ID instead of an object.
        if(this.getQueueSize() == 0) { 
            throw new Exception ("Timeout expired in Queue <"+m_ID+">.");
        }
        return removeFirstObject();            
    }    
    protected synchronized void pushInternal(Object obj) {
        appendObject(obj);
        notify();
    }
    public synchronized boolean isEmpty() {
        return (getQueueSize()==0);
    }

    public int getQueueSize() { return m_lList.size(); }
    public synchronized void clear() { m_lList.clear(); }
    private void appendObject(Object obj) { m_lList.addLast(obj); }
    private Object removeFirstObject() { return m_lList.removeFirst(); }
}
