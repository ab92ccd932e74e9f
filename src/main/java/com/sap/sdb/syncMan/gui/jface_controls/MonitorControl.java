/*
 * Shows message-server destinations and participant replication tables in a tree, and shows the
 * rows of a selected replication table in a paged table inside a tab. Selecting a table name
 * starts a WorkerThread that opens a JDBC connection to the participant database and runs SELECT *
 * on it. drawSyncManTable then fills the table on the UI thread in pages of RESULT_SIZE rows, and
 * the Continue button calls continueSyncManTable for further pages. The connection m_DBSelect and
 * the cursor m_ResultSet are shared by these steps and are closed once a page comes back short.
 * The other actions send text commands to the message server (status, delivery count, debug
 * options, drop, unregister consumer) and write the replies to the log through writeProt.
 */
package com.sap.sdb.syncMan.gui.jface_controls;

import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.TablesNode;
import com.sap.sdb.syncMan.gui.SyncManGUI;
import com.sap.sdb.syncMan.gui.jface_dialog.MSDebugOptionsDialog;
import com.sap.sdb.syncMan.gui.jface_viewer.MonitorTreeContentProvider;
import com.sap.sdb.syncMan.gui.jface_viewer.MonitorTreeLabelProvider;
import com.sap.sdb.syncMan.message.SyncManMessage;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Inherits _tree, m_selectedParticipant, m_SyncManGUI and writeProt, which this class uses but
 * does not declare.
 */
public class MonitorControl extends SyncManControl
{
    /**
     * Most recently started worker; isAsyncWorking tests it, and selectSyncManTable reads the
     * participant and table it captured.
     */
    private         WorkerThread            m_WorkerThread;
    private         TabItem                 m_TabTable;
    private  		TabFolder               m_TabFolder;
    private  		Table                   m_Table;
    private 		Composite               m_UnitTableWidget;
    /**
     * Set only when the selected item's data is a String starting with SYNC_TOPIC_ or SYNC_QUEUE_;
     * otherwise a new selection resets it to null.
     */
    private         String                  mm_selectedDestination;
    private         String                  m_selectedTable;
    private         Button                  m_Continue;
    /**
     * Open cursor kept between pages of the result table; null when no paging is in progress.
     */
    private         ResultSet               m_ResultSet;
    /**
     * Connection that owns m_ResultSet; it is disconnected and set to null once the last page has
     * been read or an error occurs.
     */
    private         ConDataBase             m_DBSelect;

    /**
     * Copies the participant and table at construction, on the UI thread, so the query keeps its
     * target even if the tree selection changes while it runs.
     */
    private         class   WorkerThread extends Thread
    {
        private             MonitorControl  _parent;
        private             int             _actionType;
        private             Participant     _participant;
        private             String          _table;
        /**
         * The only action run handles; any other value logs No_Valid_Action.
         */
        private             static final    int SELECT_TABLE = 0;
        private WorkerThread(MonitorControl parent, int actionType)
        {
            super(Resources.getString("MonitorControl.WorkerThread") + " " + actionType );
            _parent = parent;
            _actionType = actionType;
            _participant = parent.m_selectedParticipant;
            _table = parent.m_selectedTable;
        }
        public void run()
        {
        	try
            {
        	    switch(_actionType)
        	    {
        	        case SELECT_TABLE:
                	        // Order matters: select opens m_DBSelect and m_ResultSet, and draw
                	        // returns without drawing if either of them is still null.
                	        _parent.selectSyncManTable();
                        	_parent.drawSyncManTable();
        	            break;
        	        default:
        				SQLBuilder.writeProtAsync( Resources.getString("No_Valid_Action"), true );
        	    }
            }
            catch(Exception ex)
            {
                // Errors on this thread are reported through writeProtAsync rather than writeProt.
                SQLBuilder.writeProtAsync(ex);
            }
        }
    }

	// number of rows shown per page of the result table
	private static final int RESULT_SIZE = 100;
	
