/*
 * Lets the user edit two settings of a ParticipantConfig, its JDBC driver class and its SSL flag,
 * and writes them back through DesignSQLLayer on the given ConDataBase connection.
 * createDialogArea builds a check box and an editable driver combo from the config's current
 * values, plus a listener that turns SSL off and disables it for two of the four listed drivers.
 * okPressed rejects an empty driver, then applyParticpantConfig copies both widget values into the
 * config, alters the stored row and commits. The dialog closes only on success; on an exception
 * the connection is rolled back, the error is shown and the dialog stays open.
 */
package com.sap.sdb.syncMan.gui.jface_dialog;

import com.sap.sdb.syncMan.design.DesignSQLLayer;
import com.sap.sdb.syncMan.design.ParticipantConfig;
import com.sap.sdb.syncMan.tool.ConDataBase;
import com.sap.sdb.syncMan.tool.Resources;

import java.sql.SQLException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

//------------------------------------------------------------------------------
public class ParticipantConfigDialog extends Dialog
//------------------------------------------------------------------------------
{
    /**
     * Editable combo: the user can pick one of the four listed drivers or type any other class
     * name, and getText is what gets saved.
     */
    private Combo m_JDBCDriverText;
    /**
     * Its selection is saved as the SSL flag; whether it can be changed depends on the chosen
     * driver.
     */
    private Button m_UseSSLButton;

    /**
     * Shared connection; applyParticpantConfig commits or rolls back on it, which by JDBC rules
     * covers all pending work on that connection.
     */
    ConDataBase            m_Con = null;
    /**
     * Changed in place when OK is pressed, so the caller sees the new values through its own
     * reference to the same object.
     */
    ParticipantConfig      m_ParticpantConfig = null;

    // --------------------------------------------------------------------------
    public ParticipantConfigDialog( Shell parentShell
                                 , ConDataBase con
                                 , ParticipantConfig particpantConfig )
    // --------------------------------------------------------------------------
    {
        super( parentShell );

        m_Con               = con;
        m_ParticpantConfig = particpantConfig;

    } // ParticipantConfigDialog()


    // --------------------------------------------------------------------------
    public void configureShell( Shell shell )
    // --------------------------------------------------------------------------
    {
        super.configureShell( shell );

        shell.setText(Resources.getString("Units.Participant") + " " + Resources.getString("Config.Configuration"));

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
        gridLayout.verticalSpacing   = 5;
        gridLayout.horizontalSpacing = 5;
        page.setLayout( gridLayout );

        Group configGroup = new Group( page, SWT.NONE );
        configGroup.setText(Resources.getString("Config.Configuration"));

        gridLayout = new GridLayout();
        gridLayout.numColumns        = 1;
        gridLayout.verticalSpacing   = 5;
        gridLayout.horizontalSpacing = 5;
        configGroup.setLayout( gridLayout );

        // --- SSL ---

        m_UseSSLButton = new Button( configGroup, SWT.CHECK );
        m_UseSSLButton.setText("SSL Connection");
        // Starts from the stored SSL flag; the driver match further down may still force it off.
        m_UseSSLButton.setSelection(m_ParticpantConfig.getUseSSL());

        // --- JDBCDriver ---

        Label lblJDBCDriverText = new Label( configGroup, SWT.NONE );
        lblJDBCDriverText.setText(Resources.getString("Config.JDBC_Driver"));
        m_JDBCDriverText = new Combo( configGroup, SWT.BORDER );
        GridData gridData = new GridData(GridData.FILL_BOTH);
        // Preferred width of 300 pixels; this layout data is attached to the combo only after the
        // listener is registered.
        gridData.widthHint = 300;

        // The order of these items fixes the indexes used by the listener and by the select calls
        // below. Indexes 1 and 2 are the entries the listener locks SSL for.
        m_JDBCDriverText.add(Resources.getString("ParticipantConfigDialog.com.sap.dbtech.jdbc.DriverSapDB"));
        m_JDBCDriverText.add(Resources.getString("ParticipantConfigDialog.com.sap.sdb.minDB.DriverMinDB"));
        m_JDBCDriverText.add(Resources.getString("ParticipantConfigDialog.com.sap.sdb.minDB.DriverEmbeddedMinDB"));
        m_JDBCDriverText.add(Resources.getString("ParticipantConfigDialog.com.mysql.jdbc.Driver"));

        // SSL is switched off and disabled for the MinDB drivers (indexes 1 and 2)
        m_JDBCDriverText.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
              // When no list item is selected the index is -1, which falls into the else branch
              // and re-enables SSL.
              if(m_JDBCDriverText.getSelectionIndex() == 1 || m_JDBCDriverText.getSelectionIndex() == 2)
               {
                m_UseSSLButton.setSelection(false);
                m_UseSSLButton.setEnabled(false);
               }
              else
               {
                // Only the enabled state changes here; a selection forced off earlier stays off
                // until the user ticks the box again.
                m_UseSSLButton.setEnabled(true);
               }
            }
            public void widgetDefaultSelected(SelectionEvent e)
            {
            	// Same rule as widgetSelected, applied when Enter is pressed in the combo's text
            	// field.
            	if(m_JDBCDriverText.getSelectionIndex() == 1 || m_JDBCDriverText.getSelectionIndex() == 2)
            	{
            		m_UseSSLButton.setSelection(false);
            		m_UseSSLButton.setEnabled(false);
            	}
            	else
            	{
            		m_UseSSLButton.setEnabled(true);
            	}
            }
        });

        m_JDBCDriverText.setLayoutData( gridData );

        // Drivers are matched without regard to case against the same resource strings added
        // above. An unknown driver is shown as typed text, so pressing OK keeps the unknown
        // value.
        if (m_ParticpantConfig.jdbcDriver().equalsIgnoreCase(Resources.getString("ParticipantConfigDialog.com.sap.dbtech.jdbc.DriverSapDB")))
            m_JDBCDriverText.select(0);
       else if (m_ParticpantConfig.jdbcDriver().equalsIgnoreCase(Resources.getString("ParticipantConfigDialog.com.sap.sdb.minDB.DriverMinDB")))
       {
        // A programmatic select() does not fire the selection listener, so the SSL lock for these
        // drivers has to be applied here by hand.
        m_UseSSLButton.setSelection(false);
        m_UseSSLButton.setEnabled(false);
        m_JDBCDriverText.select(1);
       }
       else if (m_ParticpantConfig.jdbcDriver().equalsIgnoreCase(Resources.getString("ParticipantConfigDialog.com.sap.sdb.minDB.DriverEmbeddedMinDB")))
       {
        m_UseSSLButton.setSelection(false);
        m_UseSSLButton.setEnabled(false);
        m_JDBCDriverText.select(2);
       }
       else if (m_ParticpantConfig.jdbcDriver().equalsIgnoreCase(Resources.getString("ParticipantConfigDialog.com.mysql.jdbc.Driver")))
            m_JDBCDriverText.select(3);
       else
            m_JDBCDriverText.setText(m_ParticpantConfig.jdbcDriver());


        return page;

    } // createDialogArea()


    // --------------------------------------------------------------------------
    protected void okPressed()
    // --------------------------------------------------------------------------
    {
        // Only the driver is checked, and only for length: any non-empty text passes, listed or
        // typed, even two spaces.
        if (   m_JDBCDriverText.getText().length() < 1
           )
            {
             MessageDialog.openError( getShell()
                                    , Resources.getString("ParticipantConfigDialog.Error")
                                    , Resources.getString("General.Valid_Data"));
             m_JDBCDriverText.setFocus();
             return;
            } // if

        // The error has already been shown inside applyParticpantConfig; returning keeps the
        // dialog open so the user can correct and retry.
        if (  applyParticpantConfig() == false
           )
            return;

        // Closes with the OK return code only after the change has been committed.
        super.okPressed();

    } // okPressed()


    // --------------------------------------------------------------------------
    private boolean applyParticpantConfig()
    // --------------------------------------------------------------------------
    {
        try
        {
         // ------------------------------
         // --- alter participant config ---
         // ------------------------------

         m_ParticpantConfig.setJDBCDriver(m_JDBCDriverText.getText());
         // Both values are set on the config object before the database call, so they remain on it
         // even if the write below fails.
         m_ParticpantConfig.setUseSSL(m_UseSSLButton.getSelection());
         // A failure in either the alter or the commit lands in the catch below.
         DesignSQLLayer.alterParticipantConfig(m_Con,m_ParticpantConfig);
         m_Con.getConnection().commit();

         return true;

        } // try
        catch (Exception ex)
        {
         // ---------------------
         // --- show exception ---
         // ---------------------

         try {m_Con.getConnection().rollback();} catch (SQLException ex2) {MessageDialog.openError( getShell()
                                                                                                  , Resources.getString("General.Error")
                                                                                                  , ex2.toString() );};
         // If the rollback fails, its message box comes first; the original exception is shown in
         // either case.
         MessageDialog.openError( getShell()
                                , Resources.getString("General.Error")
                                , ex.toString() );
         // false tells okPressed to keep the dialog open.
         return false;
        } // catch

    } // applyParticpantConfig()


} // ParticipantConfigDialog
//------------------------------------------------------------------------------
