/*
 * Edits one Participant, a master or client unit, and picks its widgets and editable fields from
 * the dialogType constant. createDialogArea fills a name combo from the unit-name history and, for
 * client types, server, database, user and password fields from a server history that maps each
 * server to a Hashtable of LogonHistoryData keyed by database. okPressed validates the input, then
 * applyParticpantUnit inserts or alters the participant, moves its ParticipantConfig to the new
 * host and database, and commits on the shared connection. After a successful apply for client
 * types, okPressed also updates both history tables, which the caller passed in.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.Participant;
import com.sap.sdb.syncMan.design.ParticipantConfig;
import com.sap.sdb.syncMan.gui.jface_objects.LogonHistoryData;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.Resources;
import com.sap.sdb.syncMan.util.SQLBuilder;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

//------------------------------------------------------------------------------
public class ParticipantDialog extends Dialog
//------------------------------------------------------------------------------
{
    /**
     * Preferred width for labels and for the fields next to them.
     */
    private static final int LABEL_WIDTH = 100;

    /**
     * Dialog types passed to the constructor. The master types NEW_MASTER and SHOW_MASTER show
     * only the name and unit type; the other types add server, database, user and password, and
     * ASK_PARTICIPANT_PASSWORD leaves only the password editable.
     */
    public static final int NEW_MASTER                 = 0;
    public static final int NEW_CLIENT_FROM_MASTER     = 1;
    public static final int SHOW_CLIENT                = 2;
    public static final int SHOW_MASTER                = 3;
    public static final int ASK_PARTICIPANT_PASSWORD   = 4;

    private Combo              _participantName;
    private Combo              _server;
    private Combo              _database;
    private Text               _user;
    private Text               _password;
    /**
     * Created only for client types other than ASK_PARTICIPANT_PASSWORD; applyParticpantUnit reads
     * it only on a path that excludes that type.
     */
    private Button             _storePWButton;
    /**
     * Read-only combo whose text is mapped back by applyParticpantUnit to participant type 0, 1 or
     * 2.
     */
    private Combo              _unitType;

    private int                _dialogType;

    /**
     * Connection on which the participant is written and then committed or rolled back.
     */
    ConDataBase                _con = null;
    /**
     * Edited in place; applyParticpantUnit sets its fields before the database calls, and
     * okPressed restores its name, host and database if those calls fail.
     */
    Participant                _participant = null;

    /**
     * Server name mapped to a Hashtable of LogonHistoryData keyed by database name; read to fill
     * the combos and written by okPressed.
     */
    Hashtable                  _serverHistory = null;
    /**
     * Unit names used before, each stored with the name as both key and value.
     */
    Hashtable                  _unitNameHistory = null;

    // --------------------------------------------------------------------------
    public ParticipantDialog( Shell parentShell
                            , ConDataBase con
                            , Hashtable serverHistory
                            , Hashtable unitNameHistory
                            , Participant particpant
                            , int dialogType )
    // --------------------------------------------------------------------------
    {
        super( parentShell );

        _con           = con;

        _serverHistory   = serverHistory;
        _unitNameHistory = unitNameHistory;

        _participant   = particpant;
        _dialogType    = dialogType;

    } // ParticipantDialog()


    // --------------------------------------------------------------------------
    public void configureShell( Shell shell )
    // --------------------------------------------------------------------------
    {
        super.configureShell( shell );
        // The title follows the participant's master flag, not dialogType.
        if (_participant.isMaster() == true)
            shell.setText(Resources.getString("ParticipantDialog.MasterUnit"));
        else
            shell.setText(Resources.getString("ParticipantDialog.ClientUnit"));

    } // configureShell()


    // --------------------------------------------------------------------------
    protected Control createButtonBar( Composite parent )
    // --------------------------------------------------------------------------
    {
        return super.createButtonBar( parent );

    } // createButtonBar()


    // --------------------------------------------------------------------------
    protected Control createDialogArea( Composite parent )
    // --------------------------------------------------------------------------
    {
        Composite page = new Composite( parent, SWT.NONE );

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns        = 1;
        gridLayout.verticalSpacing   = 10;
        gridLayout.horizontalSpacing = 10;
        page.setLayout( gridLayout );

        // -------------------
        // --- group machine ---
        // -------------------

        Group machineGroup = new Group( page, SWT.NONE );
        machineGroup.setText("");

        gridLayout = new GridLayout();
        gridLayout.numColumns        = 2;
        gridLayout.verticalSpacing   = 10;
        gridLayout.horizontalSpacing = 10;
        machineGroup.setLayout( gridLayout );

        GridData gridData = new GridData(GridData.FILL_BOTH);
        machineGroup.setLayoutData( gridData );

        // --- unit name ---

        Label participantLabel = new Label( machineGroup, SWT.NONE );
        participantLabel.setText(Resources.getString("Participant.ParticipantName"));
        gridData = new GridData();
        gridData.widthHint = LABEL_WIDTH;
        participantLabel.setLayoutData( gridData );
        _participantName = new Combo( machineGroup, SWT.BORDER );
        _participantName.setText(_participant.getParticipantName());
        // The name is editable only for a participant that is not installed yet, and never while
        // only the password is asked for.
        _participantName.setEnabled( ( _participant.isInstalled() == false ) && (_dialogType != ASK_PARTICIPANT_PASSWORD) );
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = LABEL_WIDTH;
        _participantName.setLayoutData( gridData );

        // Hashtable enumeration has no defined order, so previous names appear in no particular
        // order.
        Enumeration enumeration = _unitNameHistory.elements();

        while (enumeration.hasMoreElements() == true)
        {
          String data = (String) enumeration.nextElement();

          _participantName.add(data);
        }

        // --- server ---

        Group accountGroup = null;

        if ( (_dialogType != NEW_MASTER) && (_dialogType != SHOW_MASTER) )
        {
        	        	
              // The account group is created here, before any server or database widget exists, so
              // the page shows it below machineGroup; server and database themselves go into
              // machineGroup.
              accountGroup = new Group( page, SWT.NONE );
              accountGroup.setText("");

              gridLayout = new GridLayout();
              gridLayout.numColumns        = 2;
              gridLayout.verticalSpacing   = 10;
              gridLayout.horizontalSpacing = 10;
              accountGroup.setLayout( gridLayout );

              gridData = new GridData(GridData.FILL_BOTH);
              accountGroup.setLayoutData( gridData );
        	  
              Label serverLabel = new Label( machineGroup, SWT.NONE );
              serverLabel.setText(Resources.getString("Participant.Server"));
              gridData = new GridData();
              gridData.widthHint = LABEL_WIDTH;
              serverLabel.setLayoutData( gridData );
              _server = new Combo( machineGroup, SWT.BORDER | SWT.DROP_DOWN );
              _server.setEnabled((_participant.isInstalled() == false) && (_dialogType != ASK_PARTICIPANT_PASSWORD) );

              // The host is shown only for a participant that already has a name; a new one starts
              // with an empty server field.
              if (_participant.getParticipantName().length() > 0)
                  _server.setText(_participant.getHost());
              gridData = new GridData(GridData.FILL_HORIZONTAL);
              gridData.widthHint = LABEL_WIDTH;
              _server.setLayoutData( gridData );
              _server.addSelectionListener(new SelectionAdapter()
              {
                public void widgetSelected(SelectionEvent e)
                {
                  // Selection events come from the user, so by the time this runs _database, _user
                  // and _password, created later in this method, exist.
                  if (_server.getItemCount() > 0)
                  {
                    String key = _server.getItem(_server.getSelectionIndex());
                    // A server with no table in the history leaves the other fields unchanged.
                    Hashtable databases = (Hashtable) _serverHistory.get(key);

                    if (databases != null)
                    {
                      // The database list is rebuilt from this server's table and its first entry
                      // is selected, then user and password come from that entry. For example, a
                      // server with databases DB1 and DB2 lists both and takes credentials from
                      // whichever one the enumeration returns first.
                      _database.removeAll();

                      Enumeration enumeration = databases.elements();

                      while (enumeration.hasMoreElements() == true)
                      {
                        LogonHistoryData data = (LogonHistoryData) enumeration.nextElement();

                        _database.add(data.database());
                      }

                      _database.select(0);

                      LogonHistoryData data = (LogonHistoryData) databases.get(_database.getItem(_database.getSelectionIndex()));

                      // Clearing first makes the verify listener judge the new value by its own
                      // first character, because during setText it still sees the old text. For
                      // example, with old text ADMIN, a new value beginning with a double quote
                      // would otherwise be upper-cased.
                      _user.setText("");
                      _user.setText(data.user());
                      _password.setText("");
                      _password.setText(data.password());
                    }
                  }
                }
              });

              // Server names are added after the listener is attached; add does not fire selection
              // events.
              enumeration = _serverHistory.keys();

              while (enumeration.hasMoreElements() == true)
              {
                String data = (String) enumeration.nextElement();

                _server.add(data);
              }
          
              // --- database ---
          
              Label databaseLabel = new Label( machineGroup, SWT.NONE );
              databaseLabel.setText(Resources.getString("Participant.Database"));
              _database = new Combo( machineGroup, SWT.BORDER );
              _database.setText(_participant.getDataBase());
              _database.setEnabled((_participant.isInstalled() == false) && (_dialogType != ASK_PARTICIPANT_PASSWORD));
              gridData = new GridData(GridData.FILL_HORIZONTAL);
              _database.setLayoutData( gridData );
              _database.addSelectionListener(new SelectionAdapter()
              {
                public void widgetSelected(SelectionEvent e)
                {
                  if (_database.getItemCount() > 0)
                  {
                    // User and password come from the chosen database's entry under the server
                    // currently selected in the server combo.
                    String key = _server.getItem(_server.getSelectionIndex());
                    Hashtable databases = (Hashtable) _serverHistory.get(key);

                    if (databases != null)
                    {
                      LogonHistoryData data = (LogonHistoryData) databases.get(_database.getItem(_database.getSelectionIndex()));

                      _user.setText("");
                      _user.setText(data.user());
                      _password.setText("");
                      _password.setText(data.password());
                    }
                  }
                }
              });
          
              // --- user ---
          
              Label userLabel = new Label( accountGroup, SWT.NONE );
              userLabel.setText(Resources.getString("Participant.User"));
              gridData = new GridData();
              gridData.widthHint = LABEL_WIDTH;
              userLabel.setLayoutData( gridData );
              _user = new Text( accountGroup, SWT.BORDER );
              _user.setText(_participant.getUser());
              // An empty user falls back to the DefaultUser resource string.
              if (_user.getText() == null || _user.getText().length() < 1)
                  _user.setText(Resources.getString("DefaultUser"));
              _user.setEnabled((_participant.isInstalled() == false) && (_dialogType != ASK_PARTICIPANT_PASSWORD));
              gridData = new GridData(GridData.FILL_HORIZONTAL);
              gridData.widthHint = LABEL_WIDTH;
              _user.setLayoutData( gridData );
              // input is upper-cased unless the text starts with a double quote
              _user.addVerifyListener( new VerifyListener()
              {
                public void verifyText(VerifyEvent e)
                {
                  // Upper-casing is decided by the existing text, or by the inserted text when the
                  // field is empty. Typing abc into an empty field gives ABC. If the first
                  // character typed is a double quote, that character and all later keystrokes
                  // keep their case.
                  if ( (  _user.getText() != null
                          &&
                          _user.getText().length() > 0
                          &&
                          _user.getText().charAt(0) != '"'
                       )
                       ||
                       (  (  _user.getText() == null
                             ||
                             _user.getText().length() < 1
                          )
                          &&
                          e.text.length() > 0
                          &&
                          e.text.charAt(0) != '"'
                       )
                     )
                  {
                   e.text = e.text.toUpperCase();
                  }
                }
              });
          
              // --- password ---
          
              Label passwordLabel = new Label( accountGroup, SWT.NONE );
              passwordLabel.setText(Resources.getString("Participant.Password"));
              _password = new Text( accountGroup, SWT.BORDER );
              _password.setText(_participant.getPassWord());
              // The password stays editable for ASK_PARTICIPANT_PASSWORD even on an installed
              // participant, unlike every other field.
              _password.setEnabled((( _participant.isInstalled() == false ) || (_dialogType == ASK_PARTICIPANT_PASSWORD)));
              gridData = new GridData(GridData.FILL_HORIZONTAL);
              gridData.widthHint = LABEL_WIDTH;
              _password.setLayoutData( gridData );
              // Input is masked, and the listener below applies the same upper-casing rule as the
              // user field.
              _password.setEchoChar('*');
              _password.addVerifyListener( new VerifyListener()
              {
                public void verifyText(VerifyEvent e)
                {
                  if ( (  _password.getText() != null
                          &&
                          _password.getText().length() > 0
                          &&
                          _password.getText().charAt(0) != '"'
                       )
                       ||
                       (  (  _password.getText() == null
                             ||
                             _password.getText().length() < 1
                          )
                          &&
                          e.text.length() > 0
                          &&
                          e.text.charAt(0) != '"'
                       )
                     )
                  {
                   e.text = e.text.toUpperCase();
                  }
                }
              });

              // When only the password is asked for, the save-password box and its filler label
              // are left out. Elsewhere the filler fills the second column, so the unit type
              // starts a new row of the two-column grid.
              if (_dialogType != ASK_PARTICIPANT_PASSWORD)
              {
                  // --- save password ---
          
                  _storePWButton = new Button( accountGroup, SWT.CHECK );
                  _storePWButton.setText(Resources.getString("ParticipantDialog.Save_Password"));
                  _storePWButton.setEnabled( ( _participant.isInstalled() == false ) );
                  gridData = new GridData(GridData.FILL_HORIZONTAL);
                  gridData.widthHint = LABEL_WIDTH;
                  _storePWButton.setLayoutData( gridData );
                  // Ticked by default exactly when a password is already stored.
                  _storePWButton.setSelection( _participant.getPassWord().length() > 0 );
          
                  Label plain = new Label( accountGroup, SWT.NONE );
                  plain.setText("");
              }
          
        }

        // The unit type row goes into accountGroup for client types and into machineGroup for
        // master types, for which accountGroup is null.
        Group tmp = accountGroup;

        if ( (_dialogType == NEW_MASTER) || (_dialogType == SHOW_MASTER) )
            tmp = machineGroup;

        Label plainUnit = new Label( tmp, SWT.NONE );
        plainUnit.setText(Resources.getString("ParticipantDialog.Unit_Type"));

        _unitType = new Combo( tmp, SWT.DROP_DOWN | SWT.READ_ONLY );
        _unitType.setText("");
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = LABEL_WIDTH;
        _unitType.setLayoutData( gridData );

        // participant types: 0 = out, 1 = in, 2 = in/out
        if (_dialogType == NEW_CLIENT_FROM_MASTER)
        {
            // For a new client, type 1 offers only In, type 0 only Out, and type 2 both In and
            // In/Out. Types 0 and 1 select the single item; type 2 selects In/Out.
            if ( _participant.getParticipantType() == 1 )
                 _unitType.add(Resources.getString("ParticipantDialog.In"), 0 );

            if ( _participant.getParticipantType() == 0 )
                 _unitType.add(Resources.getString("ParticipantDialog.Out"), 0 );

            if ( _participant.getParticipantType() == 2 )
            {
             _unitType.add(Resources.getString("ParticipantDialog.In"), 0 );
             _unitType.add(Resources.getString("ParticipantDialog.In/Out"), 1 );
            }

            if (   ( _participant.getParticipantType() == 1 )
                   ||
                   ( _participant.getParticipantType() == 0 )
               )
                 _unitType.select(0);
            else
                 _unitType.select(1);
        }
        else if (_dialogType == SHOW_CLIENT)
        {
            // For an existing client the choices come from the master's type, where master type 0
            // offers In and 1 offers Out. The selected index follows the client's own type: master
            // type 2 with client type 1 lists In and In/Out and selects In.
            if ( _participant.getMasterParticipantType() == 0 )
                 _unitType.add(Resources.getString("ParticipantDialog.In"), 0 );

            if ( _participant.getMasterParticipantType() == 1 )
                 _unitType.add(Resources.getString("ParticipantDialog.Out"), 0 );

            if ( _participant.getMasterParticipantType() == 2 )
            {
             _unitType.add(Resources.getString("ParticipantDialog.In"), 0 );
             _unitType.add(Resources.getString("ParticipantDialog.In/Out"), 1 );
            }

            if (   ( _participant.getParticipantType() == 1 )
                   ||
                   ( _participant.getParticipantType() == 0 )
               )
                 _unitType.select(0);
            else
                 _unitType.select(1);
        }
        else if (_dialogType == ASK_PARTICIPANT_PASSWORD)
        {
            // The password prompt shows exactly one item, the current type; the combo is disabled
            // further down.
            if ( _participant.getParticipantType() == 1 )
                 _unitType.add(Resources.getString("ParticipantDialog.In"), 0 );

            if ( _participant.getParticipantType() == 0 )
                 _unitType.add(Resources.getString("ParticipantDialog.Out"), 0 );

            if ( _participant.getParticipantType() == 2 )
                 _unitType.add(Resources.getString("ParticipantDialog.In/Out"), 0 );

            _unitType.select(0);
        }
        else if ( (_dialogType == NEW_MASTER) || (_dialogType == SHOW_MASTER) )
        {
              // Masters choose between Out and In/Out; any type other than 2 selects Out.
              _unitType.add(Resources.getString("ParticipantDialog.Out"), 0 );
              _unitType.add(Resources.getString("ParticipantDialog.In/Out"), 1 );

              if ( _participant.getParticipantType() == 2)
                   _unitType.select(1);
              else
                   _unitType.select(0);
        }

        // Locked for installed participants, password prompts and SHOW_MASTER, so it can change
        // only for an uninstalled participant under NEW_MASTER or a client type.
        _unitType.setEnabled((_participant.isInstalled() == false) && (_dialogType != ASK_PARTICIPANT_PASSWORD) && (_dialogType != SHOW_MASTER));

        _participantName.setFocus();

        return page;

    } // createDialogArea()


    // --------------------------------------------------------------------------
    protected void okPressed()
    // --------------------------------------------------------------------------
    {
        String temp = _participantName.getText();

        // "allunits" is rejected in any case, for example "AllUnits".
        if (  temp.length() < 1
              ||
              temp.equalsIgnoreCase("allunits")
           )
            {
             MessageDialog.openError( getShell()
                                    , Resources.getString("ParticipantDialog.Error")
                                    , Resources.getString("ParticipantDialog.Enter_Valid_Unit_Name"));
             _participantName.setFocus();
             return;
            } // if

        // Every character must be a Java identifier part: "unit_1" passes, while "unit-1" stops at
        // '-' and the message names that character.
        for (int i=0;i<temp.length();i++)
        {
         if (Character.isJavaIdentifierPart(temp.charAt(i)) == false)
            {
             MessageDialog.openError( getShell()
                                    , Resources.getString("ParticipantDialog.Error")
                                    , Resources.getString("ParticipantDialog.Character") + " '" + temp.charAt(i) + "' " + Resources.getString("ParticipantDialog.Not_Allowed_In_Unit_Name") + temp  );
             _participantName.setFocus();
             return;
            } // if
        } // for

          // A user name is required only for client types, since master types have no user field.
          if (   _dialogType != NEW_MASTER
              && _dialogType != SHOW_MASTER
             )
          {
           temp = _user.getText();

           if (  temp.length() < 1
              )
            {
             MessageDialog.openError( getShell()
                                    , Resources.getString("ParticipantDialog.Error")
                                    , Resources.getString("ParticipantDialog.Enter_Valid_User_Name"));
             _user.setFocus();
             return;
            } // if
          } // if

        // Captured before the apply, which overwrites these values on the participant.
        String oldName = _participant.getParticipantName();
        String oldHost = _participant.getHost();
        String oldDataBase = _participant.getDataBase();
        if (  applyParticpantUnit() == false
           )
        {
            // Restoring the name after a failed apply means the next OK goes through the same
            // branch of applyParticpantUnit: insert for a new participant, alter for a stored one.
            _participant.setParticipantName(oldName);
            _participant.setHost(oldHost);
            _participant.setDataBase(oldDataBase);
            return;
        }

        // History is written only after a successful apply, and for client types including the
        // password prompt. An existing entry for the same server and database, or for the same
        // unit name, is replaced.
        if (   _dialogType != NEW_MASTER
            && _dialogType != SHOW_MASTER
           )
        {
         // Takes the password field text whether or not the save-password box is ticked.
         LogonHistoryData data = new LogonHistoryData(_server.getText(), _database.getText(), _user.getText(), _password.getText());

         Hashtable databases = (Hashtable) _serverHistory.get(data.server());

         if (databases == null)
         {
           databases = new Hashtable();

           _serverHistory.put(data.server(), databases);
         }

         databases.put(data.database(), data);
         _unitNameHistory.put(_participantName.getText(), _participantName.getText());
        }

        super.okPressed();

    } // okPressed()


    // --------------------------------------------------------------------------
    private boolean applyParticpantUnit()
    // --------------------------------------------------------------------------
    {
     // The database is written only for uninstalled participants and never for the password
     // prompt.
     if ( ( _participant.isInstalled() == false ) && (_dialogType != ASK_PARTICIPANT_PASSWORD) )
     {
        try
        {
         ParticipantConfig config = null;

         // For a named participant the config is read with the old host and database, before they
         // are overwritten below; the alter branch needs it to delete the old row. For a new
         // participant config stays null and only the insert branch runs.
         if (_participant.getParticipantName().length() > 0)
             config = DesignSQLLayer.selectParticipantConfig(_con,_participant.getHost(),_participant.getDataBase());

         // The combo text maps back to a type: Out gives 0, In gives 1, and anything else, In/Out
         // included, gives 2.
         if ( _unitType.getText().equals(Resources.getString("ParticipantDialog.Out")) )
             _participant.setParticipantType(0);
        else if ( _unitType.getText().equals(Resources.getString("ParticipantDialog.In")) )
             _participant.setParticipantType(1);
        else
             _participant.setParticipantType(2);

          if (   _dialogType != NEW_MASTER
              && _dialogType != SHOW_MASTER
             )
          {
           // Master types keep their host, database, user and password unchanged.
           _participant.setHost(_server.getText());
           _participant.setDataBase(_database.getText());
           _participant.setUser(_user.getText());
           // The password is kept only when the box is ticked; otherwise an empty string is
           // stored.
           if (_storePWButton.getSelection() == true)
               _participant.setPassWord(_password.getText());
           else
               _participant.setPassWord("");
          } // if

         // An empty stored name marks a participant that is not yet in the database, so it is
         // inserted; the third argument is true for clients.
         if ( _participant.getParticipantName().length() < 1 )
         {
          _participant.setParticipantName(_participantName.getText());

          DesignSQLLayer.insertParticipant(_con, _participant, (_participant.isMaster() == false));
         } // if
         else
         {
          // Renames and alters the participant, then moves the config row: delete it under the old
          // host and database, set the new ones and insert it again. For example, a change from
          // host A with database X to host B with database Y deletes the config at A/X and inserts
          // it at B/Y.
          _participant.setParticipantName(_participantName.getText());
          DesignSQLLayer.alterParticipant(_con,_participant);
          DesignSQLLayer.deleteParticipantConfig(_con,config.getHost(),config.getDataBase());
          config.setHost(_participant.getHost());
          config.setDataBase(_participant.getDataBase());
          DesignSQLLayer.insertParticipantConfigWithCheck(_con,config);
         } // else

         // One commit covers the insert or alter together with the config move.
         _con.getConnection().commit();

         return true;

        } // try
        catch (Exception ex)
        {
         // ---------------------
         // --- show exception ---
         // ---------------------

         try {if (ex instanceof SQLException)
               {
                // The duplicate-secondary-key code is reported as the unit name being in use;
                // other SQL errors show their own text.
                if (((SQLException) ex).getErrorCode() == SQLBuilder.MAXDB_DUPLICATE_SECONDARY_KEY)
                    MessageDialog.openError(getShell(), Resources.getString("ParticipantDialog.Error"), Resources.getString("ParticipantDialog.Unit_name_in_use"));
                else
                    MessageDialog.openError(getShell(), Resources.getString("ParticipantDialog.Error"), ex.toString());
               } // if

              // The rollback runs for every exception. A failing rollback adds its own message,
              // and non-SQL exceptions are shown after it.
              _con.getConnection().rollback();} catch (SQLException ex2) {MessageDialog.openError( getShell()
                                                                                                    , Resources.getString("ParticipantDialog.Error")
                                                                                                    , ex2.toString() );};
         if ( ! (ex instanceof SQLException) )
             MessageDialog.openError( getShell()
                                    , Resources.getString("ParticipantDialog.Error")
                                    , ex.toString() );
         // false makes okPressed restore the old name, host and database and keep the dialog open.
         return false;
        } // catch
     } // if
     else
     {
       // Installed participants and password prompts write nothing to the database. Only the
       // in-memory password is taken from the field, which master dialogs do not have.
       if ( (_dialogType != NEW_MASTER) && (_dialogType != SHOW_MASTER) )
           _participant.setPassWord(_password.getText());
       return true;
     }

    } // applyParticpantUnit()


} // ParticipantDialog
//------------------------------------------------------------------------------
