package com.sap.dbtech.jdbc.trace;

import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * This class is the trace implementation of a statement.
 * The functionality follows java.sql.Statement
 * Depending on tracing settings statement calls are traced.
 */
public class Statement implements java.sql.Statement, TraceEventListener {

  private java.sql.Statement _inner;
  /**
   * getConnection hands this back through a cast, so it must be a java.sql.Connection or null.
   */
  private Object _creater;
  /**
   * Trace wrapper for the current result. Null means the next getResultSet asks _inner again.
   * Every execute method clears it first.
   */
  private java.sql.ResultSet _wrapped_ResultSet;
  private TraceControl m_trcCtl;
  /**
   * Registered with TraceControl in place of this, so the listener set does not keep the statement
   * reachable. close removes this same reference.
   */
  private WeakReference weakRef = new WeakReference(this);

  /**
   * Creates new Trace Statement objects
   * @param obj inner <code>java.sql.Statement</code> object to wrap
   * @param _creater <code>java.sql.Connection</code> object who created this
   *        <code>Statement<code/>
   * @param m_trcCtlP <code>TraceControl</code> object to register new trace
   *        listener
   * @return new created <code>java.sql.Statement</code> object
   */
  public static java.sql.Statement createNew(java.sql.Statement obj, 
                                             Object _creater, 
                                             TraceControl m_trcCtlP) {
    // m_trcCtlP must not be null, because the constructor registers with it straight away.
    Statement iobj = new Statement(obj, _creater, m_trcCtlP);
    return iobj;
  }

  /**
   * Creates new Trace Statement objects (internal used)
   * @param _innerP inner <code>java.sql.Statement</code> object to wrap
   * @param _createrP <code>java.sql.Connection</code> object who created this
   *        Statement<code/>
   * @param m_trcCtlP <code>TraceControl</code> object to register new trace
   *        listener
   */
  public Statement(java.sql.Statement _innerP, Object _createrP, TraceControl
                   m_trcCtlP) {
    _inner = _innerP;
    _creater = _createrP;
    m_trcCtl = m_trcCtlP;
    // Only close deregisters. A statement that is never closed leaves a cleared reference in the
    // set until the next trace switch purges it.
    m_trcCtl.addTraceEventListener(weakRef);
  }

  /**
   * Returns wrapped inner <code>java.sql.Statement</code> object
   * @return wrapped inner <code>java.sql.Statement</code> object
   *
   * WARNING: Using directly inner <code>java.sql.Statement</code> object does not trace
   *          statement execution
   */

  public java.sql.Statement getInner() {
    // Unwraps only this one level. If _inner is itself a wrapper, that wrapper is what is
    // returned.
    return _inner;
  }
  
  /**
   * extracts inner object
   * @param obj trace Statement wrapper object
   * @return inner Statement object (null if no inner object is avaiable)
   */
  static java.sql.Statement getInner(java.sql.Statement obj) {
    // Returns null both for null and for statements not created by this class, so callers cannot
    // tell the two apart.
    if (obj != null && obj instanceof Statement) {
      Statement iobj = (Statement)obj;
      return iobj._inner;
    }

    return null;
  }

