/*
 * Shows a modal connection dialog that collects host, database, user, password and an SSL flag,
 * with an optional password confirmation field. Values given to the constructor prefill the
 * widgets built in createDialogArea. okPressed copies the widgets back into the m_ fields, checks
 * them, and closes the dialog only when every check passes. Callers then read the results through
 * the getters. setTitle and setConfirmPassword must be called before the dialog is opened, because
 * configureShell and createDialogArea read those fields when the shell and its contents are built.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <p>UserAuthorizationDialog: Dialog for Connection Handling</p>
 */
public class UserAuthorizationDialog extends Dialog {
    
    // parameter
    private String m_Host = "";
    /**
     * These fields, together with m_Host, hold the prefill values and, after okPressed, the values
     * read back from the widgets. The getters return them as they stand, even when the dialog was
     * cancelled.
     */
    private String m_Database = "";
    private String m_User = "";
    private String m_Password = "";
    /**
     * Sets the initial state of the SSL check box; it stays false with the one-argument
     * constructor.
     */
    private boolean m_UseSSL;
    
    // controls
    private Text m_HostText;
    private Text m_DatabaseText;
    private Text m_UserText;
    private Text m_PasswordText;
    /**
     * Created only when m_confirmPassword is true at the time createDialogArea runs; okPressed
     * reads it under the same flag.
     */
    private Text m_PasswordTextConfirm;    
    private Button m_UseSSLButton;
    // default is false
    private boolean m_confirmPassword = false;
    
    /**
     * Read once in configureShell, so a title set later through setTitle does not change a shell
     * that is already configured.
     */
    private String _title = Resources.getString("Connect_to_Database");
    
    public UserAuthorizationDialog(Shell parent)  {
        super(parent);
    }
    
    /**
     * A null host, database or password leaves that field empty. A null or empty user is replaced
     * by the DefaultUser resource when the dialog area is built.
     */
    public UserAuthorizationDialog(Shell parent, String s_Host, String s_Database, String s_User, String s_Password, boolean b_UseSSL)  {
        super(parent);
        m_Host = s_Host;
        m_Database = s_Database;
        m_User = s_User;
        m_Password = s_Password;
        m_UseSSL = b_UseSSL;
    }
    
    /**
     * JFace calls this while creating the shell, so the title and the connect icon are taken from
     * _title at that moment.
     */
    public void configureShell(Shell shell)  {
        super.configureShell(shell);
        shell.setText(_title);
        shell.setImage( Resources.getImage("connect"));
    }
    
    /**
     * Returns the parent class's button bar unchanged.
     */
    protected Control createButtonBar(Composite parent)  {
        Control c = super.createButtonBar(parent);
        return c;
    }
    
