/*
 * Stand-in for the SQL dialect of the MinDB engine, which cannot be had here: rewrites the MinDB
 * words the project sends that H2 lacks, and gives H2's errors the MinDB error codes the project
 * tests for, and reports H2's LOB columns in the metadata as MinDB's LONG columns. Connections,
 * statements and metadata of the MinDB drivers pass through wrap().
 */
package com.sap.sdb.minDB;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

final class MinDBSql
{
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private static final Pattern CREATE_TRIGGER = Pattern.compile(
        "\\s*create\\s+trigger\\s+(insert|update|delete)\\s+for\\s+(\"[^\"]+\")\\.\"([^\"]+)\"\\s+class\\s+'([^']+)'\\s+set\\s+(.*)", FLAGS);
    private static final Pattern DROP_TRIGGER = Pattern.compile(
        "\\s*drop\\s+trigger\\s+(insert|update|delete)\\s+for\\s+(\"[^\"]+\")\\.\"([^\"]+)\"\\s*", FLAGS);
    private static final Pattern CREATE_USER = Pattern.compile(
        "\\s*create\\s+user\\s+(\\S+)\\s+password\\s+(\\S+).*", FLAGS);
    private static final Pattern DROP_USER = Pattern.compile("\\s*drop\\s+user\\s+(\\S+)\\s*", FLAGS);
    private static final Pattern DROP_SCHEMA = Pattern.compile("\\s*drop\\s+schema\\s+(\\S+)\\s*", FLAGS);
    private static final Pattern UPDATE_DUPLICATES = Pattern.compile(
        "\\s*insert(\\s+into\\s.*?)\\s+update\\s+duplicates\\s*", FLAGS);

    /** MinDB words outside string literals and their H2 forms, applied in this order. */
    private static final String[][] WORDS = {
        { "\\bLONG\\s+BYTE\\b", "BLOB" },
        { "\\bLONG\\s+(ASCII|UNICODE)\\b", "CLOB" },
        { "\\b(?:VAR)?CHAR\\s*\\(\\s*(\\d+)\\s*\\)\\s*BYTE\\b", "VARBINARY($1)" },
        { "\\b(?:VAR)?CHAR\\s*\\(\\s*(\\d+)\\s*\\)(?:\\s*(?:ASCII|UNICODE)\\b)?", "VARCHAR($1)" },
        { "\\bFIXED\\s*\\(", "DECIMAL(" },
        // a column copied with H2's type name and no length (SQLBuilder) keeps every scale
        { "\\b(?:DECIMAL|NUMERIC)\\b(?!\\s*\\()", "DECFLOAT" },
        { "((?:\"[^\"]*\"|\\w+)(?:\\.(?:\"[^\"]*\"|\\w+))*)\\.NEXTVAL\\b", "NEXT VALUE FOR $1" },
        { "(?<![\\w\".])TRANSACTION(?![\\w\"(])", "PUBLIC.MINDB_TRANSACTION()" },
        { "([,(]\\s*)TIMESTAMP(\\s*[,)])", "$1CURRENT_TIMESTAMP$2" },
    };

    private static final Pattern[] WORD_PATTERNS = new Pattern[WORDS.length];

    static
    {
        for (int i = 0; i < WORDS.length; i++)
            WORD_PATTERNS[i] = Pattern.compile(WORDS[i][0], FLAGS);
    }

    private MinDBSql()
    {
    }

    /** A MinDB name as given: in double quotes as written, else upper case. */
    static String name(String name)
    {
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            return name.substring(1, name.length() - 1);
        return name.toUpperCase();
    }

    static String quote(String name)
    {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    static String literal(String value)
    {
        return '\'' + value.replace("'", "''") + '\'';
    }

    /** The H2 name of the trigger MinDB knows by event and table. */
    static String triggerName(String table, String event)
    {
        return table + "$" + event.toUpperCase();
    }

    static String translate(String sql)
    {
        Matcher m = CREATE_TRIGGER.matcher(sql);
        if (m.matches())
            return "CREATE TRIGGER " + m.group(2) + "." + quote(triggerName(m.group(3), m.group(1))) + " AFTER "
                + m.group(1).toUpperCase() + " ON " + m.group(2) + "." + quote(m.group(3)) + " FOR EACH ROW CALL "
                + literal(MinDBTrigger.class.getName());
        m = DROP_TRIGGER.matcher(sql);
        if (m.matches())
            return "DROP TRIGGER " + m.group(2) + "." + quote(triggerName(m.group(3), m.group(1)));
        m = CREATE_USER.matcher(sql);
        if (m.matches())
            return "CREATE USER " + m.group(1) + " PASSWORD " + literal(name(m.group(2))) + " ADMIN";
        m = DROP_USER.matcher(sql);
        if (m.matches())
            return "DROP SCHEMA IF EXISTS " + m.group(1) + " CASCADE; DROP USER " + m.group(1);
        m = DROP_SCHEMA.matcher(sql);
        if (m.matches())
            return sql + " CASCADE";
        m = UPDATE_DUPLICATES.matcher(sql);
        if (m.matches())
            sql = "MERGE" + m.group(1);
        // the words outside string literals
        StringBuilder out = new StringBuilder();
        String[] parts = sql.split("'", -1);
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            if (i % 2 == 0)
                for (int w = 0; w < WORDS.length; w++)
                    part = WORD_PATTERNS[w].matcher(part).replaceAll(WORDS[w][1]);
            out.append(i > 0 ? "'" : "").append(part);
        }
        return out.toString();
    }