	/**
	 * Prefix stripped from server replies before logging, so "Vector:abc" is logged as "abc".
	 */
	private static final String VECTOR_RESPOND = new String("Vector:");

	public MonitorControl(SyncManGUI syncManGUI, SashForm parent)
	{
		super(syncManGUI, parent);
		createContents(); 
	}

	protected void createContents() 
	{
		_tree = new TreeViewer(this);
		_tree.setContentProvider(new MonitorTreeContentProvider(this));
		_tree.setLabelProvider(new MonitorTreeLabelProvider());

		_tree.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				event.getSelection();
				try
				{
                                        TreeItem[] selections = null;
					selections = _tree.getTree().getSelection();
                    // The tab is emptied first, so any selection other than a replication table
                    // leaves a blank tab.
                    m_TabTable.setText( "" );
                    m_TabTable.setControl(null);

					// On an empty selection the method returns before the selected destination,
					// participant and table are reset, so their previous values remain.
					if (selections == null || selections.length <= 0)
					    return;
                    mm_selectedDestination = null;
                    m_selectedParticipant = null;
                    Object obj = selections[0].getData();
                    m_selectedTable = null;
					if (obj instanceof String)
					{
                        String temp = obj.toString();
						// Destination names are recognised by prefix alone; both kinds are stored
						// in the same field.
						if (temp.startsWith("SYNC_TOPIC_"))
							mm_selectedDestination = temp.toString();
						else if (temp.startsWith("SYNC_QUEUE_"))
							mm_selectedDestination = temp.toString();
                        else if ((temp.startsWith("_R_")) || (temp.startsWith("_R_A_")) || (temp.startsWith("_R_V_")))
                        {                                                                                                                                                                                              
                            // Any name beginning with _R_ lands here, including _R_A_ and _R_V_
                            // names.
                            m_TabTable.setControl( m_UnitTableWidget );
                            // Only one select runs at a time; while a worker is alive, the tab
                            // shows the table widget but its text and content stay unchanged.
                            if( isAsyncWorking() ) 
            					writeProt("Already selecting a syncman table.", true);
                            else
                            {
                                m_TabTable.setText( temp );
                     		    clearTable();
                                // Relies on the tree shape participant > tables node > table, so
                                // the grandparent item's data is cast to Participant.
                                m_selectedParticipant = (Participant)selections[0].getParentItem().getParentItem().getData();
         			            m_selectedTable = temp;
	                   		    // The participant and table fields are set before the worker is
	                   		    // built, because its constructor copies them.
	                   		    m_WorkerThread = new WorkerThread(MonitorControl.this, WorkerThread.SELECT_TABLE);
								
	                   		    m_WorkerThread.start();
                            }
                        }
                        else if (temp.startsWith(Resources.getString("Monitor.Participants")))
                            ;
                    }
                    else if (obj instanceof Participant )
                        m_selectedParticipant = (Participant)obj;
                    else if (obj instanceof TablesNode )
                        m_selectedParticipant = ((TablesNode)obj).participantNode();
				}
				catch (Exception ex)
				{
					writeProt(ex);
				}
			}
		});

		// Only a right click (button 3) on an item opens the context menu, placed at the item's
		// bottom-left corner in display coordinates.
		_tree.getTree().addListener(SWT.MouseDown, new Listener()
		{
			public void handleEvent(Event event)
			{
				Point point = new Point(event.x, event.y);
				TreeItem item = _tree.getTree().getItem(point);
				if (item == null || event.button != 3)
					return;
				Rectangle rect = item.getBounds();
				point = new Point(rect.x, rect.y + rect.height);
				Point pt = _tree.getTree().toDisplay(point);
				m_SyncManGUI.showMonitorContextMenu(pt);
			}
		});

		{
			SashForm sashHorizontal = new SashForm(this, SWT.VERTICAL);
			SashForm compositeConfig = new SashForm(sashHorizontal, SWT.BORDER);
            m_TabFolder = new TabFolder(compositeConfig, SWT.NONE);
            {
                GridData gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
                                                |GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
                m_TabFolder.setLayoutData(gridData);
            }
            // The table widget is created once and reused; the tab gets it as its control only
            // when a replication table is selected.
            m_UnitTableWidget = createTableWidgets(m_TabFolder);
            {
                m_TabTable = new TabItem(m_TabFolder, SWT.NONE);
            }
		}
	}

    /**
     * Removes all rows and then disposes every column from the last down to index 0; with 3
     * columns it disposes 2, then 1, then 0.
     */
    private void clearTable()
    {
        m_Table.removeAll();
     		int col = m_Table.getColumnCount();
     		while( col > 0 )
     		{
     			org.eclipse.swt.widgets.TableColumn tc = m_Table.getColumn( --col );
     			tc.dispose();
     		}
    }

	/**
	 * Gives the viewer a fresh input object so the content provider rebuilds the tree; clearTree
	 * does the same.
	 */
	public void drawTree()
	{
		_tree.setInput(new Object());
	}

	public void clearTree()
	{
		_tree.setInput(new Object());
	}

	/**
	 * Sends the status command and logs the reply without the Vector: prefix; only IOException is
	 * caught and logged.
	 */
	public void showStatus()
	{
		try
		{
			String ret = m_SyncManGUI.getConMessageServer().send(Resources.getString("MonitorControl.cmd_status"), false);
			if (ret.startsWith(VECTOR_RESPOND))
				ret = ret.substring(VECTOR_RESPOND.length(), ret.length());
			writeProt(ret, false);
		}
		catch (IOException ex)
		{
			writeProt(ex);
		}
	}

	/**
	 * Any selected name not starting with SYNC_QUEUE_ is treated as a topic; for SYNC_QUEUE_X the
	 * command sent is "sendordercount QUEUE SYNC_QUEUE_X". Only the first selected item is used.
	 */
	public void showDestinationCount()
	{
		String dest = null;
		String item = null;
		TreeItem[] items =  _tree.getTree().getSelection();
		if (items.length < 1)
			return;
		item = (String)items[0].getData();
		try
		{
			if (item.startsWith("SYNC_QUEUE_"))
				dest = "QUEUE";
			else
				dest = "TOPIC";
			String ret = m_SyncManGUI.getConMessageServer().send("sendordercount " + dest + " " + item, false);
			writeProt(Resources.getString("MonitorControl.Delivery_Status") + dest + " " + item + ":", false);
			if (ret.startsWith(VECTOR_RESPOND))
				ret = ret.substring(VECTOR_RESPOND.length(), ret.length());
			writeProt(ret, false);
		}
		catch (IOException ex)
		{
			writeProt(ex);
		}
	}

	/**
	 * Reads the server's current debug options, shows them in a modal dialog, and on return code 0
	 * (Window.OK) sends each new option string back as its own command.
	 */
	public void showDebugOptions()
	{
			try
			{
				String tmp = m_SyncManGUI.getConMessageServer().send(Resources.getString("MonitorControl.cmd_get_debug_options"), false);
				Vector serverOptions = m_SyncManGUI.getConMessageServer().parseVectorResponse(tmp);
				MSDebugOptionsDialog dlg = new MSDebugOptionsDialog(getShell(), serverOptions);
				dlg.setBlockOnOpen(true);
				int returnCode = dlg.open();
				if (returnCode == 0)
				{
					Vector tmpV = dlg.getNewServerDebugOptions();
					for (int i = 0; i < tmpV.size(); i++)
						m_SyncManGUI.getConMessageServer().send(tmpV.get(i).toString(), true);
				}
			}
			catch (IOException ex)
			{
				writeProt(ex);
			}
	}
	
	/**
	 * Asks for a message count, fetches up to that many messages from the selected queue or topic,
	 * and logs each one as a SyncManMessage.
	 */
	public void getMessages()
	{

		String item = null;
		TreeItem[] items =  _tree.getTree().getSelection();
		if (items.length < 1)
			return;

                Vector msgs = null;
                item = (String)items[0].getData();
		try
		{
            org.eclipse.jface.dialogs.IInputValidator inputValidator = new org.eclipse.jface.dialogs.IInputValidator() {
                public String isValid(String newText) {
                    try {
                        Integer.parseInt(newText);
                    } catch (NumberFormatException ex) {
                        return Resources.getString( "MessageServer.Enter_Integer_Value" );
                    }
                    return null;
                }
            };
            // Nothing is fetched if the dialog is cancelled. The validator only lets OK through for text that
            // parses as an int.
            int count = 1;
            org.eclipse.jface.dialogs.InputDialog dialog = new org.eclipse.jface.dialogs.InputDialog( getShell(), Resources.getString("MessageServer.Get_Messages"), Resources.getString("MessageServer.Number_of_messages_to_get"), Resources.getString("MessageServer.Default_Message_Value"), inputValidator );
            // Cancelling returns inside the try, so the finally block still commits the metadata
            // connection.
            if (dialog.open() != Window.OK) 
                return;
            // Cannot throw here, because the validator accepts only text that Integer.parseInt
            // parses.
            count = Integer.parseInt(dialog.getValue());

			boolean	isQueueDest = item.startsWith("SYNC_QUEUE_"); 
			String destName = item.toString();
			// The design ID is parsed from the destination name and selects the destination's
			// passwords in the metadata database.
			long designID = com.sap.sdb.syncMan.design.DesignSQLLayer.parseDesignID( destName );
			String[] pass = com.sap.sdb.syncMan.design.DesignSQLLayer.selectMsgDestPasswords( m_SyncManGUI.getConMetaData(), designID, isQueueDest );
                        // Only the second password is used; it is passed through
                        // makeMsgSvrPassword with a fixed second argument before being sent to the
                        // server.
                        pass[1] = com.sap.sdb.syncMan.util.SQLBuilder.makeMsgSvrPassword( pass[1], "com.sap.sdb.syncMan.util.0CAFFE" );
                        if (isQueueDest)
				msgs = getConMessageServer().getQueueMessages(item.toString(),pass[1], count);
			else
				msgs = getConMessageServer().getTopicMessages(item.toString(),pass[1], count);
			// A null reply logs nothing; each element is cast to a JMS Message before conversion.
			if (msgs != null)
				for (int j = 0; j< msgs.size(); j++)
				{
					SyncManMessage msg = SyncManMessage.createFromJMSMessage((javax.jms.Message)msgs.get(j));
					writeProt(msg.toString(), false);
				}
		}
		catch (Exception ex)
		{
			writeProt(ex);
		}
		finally
		{
		    // Runs for every path after the selection check, including errors and cancel.
		    com.sap.sdb.syncMan.gui.SyncManGUI.commitConnection( m_SyncManGUI.getConMetaData() );
		}
	}

	public String getSelectedDestrination()
	{
		return mm_selectedDestination;
	}

    /**
     * Returns null if part is null or the connection cannot be made, and otherwise the names from
     * selectRepSystemTables. An SQLException is rethrown as a new SQLException with the same
     * message, state and code; other exceptions pass through unchanged.
     */
    public Vector loadRepSystemTableNames(Participant part) throws Exception   // try to get table data
    {
        Vector tables = null;
        ConDataBase dbTarget = null;

        try
        {
            if( part == null )
                return tables;

            //connect to the participant db and read the rep system tables
            DesignSQLLayer.checkParticipantParameters(getConMetaData(), part);
            dbTarget = new ConDataBase(m_SyncManGUI.getShell(), SyncManGUI.getSecurityProvider(),SyncManGUI.getSyncSchema(),false,false);                                      
		    dbTarget.setJDBCDriver( part.getConfig().jdbcDriver() );
		    dbTarget.setConnectParam(part.getHost(),part.getDataBase(),part.getUser(),
	        part.getPassWord(),part.getConfig().getUseSSL(),true);
            // The database type is checked before connecting, so an unsupported target throws
            // without opening a connection.
            if(!dbTarget.isMaxDB() && !dbTarget.isMinDB())
                throw new Exception(Resources.getString("Monitor.Function_only_possible_for_MaxDB_MinDB"));
            
            dbTarget.connect();
            if(!dbTarget.isConnected())
                return tables;

            // The connection's password is copied back into the participant after a successful
            // connect.
            part.setPassWord( dbTarget.getPassWord() );
            tables = DesignSQLLayer.selectRepSystemTables(dbTarget);
        }
        catch(SQLException ex)
        {
            throw new SQLException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
        }
		finally
		{
	        // The connection is closed whether or not the read succeeded; a failure to disconnect
	        // is only logged.
	        if( dbTarget != null && dbTarget.isConnected() )
	            try { dbTarget.disconnect(); } 
	        	catch( SQLException ex ) { writeProt(ex); }
		}
        return tables;
    }


