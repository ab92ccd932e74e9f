/*
 * Keeps the in-memory catalog of a small database: users and schemas with passwords and types,
 * named sequences with their counters, tables by name, and index names mapped to their owning
 * table. Each map has its own monitor; methods that need several take them in the order
 * user/schema, sequence, table, index, and dirty flags record which parts changed. Once
 * readDatabaseFolder sets a folder, tables become persistent, the catalog and sequence files are
 * loaded, and flushDatabaseFolder writes back whatever is dirty when flushTable, recover or
 * removal of the last tracked connection asks for it. backup and recover use one stream holding
 * catalog, table content and sequences between version markers.
 */
package com.sap.sdb.msgServer.transientStorage.dataAccess;

import com.sap.sdb.msgServer.transientStorage.common.DatabaseInputStream;
import com.sap.sdb.msgServer.transientStorage.common.DatabaseOutputStream;
import com.sap.sdb.msgServer.transientStorage.util.Console;
import com.sap.sdb.msgServer.transientStorage.util.ErrorMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class DatabaseCatalog
{
	
	/**
	 * Set when a table is added, removed or renamed, or through markTableCatalogUpdated;
	 * flushDatabaseFolder rewrites the catalog file and then clears it.
	 */
	private boolean m_tableCatalogUpdated = false;
	private boolean m_indexCatalogUpdated = false;
	
	/**
	 * Set by adding or dropping a user or schema and by password changes, since all of these live
	 * in the catalog file.
	 */
	private boolean m_anySchemaUpdated = false;
	/**
	 * Set on every create, drop and increment of a sequence, so each getNextSequence call makes
	 * the sequence file dirty.
	 */
	private boolean m_anySeqUpdated = false;
	
	private HashMap m_userAndSchemaMap; // key: user/schema name,  value: UserAndSchemaEntry
	private HashMap m_sequenceMap; // key: sequence name,  value: Long object containing the actual sequence number
	private HashMap m_tableMap; // key: tablename,  value: table object
	private HashMap m_indexMap; // key: index name, value: table object of index
	/**
	 * Used as a set of open connections; entries are only tracked when a database folder exists,
	 * so that emptying it can trigger a flush.
	 */
	private HashMap m_connectedUsers; // key: ConnectionImpl, value: ConnectionImpl
	
	/**
	 * Null means a main-memory database; readDatabaseFolder sets it at most once.
	 */
	private File m_databaseFolder = null;
	
	/**
	 * Written at the start and end of each stream and checked on reading; a mismatch at either end
	 * makes the read fail with an IOException.
	 */
	private static final int BACKUP_VERSION = -1380188158;
	private static final int CATALOG_VERSION = -1129512958;
	private static final int SEQ_FILE_VERSION = -1129447422;
	
	/**
	 * These codes are stored as ints in the catalog and backup streams, so changing a value makes
	 * existing files load with the wrong types; TYPE_UNDEF is only returned for names not in the
	 * map.
	 */
	private static final int TYPE_UNDEF = 0;
	private static final int TYPE_SCHEMA = 1;
	private static final int TYPE_USER_STANDARD = 2;
	private static final int TYPE_USER_RESOURCE = 3;
	private static final int TYPE_USER_DBA = 4;
	
	private static final String CATALOG_FILENAME = "MinDB.cat";
	private static final String SEQ_FILENAME = "MinDBseq.cat";
	/**
	 * While a file is rewritten the previous copy is kept under this prefix, e.g. MinDB.cat is
	 * renamed to ~MinDB.cat until the new MinDB.cat is complete.
	 */
	private static final String AUX_FILE_PREFIX = "~";
   
   /**
    * Seeds the user map with one DBA so a fresh catalog has an administrator to connect with; a
    * later readDatabaseFolder with an existing catalog file or a recover replaces the whole map,
    * including this entry.
    */
   public DatabaseCatalog(String username, String password)
   {
      m_indexMap = new HashMap();
      m_sequenceMap = new HashMap();
      m_tableMap = new HashMap();
      m_userAndSchemaMap = new HashMap();
      m_connectedUsers = new HashMap();
      m_userAndSchemaMap.put(username, new UserAndSchemaEntry(TYPE_USER_DBA, password));
   }
   
	public void addConnection(ConnectionImpl connection)
	{
		// Main-memory databases never flush, so their connections are not tracked at all.
		if (m_databaseFolder == null)
			return;
		
		// Locks this rather than the map so adding serialises with removeConnection and the flush
		// it may start.
		synchronized (this)  {  m_connectedUsers.put(connection, connection);  }
	}
	
	/**
	 * An existing entry with the same index name is overwritten without error; callers that need
	 * uniqueness check existsIndex first.
	 */
	public void addIndex(TableName indexName, Table tab)
	{
		synchronized (m_indexMap)
		{
			m_indexCatalogUpdated = true;
			m_indexMap.put(indexName, tab);
		}
	}
	
	/**
	 * The user/schema map is locked before the sequence map so the schema cannot be dropped
	 * between the existence check and the insert. A new sequence starts at 0, so its first
	 * getNextSequence returns 1.
	 */
	public void addSequence(String schmema, String sequenceIdentifier) throws SQLException
	{
	   TableName sequenceName = new TableName(schmema, sequenceIdentifier);
   	synchronized (m_userAndSchemaMap)
   	{
      	synchronized (m_sequenceMap)
      	{
      		Object obj = m_sequenceMap.get(sequenceName);
      		if (obj != null)
      			throw sequenceName.getDuplicateException("sequence");
      		
      		if (!existsUserOrSchema(sequenceName.getSchema()))
      			throw ErrorMsg.newSQLException("Unknown schema name '" + sequenceName.getSchema() + "'", ErrorMsg.RC_UNKNOWN_USER_SCHEMA_NAME);
      		
      		m_anySeqUpdated = true;
      		m_sequenceMap.put(sequenceName, new Long(0));
      	}
   	}
	}
	
	/**
	 * With a folder configured the table is bound to it before being published in the map. A table
	 * with the same name is replaced silently. replaceDatabaseFromStream also calls this while
	 * already holding m_tableMap, which is fine because monitors are reentrant.
	 */
	public void addTable(Table tab)
	{
		if (m_databaseFolder != null)  
			tab.initPersistent(m_databaseFolder);
		
		synchronized (m_tableMap)
		{
			m_tableCatalogUpdated = true;
			m_tableMap.put(tab.getTableName(), tab);
		}
	}
	
	/**
	 * Option matching is case-sensitive and any unrecognised value, like null, yields a standard
	 * user. A SCHEMA entry keeps its password but can never log in, because checkValidUser accepts
	 * only the three user types.
	 */
	public void addUserOrSchema(String name, String password, String option) throws SQLException
	{
		int entryType = TYPE_USER_STANDARD;
		
		if (option != null)
		{
			if (option.equals("SCHEMA"))
				entryType = TYPE_SCHEMA;
			else if (option.equals("RESOURCE"))
				entryType = TYPE_USER_RESOURCE;
			else if (option.equals("DBA"))
				entryType = TYPE_USER_DBA;
		}
			
		synchronized (m_userAndSchemaMap)
		{
			if (existsUserOrSchema(name))
				throw ErrorMsg.newSQLException("Duplicate user/schema name '" + name + "'", ErrorMsg.RC_DUPLICATE_USER_SCHEMA_NAME);
			
			m_anySchemaUpdated = true;
			m_userAndSchemaMap.put(name, new UserAndSchemaEntry(entryType, password));
		}
	}
	
	public void alterPassword(String username, String newPassword) throws SQLException
	{
		checkNameNotEmpty(username, "user name");
		checkNameNotEmpty(newPassword, "password");

		synchronized (m_userAndSchemaMap)
		{
			UserAndSchemaEntry entry = (UserAndSchemaEntry) m_userAndSchemaMap.get(username);
			
			// Schema entries are reported as unknown users, so a schema cannot be given a password
			// this way.
			if (entry == null || (entry.m_type != TYPE_USER_STANDARD && entry.m_type != TYPE_USER_RESOURCE && entry.m_type != TYPE_USER_DBA))
				throw ErrorMsg.newSQLException("Unknown user name '" + username + "'", ErrorMsg.RC_UNKNOWN_USER_SCHEMA_NAME);
			
			m_anySchemaUpdated = true;
			entry.m_password = newPassword;
		}
	}
	
	/**
	 * Holds the catalog monitor for the whole write; isBackup true makes writeToStream include
	 * table content and the sequences, which recover reads back.
	 */
	public synchronized void backup(String filename) throws SQLException
	{
		try
		{
			FileOutputStream fileStream = new FileOutputStream(filename);
			try
			{
				writeToStream(fileStream, true);
			}
			finally
			{
				fileStream.close();
			}
		}
		catch (IOException ex)
		{
			throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_HOST_FILE_IO_ERROR);
		}
	}
	
	private void checkNameNotEmpty(String name, String nameType) throws SQLException
	{
		// Rejects both null and the empty string with the same invalid-statement error.
		if (name == null || name.equals(""))
			throw ErrorMsg.newSQLException("Empty " + nameType + " not allowed", ErrorMsg.RC_INVALID_STATEMENT);
	}
   
   public void checkValidUser(String username, String password) throws SQLException
   {
   	checkNameNotEmpty(username, "user name");
   	checkNameNotEmpty(password, "password");
   	
   	synchronized (m_userAndSchemaMap)
   	{
      	// check whether user name/password combination exists
      	UserAndSchemaEntry entry = (UserAndSchemaEntry) m_userAndSchemaMap.get(username);
      	// An unknown name, a schema entry and a wrong password all raise the same exception, so
      	// the caller cannot tell which check failed.
      	if (entry == null || (entry.m_type != TYPE_USER_STANDARD && entry.m_type != TYPE_USER_RESOURCE && entry.m_type != TYPE_USER_DBA)
      	|| !entry.m_password.equals(password))
      		throw ErrorMsg.newSQLException("Unknown user name/password combination", ErrorMsg.RC_UNKNOWN_USER_CONNECTION);
   	}
   }

	/**
	 * Takes user/schema, sequence and table locks in that order so no user/schema, sequence or
	 * table change can interleave with the cascade below. Dropping removes the entry, its
	 * sequences and its tables with their index names.
	 */
	public void dropUserOrSchema(String name, String connectedUser) throws SQLException	
	{
		checkNameNotEmpty(name, "user/schema name");
		
		if (name.equals(connectedUser))
			throw ErrorMsg.newSQLException("User '" + name + "' cannot drop itself", ErrorMsg.RC_MISSING_PRIVILEGE);
		
		synchronized (m_userAndSchemaMap)
		{
			synchronized (m_sequenceMap)
			{
				synchronized (m_tableMap)
				{
					// Counting stops at the second DBA found. Example: with DBAs A and B, dropping
					// A counts 2 and proceeds; with A as the only DBA it counts 1 and is refused.
					if (isAdministrator(name))
					{
						// check that at least another administrator exists
						int adminCount = 0;
						
						for (Iterator iter = m_userAndSchemaMap.values().iterator(); iter.hasNext(); )
						{
							UserAndSchemaEntry entry = (UserAndSchemaEntry) iter.next();
							
							if (entry.m_type == TYPE_USER_DBA)
							{
								adminCount++;
								
								if (adminCount > 1)
									break;
							}
						}
						
						if (adminCount <= 1)
							throw ErrorMsg.newSQLException("Dropping the only one administrator '" + name + "' not allowed", ErrorMsg.RC_MISSING_PRIVILEGE);
					}
					
					UserAndSchemaEntry entry = (UserAndSchemaEntry) m_userAndSchemaMap.remove(name);
					
					if (entry == null)
						throw ErrorMsg.newSQLException("Unknown user/schema name '" + name + "'", ErrorMsg.RC_UNKNOWN_USER_SCHEMA_NAME);
					
					m_anySchemaUpdated = true;
					// Matching keys are collected first and removed in a second pass, because
					// removing through the map while iterating its entry set would throw
					// ConcurrentModificationException.
					LinkedList sequenceList = new LinkedList();
					
					// remove all sequences of this schema
					for (Iterator iter = m_sequenceMap.entrySet().iterator(); iter.hasNext(); )
					{
						Map.Entry currEntry = (Map.Entry) iter.next();
						TableName sequenceName = (TableName) currEntry.getKey();
						
						if (sequenceName.getSchema().equals(name))
							sequenceList.add(currEntry.getKey());
					}
					
					for (Iterator iter = sequenceList.iterator(); iter.hasNext(); )
					{
						m_anySeqUpdated = true;
						m_sequenceMap.remove(iter.next());
					}
					
					// getTableList returns a copy, so removeTable can change the map during this
					// loop; removeTable also drops the table's index names.
					Table[] tableList = getTableList();
					
					if (tableList == null)  // no tables at all
						return;
					
					// remove all tables of this schema
					for (int i = 0; i < tableList.length; i++)
						if (tableList[i].getSchemaName().equals(name))
							removeTable(tableList[i].getTableName());
				}
			}
		}
	}

	public boolean existsIndex(TableName indexName)
	{
		synchronized (m_indexMap)  {  return m_indexMap.containsKey(indexName);  }
	}

	public boolean existsTable(TableName tablename)
	{
		synchronized (m_tableMap)  {  return m_tableMap.containsKey(tablename);  }
	}

	public boolean existsUserOrSchema(String username)
	{
		synchronized (m_userAndSchemaMap)
		{
			// A null name is reported as absent instead of being looked up.
			return (username == null) ? false : m_userAndSchemaMap.containsKey(username);
		}
	}

	/**
	 * Writes the catalog (if modified), the modified tables and the sequences (if modified) into the
	 * database folder.
	 * @return true if any file was written
	 */
	
	private synchronized boolean flushDatabaseFolder(boolean unloadTables) throws IOException
	{
		// Runs under this, then the user/schema, table and index monitors, and takes the sequence
		// monitor only after those are released.
		boolean anyFileWritten = false;
		
		synchronized (m_userAndSchemaMap)
		{
			synchronized (m_tableMap)
			{
				synchronized (m_indexMap)
				{
					// One catalog file holds users, tables and indexes, so any of the three flags
					// rewrites it; flags are cleared only after the write returns, so a failed
					// write leaves them set for the next flush.
					if (m_anySchemaUpdated || m_tableCatalogUpdated || m_indexCatalogUpdated)
					{
						writeCatalogOrSequencesIntoFile(true);
	            m_anySchemaUpdated = false;
						m_tableCatalogUpdated = false;
	            m_indexCatalogUpdated = false;
						anyFileWritten = true;
					}
					
					for (Iterator iter = m_tableMap.values().iterator(); iter.hasNext(); )
					{
						Table tab = (Table) iter.next();
						
						// Each table decides for itself whether it has anything to write and
						// reports whether it wrote a file; unloadTables is passed through
						// unchanged.
						if (tab.writeContentIntoFile(unloadTables))
							anyFileWritten = true;
					}
				}
			}
		}
		
		synchronized (m_sequenceMap)
      {
      	if (m_anySeqUpdated)
      	{
      		writeCatalogOrSequencesIntoFile(false);
      		m_anySeqUpdated = false;
      		anyFileWritten = true;
      	}
		}
		
		return anyFileWritten;
	}
	
	/**
	 * If the parameter 'tab' is NULL then all modified tables are written into the database folder,
	 * otherwise only the parameter's table.
	 */

	public void flushTable(Table tab, boolean unloadTables) throws SQLException
	{
		// Flushing needs a folder, so main-memory databases get an error here instead of a silent
		// no-op.
		if (m_databaseFolder == null)
			throw ErrorMsg.newSQLException("Persistent table folder not defined", ErrorMsg.RC_HOST_FILE_IO_ERROR);
		
		try
		{
			// The single-table path writes only that table's content; catalog and sequence files
			// are written only when tab is null.
			if (tab == null)
				flushDatabaseFolder(unloadTables);
			else
				tab.writeContentIntoFile(unloadTables);
		}
		catch (IOException ex)
		{
			throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_HOST_FILE_IO_ERROR);
		}
	}
	
	public long getNextSequence(String schmema, String sequenceIdentifier) throws SQLException
	{
		TableName sequenceName = new TableName(schmema, sequenceIdentifier);
		long sequence;
		
		synchronized (m_sequenceMap)
		{
			// Long objects are immutable, so the counter is advanced by storing a new Long.
			// Example: a stored 4 becomes 5 and 5 is returned, all under the map lock so two
			// callers never get the same number.
			Long sequenceObj = (Long) m_sequenceMap.get(sequenceName);
			
			if (sequenceObj == null)
				throw sequenceName.getNotFoundException("sequence");
			
			m_anySeqUpdated = true;
			sequence = sequenceObj.longValue();
			sequence++;
			m_sequenceMap.put(sequenceName, new Long(sequence));
		}
		
		return sequence;
	}

	public Table getTable(TableName tablename)
	{
		// Returns null when no table has this name.
		synchronized (m_tableMap)  {  return (Table) m_tableMap.get(tablename);  }
	}
	
	/**
	 * @return null in case of main memory database
	 */
	
	public synchronized String getFolderName()
	{
		return (m_databaseFolder == null) ? null : m_databaseFolder.getAbsolutePath();
	}
	
	public Table[] getTableList()
	{
		synchronized (m_tableMap)
		{
			// Returns null rather than an empty array when there are no tables, so callers must
			// check; otherwise a copy in the map's iteration order.
			int tabCount = m_tableMap.size();
			
			if (tabCount < 1)
				return null;
			
			Table[] tabArray = new Table[m_tableMap.size()];
			Iterator iter = m_tableMap.values().iterator();
			
			for (int i = 0; i < tabArray.length; i++)
				tabArray[i] = (Table) iter.next();
			
			return tabArray;
		}
	}
	
	public Table getTableOfIndex(TableName indexName)
	{
		synchronized (m_indexMap)  {  return (Table) m_indexMap.get(indexName);  }
	}

	public String[] getUserOrSchemaList()
	{
		synchronized (m_userAndSchemaMap)
		{
			// Like getTableList, returns null for an empty map and a copy of the names otherwise.
			int userAndSchemaCount = m_userAndSchemaMap.size();
			
			if (userAndSchemaCount < 1)
				return null;
			
			String[] userAndSchemaArray = new String[m_userAndSchemaMap.size()];
			Iterator iter = m_userAndSchemaMap.keySet().iterator();
			
			for (int i = 0; i < userAndSchemaArray.length; i++)
				userAndSchemaArray[i] = (String) iter.next();
			
			return userAndSchemaArray;
		}
	}

	private int getUserOrSchemaType(String name)
	{
	   
		// Null and unknown names both map to TYPE_UNDEF, so every is... method below answers false
		// for them.
		if (name == null)
			return TYPE_UNDEF;
	   
		synchronized (m_userAndSchemaMap)
		{
			UserAndSchemaEntry entry = (UserAndSchemaEntry) m_userAndSchemaMap.get(name);
			return (entry == null) ? TYPE_UNDEF : entry.m_type;
		}
	}

	public boolean isAdministrator(String username)
	{
		return (getUserOrSchemaType(username) == TYPE_USER_DBA);
	}
	
	public boolean isResourceUser(String username)
	{
		int userType = getUserOrSchemaType(username);
		// A DBA also counts as a resource user.
		return (userType == TYPE_USER_RESOURCE) || (userType == TYPE_USER_DBA);
	}

	public boolean isSchema(String name)
	{
		return (getUserOrSchemaType(name) == TYPE_SCHEMA);
	}
	
	public boolean isUser(String name)
	{
		int userType = getUserOrSchemaType(name);
		return (userType == TYPE_USER_STANDARD) || (userType == TYPE_USER_RESOURCE) || (userType == TYPE_USER_DBA);
	}

	/**
	 * Lets callers force a catalog rewrite on the next flush without adding, removing or renaming
	 * a table.
	 */
	public synchronized void markTableCatalogUpdated()
	{
		m_tableCatalogUpdated = true;
	}
	
	public synchronized void readDatabaseFolder(String folderName, boolean verbose) throws IOException
	{
		// A null name leaves the catalog in main-memory mode; repeating the same path is a no-op,
		// while a different path after one is set is refused.
		if (folderName == null)
			return;
		
		if (m_databaseFolder != null)
		{
			if (folderName.equals(m_databaseFolder.getPath()))
				return;
			
			throw new IOException("database folder '" + m_databaseFolder.getAbsolutePath() + "' already defined");
		}
		
		File folder = new File(folderName);
				
		// A missing folder is accepted and only remembered; writeCatalogOrSequencesIntoFile
		// creates it with mkdirs on the first flush.
		if (!folder.exists())
		{
			if (verbose)
				Console.println("table folder: " + folder.getAbsolutePath());
			
			m_databaseFolder = folder;
			return;
		}
		
		if (!folder.isDirectory())
			throw new IOException("invalid database folder: " + folder.getAbsolutePath());
		
		// The folder is stored before loading so that addTable, called while reading the catalog,
		// binds each table to it.
		m_databaseFolder = folder;
				
		if (verbose)
			Console.println("loading " + m_databaseFolder.getAbsolutePath());
		
		File catalogFile = new File(m_databaseFolder, CATALOG_FILENAME);
		
		if (catalogFile.exists())
		{
			FileInputStream fileStream = new FileInputStream(catalogFile);
			try
			{
				// false selects the catalog version marker, skips the sequences and leaves all
				// dirty flags cleared, since the data just came from disk.
				replaceDatabaseFromStream(fileStream, false);
			}
			finally
			{
				fileStream.close();
			}
		}
		
		File seqFile = new File(m_databaseFolder, SEQ_FILENAME);
		
		if (seqFile.exists())
		{
			FileInputStream fileStream = new FileInputStream(seqFile);
			try
			{
				DatabaseInputStream inStream = new DatabaseInputStream(fileStream);
				// Sequences are kept in their own file with their own markers; readBackup false
				// leaves the sequence flag cleared.
				replaceSeqFromStream(inStream, false);
				inStream.close();
			}
			finally
			{
				fileStream.close();
			}
		}
	}
	
	/**
	 * Replaces the whole catalog from a backup file; reading with readBackup true writes each
	 * table's content and marks the catalog and sequences dirty, which the flush below then writes
	 * out.
	 */
	public synchronized void recover(String filename) throws SQLException
	{
		try
		{
			FileInputStream fileStream = new FileInputStream(filename);
			try
			{
				replaceDatabaseFromStream(fileStream, true);
			}
			finally
			{
				fileStream.close();
			}
			
			if (m_databaseFolder != null)  // if database folder configured then write recovered tables into the database folder
				flushDatabaseFolder(false);
		}
		catch (IOException ex)
		{
			throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_HOST_FILE_IO_ERROR);
		}
	}
	
	public void removeConnection(ConnectionImpl connection, boolean verbose) throws SQLException
	{
		if (m_databaseFolder == null)
			return;
		
		synchronized (this)
		{
			// Only removing a tracked connection that leaves the map empty triggers a flush;
			// removing an unknown connection never does.
			Object obj = m_connectedUsers.remove(connection);
			
			if (obj != null  &&  m_connectedUsers.isEmpty())  // last connection removed, write the database folder
			{
				try
				{
					boolean anyFileWritten = flushDatabaseFolder(false);
					
					if (verbose &&  anyFileWritten) 
						Console.println("tables written into " + m_databaseFolder.getAbsolutePath());
				}
				catch (IOException ex)
				{
					throw ErrorMsg.newSQLException(ex, ErrorMsg.RC_HOST_FILE_IO_ERROR);
				}
			}
		}
	}
	
	public boolean removeIndexName(TableName indexName)
	{
		synchronized (m_indexMap)
		{
			// When the name is absent nothing changes and false is returned, leaving the dirty
			// flag untouched.
			Object removedName = m_indexMap.remove(indexName);
			if (removedName == null)
				return false;
			
			m_indexCatalogUpdated = true;
			return true;
		}
	}
	
	public void removeSequence(String schmema, String sequenceIdentifier) throws SQLException
	{
		TableName sequenceName = new TableName(schmema, sequenceIdentifier);
		
		synchronized (m_sequenceMap)
		{
			// Dropping an unknown sequence raises the not-found error rather than returning a
			// flag.
			Object sequence = m_sequenceMap.remove(sequenceName);
			if (sequence == null)
				throw sequenceName.getNotFoundException("sequence");

			m_anySeqUpdated = true;
		}
	}
	
	public boolean removeTable(TableName tabname)
	{
		Table removedTab = null;
		
		synchronized (m_tableMap)
		{
			// The table map lock is released before the removed table's lock is taken, so both are
			// never held together here.
			removedTab = (Table) m_tableMap.remove(tabname);
			
			if (removedTab == null)
				return false;
			
			m_tableCatalogUpdated = true;
		}
		
		synchronized (removedTab)
		{
			Enumeration indexNamesIter = removedTab.getIndexNamesIterator();
			
			if (indexNamesIter != null)
			{
				while (indexNamesIter.hasMoreElements())
				{
					// Index keys are schema plus index identifier, so each index name of the table
					// is rebuilt with the table's schema before removal.
					TableName indexName = new TableName(tabname.getSchema(), (String) indexNamesIter.nextElement());
					
					removeIndexName(indexName);
				}
			}
		}
		
		return true;
	}
	
	public void renameTable(String oldSchema, String oldIdentifier, String newSchema, String newIdentifier) throws SQLException
	{
		TableName oldTabname = new TableName(oldSchema, oldIdentifier);
		TableName newTabname = new TableName(newSchema, newIdentifier);
		Table tab = null;
		
		synchronized (m_tableMap)
		{
			// The new name is checked first, so renaming a table to its current name fails with a
			// duplicate error.
			if (m_tableMap.containsKey(newTabname))
         	throw newTabname.getDuplicateException("table");
      
      	tab = (Table) m_tableMap.get(oldTabname);
      
      	// Besides the lookup, the table's own name must match the key, so a table whose stored
      	// name differs from its key is reported as not found.
      	if (tab == null || !tab.getTableName().equals(oldTabname))
      		throw oldTabname.getNotFoundException();
      
      	m_tableCatalogUpdated = true;
      
      	// rename the table while holding its lock
      	synchronized (tab)  {  tab.setTableName(newTabname);  }
      
      	// replace old name (key) with new name
         m_tableMap.remove(oldTabname);
         // Index map values are table objects, so existing indexes follow the renamed table and
         // the next catalog write records its new name.
         m_tableMap.put(newTabname, tab);
		}
	}

	/**
	 * Reads the catalog data and, for a backup stream, the sequences from the stream.
	 */

	private synchronized void replaceDatabaseFromStream(FileInputStream fileStream, boolean readBackup) throws IOException
	{
		DatabaseInputStream inStream = new DatabaseInputStream(fileStream);
		// The version is checked before any map is touched, so a wrong file type leaves the
		// catalog unchanged.
		int inputVersion = inStream.readInt();
		int requiredVersion = readBackup ? BACKUP_VERSION : CATALOG_VERSION;
		
		if (inputVersion != requiredVersion)
			throw new IOException("wrong backup version " + inputVersion + " (required version: " + requiredVersion + ")");

		HashMap oldUserAndSchemaMap, oldSequenceMap, oldTableMap, oldIndexMap;

		synchronized (m_userAndSchemaMap)
		{
			// Copies of the four maps are taken for rollback; the HashMap copy constructor copies
			// only the mappings, so entry and table objects stay shared.
			oldUserAndSchemaMap = new HashMap(m_userAndSchemaMap);
		}
		
		synchronized (m_sequenceMap)  {  oldSequenceMap = new HashMap(m_sequenceMap);  }
		synchronized (m_tableMap)  {  oldTableMap = new HashMap(m_tableMap);  }
		synchronized (m_indexMap)  {  oldIndexMap = new HashMap(m_indexMap);  }
		
		try
		{
			synchronized (m_userAndSchemaMap)
			{
				synchronized (m_tableMap)
				{
					synchronized (m_indexMap)
					{
						// here we start replacing the catalog by formerly loaded data
						
						// read user/schema map from stream
						m_userAndSchemaMap.clear();
						// User section layout: a count, then per entry the name, the password and
						// the type code.
						int userCount = inStream.readInt();
						
						for (int i = 0; i < userCount; i++)
						{
							String username = inStream.readString();
							String password = inStream.readString();
							int entryType = inStream.readInt();
							m_userAndSchemaMap.put(username, new UserAndSchemaEntry(entryType, password));
						}
						
						// read table map from stream
						m_tableMap.clear();
						int tableCount = inStream.readInt();
						
						for (int i = 0; i < tableCount; i++)
						{
							// addTable binds each table to the folder when one is set, so the
							// backup path below can write its content immediately.
							Table tab = Table.createFromStream(inStream, readBackup);
							addTable(tab);
							
							if (readBackup)  // write the table content during recovery
								tab.writeContentIntoFile(true); 
						}
						
						// read index map from stream
						m_indexMap.clear();
						int indexCount = inStream.readInt();
						
						for (int i = 0; i < indexCount; i++)
						{
							TableName indexName = TableName.createFromStream(inStream);
							TableName tabname = TableName.createFromStream(inStream);
							// The owning table is looked up by name in the table map filled just
							// above, so the index section must come after the table section.
							m_indexMap.put(indexName, m_tableMap.get(tabname));
						}
						
						// a recovered catalog still has to be written into the database folder
	               m_anySchemaUpdated = readBackup;
	               m_tableCatalogUpdated = readBackup;
	               m_indexCatalogUpdated = readBackup;
					}
				}
			}
         
			if (readBackup) // if it is a backup stream then read the sequences
				replaceSeqFromStream(inStream, readBackup);
			
			// A trailing marker equal to the leading one confirms the stream was read to its end
			// in step.
			inputVersion = inStream.readInt();
			
			if (inputVersion != requiredVersion)
				throw new IOException("wrong end-of-backup version " + inputVersion + " (required version: " + requiredVersion + ")");
			
			// the old catalog files are deleted only once the whole backup has been read
			if (readBackup && m_databaseFolder != null)
			{
				File fileList[] = m_databaseFolder.listFiles();
				
				if (fileList != null)  // null if the folder does not exist yet
				{
					for (int i = 0; i < fileList.length; i++)
						fileList[i].delete();
				}
			}
			
			inStream.close();
		}
		catch (IOException ex)  // undo replacing
		{
			synchronized (m_userAndSchemaMap)
			{
				m_userAndSchemaMap.clear();
				m_userAndSchemaMap.putAll(oldUserAndSchemaMap);
			}
			
			synchronized (m_sequenceMap)  {  m_sequenceMap.clear();  m_sequenceMap.putAll(oldSequenceMap);  }
			synchronized (m_tableMap)  {  m_tableMap.clear();  m_tableMap.putAll(oldTableMap);  }
			synchronized (m_indexMap)  {  m_indexMap.clear();  m_indexMap.putAll(oldIndexMap);  }
			
			throw ex;
		}
	}

	private void replaceSeqFromStream(DatabaseInputStream inStream, boolean readBackup) throws IOException
	{
		// The sequence block carries its own markers, both inside a backup stream and in its own
		// file.
		int inputVersion = inStream.readInt();
		
		if (inputVersion != SEQ_FILE_VERSION)
			throw new IOException("wrong sequence file version " + inputVersion + " (required version: " + SEQ_FILE_VERSION + ")");
		
		synchronized (m_sequenceMap)
		{
		   // Sequences read from a backup are marked dirty so they get written into the folder;
		   // sequences loaded from that folder are not.
		   m_anySeqUpdated = readBackup;
			m_sequenceMap.clear();
			int sequenceCount = inStream.readInt();
			
			for (int i = 0; i < sequenceCount; i++)
			{
				TableName sequenceName = TableName.createFromStream(inStream);
				Long sequenceNo = new Long(inStream.readLong());
				m_sequenceMap.put(sequenceName, sequenceNo);
			}
		}
		
		inputVersion = inStream.readInt();
		
		if (inputVersion != SEQ_FILE_VERSION)
			throw new IOException("wrong end-of-sequence-file version " + inputVersion + " (required version: " + SEQ_FILE_VERSION + ")");
	}
	
	/**
	 * Write procedure for either file: rename the current file to the aux name, write a fresh
	 * file, then delete the aux copy; on failure the partial file is deleted and the aux copy
	 * renamed back.
	 */
	private void writeCatalogOrSequencesIntoFile(boolean writeCatalog) throws IOException
	{
		try
		{
			m_databaseFolder.mkdirs();
			String filename = writeCatalog? CATALOG_FILENAME : SEQ_FILENAME;
			File auxFile = new File(m_databaseFolder, AUX_FILE_PREFIX + filename);
			File outFile = new File(m_databaseFolder, filename);
			// A stale aux file from an earlier run is removed first so the rename below can take
			// its name.
			auxFile.delete();
			
			boolean fileAlreadyExists = outFile.exists();
			// renameTo also returns false when outFile does not exist, so a failed rename is only
			// an error if the file was there.
			boolean fileRenamed = outFile.renameTo(auxFile);
			
			if (fileAlreadyExists && !fileRenamed)
				throw new IOException("file " + outFile.getAbsolutePath() + " not accessible");
			
			try
			{
				FileOutputStream fileStream = new FileOutputStream(outFile);
				
				try
				{
					if (writeCatalog)
						writeToStream(fileStream, false);
					else
					{
						DatabaseOutputStream outStream = new DatabaseOutputStream(fileStream);
						this.writeSeqToStream(outStream);
						fileStream.close();
					}
				}
				finally
				{
					fileStream.close();
				}
			}
			catch (Exception ex)
			{
				outFile.delete();
				
				if (fileAlreadyExists)
					auxFile.renameTo(outFile);
				
				throw ex;
			}
			
			if (fileAlreadyExists)
				auxFile.delete();
		}
		catch (IOException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new IOException(ex.toString());
		}
	}
	
	private void writeSeqToStream(DatabaseOutputStream outStream) throws IOException
	{
		synchronized (m_sequenceMap)
		{
			// write all sequence tables into the stream
			outStream.writeInt(SEQ_FILE_VERSION);
			outStream.writeInt(m_sequenceMap.size());
			
			for (Iterator iter = m_sequenceMap.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry currEntry = (Map.Entry) iter.next();
				TableName sequenceName = (TableName) currEntry.getKey();
				Long sequenceNo = (Long) currEntry.getValue();
				sequenceName.writeToStream(outStream);
				outStream.writeLong(sequenceNo.longValue());
			}
			
		   outStream.writeInt(SEQ_FILE_VERSION);
		}
	}
	
	/**
	 * Stream layout: version, users, tables, indexes, sequences for backups only, then the version
	 * again; replaceDatabaseFromStream reads it in the same order.
	 */
	private void writeToStream(FileOutputStream fileStream, boolean isBackup) throws IOException
	{
		DatabaseOutputStream outStream = new DatabaseOutputStream(fileStream);
		int version = isBackup? BACKUP_VERSION : CATALOG_VERSION;
		outStream.writeInt(version);
		
		synchronized (m_userAndSchemaMap)
		{
			synchronized (m_tableMap)
			{
				synchronized (m_indexMap)
				{
					Iterator iter;
					
					// write user/schema map into stream
					outStream.writeInt(m_userAndSchemaMap.size());
					
					for (iter = m_userAndSchemaMap.entrySet().iterator(); iter.hasNext(); )
					{
						Map.Entry currEntry = (Map.Entry) iter.next();
						String username = (String) currEntry.getKey();
						UserAndSchemaEntry entry = (UserAndSchemaEntry) currEntry.getValue();
						outStream.writeString(username);
						outStream.writeString(entry.m_password);
						outStream.writeInt(entry.m_type);
					}
					
					iter = null;
					// write table map into stream
					outStream.writeInt(m_tableMap.size());
					
					for (iter = m_tableMap.values().iterator(); iter.hasNext(); )
					{
						Table currTab = (Table) iter.next();
						currTab.writeToStream(outStream, isBackup);
					}
					
					iter = null;
					// write index map into stream
					outStream.writeInt(m_indexMap.size());
					
					for (iter = m_indexMap.entrySet().iterator(); iter.hasNext(); )
					{
						Map.Entry currEntry = (Map.Entry) iter.next();
						TableName indexName = (TableName) currEntry.getKey();
						Table tab = (Table) currEntry.getValue();
						indexName.writeToStream(outStream);
						// Each index is stored as its name followed by its table's current name,
						// which reading resolves back through the table map.
						tab.getTableName().writeToStream(outStream);
					}
					
					iter = null;
				}
			}
		}
		
		if (isBackup)
			writeSeqToStream(outStream);
		
		outStream.writeInt(version);
		// Closes the file stream itself; callers close it again in their finally blocks.
		fileStream.close();
	}

	/**
	 * Mutable holder for one user or schema: the type code and the password, which alterPassword
	 * changes in place.
	 */
	private class UserAndSchemaEntry
	{
		int m_type;
		String m_password;
		
		UserAndSchemaEntry(int userSchemaType, String password)
		{
			m_type = userSchemaType;
			m_password = password;
		}
	}
}
