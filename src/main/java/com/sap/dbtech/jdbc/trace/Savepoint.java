/*
 * Wraps a JDBC savepoint and registers itself, through a weak reference, as a listener on a
 * TraceControl. When tracing is switched on, the inner savepoint is replaced by a log wrapper, and
 * when tracing is switched off it is restored. The id and name getters delegate to whichever inner
 * object is current.
 */
package com.sap.dbtech.jdbc.trace;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class Savepoint implements java.sql.Savepoint, TraceEventListener {
    private java.sql.Savepoint _inner;
    private Object _creater;
    private TraceControl m_trcCtl;
    /**
     * The same reference object must be used for both add and remove, because the listener set
     * matches reference objects, not the savepoint they point to.
     */
    private WeakReference weakRef = new WeakReference(this);


    public java.sql.Savepoint getInner() {
      return _inner;
    }


    static java.sql.Savepoint getInner(java.sql.Savepoint obj) {
      if (obj != null && obj instanceof Savepoint) {
        Savepoint iobj = (Savepoint)obj;
        return iobj._inner;
      }

      return null;
    }
  /**
   * True only while _inner holds the log wrapper, so repeated traceOn or traceOff calls neither
   * wrap twice nor unwrap a plain savepoint.
   */
  boolean wrapped=false;

  public void traceOn() {
  	if(wrapped==false)
  		_inner=com.sap.dbtech.jdbc.trace.log.Savepoint.createNew(_inner, m_trcCtl.tracer);
  	wrapped=true;
  }

  public void traceOff() {
  	if(wrapped==true)
 		_inner=((com.sap.dbtech.jdbc.trace.log.Savepoint)_inner).getInner();
  	wrapped=false;
  }

  /**
   * Strips at most one log layer and returns the savepoint underneath it.
   */
  public java.sql.Savepoint getInnermost() {
  	java.sql.Savepoint res=getInner();
  	if(res instanceof com.sap.dbtech.jdbc.trace.log.Savepoint)
  		res=((com.sap.dbtech.jdbc.trace.log.Savepoint)res).getInner();
  	return res;
  }

  protected void finalize()
		throws java.lang.Throwable

  {
    m_trcCtl.removeTraceEventListener(weakRef);
    super.finalize();
  }


  public static java.sql.Savepoint createNew(java.sql.Savepoint obj,
                               Object _creater, TraceControl m_trcCtlP) {
    Savepoint iobj = new Savepoint(obj, _creater, m_trcCtlP);
    return iobj;
  }

  public Savepoint(java.sql.Savepoint _innerP, Object _createrP, TraceControl
                   m_trcCtlP) {
    _inner = _innerP;
    _creater = _createrP;
    m_trcCtl = m_trcCtlP;

    // A null TraceControl fails here, so the constructor requires one.
    m_trcCtl.addTraceEventListener(weakRef);
  }



    public int getSavepointId() throws SQLException {

      int _result;

      _result = _inner.getSavepointId();

      return _result;
    }

    public String getSavepointName() throws SQLException {

      String _result;

      _result = this._inner.getSavepointName();

      return _result;
    }

  }
