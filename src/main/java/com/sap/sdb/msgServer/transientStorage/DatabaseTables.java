/*
 * Holds, as static state, the seven in-memory tables of the transient storage, built once by the
 * static initializer and reached through package-private getters by fixed index. It also keeps the
 * global limits on send orders and message bytes, where zero means unlimited. setLimits fills them
 * from connection properties, and checkSendOrderLimit compares the send-order table's row count
 * with its limit. increaseUsedMessageSpace and decreaseUsedMessageSpace keep a running byte total
 * that is checked against maxMessageSpace before each increase.
 */
package com.sap.sdb.msgServer.transientStorage;

import com.sap.sdb.msgServer.transientStorage.dataAccess.Table;
import com.sap.sdb.msgServer.transientStorage.dataAccess.TableName;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

public class DatabaseTables {

	/**
	 * Sized 7 to match MAX_TABLES, which is MSGSERVER_DEST_AUTH + 1. Every slot is filled by
	 * createTables.
	 */
	private static Table[] m_table = new Table[7];
	/**
	 * Zero means no limit. setLimits raises it only to a positive property value.
	 */
	private static int     m_maxSendOrders   = 0;
	private static long    m_maxMessageSpace = 0;
	/**
	 * Running byte total kept by the increase and decrease methods. decreaseUsedMessageSpace never
	 * lets it go below zero.
	 */
	private static long    m_usedMessageSpace = 0;
	
	private static final int JNDI_LOOKUP            = 0;
	private static final int MSGSERVER_CONSUMER     = 1;
	private static final int MSGSERVER_DESTINATION  = 2;
	private static final int MSGSERVER_MESSAGE      = 3;
	private static final int MSGSERVER_SENDORDER    = 4;
	private static final int MSGSERVER_TRANSACTIONS = 5;
	private static final int MSGSERVER_DEST_AUTH    = 6;
	/**
	 * Upper bound for the loop in printSizeOfTables. It must grow with any new table index.
	 */
	private static final int MAX_TABLES = MSGSERVER_DEST_AUTH + 1;
	
	/**
	 * Property names read from the Properties passed to the driver's connect.
	 */
	private static final String MAX_ORDERS_PROPERTY    = "maxSendOrders";
	private static final String MAX_MSG_SPACE_PROPERTY = "maxMessageSpace";
	private static final String TABLE_OWNER = "MSGSERVER";

	private static final int RC_TOO_MANY_SEND_ORDERS = -900;
	private static final int RC_MESSAGE_SPACE_EXCEEDED = -900;

	// -------------- static initializer
	
	static  {
		// Runs on the first use of the class. If the tables cannot be created, the stack trace is
		// printed and the JVM exits with status 0.
		try {
			createTables();
		} catch (SQLException ex) {
			ex.printStackTrace();
			System.exit(0);
		}
	}

	// -------------- static methods
	
 	static void checkSendOrderLimit() throws SQLException {
	      // Checked only when a limit is set. Locking the table keeps the row count stable while
	      // it is read. With a limit of 100, a table of 100 rows throws and one of 99 passes.
	      if (m_maxSendOrders > 0) {
	         Table sendorderTab = m_table[MSGSERVER_SENDORDER];
	         synchronized (sendorderTab) {
	            if (sendorderTab.getRowCount() >= m_maxSendOrders) {
		            throw ErrorMsg.newSQLException("Too many send orders :send order limit = "+m_maxSendOrders,
	                    RC_TOO_MANY_SEND_ORDERS);
	            }
            }
         }
	}
	