    /**
     * Keeps the class and the set list of a MinDB "create trigger" beside the H2 trigger, which
     * reads them when it first fires; the H2 trigger's creation commits them. An existing trigger
     * keeps its own.
     */
    private static void keepTrigger(Connection con, Matcher m) throws SQLException
    {
        try (PreparedStatement stmt = con.prepareStatement("MERGE INTO PUBLIC.MINDB_TRIGGERS SELECT ?, ?, ?, ? FROM DUAL"
            + " WHERE NOT EXISTS (SELECT * FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA = ? AND TRIGGER_NAME = ?)"))
        {
            stmt.setString(1, name(m.group(2)));
            stmt.setString(2, triggerName(m.group(3), m.group(1)));
            stmt.setString(3, m.group(4));
            stmt.setString(4, m.group(5));
            stmt.setString(5, name(m.group(2)));
            stmt.setString(6, triggerName(m.group(3), m.group(1)));
            stmt.executeUpdate();
        }
    }

    /** MinDB's error code for an H2 error. */
    static SQLException map(SQLException ex)
    {
        int code;
        switch (ex.getErrorCode())
        {
            case 42101: // table exists
            case 90035: // sequence exists
                code = -6000;
                break;
            case 90078: // schema exists
            case 90033: // user exists
                code = -6006;
                break;
            case 42111: // index exists
                code = -6008;
                break;
            case 42102: // table not found
            case 42104:
            case 90079: // schema not found
                code = -4004;
                break;
            case 90032: // user not found
                code = -4003;
                break;
            case 90041: // trigger exists
                code = -3008;
                break;
            case 90042: // trigger not found
                code = -4019;
                break;
            case 23505: // duplicate key, duplicate secondary key
                code = ex.getMessage().matches("(?s)[^\"]*\"(PRIMARY KEY ON|[^\"]*\\.PRIMARY_KEY_).*") ? 200 : 250;
                break;
            case 50200: // lock timeout
                code = 500;
                break;
            default:
                return ex;
        }
        return new SQLException(ex.getMessage(), ex.getSQLState(), code, ex);
    }

    /**
     * H2's getColumns with its LOB columns as MinDB reports its LONG columns: BLOB (from LONG BYTE)
     * as LONGVARBINARY "LONG BYTE", CLOB (from LONG ASCII or UNICODE, which H2 does not tell apart)
     * as LONGVARCHAR "LONG ASCII"; translate() turns these names back into the H2 types, so tables
     * made from them (shadow tables) hold the same types. COLUMN_SIZE is 0: a LONG column has no
     * declared length, and H2's 2147483647 fits no length column of the design tables.
     */
    private static ResultSet columns(ResultSet h2) throws SQLException
    {
        SimpleResultSet columns = new SimpleResultSet();
        ResultSetMetaData meta = h2.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++)
            columns.addColumn(meta.getColumnLabel(i), meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i));
        int type = h2.findColumn("DATA_TYPE") - 1;
        int name = h2.findColumn("TYPE_NAME") - 1;
        int size = h2.findColumn("COLUMN_SIZE") - 1;
        while (h2.next())
        {
            Object[] row = new Object[meta.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = h2.getObject(i + 1);
            boolean blob = h2.getInt(type + 1) == Types.BLOB;
            if (blob || h2.getInt(type + 1) == Types.CLOB)
            {
                row[type] = blob ? Types.LONGVARBINARY : Types.LONGVARCHAR;
                row[name] = blob ? "LONG BYTE" : "LONG ASCII";
                row[size] = 0;
            }
            columns.addRow(row);
        }
        h2.close();
        return columns;
    }

    /** A proxy that translates the SQL and maps the errors of the given connection, statement or metadata. */
    static <T> T wrap(Object target, Class<T> type)
    {
        InvocationHandler handler = (proxy, method, args) -> invoke(target, method, args);
        return type.cast(Proxy.newProxyInstance(MinDBSql.class.getClassLoader(), new Class<?>[] { type }, handler));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            if (args != null && args.length > 0 && args[0] instanceof String && method.getParameterTypes()[0] == String.class
                && !method.getName().startsWith("set") && !method.getName().startsWith("get"))
            {
                Matcher m = CREATE_TRIGGER.matcher((String) args[0]);
                if (m.matches())
                    keepTrigger(target instanceof Connection ? (Connection) target : ((Statement) target).getConnection(), m);
                args[0] = translate((String) args[0]);
            }
            Object result = method.invoke(target, args);
            Class<?> type = method.getReturnType();
            if (result != null && (Statement.class.isAssignableFrom(type) || type == DatabaseMetaData.class))
                return wrap(result, type);
            if (target instanceof DatabaseMetaData && method.getName().equals("getColumns"))
                return columns((ResultSet) result);
            return result;
        }
        catch (SQLException ex)
        {
            throw map(ex);
        }
        catch (InvocationTargetException ex)
        {
            Throwable cause = ex.getCause();
            throw (cause instanceof SQLException) ? map((SQLException) cause) : cause;
        }
    }
}
