/*
 * Stand-in for the MinDB engine's trigger support, which cannot be had here: the H2 trigger that
 * "create trigger <event> for <table> class '<class>' set <name> = <value>, ..." becomes
 * (MinDBSql). When it fires, it runs the named class through the project's triggerInterface,
 * with the set list as its TriggerParamSet, the old and new rows as its TriggerImageSet and the
 * firing session as its TriggerConnection.
 */
package com.sap.sdb.minDB;

import com.sap.sdb.msgServer.transientStorage.triggerInterface.Trigger;
import com.sap.sdb.msgServer.transientStorage.triggerInterface.TriggerParamSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinDBTrigger implements org.h2.api.Trigger, TriggerParamSet
{
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*('(?:[^']|'')*'|[^,\\s]+)");

    private String m_schema;
    private String m_name;
    private String m_table;
    private final List<String> m_columnNames = new ArrayList<>();
    private final List<int[]> m_columnTypes = new ArrayList<>();
    private final HashMap<String, String> m_params = new HashMap<>();
    private Trigger m_trigger;

    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type)
        throws SQLException
    {
        m_schema = schemaName;
        m_name = triggerName;
        m_table = tableName;
        try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null))
        {
            while (rs.next())
            {
                m_columnNames.add(rs.getString("COLUMN_NAME"));
                m_columnTypes.add(new int[] { rs.getInt("DATA_TYPE"), rs.getInt("DECIMAL_DIGITS") });
            }
        }
    }

    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
    {
        if (m_trigger == null)
            load(conn);
        HashMap<String, Object> statements = new HashMap<>();
        try
        {
            m_trigger.executeTrigger(new MinDBTriggerConnection(conn), statements, this,
                new MinDBImageSet(m_schema, m_table, m_columnNames, m_columnTypes, oldRow, newRow));
        }
        finally
        {
            for (Object stmt : statements.values())
                ((Statement) stmt).close();
        }
    }

    /** Reads the class and the set list kept beside the trigger at its creation. */
    private void load(Connection conn) throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement(
            "SELECT CLASS_NAME, PARAMS FROM PUBLIC.MINDB_TRIGGERS WHERE TRIGGER_SCHEMA = ? AND TRIGGER_NAME = ?"))
        {
            stmt.setString(1, m_schema);
            stmt.setString(2, m_name);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("no MinDB trigger " + m_schema + "." + m_name);
            Matcher m = PARAM.matcher(rs.getString(2));
            while (m.find())
            {
                String value = m.group(2);
                if (value.startsWith("'"))
                    value = value.substring(1, value.length() - 1).replace("''", "'");
                m_params.put(m.group(1).toUpperCase(), value);
            }
            m_trigger = (Trigger) Class.forName(rs.getString(1)).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException ex)
        {
            throw new SQLException("MinDB trigger class: " + ex, ex);
        }
    }

    public String getString(String parameterName) throws SQLException
    {
        String value = m_params.get(parameterName.toUpperCase());
        if (value == null)
            throw new SQLException("unknown trigger parameter " + parameterName);
        return value;
    }

    public int getInt(String parameterName) throws SQLException
    {
        return (int) getLong(parameterName);
    }

    public long getLong(String parameterName) throws SQLException
    {
        try
        {
            return Long.parseLong(getString(parameterName));
        }
        catch (NumberFormatException ex)
        {
            throw new SQLException("trigger parameter " + parameterName + ": " + ex.getMessage());
        }
    }
}