    /**
     * Stacks two groups in one column: a machine group for host and database, and an account group
     * for user, password, optional confirmation and the SSL check box. Each group uses a
     * two-column grid, so widgets pair up as label then field in creation order. The SSL check box
     * falls into the first column of the row after the last password field.
     */
    protected Control createDialogArea(Composite parent)  {
        
        GridData gridData = null;
        GridLayout gridLayout = null;
        
        // create parent composite
        Composite topPanel = new Composite(parent, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns =   1;
        gridLayout.verticalSpacing = 10;
        gridLayout.horizontalSpacing = 10;
        topPanel.setLayout(gridLayout);
        
        // create GROUP_Machine
        Group groupMachine = new Group(topPanel, SWT.NONE);
        groupMachine.setText("");
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.verticalSpacing = 10;
        gridLayout.horizontalSpacing = 10;
        groupMachine.setLayout(gridLayout);
        
        // create label: server
        Label serverLabel = new Label(groupMachine, SWT.NONE);
        serverLabel.setText(Resources.getString("Logon.Server"));
        gridData = new GridData();
        // A 100-pixel width hint on the first label of the group; the database label below has no
        // hint and shares this column.
        gridData.widthHint  = 100;
        serverLabel.setLayoutData(gridData);
        
        // create text: server
        m_HostText = new Text(groupMachine, SWT.BORDER);
        gridData = new GridData( GridData.FILL_HORIZONTAL);
        gridData.widthHint  = 100;
        m_HostText.setLayoutData(gridData);
        if (m_Host != null)  {
            m_HostText.setText(m_Host);
        }
        
        // create label: database
        Label databaseLabel = new Label(groupMachine, SWT.NONE);
        databaseLabel.setText(Resources.getString("Logon.Database"));
        
        // create text: database
        m_DatabaseText = new Text(groupMachine, SWT.BORDER);
        gridData = new GridData( GridData.FILL_HORIZONTAL);
        m_DatabaseText.setLayoutData(gridData);
        if (m_Database != null)  {
            m_DatabaseText.setText(m_Database);
        }
        
        // create GROUP_Account
        Group groupAccount = new Group(topPanel, SWT.NONE);
        groupAccount.setText("");
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.verticalSpacing = 10;
        gridLayout.horizontalSpacing = 10;
        groupAccount.setLayout(gridLayout);
        
        // create label: user
        Label userLabel = new Label(groupAccount, SWT.NONE);
        userLabel.setText(Resources.getString("Logon.User"));
        gridData = new GridData();
        gridData.widthHint  = 100;
        userLabel.setLayoutData(gridData);
        
        // create text: user
        m_UserText = new Text(groupAccount, SWT.BORDER);
        gridData = new GridData( GridData.FILL_HORIZONTAL);
        gridData.widthHint  = 100;
        m_UserText.setLayoutData(gridData);
        // Stores the default back into m_User, so getUser returns it even if the dialog is
        // cancelled.
        if ((m_User == null) || (m_User.length() < 1))  {
            m_User = Resources.getString("DefaultUser");
        }
        m_UserText.setText(m_User);
        
        // create label: password
        Label passwordLabel = new Label(groupAccount, SWT.NONE);
        passwordLabel.setText(Resources.getString("Logon.Password"));
        
        // create text: password
        m_PasswordText = new Text(groupAccount, SWT.BORDER);
        gridData = new GridData( GridData.FILL_HORIZONTAL);
        m_PasswordText.setLayoutData(gridData);
        m_PasswordText.setEchoChar( '*');
        // Upper-cases inserted text unless the password is quoted. If the field is non-empty, the
        // test is whether its first character is a double quote; if the field is empty, the test
        // is whether the inserted text starts with one. For example, typing abc into an empty
        // field gives ABC, while typing "abc keeps "abc. Later insertions keep their case as long
        // as the field still starts with the quote.
        m_PasswordText.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                if (((m_PasswordText.getText() != null) && (m_PasswordText.getText().length() > 0) && (m_PasswordText.getText().charAt(0) != '"')) || (((m_PasswordText.getText() == null) || (m_PasswordText.getText().length() < 1)) && (e.text.length() > 0) && (e.text.charAt(0) != '"')))  {
                    e.text = e.text.toUpperCase();
                }
            }
        });

        if (m_Password != null)  {
            m_PasswordText.setText(m_Password);        
        }
        // Focus ends on the host field, because m_HostText.setFocus runs later in this method.
        m_PasswordText.setFocus();

        // The confirmation row is prefilled with the same password, so an unchanged prefill passes
        // the equality check in okPressed.
        if (m_confirmPassword) {
            passwordLabel = new Label(groupAccount, SWT.NONE);
            passwordLabel.setText("Confirm Password");

            m_PasswordTextConfirm = new Text(groupAccount, SWT.BORDER);
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            m_PasswordTextConfirm.setLayoutData(gridData);
            m_PasswordTextConfirm.setEchoChar('*');
            if (m_Password != null)  {
                m_PasswordTextConfirm.setText(m_Password);
            }
         }
        
        // Uses the same quoting rule as the password listener. It is added after the user text was
        // set, so the prefilled or default user keeps its case and only later input is converted.
        m_UserText.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                if (((m_UserText.getText() != null) && (m_UserText.getText().length() > 0) && (m_UserText.getText().charAt(0) != '"')) || (((m_UserText.getText() == null) || (m_UserText.getText().length() < 1)) && (e.text.length() > 0) && (e.text.charAt(0) != '"')))  {
                    e.text = e.text.toUpperCase();
                }
            }
        });
        
        m_UseSSLButton = new Button(groupAccount, SWT.CHECK);
        m_UseSSLButton.setText("SSL Connection");
        m_UseSSLButton.setSelection(m_UseSSL);
        
        m_HostText.setFocus();
        
        return topPanel;
    }
    
    /**
     * Checks database, user and password in that order and stops at the first empty one, moving
     * focus to it and keeping the dialog open. The host may be empty. Values read before the
     * failing check are already stored in the m_ fields.
     */
    protected void okPressed()  {
        // update structure
        m_Host = m_HostText.getText();
        m_Database = m_DatabaseText.getText();
        if ((m_Database == null) || (m_Database.length() < 1))  {
            m_DatabaseText.setFocus();
            return;
        }
        // update structure
        m_User = m_UserText.getText();
        if ((m_User == null) || (m_User.length() < 1))  {
            m_UserText.setFocus();
            return;
        }
        m_Password = m_PasswordText.getText();
        if ((m_Password == null) || (m_Password.length() < 1))  {
            m_PasswordText.setFocus();
            return;
        }
        // On a mismatch, shows an error, clears both password fields and keeps the dialog open;
        // m_Password still holds the rejected entry.
        if (m_confirmPassword) {
            if (m_Password.equals(m_PasswordTextConfirm.getText()) == false) {
                MessageDialog.openError(getShell(),
                                        Resources.getString("General.Error"),
                                        Resources.getString("Password_mismatch")
                                        );
                m_PasswordText.setText("");
                m_PasswordTextConfirm.setText("");
                m_PasswordText.setFocus();
                return;
            }
        }
        
        // update structure
        m_UseSSL = m_UseSSLButton.getSelection();
        
        // Sets the OK return code and closes the dialog.
        super.okPressed();
    }
    
    /**
     * These getters return the stored fields rather than the widgets, so they still work after the
     * dialog has closed and its widgets are disposed.
     */
    public String getHost()  {
        return m_Host;
    }
    
    public String getDatabase()  {
        return m_Database;
    }
    
    public boolean getUseSSL()  {
        return m_UseSSL;
    }
    
    public String getUser()  {
        return m_User;
    }
    
    public String getPassword()  {
        return m_Password;
    }
    
    /**
     * Takes effect only if called before the shell is configured.
     */
    public void setTitle(String title) {
        _title = title;
    }
    
    /** If called with true as parameter, a second field for password confirmation is rendered and 
     VALIDATED before OK is pushed  **/
    public void setConfirmPassword(boolean confirmPassword) {
        this.m_confirmPassword = confirmPassword;
    }

}
