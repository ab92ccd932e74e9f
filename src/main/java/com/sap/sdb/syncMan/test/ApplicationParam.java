/*
 * Collects command-line options into a Properties table that the rest of the program reads through
 * typed getters. A caller first enables the built-in driver/URL and user/password options and
 * registers extra flag and value options, each of which may store a default and adds a help line.
 * It then calls createProperties once: that either prints usage or scans the arguments, matching
 * option names without regard to case. After a successful scan the argument array and registration
 * lists are set to null, so registration must come before it. printParameters lists the final
 * values sorted by name.
 */
package com.sap.sdb.syncMan.test;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ApplicationParam {
    private Properties   m_prop;                 // key-value pairs of parameters
    /**
     * Raw arguments as passed in; set to null once createProperties succeeds.
     */
    private String       m_paramList[];
    /**
     * Help lines for the extra options, printed after the built-in ones in the order they were
     * registered.
     */
    private LinkedList   m_additionalHelp;
    /**
     * Names of extra options that take no value, stored without the leading dash; finding one
     * stores "true".
     */
    private LinkedList   m_additionalBoolParam;
    /**
     * Names of extra options that take the next argument as their value, stored without the
     * leading dash.
     */
    private LinkedList   m_additionalStringParam;

    /**
     * Set by enableParamDriverAndURL; it controls the -driver/-url help lines and whether
     * createProperties loads the driver class. The -driver and -url options themselves are parsed
     * either way.
     */
    private boolean      m_getDriverAndURL = false;
    /**
     * Gates both the parsing and the help lines of -user and -password.
     */
    private boolean      m_getUser         = false;

    static final String PARAM_DRIVER   = "driver";
    static final String PARAM_PASSWORD = "password";
    static final String PARAM_URL      = "url";
    static final String PARAM_USER     = "user";

    static final String DEFAULT_DRIVER = "com.sap.dbtech.jdbc.DriverSapDB";
    static final String DEFAULT_URL    = "jdbc:sapdb://localhost/DBMASTER";

    // ------------------------------------------------------------------------
    ApplicationParam(String paramList[]) {
        m_paramList = paramList;
        m_prop = new Properties();
        m_additionalHelp      = new LinkedList();
        m_additionalBoolParam = new LinkedList();
        m_additionalStringParam = new LinkedList();
    }

    // ------------------------------------------------------------------------
    private boolean additionalBoolParamFound(int paramIndex) {
        // Stops at the first registered name whose dash-prefixed form matches the argument, so
        // "verbose" matches "-VERBOSE".
        if (m_additionalBoolParam.size() < 1) {
            return false;
        }
        Iterator iter = m_additionalBoolParam.iterator();
        String   name;
        while (iter.hasNext()) {
            name = (String)iter.next();
            if (m_paramList[paramIndex].equalsIgnoreCase("-" + name)) {
                m_prop.put(name, "true");
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    private boolean additionalStringParamFound(int paramIndex) {
        if (m_additionalStringParam.size() < 1) {
            return false;
        }
        Iterator iter = m_additionalStringParam.iterator();
        String   name;
        while (iter.hasNext()) {
            name = (String)iter.next();
            if (m_paramList[paramIndex].equalsIgnoreCase("-" + name)) {
                // Reads the following argument without a bounds check; createProperties only calls
                // this when i + 1 is inside the array.
                m_prop.put(name, m_paramList[paramIndex + 1]);
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    /**
     *    extract necessary parameters from command line
     *    @return  true if data retrieved, false in case of problems
     *    also displays usage info if wanted
     */
    boolean createProperties() {
        // Only the first argument is checked for a help request. A later "-help" goes through the
        // normal scan instead. Returning false tells the caller not to continue.
        if ( m_paramList.length > 0
           && ( m_paramList[0].equalsIgnoreCase("-help")
             || m_paramList[0].equalsIgnoreCase("-h")
             || m_paramList[0].equals("?")
              )
           ) {
            // display usage info
            System.out.println();
            System.out.println("optional application parameters:");
            System.out.println();
            // Help lines are built now, so the defaults they show are those stored by the enable
            // and define calls made so far.
            displayHelpInfo(m_getDriverAndURL, PARAM_DRIVER,   "JDBCDriverClass");
            displayHelpInfo(m_getDriverAndURL, PARAM_URL,      "databaseURL");
            displayHelpInfo(m_getUser,         PARAM_USER,     "userName");
            displayHelpInfo(m_getUser,         PARAM_PASSWORD, "password");
            if (m_additionalHelp.size() > 0) {
                Iterator iter = m_additionalHelp.iterator();
                while (iter.hasNext())
                    System.out.println(iter.next());
            }
            System.out.println();
            return false;
        }
        boolean isOK = true;
        // Flag options are tested first, so they also work as the last argument. Value options
        // consume the next argument through ++i. For {"-url", "x", "-verbose"}: i=0 stores url=x
        // and i becomes 1, then the loop moves to i=2 and sets verbose.
        for (int i = 0; i < m_paramList.length; i++) {
            if (additionalBoolParamFound(i)) {
                // nothing to do
            } else if ((i + 1) < m_paramList.length) {
                if (m_paramList[i].equalsIgnoreCase("-" + PARAM_DRIVER)) {
                    m_prop.put(PARAM_DRIVER, m_paramList[++i]);                 // -driver <className>
                } else if (m_paramList[i].equalsIgnoreCase("-" + PARAM_URL)) {
                    m_prop.put(PARAM_URL, m_paramList[++i]);                    // -url <URL>
                } else if (m_getUser && m_paramList[i].equalsIgnoreCase("-" + PARAM_USER)) {
                    m_prop.put(PARAM_USER, m_paramList[++i]);                   // -user <userName>
                } else if (m_getUser && m_paramList[i].equalsIgnoreCase("-" + PARAM_PASSWORD)) {
                    m_prop.put(PARAM_PASSWORD, m_paramList[++i]);               // -password <password>
                } else if (additionalStringParamFound(i)) {
                    ++i;
                } else {
                    // Scanning continues after an unknown option, so the argument that follows it
                    // is then read as an option too.
                    System.out.println("*** unknown option: '" + m_paramList[i] + "'");
                    isOK = false;
                }
            } else {
                // A last argument that is not a known flag has no value to pair with, so scanning
                // ends here.
                System.out.println("*** unknown option: '" + m_paramList[i] + "'");
                isOK = false;
                break;
            }
        }
        if (!isOK)
            return false;

        // Loads whatever driver class is stored: the default, or the value given with -driver.
        if (m_getDriverAndURL && !loadJDBCDriver(PARAM_DRIVER))
            return false;

        // release resources that are not neccessary anymore
        m_paramList           = null;
        m_additionalHelp      = null;
        m_additionalBoolParam = null;
        m_additionalStringParam = null;

        return true;
    }

    // ------------------------------------------------------------------------
    void defineBoolParam(String propName, String helpInfo) {
        // A null name is ignored. The help line gets the help text appended after "//" only when
        // help text is given.
        if (propName == null)
            return;
        m_additionalBoolParam.addLast(propName);
        if (helpInfo == null)
            m_additionalHelp.addLast("   -" + propName);
        else
            m_additionalHelp.addLast("   -" + propName + " // " + helpInfo);
    }

    // ------------------------------------------------------------------------
    void defineParam(String propName, String paramValueName, String defaultValue) {
        if (propName == null)
            return;
        m_additionalStringParam.addLast(propName);
        // The default is stored before getHelpInfo runs, so the help line shows it, and it stays
        // in effect if the option is never given.
        if (defaultValue != null)
            m_prop.put(propName, defaultValue);
        m_additionalHelp.addLast(getHelpInfo(propName, paramValueName));
    }

    // ------------------------------------------------------------------------
    private void displayHelpInfo(boolean wanted, String propName, String paramValueName) {
        if (wanted)
            System.out.println(getHelpInfo(propName, paramValueName));
    }

    // ------------------------------------------------------------------------
    void enableParamDriverAndURL() {    // enable -driver and -url
        m_getDriverAndURL = true;
        // Stored as defaults so that getDriver and getURL return them unless the arguments
        // override them.
        m_prop.put(PARAM_DRIVER, DEFAULT_DRIVER);
        m_prop.put(PARAM_URL,    DEFAULT_URL);
    }

    // ------------------------------------------------------------------------
    void enableParamUser(String defaultUser, String defaultPassword) {
        m_getUser = true;
        if (defaultUser != null)
            m_prop.put(PARAM_USER, defaultUser);
        if (defaultPassword != null)
            m_prop.put(PARAM_PASSWORD, defaultPassword);
    }

    // ------------------------------------------------------------------------
    private static String fill(String s, int minLength) {
        String filler = "........................................";
        // Padding is capped at the 40 filler dots. For example, fill("url", 6) gives "url...",
        // fill(null, 6) gives "......", and a string of maxFill or more characters comes back
        // unchanged.
        int maxFill = minLength > filler.length() ? filler.length() : minLength;
        if (s == null || s.length() == 0)
            return filler.substring(0, maxFill);
        if (s.length() >= maxFill)
            return s;
        return s + filler.substring(s.length(), maxFill);
    }

    // ------------------------------------------------------------------------
    boolean getBoolean(String propName) {
        // True for any stored value, including a value option that only has a default. Flag
        // options never store "false".
        return (m_prop.getProperty(propName) != null);
    }

    // ------------------------------------------------------------------------
    String getDriver() {
        return m_prop.getProperty(PARAM_DRIVER);
    }

    // ------------------------------------------------------------------------
    private String getHelpInfo(String propName, String paramValueName) {
        String line = "   -" + propName;
        if (paramValueName != null)
            line += " <" + paramValueName + ">";
        // Only options with a stored value get the default note. The line is padded with spaces to
        // 35 characters so these notes line up.
        String defaultValue = m_prop.getProperty(propName);
        if (defaultValue != null) {
            while (line.length() < 35)
                line += " ";
            line += " // default: " + defaultValue;
        }
        return line;
    }

    // ------------------------------------------------------------------------
    int getInt(String propName) {
        String value = m_prop.getProperty(propName);
        // A missing property yields 0. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (value == null)
            return 0;
        return Integer.parseInt(value);
    }

    // ------------------------------------------------------------------------
    String getPassword() {
        return m_prop.getProperty(PARAM_PASSWORD);
    }

    // ------------------------------------------------------------------------
    String getString(String propName) {
        return m_prop.getProperty(propName);
    }

    // ------------------------------------------------------------------------
    String getUser() {
        return m_prop.getProperty(PARAM_USER);
    }

    // ------------------------------------------------------------------------
    String getURL() {
        return m_prop.getProperty(PARAM_URL);
    }

    // ------------------------------------------------------------------------
    boolean loadJDBCDriver(String paramDriver) {
        try {
            // Class.forName loads and initializes the class. For a JDBC driver, this is how it
            // registers itself with DriverManager.
            Class.forName (m_prop.getProperty(paramDriver));
            return true;
        } catch (ClassNotFoundException ex) {
            System.out.println(ex.toString());
            return false;
        }
    }

    // ------------------------------------------------------------------------
    void printParameters(String skipParamList[]) {
        if (m_prop.size() == 0) {
            System.out.println("Application parameters not specified");
            return;
        }
        System.out.println("Application parameters:");

        // The TreeMap orders the output by name. maxNameLength is measured only over the entries
        // that are kept, so the padding fits the printed names.
        TreeMap sortedList = new TreeMap(); // sort parameters
        int     maxNameLength = 0;
        Iterator iter = m_prop.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry currEntry = (Map.Entry) iter.next();
            String paramName = (String)currEntry.getKey();
            if (skipParamList != null) {
                boolean skipEnrty = false;
                for (int i = 0; i < skipParamList.length; i++) {
                    // Names are skipped by substring match, so a skip entry "pass" also hides
                    // "password".
                    if (paramName.indexOf(skipParamList[i]) >= 0) {
                        skipEnrty = true;
                        break;
                    }
                }
                if (skipEnrty)
                    continue;
            }
            sortedList.put(paramName, currEntry.getValue());
            if (paramName.length() > maxNameLength)
                maxNameLength = paramName.length();
        }

        iter = sortedList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry currEntry = (Map.Entry) iter.next();
            String paramName  = (String)currEntry.getKey();
            String paramValue = (String)currEntry.getValue();
            // Each name is padded with dots to the longest kept name so the colons line up.
            System.out.println("   " + fill(paramName, maxNameLength) + ": " + paramValue);
        }
    }
}
