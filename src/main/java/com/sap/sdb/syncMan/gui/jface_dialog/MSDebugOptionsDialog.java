/*
 * A JFace dialog that shows a server's current debug options as checkboxes and a number field, and
 * turns the user's changes into command strings. The caller passes in the current options as a
 * Vector of "name value" strings. createDialogArea builds the widgets and then calls parseOptions,
 * which records each option's starting state in the mb* flags and mlDisplayTime and sets the
 * widgets to match. When OK is pressed, okPressed compares each widget with its recorded starting
 * state and appends one command per changed option to mNewServerOptions, which the caller reads
 * through getNewServerDebugOptions after the dialog closes. Only the two-argument constructor sets
 * the option vectors that these steps read and write.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.tool.Resources;

import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MSDebugOptionsDialog extends Dialog
{
  /**
   * Localized option names with two uses: parseOptions matches incoming option strings by these
   * prefixes, and okPressed puts them into outgoing commands. Matching works only where the
   * resource text equals the name the server reports.
   */
  public static final String VERBOSE_ADMIN                = Resources.getString("MSDebugOptionsDialog.VerboseAdmin"),               //$NON-NLS-1$
                             VERBOSE_CONSUMER             = Resources.getString("MSDebugOptionsDialog.VerboseConsumer"),            //$NON-NLS-1$
                             VERBOSE_EXCEPTION            = Resources.getString("MSDebugOptionsDialog.VerboseException"),           //$NON-NLS-1$
                             VERBOSE_MSG_BUILDER          = Resources.getString("MSDebugOptionsDialog.VerboseMessageBuilder"),      //$NON-NLS-1$
                             VERBOSE_SENDING_QUEUES       = Resources.getString("MSDebugOptionsDialog.VerboseSendingQueues"),       //$NON-NLS-1$
                             VERBOSE_SENDORDER_STAT       = Resources.getString("MSDebugOptionsDialog.VerboseSendOrderStat"),       //$NON-NLS-1$
                             VERBOSE_SEND_RECEIVE         = Resources.getString("MSDebugOptionsDialog.VerboseSendReceive"),         //$NON-NLS-1$
                             VERBOSE_SQL_CONNECTION       = Resources.getString("MSDebugOptionsDialog.VerboseSQLConnection"),       //$NON-NLS-1$
                             VERBOSE_TRACE_BACK           = Resources.getString("MSDebugOptionsDialog.VerboseTraceBack"),           //$NON-NLS-1$
                             VERBOSE_WAIT                 = Resources.getString("MSDebugOptionsDialog.VerboseWait"),                //$NON-NLS-1$
                             DISPLAY_SERVER_STATE         = Resources.getString("MSDebugOptionsDialog.DisplayServerStateInSec");    //$NON-NLS-1$
  /**
   * Command prefix for verbose options. okPressed appends the option name directly after it and
   * adds no separator of its own.
   */
  private static final String SET_VERBOSE_LEVEL           = Resources.getString("MSDebugOptionsDialog.set_level");

  /**
   * Starting state of each verbose option as read by parseOptions. okPressed compares the
   * checkboxes against these flags, so only options the user actually toggled produce a command.
   * An option missing from the input stays false.
   */
  private boolean                 mbVerboseAdmin = false,
                                  mbVerboseConsumer = false,
                                  mbVerboseException = false,
                                  mbVerboseMessageBuilder = false,
                                  mbVerboseSendingQueues = false,
                                  mbVerboseSendOrderStat = false,
                                  mbVerboseSendReceive = false,
                                  mbVerboseSQLConnection = false,
                                  mbVerboseTraceback = false,
                                  mbVerboseWait = false;

  /**
   * Stays -1 when no display-state entry was parsed. In that case the text field starts empty, and
   * the user must type a number before OK succeeds. Any number other than -1 then produces a
   * command; for example, 30 differs from -1, so a set command is sent.
   */
  private long                    mlDisplayTime = -1;

  /**
   * Interval field. parseOptions fills it, and okPressed parses it as a long.
   */
  private Text                    mDisplayTime;

  /**
   * One checkbox per verbose option. createDialogArea creates them, parseOptions sets them, and
   * okPressed reads them.
   */
  private Button                  mVerboseAdmin,
                                  mVerboseConsumer,
                                  mVerboseException,
                                  mVerboseMessageBuilder,
                                  mVerboseSendingQueues,
                                  mVerboseSendOrderStat,
                                  mVerboseSendReceive,
                                  mVerboseSQLConnection,
                                  mVerboseTraceBack,
                                  mVerboseWait;

  /**
   * mServerOptions holds the caller's input entries, each converted with toString.
   * mNewServerOptions collects the outgoing command strings built in okPressed.
   */
  private Vector                  mServerOptions,
                                  mNewServerOptions;

  /**
   * Leaves both option vectors null. parseOptions calls size() on mServerOptions, so
   * createDialogArea needs the other constructor.
   */
  public MSDebugOptionsDialog( Shell shell )
  {
    super( shell );
  }

  /**
   * Keeps the caller's vector by reference rather than copying it, and starts the result list
   * empty.
   */
  public MSDebugOptionsDialog( Shell shell, Vector vOptions )
  {
    super( shell );

    mServerOptions    = vOptions;
    mNewServerOptions = new Vector();
  }

  /**
   * Sets the window title and icon, after the base class has done its own shell setup.
   */
  public void configureShell( Shell shell )
  {
    super.configureShell( shell );
    shell.setText( Resources.getString("MSDebugOptionsDialog.Message_Server_Debug_Options") );
    shell.setImage( Resources.getImage("ms_server") );
  }

  /**
   * Delegates to the base class, which supplies the standard OK and Cancel buttons.
   */
  protected Control createButtonBar( Composite parent )
  {
    return super.createButtonBar( parent );
  }

  /**
   * Builds a one-column layout: an outer group holds the verbose checkbox group, then the interval
   * label and text field. parseOptions runs last because it writes into widgets that must already
   * exist. Its exceptions on malformed input propagate out of this method.
   */
  protected Control createDialogArea( Composite parent )
  {
    Composite        comp  = new Composite( parent, SWT.NONE );
    GridLayout       gridLayout;
    Group            debugGroup,
                     verboseGroup;
    Label            label;

    GridData         gridData;

    gridLayout                  = new GridLayout();
    gridLayout.numColumns       = 1;
    gridLayout.verticalSpacing  = 10;
    gridLayout.horizontalSpacing = 10;
    comp.setLayout( gridLayout );

    // Debug Group
    debugGroup = new Group( comp, SWT.NONE );
    // The outer group has an empty title; only the inner verbose group is labelled.
    debugGroup.setText("");
    gridLayout                  = new GridLayout();
    gridLayout.numColumns       = 1;
    gridLayout.verticalSpacing  = 10;
    gridLayout.horizontalSpacing = 10;
    debugGroup.setLayout( gridLayout );

    // Verbose
    verboseGroup = new Group( debugGroup, SWT.NONE );
    verboseGroup.setText( Resources.getString("MSDebugOptionsDialog.Verbose"));
    gridLayout                  = new GridLayout();
    gridLayout.numColumns       = 1;
    gridLayout.verticalSpacing  = 10;
    gridLayout.horizontalSpacing = 10;
    verboseGroup.setLayout( gridLayout );

    gridLayout                  = new GridLayout();
    gridLayout.numColumns       = 1;
    gridLayout.verticalSpacing  = 10;
    gridLayout.horizontalSpacing = 10;
    verboseGroup.setLayout( gridLayout );

    // Each checkbox gets a fresh GridData, because SWT layout data objects are not meant to be
    // shared between controls. The 150-pixel width hint keeps the column wide enough for the
    // labels.
    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseAdmin               = new Button( verboseGroup, SWT.CHECK );
    mVerboseAdmin.setText( Resources.getString("MSDebugOptionsDialog.Admin"));
    mVerboseAdmin.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseConsumer            = new Button( verboseGroup, SWT.CHECK );
    mVerboseConsumer.setText( Resources.getString("MSDebugOptionsDialog.Consumer"));
    mVerboseConsumer.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseException           = new Button( verboseGroup, SWT.CHECK );
    mVerboseException.setText( Resources.getString("MSDebugOptionsDialog.Exception"));
    mVerboseException.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseMessageBuilder      = new Button( verboseGroup, SWT.CHECK );
    mVerboseMessageBuilder.setText( Resources.getString("MSDebugOptionsDialog.Message_Builder"));
    mVerboseMessageBuilder.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseSendingQueues       = new Button( verboseGroup, SWT.CHECK );
    mVerboseSendingQueues.setText( Resources.getString("MSDebugOptionsDialog.Sending_Queues"));
    mVerboseSendingQueues.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseSendOrderStat       = new Button( verboseGroup, SWT.CHECK );
    mVerboseSendOrderStat.setText( Resources.getString("MSDebugOptionsDialog.Send_Order_Stat"));
    mVerboseSendOrderStat.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseSendReceive         = new Button( verboseGroup, SWT.CHECK );
    mVerboseSendReceive.setText( Resources.getString("MSDebugOptionsDialog.Send_Receive"));
    mVerboseSendReceive.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseSQLConnection       = new Button( verboseGroup, SWT.CHECK );
    mVerboseSQLConnection.setText( Resources.getString("MSDebugOptionsDialog.SQL_Connection"));
    mVerboseSQLConnection.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseTraceBack           = new Button( verboseGroup, SWT.CHECK );
    mVerboseTraceBack.setText( Resources.getString("MSDebugOptionsDialog.Trace_Back"));
    mVerboseTraceBack.setLayoutData( gridData );

    gridData                    = new GridData( GridData.FILL_HORIZONTAL );
    gridData.widthHint          = 150;

    mVerboseWait                = new Button( verboseGroup, SWT.CHECK );
    mVerboseWait.setText( Resources.getString("MSDebugOptionsDialog.Wait"));
    mVerboseWait.setLayoutData( gridData );

    // Label
    label                       = new Label( debugGroup, SWT.NONE );
    label.setText( Resources.getString("MSDebugOptionsDialog.Status_Display_Intervall_in_Seconds"));
    gridData                    = new GridData();
    gridData.widthHint          = 200;
    label.setLayoutData( gridData );

    // The field stays empty unless parseOptions finds a display-state entry.
    mDisplayTime                = new Text( debugGroup, SWT.BORDER );
    gridData                    = new GridData(GridData.FILL_HORIZONTAL);
    gridData.widthHint          = 200;
    mDisplayTime.setLayoutData( gridData );

    // Must follow widget creation. It also sets the baseline values that okPressed later compares
    // against.
    parseOptions();

    return comp;
  }

  /**
   * Validates the interval before building any command, so a rejected value leaves
   * mNewServerOptions untouched and the dialog stays open. Commands are appended in a fixed order:
   * the interval first, then each verbose option in declaration order.
   */
  protected void okPressed()
  {
    // tmp1 and tmp2 are the values sent for a checked and an unchecked option.
    String                        value = mDisplayTime.getText(),
                                  tmp1  = "1",
                                  tmp2  = "0";
    long                          tmp   = -1;
    boolean                       btmp;

    // Time
    try
    {
      // parseLong rejects empty text, surrounding spaces, decimals and values outside the long
      // range. For example, " 30" or "2.5" both show the error.
      tmp = Long.parseLong( value );
    }
    catch( NumberFormatException e )
    {
      MessageDialog.openError( getShell(), Resources.getString("MSDebugOptionsDialog.Error"),
                               Resources.getString("MSDebugOptionsDialog.Enter_numeric_value")); //$NON-NLS-0$
      mDisplayTime.setFocus();
      // Returning without calling super.okPressed keeps the dialog open so the user can correct
      // the field.
      return;
    }

    // Compares the parsed number but sends the raw text. For example, with a starting value of 30,
    // typing "030" parses to 30 and sends nothing; with a starting value of 20, the command
    // carries "030" as typed.
    if ( tmp != mlDisplayTime )
    {
      // Interval commands use the general set prefix rather than SET_VERBOSE_LEVEL, followed by
      // the option name, a space and the value.
      mNewServerOptions.add( new StringBuffer().append( Resources.getString("MSDebugOptionsDialog.set") ).append( DISPLAY_SERVER_STATE ).append( " ").append( value ).toString() );
    }

    // Example: if VerboseAdmin was parsed as false and the user checks it, the command
    // SET_VERBOSE_LEVEL + VERBOSE_ADMIN + " 1" is appended. Unchecking a parsed-true option
    // appends " 0" instead. The same pattern repeats for every checkbox below.
    btmp = mVerboseAdmin.getSelection();
    if ( btmp != mbVerboseAdmin )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL ).append( VERBOSE_ADMIN ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp = mVerboseConsumer.getSelection();
    if ( btmp != mbVerboseConsumer )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_CONSUMER ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp = mVerboseException.getSelection();
    if ( btmp != mbVerboseException )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_EXCEPTION ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp=mVerboseMessageBuilder.getSelection();
    if ( btmp != mbVerboseMessageBuilder )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_MSG_BUILDER ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp = mVerboseSendingQueues.getSelection();
    if ( btmp != mbVerboseSendingQueues )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_SENDING_QUEUES ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp = mVerboseSendOrderStat.getSelection();
    if ( btmp != mbVerboseSendOrderStat )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_SENDORDER_STAT ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp = mVerboseSendReceive.getSelection();
    if ( btmp != mbVerboseSendReceive )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_SEND_RECEIVE ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp = mVerboseSQLConnection.getSelection();
    if ( btmp != mbVerboseSQLConnection )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_SQL_CONNECTION ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    // This comparison uses mbVerboseTraceback, the flag parseOptions sets for the trace-back
    // option.
    btmp = mVerboseTraceBack.getSelection();
    if ( btmp != mbVerboseTraceback )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_TRACE_BACK ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    btmp = mVerboseWait.getSelection();
    if ( btmp != mbVerboseWait )
    {
      mNewServerOptions.add( new StringBuffer().append( SET_VERBOSE_LEVEL).append( VERBOSE_WAIT ).append(" ").append(btmp?tmp1:tmp2).toString() );
    }

    // Closes the dialog with the OK return code. Only after this point does mNewServerOptions hold
    // the full set of commands.
    super.okPressed();
  }

  /**
   * Every entry is tested against every option prefix independently, with no else-if chain. An
   * entry whose text starts with more than one option name therefore updates each of them. The
   * value is taken as everything after the name plus one separator character, so an entry equal to
   * a bare name makes substring throw StringIndexOutOfBoundsException.
   */
  private void parseOptions()
  {
    String   tmp;

    for ( int i=0; i < mServerOptions.size(); i++ )
    {
      tmp=mServerOptions.get( i ).toString();

      if ( tmp.startsWith( DISPLAY_SERVER_STATE ) )
      {
        // Example: an entry made of DISPLAY_SERVER_STATE, a space and "30" yields the value "30".
        // parseLong here is not guarded, so a non-numeric value throws out of createDialogArea.
        String value = tmp.substring( DISPLAY_SERVER_STATE.length()+1 );

        mlDisplayTime = Long.parseLong( value );

        // The field shows the text exactly as received, while mlDisplayTime keeps its numeric
        // value for the later comparison.
        mDisplayTime.setText( value );
      }

      if ( tmp.startsWith( VERBOSE_ADMIN ) )
      {
        // The value is compared case-insensitively with the localized "true" text, and any other
        // value leaves the flag false. Because flags are only ever set to true, a duplicate entry
        // reading true wins over one reading false.
        if ( tmp.substring( VERBOSE_ADMIN.length()+1 ).equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
        mbVerboseAdmin = true;

        // The checkbox shows the flag, which may be true from an earlier duplicate entry even when
        // this entry's value is not true.
        mVerboseAdmin.setSelection( mbVerboseAdmin );
        mVerboseAdmin.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });
      }

      if ( tmp.startsWith( VERBOSE_CONSUMER ) )
      {
        if ( tmp.substring( VERBOSE_CONSUMER.length()+1 ).equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
        mbVerboseConsumer = true;

        mVerboseConsumer.setSelection( mbVerboseConsumer );
        mVerboseConsumer.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });
      }

      if ( tmp.startsWith( VERBOSE_EXCEPTION ) )
      {
        if ( tmp.substring( VERBOSE_EXCEPTION.length()+1 ).equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
          mbVerboseException = true;

        mVerboseException.setSelection( mbVerboseException );
        mVerboseException.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });
      }

      if ( tmp.startsWith( VERBOSE_MSG_BUILDER ) )
      {
        if ( tmp.substring( VERBOSE_MSG_BUILDER.length()+1 ).equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
        mbVerboseMessageBuilder = true;

        mVerboseMessageBuilder.setSelection( mbVerboseMessageBuilder );
        mVerboseMessageBuilder.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });        
      }

      if ( tmp.startsWith( VERBOSE_SENDING_QUEUES ) )
      {
        if ( tmp.substring( VERBOSE_SENDING_QUEUES.length()+1 ).equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
          mbVerboseSendingQueues = true;
        mVerboseSendingQueues.setSelection( mbVerboseSendingQueues );
        mVerboseSendingQueues.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });        
      }

      if ( tmp.startsWith( VERBOSE_SENDORDER_STAT ) )
      {
        if ( tmp.substring( VERBOSE_SENDORDER_STAT.length()+1 ).equalsIgnoreCase(Resources.getString("MSDebugOptionsDialog.true")) )
          mbVerboseSendOrderStat = true;

        mVerboseSendOrderStat.setSelection( mbVerboseSendOrderStat );
        mVerboseSendOrderStat.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });        
      }

      if ( tmp.startsWith( VERBOSE_SEND_RECEIVE ) )
      {
        // Same rule as the other verbose options: a value other than the localized "true" leaves
        // the flag and checkbox unchecked.
        if ( tmp.substring( VERBOSE_SEND_RECEIVE.length()+1 ).equalsIgnoreCase(
        		Resources.getString("MSDebugOptionsDialog.true"))) //$NON-NLS-1$
        {
          mbVerboseSendReceive = true;
        }

        mVerboseSendReceive.setSelection( mbVerboseSendReceive );
        mVerboseSendReceive.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });
      }

      if ( tmp.startsWith( VERBOSE_SQL_CONNECTION ) )
      {
        if ( tmp.substring( VERBOSE_SQL_CONNECTION.length()+1 )
            .equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
        {
          mbVerboseSQLConnection = true;
        }

        mVerboseSQLConnection.setSelection( mbVerboseSQLConnection );
        mVerboseSQLConnection.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });
      }

      if ( tmp.startsWith( VERBOSE_TRACE_BACK ) )
      {
        if ( tmp.substring( VERBOSE_TRACE_BACK.length()+1 )
               .equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
        {
          mbVerboseTraceback = true;
        }

        // The trace-back checkbox is driven by mbVerboseTraceback, the same flag okPressed later
        // compares against.
        mVerboseTraceBack.setSelection( mbVerboseTraceback );
        mVerboseTraceBack.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });
      }

      // The last prefix test. An entry matching none of the prefixes is skipped without error.
      if ( tmp.startsWith( VERBOSE_WAIT ) )
      {
        if ( tmp.substring( VERBOSE_WAIT.length()+1 )
               .equalsIgnoreCase( Resources.getString("MSDebugOptionsDialog.true")) )
        {
          mbVerboseWait = true;
        }

        mVerboseWait.setSelection( mbVerboseWait );
        mVerboseWait.addSelectionListener( new SelectionAdapter()
        {
          public void widgetSelected( SelectionEvent e )
          {
          }
        });
      }
    }
  }

  /**
   * Returns the live vector rather than a copy. It is empty after Cancel or when nothing changed,
   * and null if the one-argument constructor was used.
   */
  public Vector getNewServerDebugOptions()
  {
    return mNewServerOptions;
  }
}