// _______________________________ syncman table _________________________________

    private Composite createTableWidgets( Composite parent )
    {
	    // Builds a scrolled page holding the result table above the Continue button in a
	    // one-column grid.
	    ScrolledComposite scrollConfig = new ScrolledComposite( parent, SWT.V_SCROLL | SWT.H_SCROLL );

		Composite tableContainer = new Composite(scrollConfig, SWT.NONE);
		scrollConfig.setContent(tableContainer);
		scrollConfig.setExpandHorizontal(true);
		scrollConfig.setExpandVertical(true);

		{
			GridLayout gridLayoutMain = new GridLayout();
			gridLayoutMain.numColumns = 1;
			tableContainer.setLayout(gridLayoutMain);

            int style = SWT.SINGLE |
                        SWT.BORDER |
                        SWT.V_SCROLL |
                        SWT.H_SCROLL;

			m_Table = new Table(tableContainer,style);
	        m_Table.setLinesVisible( true );
   	     	m_Table.setHeaderVisible( true );
			{
				GridData gridData = new GridData(GridData.GRAB_HORIZONTAL
													| GridData.GRAB_VERTICAL
													| GridData.FILL_HORIZONTAL
													| GridData.FILL_VERTICAL);
				m_Table.setLayoutData(gridData);
			}

            m_Continue = new Button(tableContainer,SWT.PUSH);
            m_Continue.setText(Resources.getString("Continue"));
            m_Continue.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // Ignored while a worker runs, so paging cannot read the shared cursor while a
                    // new select replaces it.
                    if( isAsyncWorking() ) return;
                    try
                    {
						continueSyncManTable();
                    }
                    catch(SQLException ex)
                    {
						writeProt(ex);
                    }
                }
            });
		}

		// -1 is SWT.DEFAULT; the scroll minimums come from the container's preferred size at
		// creation time.
		Point pt = tableContainer.computeSize(-1, -1);
		scrollConfig.setMinWidth((pt.x));
		scrollConfig.setMinHeight((pt.y));
        return scrollConfig;
	}

    public void drawDepenendTables()
    {
    }
	

	/**
	 * Runs on the worker thread. It closes any previous cursor and connection, so at most one is
	 * open, then connects and runs SELECT * on the captured table. On any failure it disconnects
	 * and rethrows a plain Exception carrying only the message.
	 */
	private void selectSyncManTable() throws Exception
	{
	    Participant participant = m_WorkerThread._participant;
	    String table = m_WorkerThread._table;
	    // With no participant or table nothing is opened, and drawSyncManTable then finds null
	    // fields and returns.
	    if( participant == null )
	        return;
	    if( table == null )
	        return;

	    try
        {
            if(m_ResultSet != null)
            {
                m_ResultSet.close();
                m_ResultSet = null;
            }
            if(m_DBSelect != null)
            {
                if(m_DBSelect.isConnected())
                    m_DBSelect.disconnect();
                m_DBSelect = null;
            }
            
            // This runs on the worker thread, so no dialog may ask for missing parameters.
            if (!DesignSQLLayer.checkParticipantParameters(getConMetaData(), participant))
                throw new Exception(Resources.getString("Insufficient_Connect_Parameter")+" "+participant.getHost());
            m_DBSelect = new ConDataBase(m_SyncManGUI.getShell(), SyncManGUI.getSecurityProvider(),SyncManGUI.getSyncSchema(),false,false);                                      
		    m_DBSelect.setJDBCDriver( participant.getConfig().jdbcDriver() );
		    m_DBSelect.setConnectParam(
				    participant.getHost(),
				    participant.getDataBase(),
				    participant.getUser(),
				    participant.getPassWord(),
				    participant.getConfig().getUseSSL(),
				    false);
            m_DBSelect.connect();
            
            // A failed connect leaves m_ResultSet null, so nothing is drawn.
            if(!m_DBSelect.isConnected())
                return;

            Connection connection = m_DBSelect.getConnection(); 
            Statement stmt = connection.createStatement();
            // buildTableQualifier produces the qualified table name used in the query.
            String query = "SELECT * FROM " + m_DBSelect.buildTableQualifier(table);
            m_ResultSet = stmt.executeQuery(query);
        }
        catch(Exception ex)
        {
            if(m_DBSelect != null && m_DBSelect.isConnected())
                try { m_DBSelect.disconnect(); }
                catch(SQLException ex2) { writeProt(ex2); } finally { m_DBSelect = null; }
            throw new Exception(ex.getMessage());
        }
    }
    
    /**
     * Asks for confirmation, then deletes every row of the selected table with its own connection,
     * commits and disconnects. Errors are logged, not thrown.
     */
    public void deleteSyncManTable()
    {
	    if( m_selectedParticipant == null )
	        return;
	    if( m_selectedTable == null )
	        return;
	    // The confirmation is shown before the prefix check, so it also appears for tables that
	    // will not be deleted.
	    if( ! org.eclipse.jface.dialogs.MessageDialog.openConfirm( getShell(), "Delete Table Content", "Delete Table ." + m_selectedTable + " ?" ) )
	    	return;

	    // Only tables whose name starts with _R_A_ go on to the delete; every other name returns
	    // here.
	    if (m_selectedTable.startsWith("_R_A_"));
	    else
	    	return;

	    try
        {
            // Closing the paging connection also ends any paging in progress, because
            // continueSyncManTable returns while m_DBSelect is null or disconnected.
            if(m_DBSelect != null)
            {
                if(m_DBSelect.isConnected())
                    m_DBSelect.disconnect();
                m_DBSelect = null;
            }
            
            DesignSQLLayer.checkParticipantParameters(getConMetaData(), m_selectedParticipant);
            m_DBSelect = new ConDataBase(m_SyncManGUI.getShell(), SyncManGUI.getSecurityProvider(),SyncManGUI.getSyncSchema(),false,false);                                      
		    m_DBSelect.setJDBCDriver( m_selectedParticipant.getConfig().jdbcDriver() );
		    m_DBSelect.setConnectParam(
				    m_selectedParticipant.getHost(),
				    m_selectedParticipant.getDataBase(),
				    m_selectedParticipant.getUser(),
				    m_selectedParticipant.getPassWord(),
				    m_selectedParticipant.getConfig().getUseSSL(),
				    true);
            m_DBSelect.connect();
            
            if(!m_DBSelect.isConnected())
                return;
            
            // The statement is logged before it runs, so a failed delete still shows the SQL that
            // was tried.
            String query = "delete " + m_DBSelect.buildTableQualifier(m_selectedTable);
			writeProt(query, false);
            Statement stmt = m_DBSelect.getConnection().createStatement();
            stmt.executeUpdate(query);
            stmt.close();
            m_DBSelect.getConnection().commit();
            m_DBSelect.disconnect();
            m_DBSelect = null;
		}
        catch(Exception ex)
        {
			writeProt(ex);
            if(m_DBSelect != null && m_DBSelect.isConnected())
                try { m_DBSelect.disconnect(); } catch(SQLException ex2)
                { writeProt(ex2); } finally { m_DBSelect = null; }
        }
	}

	/**
	 * Called on the worker thread. The null checks run here, and the Runnable queued with
	 * asyncExec reads the fields later on the UI thread.
	 */
	private void drawSyncManTable()
	{
	    if( m_DBSelect == null ) return;
	    if( m_ResultSet == null ) return;

        org.eclipse.swt.widgets.Display.getDefault().asyncExec( new Runnable() {
        public void run()
        {
            int count = 0;            
            try
            {
                clearTable();
                ResultSetMetaData metaData = m_ResultSet.getMetaData();
	   		    for (int i = 1; i <= metaData.getColumnCount(); i++)
			    {
				    org.eclipse.swt.widgets.TableColumn tc = new org.eclipse.swt.widgets.TableColumn(m_Table, SWT.LEFT);
				    tc.setText(metaData.getColumnName(i));
				    // Column width is 10 pixels per character of the name, so a column named ID
				    // starts 20 pixels wide.
				    tc.setWidth(metaData.getColumnName(i).length() * 10);
			    }
                while( count < RESULT_SIZE && m_ResultSet.next() )
                {
                    drawResultRow( m_ResultSet, metaData );
                    ++ count ;
                }
                // A page shorter than RESULT_SIZE means the cursor is exhausted: it is closed and
                // Continue is disabled. A full page of exactly 100 rows keeps it open even if no
                // rows remain; the next Continue then reads 0 rows and closes it.
                if( count < RESULT_SIZE )
                {
                    m_ResultSet.close();
                    m_ResultSet = null;
                    m_Continue.setEnabled( false );
                }
                else
                    m_Continue.setEnabled( true );
            }
            catch( SQLException ex )
            {
                m_Continue.setEnabled( false );
                if( m_DBSelect.isConnected() )
                {
                    try { m_DBSelect.disconnect(); } catch(SQLException ex2)
                    { writeProt(ex2); } finally { m_DBSelect = null; }
                }
                writeProt(ex);
            }
            finally
            {
                // Disconnects only after a short page, so the connection stays open while further
                // pages may follow.
                if( m_DBSelect != null && m_DBSelect.isConnected() && count < RESULT_SIZE )
                {
                    try { m_DBSelect.disconnect(); } catch(SQLException ex2)
                    { writeProt(ex2); } finally { m_DBSelect = null; }
                }
            }
        }});
	}

    /**
     * Runs on the UI thread from the Continue button and appends the next RESULT_SIZE rows to the
     * current table without clearing it. It returns at once if the connection or the cursor is
     * gone.
     */
    public void continueSyncManTable() throws SQLException
    {
        if( m_DBSelect == null || !m_DBSelect.isConnected() )
            return;
	    if( m_ResultSet == null ) return;
        int count = 0;
        try
        {
            ResultSetMetaData metaData = m_ResultSet.getMetaData();
            while( count < RESULT_SIZE && m_ResultSet.next() )
            {
                drawResultRow( m_ResultSet, metaData );
                ++ count ;
            }
            if( count < RESULT_SIZE )
            {
                m_ResultSet.close();
                m_ResultSet = null;
                m_Continue.setEnabled( false );
            }
            else
                m_Continue.setEnabled( true );
        }
        catch( SQLException ex )
        {
            m_Continue.setEnabled( false );
            if( m_DBSelect.isConnected() )
            {
                try { m_DBSelect.disconnect(); }
                catch( SQLException ex2 ) { writeProt(ex2); }
                finally { m_DBSelect = null; }
            }
            writeProt(ex);
        }
        finally
        {
            if( m_DBSelect != null && m_DBSelect.isConnected() && count < RESULT_SIZE )
            {
                try { m_DBSelect.disconnect(); }
                catch( SQLException ex2 ) { writeProt(ex2); }
                finally { m_DBSelect = null; }
            }
        }
    }

    /**
     * Adds one TableItem for the cursor's current row. Null values show as "?", and other values
     * show as their trimmed toString.
     */
    private void drawResultRow( ResultSet resultSet, ResultSetMetaData metaData) throws SQLException
    {
        TableItem item = new TableItem( m_Table, SWT.NONE );
        for( int i = 1 ; i <= metaData.getColumnCount(); i++ )
        {
	        String itemText = null;
	    	Object obj = resultSet.getObject( i );
            if( obj instanceof byte[] )
            {
                // Binary values show as uppercase hex, so the bytes 0x0A and 0xFF become "0AFF".
                // The column is widened to its display size times 15 pixels, once for each row
                // drawn.
                itemText = (obj != null)? byteArrayToHexStr((byte[])obj): "?";
				org.eclipse.swt.widgets.TableColumn tc = m_Table.getColumn(i-1);
				tc.setWidth( metaData.getColumnDisplaySize(i)*15 );
            }
            else
            {
                itemText = (obj != null)? obj.toString().trim(): "?";
            }
  		    item.setText(i-1, itemText);
        }
	}

	/**
	 * True only while the most recently started worker is alive; before any worker starts it is
	 * false.
	 */
	public synchronized boolean isAsyncWorking()
	{
		return m_WorkerThread != null && m_WorkerThread.isAlive();
	}

	private static String byteArrayToHexStr( byte[] bytes )
	{
		StringBuffer strBuf = new StringBuffer();
		for( int i = 0; i < bytes.length; i++ )
		{
			// Masking turns the signed byte into 0..255, so -1 becomes 255 and is written as "FF".
			int unsignedByte = (int)bytes[i] & 0xFF;
			// Values below 16 get a leading zero, so 10 becomes "0A" and every byte takes two
			// characters.
			if( unsignedByte < 0x10 )
				strBuf.append('0');
			strBuf.append( Integer.toHexString(unsignedByte).toUpperCase() );
		}
		return strBuf.toString();
	}

	/**
	 * For each selected item it sends the drop command with "queue" for SYNC_QUEUE_ names and
	 * "topic" otherwise, then removes the item from the tree. A failed send is logged and the loop
	 * moves on to the next item.
	 */
	public void deleteDestination()
	{

		String dest = null;
		String item = null;
		TreeItem[] items =  _tree.getTree().getSelection();
		for (int i =0; i < items.length;i++)
		{
			dest = "topic";
			item = (String)items[i].getData();
			if (item.startsWith("SYNC_QUEUE_"))
				dest = "queue";
			try
			{
				getConMessageServer().send(Resources.getString("MessageServer.cmd_drop") + dest + " " + item, true);
				_tree.remove(item);
			}
			catch (IOException ex)
			{
				writeProt(ex);
			}
		}
	}

	/**
	 * Handles only items whose parent's data starts with SYNC_TOPIC_. It takes the consumer id
	 * between the consumer tag and the next comma, so for "a <tag>42,b" the id is 42, and sends
	 * the unregister command for that id with the durable suffix.
	 */
	public void deactivateDestination()
	{

		String consumerid = null;
		String item = null;
		int begin, end;
		begin = end = 0;
		TreeItem[] items =  _tree.getTree().getSelection();
		for (int i = 0; i < items.length; i++)
		{			
			if ( items[i].getParentItem() != null   &&
				items[i].getParentItem().getData().toString().startsWith("SYNC_TOPIC_"))
			{
				item = (String)items[i].getData();
				begin = item.indexOf(Resources.getString("MessageServer.consumer_tag"));
				// If no comma follows the tag, end is -1 and substring throws; only IOException is
				// caught in this loop.
				end = item.indexOf(",", begin);
				consumerid = item.substring(begin+Resources.getString("MessageServer.consumer_tag").length(), end);
				try
				{
					getConMessageServer().send(
							Resources.getString("MessageServer.cmd_unregister_consumer") +
							consumerid +
							Resources.getString("MessageServer.cmd_durable")
							, true);
				}
				catch (IOException ex)
				{
					writeProt(ex);
				}
			}
		}
		// Refreshes once after all commands have been sent, so the tree shows the server's state
		// after every unregister.
		_tree.refresh();
	}
    
    /**
     * Null unless the last selection was a replication table that started a select.
     */
    public String getSelectedTable()
    {
        return m_selectedTable;
    }
    
}