  /**
   * Calls the same named execute(..) method of <code>java.sql.Statement</code>
   * @param _p_1 the SQL statement
   * @return <code>false</code> if the first result is an update count or
   *         there is no result; <code>true</code> if the first result is
   *         a <code>ResultSet</code> object
   * @throws SQLException if a database access error occurs
   */
  public boolean execute(String _p_1) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    boolean _result;
    // The cache was cleared before this call, so if execute throws, getResultSet asks _inner again
    // instead of returning the previous wrapper. Only the cached reference is dropped; a wrapper
    // the caller already holds is not closed. The result set is not wrapped here; getResultSet
    // does that on demand.
    _result = _inner.execute(_p_1);
    return _result;
  }

  /**
   * Calls the same named execute(..) method of <code>java.sql.Statement</code>
   * @param _p_1 the SQL statement
   * @param _p_2 an array of column indexes indicating the columns with
   *        auto-generated keys
   * @return <code>false</code> if the first result is an update count or
   *         there is no result; <code>true</code> if the first result is
   *         a <code>ResultSet</code> object
   * @throws SQLException if a database access error occurs
   */
  public boolean execute(String _p_1, int[] _p_2) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    boolean _result;
    // Same order as execute(String): the cache is cleared first, and the result is wrapped later
    // by getResultSet.
    _result = _inner.execute(_p_1, _p_2);
    return _result;
  }

  
  /**
   * Calls the same named execute(..) method of <code>java.sql.Statement</code>
   * @param _p_1 the SQL statement
   * @param _p_2 an array of column names indicating the columns with
   *        auto-generated keys
   * @return <code>false</code> if the first result is an update count or
   *         there is no result; <code>true</code> if the first result is
   *         a <code>ResultSet</code> object
   * @throws SQLException if a database access error occurs
   */
  public boolean execute(String _p_1, String[] _p_2) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    boolean _result;
    
    // Same order as execute(String): the cache is cleared first, and the result is wrapped later
    // by getResultSet.
    _result = _inner.execute(_p_1, _p_2);
    return _result;
  }

  /**
   * Calls the same named execute(..) method of <code>java.sql.Statement</code>
   * @param _p_1 the SQL statement
   * @param _p_2 a flag indicating whether auto-generated keys should be 
   * returned; one of <code>Statement.RETURN_GENERATED_KEYS</code>
   * or <code>Statement.NO_GENERATED_KEYS</code>
   * @return <code>false</code> if the first result is an update count or
   *         there is no result; <code>true</code> if the first result is
   *         a <code>ResultSet</code> object
   * @throws SQLException if a database access error occurs
   */
  public boolean execute(String _p_1, int _p_2) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    boolean _result;
    // Same order as execute(String): the cache is cleared first, and the result is wrapped later
    // by getResultSet.
    _result = _inner.execute(_p_1, _p_2);
    return _result;
  }

  /**
   * Calls the same named getResultSet() method of <code>java.sql.Statement</code>
   * and wraps the returned result set with trace ResultSet wrapper
   * @return a <code>ResultSet</code> object that contains the data produced by the 
   *            query; <code>null</code> if no more results
   * @throws SQLException if a database access error occurs
   */
  public java.sql.ResultSet getResultSet() throws SQLException {

    // Wraps once per result, so repeated calls return the same wrapper. If _inner has no result
    // set, the cache stays null and each later call asks _inner again.
    if (_wrapped_ResultSet == null) {
      _wrapped_ResultSet = _inner.getResultSet();
      if (_wrapped_ResultSet != null) {
        // The wrapper gets this statement as its creator and the same TraceControl.
        _wrapped_ResultSet = ResultSet.createNew(_wrapped_ResultSet, this, m_trcCtl);
      }
    }

    java.sql.ResultSet _result;
    _result = _wrapped_ResultSet;
    return _result;
  }

  /**
   * Calls the same named executeQuery(..) method of <code>java.sql.Statement</code>
   * and wraps the returned result with trace ResultSet wrapper
   * @param _p_1 the SQL statement.
   * @return a <code>java.sql.ResultSet</code> object that contains the data
   *         produced by the query.
   * @throws SQLException if a database access error occurs
   */
  public java.sql.ResultSet executeQuery(String _p_1) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    java.sql.ResultSet _result;
    _result = _inner.executeQuery(_p_1);
    // A null from _inner is passed through unwrapped.
    if (_result != null) {
      _result = ResultSet.createNew(_result, this, m_trcCtl);
    }
    // Caching the wrapper makes a following getResultSet return this same object instead of
    // wrapping the inner result a second time.
    _wrapped_ResultSet = _result;
    return _result;
  }

  /**
   * Calls the same named executeBatch() method of <code>java.sql.Statement</code>
   * @return an array of update counts containing one element for each
   *         command in the batch. The elements of the array are ordered
   *         according to the order in which commands were added to the batch.
   * @throws SQLException if a database access error occurs
   */
  public int[] executeBatch() throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    int[] _result;
    // Batch and update calls produce no result set wrapper. Clearing the cache first keeps
    // getResultSet from handing out a wrapper from an earlier query.
    _result = _inner.executeBatch();
    return _result;
  }

  /**
   * Calls the same named executeUpdate(..) method of <code>java.sql.Statement</code>
   * @param _p_1 an SQL Data Manipulation Language (DML) statement,
   *             such as <code>INSERT</code>, <code>UPDATE</code> or
   *             <code>DELETE</code>, or an SQL statement
   *             that returns nothing
   * @param _p_2 a flag indicating whether auto-generated keys should be returned
   *             one of
   *             <code>Statement.RETURN_GENERATED_KEYS</code> or
   *             <code>Statement.NO_GENERATED_KEYS</code>
   * @return either the row count for <code>INSERT</code>, <code>UPDATE</code>
   *         or <code>DELETE</code> statements, or <code>0</code>
   *         for SQL statements that return nothing
   * @throws SQLException if a database access error occurs
   */
  public int executeUpdate(String _p_1, int _p_2) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    int _result;
    // Same as executeBatch: the cache is cleared first and nothing is wrapped.
    _result = _inner.executeUpdate(_p_1, _p_2);
    return _result;
  }

  /**
   * Calls the same named executeUpdate(..) method of <code>java.sql.Statement</code>
   * @param _p_1 an SQL Data Manipulation Language (DML) statement,
   *             such as <code>INSERT</code>, <code>UPDATE</code> or
   *             <code>DELETE</code>, or an SQL statement
   *             that returns nothing
   * @return either the row count for <code>INSERT</code>, <code>UPDATE</code>
   *         or <code>DELETE</code> statements, or <code>0</code>
   *         for SQL statements that return nothing
   * @throws SQLException if a database access error occurs
   */
  public int executeUpdate(String _p_1) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    int _result;
    // Same as executeBatch: the cache is cleared first and nothing is wrapped.
    _result = _inner.executeUpdate(_p_1);
    return _result;
  }

  /**
   * Calls the same named executeUpdate(..) method of <code>java.sql.Statement</code>
   * @param _p_1 an SQL Data Manipulation Language (DML) statement,
   *             such as <code>INSERT</code>, <code>UPDATE</code> or
   *             <code>DELETE</code>, or an SQL statement
   *             that returns nothing
   * @param _p_2 an array of column indexes indicating the columns with
   *             auto-generated keys
   * @return either the row count for <code>INSERT</code>, <code>UPDATE</code>
   *         or <code>DELETE</code> statements, or <code>0</code>
   *         for SQL statements that return nothing
   * @throws SQLException if a database access error occurs
   */
  public int executeUpdate(String _p_1, int[] _p_2) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    int _result;
    // Same as executeBatch: the cache is cleared first and nothing is wrapped.
    _result = _inner.executeUpdate(_p_1, _p_2);
    return _result;
  }

  /**
   * Calls the same named executeUpdate(..) method of <code>java.sql.Statement</code>
   * @param _p_1 an SQL Data Manipulation Language (DML) statement,
   *             such as <code>INSERT</code>, <code>UPDATE</code> or
   *             <code>DELETE</code>, or an SQL statement
   *             that returns nothing
   * @param _p_2 an array of column names indicating the columns with auto-generated keys
   * @return either the row count for <code>INSERT</code>, <code>UPDATE</code>
   *         or <code>DELETE</code> statements, or <code>0</code>
   *         for SQL statements that return nothing
   * @throws SQLException if a database access error occurs
   */
  public int executeUpdate(String _p_1, String[] _p_2) throws SQLException {
    /*
     * Alle alten ResultSets unbrauchbar machen
     */
    _wrapped_ResultSet = null;

    int _result;
    // Same as executeBatch: the cache is cleared first and nothing is wrapped.
    _result = _inner.executeUpdate(_p_1, _p_2);
    return _result;
  }

 /**
  * Returns the Connection object that created this trace <code>Statement</code>
  * @return the Connection object that produced this <code>Statement</code> object
  * @throws SQLException if a database access error occurs
  */
  public java.sql.Connection getConnection() throws SQLException {

    java.sql.Connection _result;
    // Returns the creator given at construction, not _inner.getConnection(). The cast throws if
    // that object is not a Connection.
    _result = (java.sql.Connection)_creater;
    return _result;
  }

  /**
   * Delegates the call to the close() method of the inner <code>java.sql.Statement</code>
   * object
   * @throws SQLException if a database access error occurs
   */
  public void close() throws SQLException {

    /*
     * Entregistrieren des Listener
     */
    m_trcCtl.removeTraceEventListener(weakRef);

    /*
     * ResultSet Listener entfernen
     */
    _wrapped_ResultSet = null;

    // The listener is removed and the cache cleared before the inner close, so both still happen
    // if this call throws.
    _inner.close();
  }

  

  /**
   * Delegates the call to the addBatch(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 the SQL statement
   * @throws SQLException if a database access error occurs
   */
  public void addBatch(String _p_1) throws SQLException {

    _inner.addBatch(_p_1);
  }

  /**
   * Delegates the call to the cancel(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @throws SQLException if a database access error occurs
   */
  public void cancel() throws SQLException {

    _inner.cancel();
  }

  /**
   * Delegates the call to the clearBatch(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @throws SQLException if a database access error occurs
   */
  public void clearBatch() throws SQLException {

    _inner.clearBatch();
  }

  /**
   * Delegates the call to the clearWarnings(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @throws SQLException if a database access error occurs
   */
  public void clearWarnings() throws SQLException {

    _inner.clearWarnings();
  }

  /**
   * Delegates the call to the getFetchDirection(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @return the default fetch direction for result sets generated
   *            from this <code>Statement</code> object
   * @throws SQLException if a database access error occurs
   */
  public int getFetchDirection() throws SQLException {

    int _result;

    _result = _inner.getFetchDirection();

    return _result;
  }

  /**
   * Delegates the call to the getFetchSize(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @return the default fetch size for result sets generated 
   *            from this <code>Statement</code> object
   * @throws SQLException if a database access error occurs
   */
  public int getFetchSize() throws SQLException {

    int _result;

    _result = _inner.getFetchSize();
    return _result;
  }
  
  /**
   * Calls the same named getGeneratedKeys(..) method of <code>java.sql.Statement</code>
   * and wraps the returned result with trace ResultSet wrapper
   * @return a <code>ResultSet</code> object that contains the auto-generated
   *        keys generated by the execution of this <code>Statement</code> object
   * @throws SQLException if a database access error occurs
   */
   public java.sql.ResultSet getGeneratedKeys() throws SQLException {
     java.sql.ResultSet _result;
     _result = _inner.getGeneratedKeys();
     if (_result != null) {
       // Each call builds a new wrapper. It is not stored in _wrapped_ResultSet, so getResultSet
       // is unaffected.
       _result = ResultSet.createNew(_result, this, m_trcCtl);
     }
     return _result;
   }

  /**
   * Delegates the call to the getMaxFieldSize(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @return the current column size limit for columns storing character and
   *         binary values; zero means there is no limit
   * @throws SQLException if a database access error occurs
   */
  public int getMaxFieldSize() throws SQLException {

    int _result;

    _result = this._inner.getMaxFieldSize();
    return _result;
  }

  /**
   * Delegates the call to the getMaxRows() method of the inner <code>java.sql.Statement</code>
   * object
   * @return the current maximum number of rows for a <code>ResultSet</code>
   *         object produced by this <code>Statement</code> object;
   *         zero means there is no limit
   * @throws SQLException if a database access error occurs
   */
  public int getMaxRows() throws SQLException {

    int _result;

    _result = _inner.getMaxRows();
    return _result;
  }

  /**
   * Delegates the call to the getMoreResults() method of the inner <code>java.sql.Statement</code>
   * object
   * @return <code>true</code> if the next result is a <code>ResultSet</code>
   *         object;
   *         <code>false</code> if it is an update count or there are
   *         no more results
   * @throws SQLException if a database access error occurs
   */
  public boolean getMoreResults() throws SQLException {

    boolean _result;

    _wrapped_ResultSet = null;
    _result = _inner.getMoreResults();
    return _result;
  }

  /**
   * Delegates the call to the getMoreResults(int) method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 one of the following <code>Statement</code> constants:
   *             <code>Statement.KEEP_CURRENT_RESULT</code>,
   *             <code>Statement.CLOSE_ALL_RESULTS</code>, or
   *             <code>Statement.CLOSE_CURRENT_RESULT</code>
   * @return <code>true</code> if the next result is a <code>ResultSet</code>
   *         object;
   *         <code>false</code> if it is an update count or there are no
   *         more results
   * @throws SQLException if a database access error occurs
   */
  public boolean getMoreResults(int _p_1) throws SQLException {

    boolean _result;

    _wrapped_ResultSet = null;
    _result = _inner.getMoreResults(_p_1);
    return _result;
  }

  /**
   * Delegates the call to the getQueryTimeout() method of the inner <code>java.sql.Statement</code>
   * object
   * @return the current query timeout limit in seconds;
   *            zero means there is no limit
   * @throws SQLException if a database access error occurs
   */
  public int getQueryTimeout() throws SQLException {

    int _result;

    _result = _inner.getQueryTimeout();
    return _result;
  }

  /**
   * Delegates the call to the getResultSetConcurrency() method of the inner <code>java.sql.Statement</code>
   * object
   * @return the result set concurrency produced by this
   *         <code>Statement</code> object
   * @throws SQLException if a database access error occurs
   */
  public int getResultSetConcurrency() throws SQLException {

    int _result;

    _result = _inner.getResultSetConcurrency();
    return _result;
  }

  /**
   * Delegates the call to the getResultSetHoldability() method of the inner <code>java.sql.Statement</code>
   * object
   * @return one of the <code>ResultSet</code> holdability constants:
   *                   <code>ResultSet.HOLD_CURSORS_OVER_COMMIT</code> or
   *                   <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>
   * @throws SQLException if a database access error occurs
   */
  public int getResultSetHoldability() throws SQLException {

    int _result;

    _result = _inner.getResultSetHoldability();
    return _result;
  }

  /**
   * Delegates the call to the getResultSetType() method of the inner <code>java.sql.Statement</code>
   * object
   * @return the result set type produced by this <code>Statement</code> object
   * @throws SQLException if a database access error occurs
   */
  public int getResultSetType() throws SQLException {

    int _result;

    _result = _inner.getResultSetType();
    return _result;
  }

  /**
   * Delegates the call to the getUpdateCount() method of the inner <code>java.sql.Statement</code>
   * object
   * @return the current result as an update count;
   *         -1 if the current result is a <code>ResultSet</code> object or
   *         there are no more results
   * @throws SQLException if a database access error occurs
   */
  public int getUpdateCount() throws SQLException {

    int _result;

    _result = _inner.getUpdateCount();
    return _result;
  }

  /**
   * Delegates the call to the getWarnings() method of the inner <code>java.sql.Statement</code>
   * object
   * @return the first <code>SQLWarning</code> object reported or
   *         <code>null</code> if there are none
   * @throws SQLException if a database access error occurs
   */
  public SQLWarning getWarnings() throws SQLException {

    SQLWarning _result;

    _result = _inner.getWarnings();
    return _result;
  }

  /**
   * Delegates the call to the isClosed() method of the inner <code>java.sql.Statement</code>
   * object
   * @return true if the statement is closed; false if it's still open
   * @throws SQLException if a database access error occurs
   */
  public boolean isClosed() throws SQLException {

    boolean _result;

    _result = _inner.isClosed();
    return _result;
  }

  /**
   * Delegates the call to the isPoolable() method of the inner <code>java.sql.Statement</code>
   * object
   * @return true if this <code>Statement</code> object is poolable;
   *          false otherwise
   *
   * @throws SQLException if a database access error occurs
   */
  public boolean isPoolable() throws SQLException {

    boolean _result;

    _result = _inner.isPoolable();
    return _result;
  }

  /**
   * Delegates the call to the setCursorName() method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 the new cursor name
   * @throws SQLException if a database access error occurs
   */
  public void setCursorName(String _p_1) throws SQLException {

    _inner.setCursorName(_p_1);
  }

  /**
   * Delegates the call to the setEscapeProcessing() method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 true to enable escape processing;
   *              false to disable it
   * @throws SQLException if a database access error occurs
   */
  public void setEscapeProcessing(boolean _p_1) throws SQLException {

    _inner.setEscapeProcessing(_p_1);
  }

  /**
   * Delegates the call to the setFetchDirection() method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 the initial direction for processing rows
   * @throws SQLException if a database access error occurs
   */
  public void setFetchDirection(int _p_1) throws SQLException {

    _inner.setFetchDirection(_p_1);
  }

  /**
   * Delegates the call to the setFetchSize(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 the number of rows to fetch
   * @throws SQLException if a database access error occurs
   */
  public void setFetchSize(int _p_1) throws SQLException {

    _inner.setFetchSize(_p_1);
  }

  /**
   * Delegates the call to the setMaxFieldSize(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 the new column size limit
   * @throws SQLException if a database access error occurs
   */
  public void setMaxFieldSize(int _p_1) throws SQLException {

    _inner.setMaxFieldSize(_p_1);
  }

  /**
   * Delegates the call to the setMaxRows(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 the new maximum number of rows
   * @throws SQLException if a database access error occurs
   */
  public void setMaxRows(int _p_1) throws SQLException {

    _inner.setMaxRows(_p_1);
  }

  /**
   * Delegates the call to the setPoolable(..) method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 use true to request that this
   *            <code>Statement</code> object is poolable;
   *            false to request that it
   *            not be poolable
   *
   * @throws SQLException if a database access error occurs
   */
  public void setPoolable(boolean _p_1) throws SQLException {

    _inner.setPoolable(_p_1);
  }

  /**
   * Delegates the call to the setQueryTimeout() method of the inner <code>java.sql.Statement</code>
   * object
   * @param _p_1 the new query timeout limit in seconds
   * @throws SQLException if a database access error occurs
   */
  public void setQueryTimeout(int _p_1) throws SQLException {

    _inner.setQueryTimeout(_p_1);
  }

  /**
   * Checks whether this trace <code>Statement</code> object is an instance
   * of the given class
   * @param iface A Class defining an interface that the result must implement.
   * @return true if this implements the interface. False otherwise
   *
   * @throws SQLException if an error occurs while determining whether this is a wrapper
   *for an object with the given interface.
   */
  public boolean isWrapperFor(Class iface) throws SQLException {
    // Tests only this wrapper's own type. Interfaces implemented only by _inner report false.
    boolean _result = iface.isInstance(this);
    return _result;
  }

  /**
   * Casts this trace <code>Statement</code> object to the given class
   * @param iface A Class defining an interface that the returned object must implement. 
   * @return an object that implements the interface
   *
   * @throws SQLException if no object of type iface can be unwrapped from this
   */
  public Object unwrap(Class iface) throws SQLException {
    try {
      // Returns this wrapper, never _inner, so unwrapping does not bypass the trace layer.
      Object _result = iface.cast(this);
      return _result;
    } catch (ClassCastException ex) {
      // A failed cast is reported as an SQLException built from the message key error.wrapperfor.
      throw SQLExceptionSapDB.generateSQLException(
        "error.wrapperfor", this);
    }
  }
}
