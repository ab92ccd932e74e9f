/*
 * Forwards JDBC metadata queries to an underlying DatabaseMetaData while keeping the caller inside
 * a client-side wrapper layer built around ClientConnectionSapDB. The constructor fixes two
 * collaborators: the delegate that answers the forwarded calls, and the connection wrapper that is
 * told about failures, is returned by getConnection and is bound into each wrapped ResultSet.
 * Scalar answers come back from the delegate untouched, while any non-null ResultSet from a
 * catalog query is wrapped in a new ClientResultSetSapDB. A SQLException from the delegate is
 * first passed to exceptionOccurred, which hands it to the connection wrapper, and is then
 * rethrown as the same object.
 */
package com.sap.dbtech.jdbcext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Implements DatabaseMetaData by delegation and caches nothing, so each call reaches the delegate
 * afresh: calling getTables twice runs two delegate queries and yields two distinct
 * ClientResultSetSapDB objects, and an answer that changes on the delegate is seen on the next
 * call.
 */
public class ClientDatabaseMetaDataSapDB implements DatabaseMetaData {
    /**
     * Delegate that answers the forwarded calls; it is assigned only in the constructor. If it is
     * null, the first forwarded call fails with NullPointerException, which the catch blocks here
     * do not intercept because they catch only SQLException, so exceptionOccurred is not told
     * about it.
     */
    private DatabaseMetaData originalMetaData;
    /**
     * Connection wrapper with three roles in this class: receiver of failure notifications, the
     * value returned by getConnection, and the connection given to each ClientResultSetSapDB built
     * from a catalog query, so all three refer to the same object.
     */
    private ClientConnectionSapDB clientConnection;

    /**
     * Stores both references as given, without copying or checking them; the delegate stays shared
     * with any other holder of the same object.
     */
    public ClientDatabaseMetaDataSapDB(
        DatabaseMetaData original, ClientConnectionSapDB clientConnection)
    {
        originalMetaData = original;
        this.clientConnection = clientConnection;
    }

    /**
     * Single funnel for failure notification used by the catch blocks: it passes the exception on
     * to the connection wrapper and adds nothing itself. Because it runs inside those catch
     * blocks, an exception thrown from it, such as NullPointerException when the connection
     * wrapper is null, escapes in place of the SQLException that was about to be rethrown.
     */
    public void exceptionOccurred(SQLException sqlEx) {
        clientConnection.exceptionOccurred(sqlEx);
    }

    /**
     * Returns the delegate's URL string unchanged; no client-side URL is substituted, so the
     * caller sees whatever the delegate reports, including null when, as JDBC allows, the delegate
     * cannot produce one.
     */
    public String getURL() throws SQLException {
        try {
            return originalMetaData.getURL();
        }
        catch(SQLException sqlEx) {
            // Notification happens before the rethrow so the connection wrapper sees the failure
            // even if the caller later swallows the exception; the same notify-then-rethrow
            // sequence recurs in every catch block below.
            exceptionOccurred(sqlEx);
            // Rethrowing the same object rather than a new one keeps its SQLState, vendor error
            // code and any chained exceptions intact for the caller.
            throw sqlEx;
        }
    }