	// column type codes: 1, 2, 4, 5 as understood by Table
	private static void createTables() throws SQLException {
	   
		// The three lists are reused for every table and cleared between them. Names and types
		// must stay in the same order, because they are matched by position.
		LinkedList columnNames    = new LinkedList();
		LinkedList columnTypeList = new LinkedList();
		LinkedList keyColumnNames = new LinkedList();
		TableName  tabname = null;
		
		
		tabname = new TableName(TABLE_OWNER, "JNDI_LOOKUP");
		columnNames.addLast ("NAME");
		columnTypeList.addLast (new Byte ((byte)2));
		columnNames.addLast ("CONTENT");
		columnTypeList.addLast (new Byte ((byte)1));
		keyColumnNames.addLast ("NAME");
		m_table[JNDI_LOOKUP] = new Table(tabname, 
					columnNames, columnTypeList, keyColumnNames);

		columnNames.clear();
		columnTypeList.clear();
		keyColumnNames.clear();
		tabname = new TableName(TABLE_OWNER, "MSGSERVER_CONSUMER");
		columnNames.addLast  ("ID");
		columnTypeList.addLast (new Byte ((byte)4));
		columnNames.addLast  ("CLIENT");
		columnTypeList.addLast (new Byte ((byte)2));
		columnNames.addLast  ("DESTINATION");
		columnTypeList.addLast (new Byte ((byte)4));
		columnNames.addLast  ("TYPE");
		columnTypeList.addLast (new Byte ((byte)4));
		columnNames.addLast  ("STATE");
		columnTypeList.addLast (new Byte ((byte)4));
		columnNames.addLast  ("SUBSCRIPTION");
		columnTypeList.addLast (new Byte ((byte)2));
		columnNames.addLast  ("MSGSELECTOR");
		columnTypeList.addLast (new Byte ((byte)2));
		columnNames.addLast  ("NOLOCAL");
		columnTypeList.addLast (new Byte ((byte)4));
		keyColumnNames.addLast ("ID");
		m_table[MSGSERVER_CONSUMER] = new Table(tabname, 
					columnNames, columnTypeList, keyColumnNames);

		columnNames.clear();
		columnTypeList.clear();
		keyColumnNames.clear();
		tabname = new TableName(TABLE_OWNER, "MSGSERVER_DESTINATION");
		columnNames.addLast  ("ID");
		columnTypeList.addLast (new Byte ((byte)4));
		columnNames.addLast  ("NAME");
		columnTypeList.addLast (new Byte ((byte)2));
		columnNames.addLast  ("IS_QUEUE");
		columnTypeList.addLast (new Byte ((byte)4));
		keyColumnNames.addLast ("ID");
		m_table[MSGSERVER_DESTINATION] = new Table(tabname, 
					columnNames, columnTypeList, keyColumnNames);

		columnNames.clear();
		columnTypeList.clear();
		keyColumnNames.clear();
		tabname = new TableName(TABLE_OWNER, "MSGSERVER_MESSAGE");
		columnNames.addLast ("ID");
		columnTypeList.addLast (new Byte ((byte)4));
		columnNames.addLast ("MESSAGE_OBJ");
		columnTypeList.addLast (new Byte ((byte)5));
		columnNames.addLast ("USED_BYTES");
		columnTypeList.addLast (new Byte ((byte)4));
		keyColumnNames.addLast ("ID");
		m_table[MSGSERVER_MESSAGE] = new Table(tabname, 
					columnNames, columnTypeList, keyColumnNames);
		
		columnNames.clear();
		columnTypeList.clear();
		keyColumnNames.clear();
		tabname = new TableName(TABLE_OWNER, "MSGSERVER_SENDORDER");
		columnNames.addLast ("MESSAGE");
		columnNames.addLast ("TOPIC_CONSUMER");
		columnNames.addLast ("CONSUMER");
		columnNames.addLast ("DESTINATION");
		columnNames.addLast ("TRANS_SEQUENCE");
		columnNames.addLast ("MSG_SEQUENCE");
		columnNames.addLast ("IS_QUEUEORDER");
		columnNames.addLast ("IS_INPROCESS");
		columnNames.addLast ("IS_DELIVERED");
		columnNames.addLast ("MSGSERVER_TRANSACTION");
		columnNames.addLast ("PRIORITY");
		columnNames.addLast ("EXPIRES");
		columnNames.addLast ("HAS_ACTIVE_CONSUMER");
		
		// All 13 send-order columns get type 4, one type for each name added above.
		for (int i=0; i<columnNames.size(); i++) {
		  columnTypeList.add (new Byte ((byte)4));
		}
		
		keyColumnNames.addLast ("MESSAGE");
		keyColumnNames.addLast ("TOPIC_CONSUMER");
		// Built as a TableWithIndex rather than a plain Table, which is what lets
		// getSendorderTable cast this slot.
		m_table[MSGSERVER_SENDORDER] = TableWithIndex.getNewTableWithIndex(tabname,
			columnNames, columnTypeList, keyColumnNames,
			11, false,
			5, true,
			6, true);
		
		
		
		columnNames.clear();
		columnTypeList.clear();
		keyColumnNames.clear();
		tabname = new TableName(TABLE_OWNER, "msgserver_transactionS");
		columnNames.addLast ("MESSAGE");
		columnNames.addLast ("CONSUMER");
		columnNames.addLast ("DESTINATION");
		columnNames.addLast ("IS_QUEUEORDER");
		columnNames.addLast ("MSGSERVER_TRANSACTION");
		columnNames.addLast ("PRIORITY");
		columnNames.addLast ("EXPIRES");
		
		// All 7 transaction columns get type 4, one type for each name.
		for (int i=0; i<columnNames.size(); i++) {
			columnTypeList.add (new Byte ((byte)4));
		}
		
		keyColumnNames.addLast ("MESSAGE");
	    keyColumnNames.addLast ("CONSUMER");
		m_table[MSGSERVER_TRANSACTIONS] = new Table(tabname, 
					columnNames, columnTypeList, keyColumnNames);

		columnNames.clear();
		columnTypeList.clear();
		keyColumnNames.clear();
		tabname = new TableName(TABLE_OWNER, "MSGSERVER_DEST_AUTH");
		columnNames.addLast  ("DEST_ID");
		columnTypeList.addLast (new Byte ((byte)4));
		columnNames.addLast  ("DEST_USER");
		columnTypeList.addLast (new Byte ((byte)2));
		columnNames.addLast  ("DEST_PASSWORD");
		columnTypeList.addLast (new Byte ((byte)2));
		columnNames.addLast  ("DEST_READ");
		columnTypeList.addLast (new Byte ((byte)4));
		// Every column of this table is part of its key.
		keyColumnNames.addAll (columnNames);
		m_table[MSGSERVER_DEST_AUTH] = new Table(tabname, 
					columnNames, columnTypeList, keyColumnNames);
		
		
	}

