/*
 * Collects host, port, password and an SSL flag for a message server connection. The dialog area
 * prefills the fields from the constructor values, keeps the port field to digits and uppercases
 * the password unless it begins with a double quote. okPressed copies the fields back and closes
 * the dialog only when port and password are valid. Until then the getters return the
 * constructor's values.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.tool.Resources;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class creates the dialog for connecting to the message server
 */
public class MSConnectDialog extends Dialog {
	private Text m_HostText;
	private Text m_PortText;
	private Text m_PasswordText;
	private Button m_UseSSLButton;

	private String m_Host = "";
	private String m_Port = "";
	private String m_Password = "";
	private boolean m_UseSSL = false;

	/**
	 * The port is kept as text; -1 counts as no port and leaves the field empty.
	 */
	public MSConnectDialog(Shell parentShell, String host, int port, String password)
	{
		super(parentShell);
		m_Host = host;
  		m_Port = Integer.toString(port);
  		m_Password = password;
	}

	public void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Connect to Message Server");
		shell.setImage(Resources.getImage("connect"));
	}

	protected Control createButtonBar(Composite parent) {
		return super.createButtonBar(parent);
	}

	protected Control createDialogArea(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		page.setLayout(gridLayout);

		Group machineGroup = new Group(page, SWT.NONE);
		machineGroup.setText("");
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		machineGroup.setLayout(gridLayout);

		Label hostLabel = new Label(machineGroup, SWT.NONE);
		hostLabel.setText(Resources.getString("Logon.Server"));
		GridData gridData = new GridData();
  		gridData.widthHint = 100;
		hostLabel.setLayoutData(gridData);
		
  		m_HostText = new Text(machineGroup, SWT.BORDER);
  		gridData = new GridData(GridData.FILL_HORIZONTAL);
  		gridData.widthHint = 100;
  		m_HostText.setLayoutData(gridData);
  		if(m_Host!=null)
      		m_HostText.setText(m_Host);

  		Label PortLabel = new Label(machineGroup, SWT.NONE);
  		PortLabel.setText(Resources.getString("Logon.Port"));
		m_PortText = new Text(machineGroup, SWT.BORDER);
  		gridData = new GridData(GridData.FILL_HORIZONTAL);
  		m_PortText.setLayoutData(gridData);
		if(m_Port!=null && !m_Port.equalsIgnoreCase("-1"))
      		m_PortText.setText(m_Port);

		// Rejects any insertion, typed or pasted, that contains a non-digit; deletions carry empty
		// text and always pass.
		m_PortText.addListener(SWT.Verify, new Listener() {
			public void handleEvent(Event e) {
				String text = e.text;
				char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});

  		Label passwordLabel = new Label(machineGroup, SWT.NONE);
  		passwordLabel.setText(Resources.getString("Logon.Password"));
  		m_PasswordText = new Text(machineGroup, SWT.BORDER);
  		gridData = new GridData(GridData.FILL_HORIZONTAL);
  		m_PasswordText.setLayoutData(gridData);
  		m_PasswordText.setEchoChar('*');
  		// Uppercases inserted text when the current password starts with something other than a
  		// double quote, or is empty and the insertion starts with something else. Typing abc gives
  		// ABC, while a password begun with a quote keeps its case.
  		m_PasswordText.addVerifyListener(new VerifyListener() {
  			public void verifyText(VerifyEvent e) {
  				if((((m_PasswordText.getText()!=null && m_PasswordText.getText().length()>0) && 
  					m_PasswordText.getText().charAt(0)!='"')) 
  					|| 
  					((m_PasswordText.getText()==null || m_PasswordText.getText().length()<1) && 
  					(e.text.length()>0 && e.text.charAt(0)!='"')))
  					e.text = e.text.toUpperCase();
  			}
  		});
  		// setText also passes through the verify listener, so a preset password is uppercased
  		// unless it starts with a quote.
  		if(m_Password!=null)
  			m_PasswordText.setText(m_Password);
  		m_UseSSLButton = new Button(machineGroup, SWT.CHECK);
  		m_UseSSLButton.setText("SSL Connection");
  		m_UseSSLButton.setSelection(m_UseSSL);
		// Only an empty host falls back to the default host from the resources.
		if(m_HostText.getText()==null || m_HostText.getText().length()<1)
			m_HostText.setText(Resources.getString("DefaultHost"));
		m_HostText.setFocus();
		
		return page;
	}

	/**
	 * Invalid input keeps the dialog open and moves focus to the offending field. That is an empty
	 * port, a port beyond int range such as 99999999999, or an empty password. The SSL flag is
	 * read only once both checks pass.
	 */
	protected void okPressed()
	{
		m_Host = m_HostText.getText();
		m_Port = m_PortText.getText();
		if(m_Port==null || m_Port.length()<1 || !fitsInt(m_Port))
		{
			m_PortText.setFocus();
			return;
		}
		m_Password = m_PasswordText.getText();
		if(m_Password==null || m_Password.length()<1)
		{
			m_PasswordText.setFocus();
			return;
		}
		m_UseSSL = m_UseSSLButton.getSelection();
		super.okPressed();			
	}

	public String getHost() {
		return m_Host;
	}

	/**
	 * Parses the stored text; after a successful OK, fitsInt has already accepted it.
	 */
	public int getPort() {
		return Integer.parseInt(m_Port);
	}

	public String getPassword() {
		return m_Password;
	}

	public boolean useSSL() {
		return m_UseSSL;
	}

	/**
	 * True when the text parses as an int; for typed digit input, only values above 2147483647
	 * fail.
	 */
	private static boolean fitsInt(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