    /**
     * Passes the delegate's read-only flag straight through; no client-side override is applied.
     */
    public boolean isReadOnly() throws SQLException {
        try {
            return originalMetaData.isReadOnly();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Attribute query for user-defined types, forwarded with its four arguments in the same order;
     * the pattern strings are not escaped here, so '%' and '_' keep their JDBC wildcard meaning.
     */
    public ResultSet getAttributes(
        String catalog, String schemaPattern,
        String typeNamePattern, String attributeNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getAttributes(
                catalog, schemaPattern, typeNamePattern, 
                attributeNamePattern
            );
            // A null from the delegate stays null rather than being wrapped. Otherwise the rows
            // are wrapped together with the connection wrapper and a null third argument; for
            // instance, a non-null delegate result R comes back as a fresh ClientResultSetSapDB
            // around R, never as R itself. The same null check and wrapping are used by each
            // ResultSet-returning method below.
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Needs no try block because nothing here can throw. It returns the connection wrapper given
     * to the constructor instead of asking the delegate, so the underlying connection is not
     * handed out through this path and the object returned is the same one the wrapped result sets
     * are bound to.
     */
    public Connection getConnection() throws SQLException {
        return clientConnection;
    }

    /**
     * Forwards the holdability, one of the ResultSet constants HOLD_CURSORS_OVER_COMMIT or
     * CLOSE_CURSORS_AT_COMMIT, unchanged; it is not adjusted for the wrapped result sets made
     * here.
     */
    public int getResultSetHoldability() throws SQLException {
        try {
            return originalMetaData.getResultSetHoldability();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Whether every procedure listed by getProcedures can be called by the current user, exactly
     * as the delegate reports it.
     */
    public  boolean allProceduresAreCallable() throws SQLException {
        try {
            return originalMetaData.allProceduresAreCallable();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Same pattern for the selectability flag that refers to the tables listed by getTables.
     */
    public  boolean allTablesAreSelectable() throws SQLException {
        try {
            return originalMetaData.allTablesAreSelectable();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * User name as known to the delegate; the connection wrapper is not consulted.
     */
    public  String getUserName() throws SQLException {
        try {
            return originalMetaData.getUserName();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The four null-ordering methods below are forwarded independently and not checked against
     * each other, so a caller combining them gets exactly the delegate's answers.
     */
    public  boolean nullsAreSortedHigh() throws SQLException {
        try {
            return originalMetaData.nullsAreSortedHigh();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean nullsAreSortedLow() throws SQLException {
        try {
            return originalMetaData.nullsAreSortedLow();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean nullsAreSortedAtStart() throws SQLException {
        try {
            return originalMetaData.nullsAreSortedAtStart();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean nullsAreSortedAtEnd() throws SQLException {
        try {
            return originalMetaData.nullsAreSortedAtEnd();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Product name and version are strings from the delegate, passed on without any prefix or
     * rewriting.
     */
    public  String getDatabaseProductName() throws SQLException {
        try {
            return originalMetaData.getDatabaseProductName();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getDatabaseProductVersion() throws SQLException {
        try {
            return originalMetaData.getDatabaseProductVersion();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Driver name and version strings describe the delegate's driver; this wrapper reports no
     * identity of its own.
     */
    public  String getDriverName() throws SQLException {
        try {
            return originalMetaData.getDriverName();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public String getDriverVersion() throws SQLException {
        try {
            return originalMetaData.getDriverVersion();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * No try block here because DatabaseMetaData declares this method without SQLException; any
     * runtime exception from the delegate reaches the caller directly and exceptionOccurred is not
     * called.
     */
    public  int getDriverMajorVersion() {
        return originalMetaData.getDriverMajorVersion();
    }

    /**
     * Same as the major version: plain delegation with no failure notification.
     */
    public  int getDriverMinorVersion() {
        return originalMetaData.getDriverMinorVersion();
    }

    public  boolean usesLocalFiles() throws SQLException {
        try {
            return originalMetaData.usesLocalFiles();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean usesLocalFilePerTable() throws SQLException {
        try {
            return originalMetaData.usesLocalFilePerTable();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The identifier-case methods below are forwarded one by one; code that normalizes names for
     * the pattern arguments of getTables or getColumns should read them here, since this class
     * applies no case folding of its own.
     */
    public  boolean supportsMixedCaseIdentifiers() throws SQLException {
        try {
            return originalMetaData.supportsMixedCaseIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean storesUpperCaseIdentifiers() throws SQLException {
        try {
            return originalMetaData.storesUpperCaseIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean storesLowerCaseIdentifiers() throws SQLException {
        try {
            return originalMetaData.storesLowerCaseIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean storesMixedCaseIdentifiers() throws SQLException {
        try {
            return originalMetaData.storesMixedCaseIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Quoted-identifier counterparts of the case methods above, again forwarded without change.
     */
    public  boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        try {
            return originalMetaData.supportsMixedCaseQuotedIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        try {
            return originalMetaData.storesUpperCaseQuotedIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        try {
            return originalMetaData.storesLowerCaseQuotedIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        try {
            return originalMetaData.storesMixedCaseQuotedIdentifiers();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Quote string as reported by the delegate; under JDBC a single space means identifier quoting
     * is unsupported, and that value is passed on as is.
     */
    public  String getIdentifierQuoteString() throws SQLException {
        try {
            return originalMetaData.getIdentifierQuoteString();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Comma-separated keyword list from the delegate, returned as one string without splitting.
     */
    public  String getSQLKeywords() throws SQLException {
        try {
            return originalMetaData.getSQLKeywords();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The four function-list methods below each return the delegate's comma-separated list; no
     * functions are added or removed here.
     */
    public  String getNumericFunctions() throws SQLException {
        try {
            return originalMetaData.getNumericFunctions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getStringFunctions() throws SQLException {
        try {
            return originalMetaData.getStringFunctions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getSystemFunctions() throws SQLException {
        try {
            return originalMetaData.getSystemFunctions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getTimeDateFunctions() throws SQLException {
        try {
            return originalMetaData.getTimeDateFunctions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Escape string for the '%' and '_' wildcards; callers must use the delegate's value because
     * the pattern arguments of the catalog methods in this class are forwarded verbatim.
     */
    public  String getSearchStringEscape() throws SQLException {
        try {
            return originalMetaData.getSearchStringEscape();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getExtraNameCharacters() throws SQLException {
        try {
            return originalMetaData.getExtraNameCharacters();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The grammar-capability flags from here on are pass-through booleans; each call reaches the
     * delegate anew.
     */
    public  boolean supportsAlterTableWithAddColumn() throws SQLException {
        try {
            return originalMetaData.supportsAlterTableWithAddColumn();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsAlterTableWithDropColumn() throws SQLException {
        try {
            return originalMetaData.supportsAlterTableWithDropColumn();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsColumnAliasing() throws SQLException {
        try {
            return originalMetaData.supportsColumnAliasing();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean nullPlusNonNullIsNull() throws SQLException {
        try {
            return originalMetaData.nullPlusNonNullIsNull();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsConvert() throws SQLException {
        try {
            return originalMetaData.supportsConvert();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Both arguments are java.sql.Types codes and go to the delegate unchanged; for example,
     * asking about Types.INTEGER to Types.VARCHAR returns exactly what the delegate answers for
     * that pair.
     */
    public  boolean supportsConvert(int fromType, int toType) throws SQLException {
        try {
            return originalMetaData.supportsConvert(fromType, toType);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsTableCorrelationNames() throws SQLException {
        try {
            return originalMetaData.supportsTableCorrelationNames();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsDifferentTableCorrelationNames() throws SQLException {
        try {
            return originalMetaData.supportsDifferentTableCorrelationNames();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsExpressionsInOrderBy() throws SQLException {
        try {
            return originalMetaData.supportsExpressionsInOrderBy();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsOrderByUnrelated() throws SQLException {
        try {
            return originalMetaData.supportsOrderByUnrelated();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsGroupBy() throws SQLException {
        try {
            return originalMetaData.supportsGroupBy();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsGroupByUnrelated() throws SQLException {
        try {
            return originalMetaData.supportsGroupByUnrelated();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsGroupByBeyondSelect() throws SQLException {
        try {
            return originalMetaData.supportsGroupByBeyondSelect();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsLikeEscapeClause() throws SQLException {
        try {
            return originalMetaData.supportsLikeEscapeClause();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Reports the delegate's capability; this class neither adds nor restricts support for
     * multiple result sets.
     */
    public  boolean supportsMultipleResultSets() throws SQLException {
        try {
            return originalMetaData.supportsMultipleResultSets();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsMultipleTransactions() throws SQLException {
        try {
            return originalMetaData.supportsMultipleTransactions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsNonNullableColumns() throws SQLException {
        try {
            return originalMetaData.supportsNonNullableColumns();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The SQL grammar and ANSI-92 level flags below are forwarded separately, so a caller gets the
     * delegate's own combination of answers.
     */
    public  boolean supportsMinimumSQLGrammar() throws SQLException {
        try {
            return originalMetaData.supportsMinimumSQLGrammar();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsCoreSQLGrammar() throws SQLException {
        try {
            return originalMetaData.supportsCoreSQLGrammar();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsExtendedSQLGrammar() throws SQLException {
        try {
            return originalMetaData.supportsExtendedSQLGrammar();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsANSI92EntryLevelSQL() throws SQLException {
        try {
            return originalMetaData.supportsANSI92EntryLevelSQL();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsANSI92IntermediateSQL() throws SQLException {
        try {
            return originalMetaData.supportsANSI92IntermediateSQL();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsANSI92FullSQL() throws SQLException {
        try {
            return originalMetaData.supportsANSI92FullSQL();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsIntegrityEnhancementFacility() throws SQLException {
        try {
            return originalMetaData.supportsIntegrityEnhancementFacility();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Outer-join support flags, forwarded as reported.
     */
    public  boolean supportsOuterJoins() throws SQLException {
        try {
            return originalMetaData.supportsOuterJoins();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsFullOuterJoins() throws SQLException {
        try {
            return originalMetaData.supportsFullOuterJoins();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsLimitedOuterJoins() throws SQLException {
        try {
            return originalMetaData.supportsLimitedOuterJoins();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The terms for schema, procedure and catalog are strings taken from the delegate and returned
     * unchanged.
     */
    public  String getSchemaTerm() throws SQLException {
        try {
            return originalMetaData.getSchemaTerm();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getProcedureTerm() throws SQLException {
        try {
            return originalMetaData.getProcedureTerm();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getCatalogTerm() throws SQLException {
        try {
            return originalMetaData.getCatalogTerm();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Catalog placement and separator are both taken from the delegate; a caller building
     * qualified names should combine the two answers from here.
     */
    public  boolean isCatalogAtStart() throws SQLException {
        try {
            return originalMetaData.isCatalogAtStart();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  String getCatalogSeparator() throws SQLException {
        try {
            return originalMetaData.getCatalogSeparator();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The schema- and catalog-usage flags below are forwarded one per method; none is derived from
     * another.
     */
    public  boolean supportsSchemasInDataManipulation() throws SQLException {
        try {
            return originalMetaData.supportsSchemasInDataManipulation();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSchemasInProcedureCalls() throws SQLException {
        try {
            return originalMetaData.supportsSchemasInProcedureCalls();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSchemasInTableDefinitions() throws SQLException {
        try {
            return originalMetaData.supportsSchemasInTableDefinitions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSchemasInIndexDefinitions() throws SQLException {
        try {
            return originalMetaData.supportsSchemasInIndexDefinitions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        try {
            return originalMetaData.supportsSchemasInPrivilegeDefinitions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsCatalogsInDataManipulation() throws SQLException {
        try {
            return originalMetaData.supportsCatalogsInDataManipulation();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsCatalogsInProcedureCalls() throws SQLException {
        try {
            return originalMetaData.supportsCatalogsInProcedureCalls();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsCatalogsInTableDefinitions() throws SQLException {
        try {
            return originalMetaData.supportsCatalogsInTableDefinitions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        try {
            return originalMetaData.supportsCatalogsInIndexDefinitions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        try {
            return originalMetaData.supportsCatalogsInPrivilegeDefinitions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Positioned update and delete support is reported by the delegate; nothing in this class
     * enables them.
     */
    public  boolean supportsPositionedDelete() throws SQLException {
        try {
            return originalMetaData.supportsPositionedDelete();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsPositionedUpdate() throws SQLException {
        try {
            return originalMetaData.supportsPositionedUpdate();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSelectForUpdate() throws SQLException {
        try {
            return originalMetaData.supportsSelectForUpdate();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsStoredProcedures() throws SQLException {
        try {
            return originalMetaData.supportsStoredProcedures();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSubqueriesInComparisons() throws SQLException {
        try {
            return originalMetaData.supportsSubqueriesInComparisons();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSubqueriesInExists() throws SQLException {
        try {
            return originalMetaData.supportsSubqueriesInExists();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSubqueriesInIns() throws SQLException {
        try {
            return originalMetaData.supportsSubqueriesInIns();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsSubqueriesInQuantifieds() throws SQLException {
        try {
            return originalMetaData.supportsSubqueriesInQuantifieds();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsCorrelatedSubqueries() throws SQLException {
        try {
            return originalMetaData.supportsCorrelatedSubqueries();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsUnion() throws SQLException {
        try {
            return originalMetaData.supportsUnion();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsUnionAll() throws SQLException {
        try {
            return originalMetaData.supportsUnionAll();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Cursor and statement survival across commit and rollback, as the delegate reports it.
     */
    public  boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        try {
            return originalMetaData.supportsOpenCursorsAcrossCommit();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        try {
            return originalMetaData.supportsOpenCursorsAcrossRollback();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        try {
            return originalMetaData.supportsOpenStatementsAcrossCommit();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        try {
            return originalMetaData.supportsOpenStatementsAcrossRollback();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The length and count limits from here to getMaxUserNameLength return the delegate's int
     * unchanged; under JDBC a value of 0 means no limit or an unknown one, so a 0 from
     * getMaxColumnNameLength reaches the caller as 0 and must not be read as zero characters
     * allowed.
     */
    public  int getMaxBinaryLiteralLength() throws SQLException {
        try {
            return originalMetaData.getMaxBinaryLiteralLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxCharLiteralLength() throws SQLException {
        try {
            return originalMetaData.getMaxCharLiteralLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxColumnNameLength() throws SQLException {
        try {
            return originalMetaData.getMaxColumnNameLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxColumnsInGroupBy() throws SQLException {
        try {
            return originalMetaData.getMaxColumnsInGroupBy();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxColumnsInIndex() throws SQLException {
        try {
            return originalMetaData.getMaxColumnsInIndex();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxColumnsInOrderBy() throws SQLException {
        try {
            return originalMetaData.getMaxColumnsInOrderBy();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxColumnsInSelect() throws SQLException {
        try {
            return originalMetaData.getMaxColumnsInSelect();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxColumnsInTable() throws SQLException {
        try {
            return originalMetaData.getMaxColumnsInTable();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxConnections() throws SQLException {
        try {
            return originalMetaData.getMaxConnections();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxCursorNameLength() throws SQLException {
        try {
            return originalMetaData.getMaxCursorNameLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxIndexLength() throws SQLException {
        try {
            return originalMetaData.getMaxIndexLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxSchemaNameLength() throws SQLException {
        try {
            return originalMetaData.getMaxSchemaNameLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxProcedureNameLength() throws SQLException {
        try {
            return originalMetaData.getMaxProcedureNameLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxCatalogNameLength() throws SQLException {
        try {
            return originalMetaData.getMaxCatalogNameLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Row-size limit; the next method tells whether BLOB columns count toward it, and the two
     * answers come from separate delegate calls.
     */
    public  int getMaxRowSize() throws SQLException {
        try {
            return originalMetaData.getMaxRowSize();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        try {
            return originalMetaData.doesMaxRowSizeIncludeBlobs();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxStatementLength() throws SQLException {
        try {
            return originalMetaData.getMaxStatementLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxStatements() throws SQLException {
        try {
            return originalMetaData.getMaxStatements();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxTableNameLength() throws SQLException {
        try {
            return originalMetaData.getMaxTableNameLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxTablesInSelect() throws SQLException {
        try {
            return originalMetaData.getMaxTablesInSelect();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getMaxUserNameLength() throws SQLException {
        try {
            return originalMetaData.getMaxUserNameLength();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Returns one of the Connection.TRANSACTION_* constants as reported by the delegate; it is the
     * database default, not the level currently set on the connection wrapper.
     */
    public  int getDefaultTransactionIsolation() throws SQLException {
        try {
            return originalMetaData.getDefaultTransactionIsolation();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Basic transaction support flag; the isolation and DDL answers below are forwarded whatever
     * this one returns.
     */
    public  boolean supportsTransactions() throws SQLException {
        try {
            return originalMetaData.supportsTransactions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The level argument, one of the Connection.TRANSACTION_* constants, is forwarded as given
     * without range checking, so an unknown value is judged by the delegate.
     */
    public  boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        try {
            return originalMetaData.supportsTransactionIsolationLevel(level);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        try {
            return originalMetaData.supportsDataDefinitionAndDataManipulationTransactions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        try {
            return originalMetaData.supportsDataManipulationTransactionsOnly();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Whether DDL commits or is ignored inside a transaction is decided by the delegate; no
     * transaction bookkeeping is done around these calls.
     */
    public  boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        try {
            return originalMetaData.dataDefinitionCausesTransactionCommit();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        try {
            return originalMetaData.dataDefinitionIgnoredInTransactions();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Catalog query forwarded with its patterns verbatim; its rows come back wrapped so that
     * reading them stays within the client layer, and a null result stays null.
     */
    public  ResultSet getProcedures(
        String catalog, String schemaPattern, String procedureNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getProcedures(
                catalog, schemaPattern, procedureNamePattern
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  ResultSet getProcedureColumns(
        String catalog, String schemaPattern,
        String procedureNamePattern, String columnNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getProcedureColumns(
                catalog, schemaPattern, procedureNamePattern, columnNamePattern
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The types array is handed to the delegate as the same reference, not a copy; a null array
     * asks JDBC for all table types, and an empty one is passed on as empty.
     */
    public  ResultSet getTables(
        String catalog, String schemaPattern,
        String tableNamePattern, String types[]
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getTables(
                catalog, schemaPattern, tableNamePattern, types
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Schema and catalog listings take no arguments; each call still produces a new wrapper around
     * a new delegate result.
     */
    public  ResultSet getSchemas() throws SQLException {
        try {
            ResultSet rs = originalMetaData.getSchemas();
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  ResultSet getCatalogs() throws SQLException {
        try {
            ResultSet rs = originalMetaData.getCatalogs();
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The table-type names listed here are the values a caller can put into the types array of
     * getTables.
     */
    public  ResultSet getTableTypes() throws SQLException {
        try {
            ResultSet rs = originalMetaData.getTableTypes();
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }
    
    /**
     * Column query with four arguments forwarded in order; the returned rows are wrapped like the
     * other catalog results.
     */
    public  ResultSet getColumns(
        String catalog, String schemaPattern, 
        String tableNamePattern, String columnNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getColumns(
                catalog, schemaPattern, tableNamePattern, columnNamePattern
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Unlike getColumns, schema and table here are plain names under JDBC and only the column name
     * is a pattern; they are forwarded the same way regardless.
     */
    public  ResultSet getColumnPrivileges(
        String catalog, String schema, String table,
        String columnNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getColumnPrivileges(
                catalog, schema, table, columnNamePattern
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Table privileges take patterns for schema and table name; rows come back wrapped.
     */
    public  ResultSet getTablePrivileges(
        String catalog, String schemaPattern,
        String tableNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getTablePrivileges(
                catalog, schemaPattern, tableNamePattern
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Scope is one of the DatabaseMetaData bestRow* constants and nullable tells the delegate
     * whether nullable columns may be included; both are forwarded unchecked.
     */
    public  ResultSet getBestRowIdentifier(
        String catalog, String schema,
        String table, int scope, boolean nullable
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getBestRowIdentifier(
                catalog, schema, table, scope, nullable
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Version columns for one named table, forwarded and wrapped.
     */
    public  ResultSet getVersionColumns(
        String catalog, String schema, String table
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getVersionColumns(
                catalog, schema, table
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Primary-key lookup by exact catalog, schema and table; the key methods that follow differ
     * only in which delegate method is called.
     */
    public  ResultSet getPrimaryKeys(String catalog, String schema, String table)
    throws SQLException {
        try {
            ResultSet rs = originalMetaData.getPrimaryKeys(catalog, schema, table);
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  ResultSet getImportedKeys(String catalog, String schema, String table)
    throws SQLException {
        try {
            ResultSet rs = originalMetaData.getImportedKeys(catalog, schema, table);
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Exported keys are the reverse view of getImportedKeys for the same table; both results are
     * wrapped the same way.
     */
    public  ResultSet getExportedKeys(String catalog, String schema, String table)
    throws SQLException {
        try {
            ResultSet rs = originalMetaData.getExportedKeys(catalog, schema, table);
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Argument order matters: the three parent values come first and the three foreign values
     * second, exactly as passed to the delegate; swapping them asks about the reverse
     * relationship.
     */
    public  ResultSet getCrossReference(
        String parentCatalog, String parentSchema, String parentTable,
        String foreignCatalog, String foreignSchema, String foreignTable
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getCrossReference(
                parentCatalog, parentSchema, parentTable,
                foreignCatalog, foreignSchema, foreignTable
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Type catalogue of the delegate; each call runs the delegate query again and builds a new
     * wrapper.
     */
    public  ResultSet getTypeInfo()
    throws SQLException {
        try {
            ResultSet rs = originalMetaData.getTypeInfo();
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * unique limits the rows to unique indexes and approximate lets the delegate return estimated
     * statistics; both flags are passed through without interpretation.
     */
    public  ResultSet getIndexInfo(
        String catalog, String schema, String table,
        boolean unique, boolean approximate
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getIndexInfo(
                catalog, schema, table, unique, approximate
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * type is one of the ResultSet.TYPE_* constants and is forwarded unchanged; the answer
     * describes the delegate.
     */
    public  boolean supportsResultSetType(int type) throws SQLException {
        try {
            return originalMetaData.supportsResultSetType(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Pair check for a ResultSet type and a CONCUR_* value; for instance, TYPE_SCROLL_INSENSITIVE
     * with CONCUR_UPDATABLE gets whatever the delegate reports for that pair.
     */
    public  boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        try {
            return originalMetaData.supportsResultSetConcurrency(type, concurrency);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * The six visibility methods below take a ResultSet type and are forwarded one to one, so own
     * and others' changes are reported independently.
     */
    public  boolean ownUpdatesAreVisible(int type) throws SQLException {
        try {
            return originalMetaData.ownUpdatesAreVisible(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean ownDeletesAreVisible(int type) throws SQLException {
        try {
            return originalMetaData.ownDeletesAreVisible(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean ownInsertsAreVisible(int type) throws SQLException {
        try {
            return originalMetaData.ownInsertsAreVisible(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean othersUpdatesAreVisible(int type) throws SQLException {
        try {
            return originalMetaData.othersUpdatesAreVisible(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean othersDeletesAreVisible(int type) throws SQLException {
        try {
            return originalMetaData.othersDeletesAreVisible(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean othersInsertsAreVisible(int type) throws SQLException {
        try {
            return originalMetaData.othersInsertsAreVisible(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Detection flags tell whether rowUpdated, rowDeleted or rowInserted can see a change, as
     * reported by the delegate for the given result set type.
     */
    public  boolean updatesAreDetected(int type) throws SQLException {
        try {
            return originalMetaData.updatesAreDetected(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean deletesAreDetected(int type) throws SQLException {
        try {
            return originalMetaData.deletesAreDetected(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean insertsAreDetected(int type) throws SQLException {
        try {
            return originalMetaData.insertsAreDetected(type);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Batch support flag passed through.
     */
    public  boolean supportsBatchUpdates() throws SQLException {
        try {
            return originalMetaData.supportsBatchUpdates();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * types holds java.sql.Types codes such as STRUCT or DISTINCT, or null for all; the array
     * reference is passed to the delegate uncopied.
     */
    public  ResultSet getUDTs(
        String catalog, String schemaPattern,
        String typeNamePattern, int[] types
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getUDTs(
                catalog, schemaPattern, typeNamePattern, types
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Savepoint support as reported by the delegate, with the usual notify-and-rethrow on failure.
     */
    public  boolean supportsSavepoints() throws SQLException {
        try {
            return originalMetaData.supportsSavepoints();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  boolean supportsNamedParameters() throws SQLException {
        try {
            return originalMetaData.supportsNamedParameters();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Whether several results from one statement can be open at once, per the delegate.
     */
    public  boolean supportsMultipleOpenResults() throws SQLException {
        try {
            return originalMetaData.supportsMultipleOpenResults();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Generated-key support as reported by the delegate.
     */
    public  boolean supportsGetGeneratedKeys() throws SQLException {
        try {
            return originalMetaData.supportsGetGeneratedKeys();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Supertype and supertable queries return hierarchy rows for user-defined types and tables;
     * both are wrapped like the other catalog results.
     */
    public  ResultSet getSuperTypes(
        String catalog, String schemaPattern, String typeNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getSuperTypes(
                catalog, schemaPattern, typeNamePattern
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  ResultSet getSuperTables(
        String catalog, String schemaPattern, String tableNamePattern
    ) throws SQLException {
        try {
            ResultSet rs = originalMetaData.getSuperTables(
                catalog, schemaPattern, tableNamePattern
            );
            return rs == null ? null : new ClientResultSetSapDB(rs, clientConnection, null);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * holdability is one of the ResultSet holdability constants, forwarded unchecked.
     */
    public  boolean supportsResultSetHoldability(int holdability) throws SQLException {
        try {
            return originalMetaData.supportsResultSetHoldability(holdability);
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Database and JDBC version numbers come back as separate ints; a caller comparing against a
     * required version combines major and minor itself, each obtained from its own delegate call
     * that may fail and notify independently.
     */
    public  int getDatabaseMajorVersion() throws SQLException {
        try {
            return originalMetaData.getDatabaseMajorVersion();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getDatabaseMinorVersion() throws SQLException {
        try {
            return originalMetaData.getDatabaseMinorVersion();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getJDBCMajorVersion() throws SQLException {
        try {
            return originalMetaData.getJDBCMajorVersion();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    public  int getJDBCMinorVersion() throws SQLException {
        try {
            return originalMetaData.getJDBCMinorVersion();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Returns DatabaseMetaData.sqlStateXOpen or sqlStateSQL as reported by the delegate; it
     * describes the SQLState values carried by the exceptions this class rethrows unchanged.
     */
    public  int getSQLStateType() throws SQLException {
        try {
            return originalMetaData.getSQLStateType();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Whether LOB updates go to a copy or to the database value, per the delegate.
     */
    public  boolean locatorsUpdateCopy() throws SQLException {
        try {
            return originalMetaData.locatorsUpdateCopy();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

    /**
     * Statement pooling support is whatever the delegate reports; this class adds none.
     */
    public  boolean supportsStatementPooling() throws SQLException {
        try {
            return originalMetaData.supportsStatementPooling();
        }
        catch(SQLException sqlEx) {
            exceptionOccurred(sqlEx);
            throw sqlEx;
        }
    }

}