 	/**
 	 * Non-positive amounts are ignored, and the total is clamped at zero. With 100 bytes used,
 	 * releasing 150 leaves 0.
 	 */
 	static void decreaseUsedMessageSpace(long releasedBytes) {
		if (releasedBytes <= 0) {
			return;
		}
		m_usedMessageSpace = 
			m_usedMessageSpace > releasedBytes ? m_usedMessageSpace - releasedBytes : 0;
	}
	
	static Table getConsumerTable() {
      return m_table[MSGSERVER_CONSUMER];
	}
	
	static Table getDestinationTable() {
      return m_table[MSGSERVER_DESTINATION];
	}
	
	static Table getDestAuthTable() {
      return m_table[MSGSERVER_DEST_AUTH];
	}
	
	static Table getLookupTable() {
      return m_table[JNDI_LOOKUP];
	}
	
	static long getMaxMessageSpace() {
		return m_maxMessageSpace;
	}
	
	static int getMaxSendOrders() {
		return m_maxSendOrders;
	}
	
	static Table getMessageTable() {
      return m_table[MSGSERVER_MESSAGE];
	}
	
	/**
	 * The cast holds because createTables fills this slot with getNewTableWithIndex.
	 */
	static TableWithIndex getSendorderTable() {
      return (TableWithIndex)m_table[MSGSERVER_SENDORDER];
	}
	
	static Table getTransactionTable() {
      return m_table[MSGSERVER_TRANSACTIONS];
	}

	static long getUsedMessageSpace() {
		return m_usedMessageSpace;
	}

	/**
	 * Non-positive sizes are ignored. used stays equal to usedBytes unless adding it to the total
	 * would pass Long.MAX_VALUE, in which case it becomes Long.MAX_VALUE.
	 */
	static void increaseUsedMessageSpace(long usedBytes) throws SQLException {
		if (usedBytes <= 0) {
			return;
		}
		long used = Long.MAX_VALUE - usedBytes < m_usedMessageSpace 
				? Long.MAX_VALUE  // MAX Value for long -> is to much anyway.
				: usedBytes;
		
		// With a limit of 1000 and 900 in use, a 100-byte message gives 1000, which throws, while
		// 99 bytes passes. On failure the total is unchanged. The message shows KB by integer
		// division by 1024.
		if (m_maxMessageSpace > 0 && m_usedMessageSpace + used >= m_maxMessageSpace) {
			 throw ErrorMsg.newSQLException(
				               "Transient message space exceeded: " +
				               "max/used space: " + m_maxMessageSpace/1024 + "/" +
				                                    m_usedMessageSpace/1024 + " KB; " +
				               "message size: " + used + " bytes",
		                       RC_MESSAGE_SPACE_EXCEEDED);
		}
		// The total is raised only after the limit check has passed.
		m_usedMessageSpace += used;
	}
	
	public static void printSizeOfTables() {
		// Locks each table while its row count is read and printed to standard output.
		for (int i=0; i<MAX_TABLES; i++) {
			synchronized (m_table[i]) {
			  System.out.println (m_table[i].getTableName() + ": " + m_table[i].getRowCount() + " row(s)");
			}
		}
	}
	
	static void setLimits(Properties props) {
		// Limits are taken only while both are still zero. Once either has been set by some
		// connection, later connections' properties are ignored. Values of zero or less are
		// skipped, and non-numeric text throws NumberFormatException to the caller.
		if (m_maxSendOrders == 0 && m_maxMessageSpace == 0) {
	      final String maxSendOrdersStr    = props.getProperty(MAX_ORDERS_PROPERTY);
	      final String maxMessageSpaceStr  = props.getProperty(MAX_MSG_SPACE_PROPERTY);
	      if (maxSendOrdersStr != null) {
		     int maxSendOrders = Integer.parseInt(maxSendOrdersStr);
		     if (maxSendOrders > 0) {
		        m_maxSendOrders = maxSendOrders;
		     }
	      }
	      if (maxMessageSpaceStr != null) {
			  long maxMessageSpace =
				  Long.parseLong(maxMessageSpaceStr);
		      if (maxMessageSpace > 0) {
				 m_maxMessageSpace = maxMessageSpace;
		      }
	      }
		}
		
	}
	
}
