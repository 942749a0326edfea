/*
 * Holds one JDBC connection, opened when the dialect is built, and uses it to list catalogs and to
 * build a ModelDataSource. getModelDataSource first reads tables and views into a map keyed by
 * schema-qualified name, then columns, then keys for each table, then routines into a second map.
 * Last, it fills view and routine sources by matching INFORMATION_SCHEMA rows to those maps. Every
 * step after the first finds its owner through the names built by name(schema, name). A requested
 * database gets its own connection, closed at the end; the session connection stays open until
 * close().
 */
package com.sydeto.dbmaster.connection;

import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.DatabaseInfo;
import com.sydeto.dbmaster.model.ForeignKey;
import com.sydeto.dbmaster.model.Function;
import com.sydeto.dbmaster.model.Index;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Parameter;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.dbmaster.model.RevEngineeringOptions;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.model.View;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JDBC session: lists the databases of the server and reverse engineers one database into a
 * ModelDataSource through DatabaseMetaData (tables, views, procedures and functions with their
 * columns, parameters, indexes and foreign keys). View and routine sources come from
 * INFORMATION_SCHEMA where the server has it. Objects in a schema are named schema.name.
 */
public class JdbcDialect extends Dialect {
    private static final Logger logger = LoggerFactory.getLogger(JdbcDialect.class);

    /** Schemas of the server's own objects, left out of models. */
    private static final Set<String> SYSTEM_SCHEMAS = new HashSet<>(Arrays.asList(
            "information_schema", "pg_catalog", "pg_toast", "sys", "guest", "db_owner", "db_accessadmin",
            "db_securityadmin", "db_ddladmin", "db_backupoperator", "db_datareader", "db_datawriter",
            "db_denydatareader", "db_denydatawriter"));

    /**
     * Indexed by the foreign key rule codes of DatabaseMetaData (importedKeyCascade 0, Restrict 1,
     * SetNull 2, NoAction 3, SetDefault 4), so the order must match them.
     */
    private static final String[] RULES = {"CASCADE", "RESTRICT", "SET NULL", "NO ACTION", "SET DEFAULT"};

    protected final JdbcConnector connector;
    protected final Connection connection;

    public JdbcDialect(JdbcConnector connector) {
        this.connector = connector;
        // Connecting here means driver and connection failures surface from the constructor, that
        // is from JdbcConnector.connect().
        this.connection = connector.getJdbcConnection(null);
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        try {
            // A failure to close is only logged, so close() never throws.
            connection.close();
        } catch (SQLException e) {
            logger.warn("Cannot close connection", e);
        }
    }

    /**
     * The databases (catalogs) of the server. One is readable if this session can switch to it;
     * for the others the state tells why not.
     */
    public List<DatabaseInfo> getDatabases() {
        try {
            // The current catalog is remembered so the session can be put back on it after probing
            // the others.
            String current = connection.getCatalog();
            List<String> names = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getCatalogs()) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_CAT"));
                }
            }
            List<DatabaseInfo> result = new ArrayList<>(names.size());
            for (String name : names) {
                // The current catalog is readable without switching, so it is not probed.
                if (name.equals(current)) {
                    result.add(new DatabaseInfo(name, null, true));
                    continue;
                }
                try {
                    connection.setCatalog(name);
                    // JDBC lets a driver ignore setCatalog silently, so success is judged by
                    // reading the catalog back: a driver that ignores the call leaves the old
                    // name, giving switched false and the explanatory state.
                    boolean switched = name.equals(connection.getCatalog());
                    result.add(new DatabaseInfo(name, switched ? null : "Not accessible through this connection", switched));
                } catch (SQLException e) {
                    result.add(new DatabaseInfo(name, e.getMessage(), false));
                }
            }
            // Restores the starting catalog because later reads on this connection expect it; with
            // no starting catalog nothing is restored.
            if (current != null && !current.equals(connection.getCatalog())) {
                connection.setCatalog(current);
            }
            return result;
        } catch (SQLException e) {
            throw new ConnectionApiException("Cannot read the databases of " + connector.getConnection().getName(), e);
        }
    }

    /**
     * Reads the database named in the options (the connection's current one if none).
     */
    public ModelDataSource getModelDataSource(RevEngineeringOptions options) {
        String database = options.getDatabase();
        // A null resource is allowed in try-with-resources and is not closed, so an extra
        // connection exists only for a named database and is closed even on failure.
        try (Connection db = database == null ? null : connector.getJdbcConnection(database)) {
            Connection c = db == null ? connection : db;
            // Compared ignoring case because servers may report the catalog name in another case;
            // a null catalog skips the check.
            if (database != null && c.getCatalog() != null && !database.equalsIgnoreCase(c.getCatalog())) {
                // e.g. PostgreSQL, whose connections stay in the database of their URL
                throw new ConnectionApiException("Connection " + connector.getConnection().getName()
                        + " cannot switch to database " + database + "; its URL must name it", null);
            }
            DatabaseMetaData md = c.getMetaData();
            // Metadata calls filter by catalog only when the driver uses catalogs in table
            // definitions; null means no catalog filter.
            String catalog = md.supportsCatalogsInTableDefinitions() ? c.getCatalog() : null;

            ModelDataSource model = new ModelDataSource();
            model.setName(database != null ? database : c.getCatalog());
            model.setOptions(options);
            model.setConnection(connector.getConnection());
            model.setLastSynch(new Date());

            // Insertion order keeps the driver's listing order; keys are schema.name, or the bare
            // name when the driver reports no schema.
            Map<String, ModelObject> objects = new LinkedHashMap<>();
            try (ResultSet rs = md.getTables(catalog, null, "%", new String[] {"TABLE", "VIEW"})) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    if (isSystem(schema)) {
                        continue;
                    }
                    boolean view = "VIEW".equals(rs.getString("TABLE_TYPE"));
                    ModelObject object = view ? new View() : new Table();
                    object.setName(name(schema, rs.getString("TABLE_NAME")));
                    object.setModel(model);
                    objects.put(object.getName(), object);
                    if (view) {
                        model.getViews().add((View) object);
                    } else {
                        model.getTables().add((Table) object);
                    }
                }
            }
            // Columns are read after the object map is complete, because readColumns drops columns
            // whose owner is not in it.
            readColumns(md, catalog, objects);
            for (Table table : model.getTables()) {
                readKeys(md, catalog, table);
            }
            Map<String, ModelObject> routines = new LinkedHashMap<>();
            readRoutines(md, catalog, model, routines);
            // The map holds tables as well as views, so any table a server lists in its views also
            // gets a source.
            readSources(c, catalog, objects, "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, VIEW_DEFINITION "
                    + "FROM INFORMATION_SCHEMA.VIEWS");
            readSources(c, catalog, routines, "SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_DEFINITION "
                    + "FROM INFORMATION_SCHEMA.ROUTINES");
            return model;
        } catch (SQLException e) {
            // database is null here when the connection's current database was being read.
            throw new ConnectionApiException("Cannot read database " + database + " of "
                    + connector.getConnection().getName() + ": " + e.getMessage(), e);
        }
    }

    private static boolean isSystem(String schema) {
        // A null schema is never a system one; the checks ignore case, and the prefixes also catch
        // numbered schemas such as pg_temp_3.
        return schema != null && (SYSTEM_SCHEMAS.contains(schema.toLowerCase(Locale.ROOT))
                || schema.toLowerCase(Locale.ROOT).startsWith("pg_temp") || schema.toLowerCase(Locale.ROOT).startsWith("pg_toast"));
    }

    private static String name(String schema, String name) {
        // Example: ("dbo", "Orders") gives "dbo.Orders", (null, "Orders") gives "Orders".
        return schema == null ? name : schema + "." + name;
    }

    private void readColumns(DatabaseMetaData md, String catalog, Map<String, ModelObject> objects) throws SQLException {
        // Each owner gets a TreeMap keyed by ORDINAL_POSITION, so columns end up in position order
        // whatever order the driver returns them; a repeated position replaces the earlier column.
        Map<ModelObject, Map<Integer, Column>> byPosition = new HashMap<>();
        try (ResultSet rs = md.getColumns(catalog, null, "%", "%")) {
            while (rs.next()) {
                // Built with the same name() as the object map, so columns of skipped schemas or
                // other table types find no owner and are dropped.
                ModelObject owner = objects.get(name(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")));
                if (owner == null) {
                    continue;
                }
                Column column = new Column();
                column.setName(rs.getString("COLUMN_NAME"));
                column.setOwner(owner);
                // getInteger keeps SQL NULL sizes as null rather than the 0 that getInt returns.
                setType(column, rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), getInteger(rs, "COLUMN_SIZE"),
                        getInteger(rs, "DECIMAL_DIGITS"));
                // Only columnNoNulls means not nullable; columnNullableUnknown counts as nullable.
                column.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                column.setDefaultValue(rs.getString("COLUMN_DEF"));
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                    column.setExtraDefinition("auto_increment");
                }
                byPosition.computeIfAbsent(owner, k -> new TreeMap<>()).put(rs.getInt("ORDINAL_POSITION"), column);
            }
        }
        for (Map.Entry<ModelObject, Map<Integer, Column>> e : byPosition.entrySet()) {
            // Columns are appended to the owner's existing list.
            e.getKey().getColumns().addAll(e.getValue().values());
        }
    }

    /**
     * Character and binary types get a size, exact numerics precision and scale, others neither.
     */
    private static void setType(Column column, String typeName, int sqlType, Integer size, Integer digits) {
        column.setType(typeName);
        // Example: DECIMAL with size 10 and digits 2 gets precision 10 and scale 2, VARCHAR with
        // size 50 gets size 50, and INTEGER gets neither. Parameters pass through here too, so
        // Parameter is a Column.
        switch (sqlType) {
        case Types.NUMERIC:
        case Types.DECIMAL:
            column.setPrecesion(size);
            column.setScale(digits);
            break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
            column.setSize(size);
            break;
        default:
            break;
        }
    }

    private static Integer getInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        // wasNull must be called right after getInt on the same column to tell SQL NULL from a
        // real 0.
        return rs.wasNull() ? null : value;
    }

    private void readKeys(DatabaseMetaData md, String catalog, Table table) throws SQLException {
        String schema = schemaOf(table.getName());
        // Example: "dbo.Orders" splits at the first dot into schema "dbo" and name "Orders"; a
        // name without a dot has no schema.
        String name = schema == null ? table.getName() : table.getName().substring(schema.length() + 1);

        String primaryKey = null;
        List<String> primaryKeyColumns = new ArrayList<>();
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
            Map<Integer, String> columns = new TreeMap<>();
            while (rs.next()) {
                // PK_NAME is repeated on each key row, so the last one read is kept; KEY_SEQ
                // orders the key columns through the TreeMap.
                primaryKey = rs.getString("PK_NAME");
                columns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            primaryKeyColumns.addAll(columns.values());
        }

        Map<String, Index> indexes = new LinkedHashMap<>();
        // unique false asks for all indexes, not only unique ones; approximate true lets the
        // driver return cached statistics.
        try (ResultSet rs = md.getIndexInfo(catalog, schema, name, false, true)) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                // Statistic rows describe the table rather than an index and have no index name,
                // so both are skipped.
                if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || indexName == null) {
                    continue;
                }
                // The driver returns one row per index column; the first row of an index sets its
                // attributes, and later rows only add columns.
                Index index = indexes.get(indexName);
                if (index == null) {
                    index = new Index();
                    index.setName(indexName);
                    index.setOwner(table);
                    index.setUnique(!rs.getBoolean("NON_UNIQUE"));
                    // An index counts as the primary key only when its name equals the PK_NAME
                    // read above.
                    index.setPrimaryKey(indexName.equals(primaryKey));
                    short type = rs.getShort("TYPE");
                    index.setType(type == DatabaseMetaData.tableIndexClustered ? Index.IndexType.Clustered
                            : type == DatabaseMetaData.tableIndexHashed ? Index.IndexType.Hashed : Index.IndexType.NonClustered);
                    indexes.put(indexName, index);
                }
                // ASC_OR_DESC "D" marks a descending column; "A" and null both count as ascending.
                index.getColumns().add(new Index.IndexColumn(rs.getString("COLUMN_NAME"),
                        !"D".equals(rs.getString("ASC_OR_DESC")), false));
            }
        }
        // For drivers that do not list the primary key among the indexes, a unique index is built
        // from the key columns, all ascending, typed NonClustered.
        if (primaryKey != null && !indexes.containsKey(primaryKey)) {
            Index index = new Index();
            index.setName(primaryKey);
            index.setOwner(table);
            index.setUnique(true);
            index.setPrimaryKey(true);
            index.setType(Index.IndexType.NonClustered);
            for (String columnName : primaryKeyColumns) {
                index.getColumns().add(new Index.IndexColumn(columnName, true, false));
            }
            indexes.put(primaryKey, index);
        }
        table.getIndexes().addAll(indexes.values());

        Map<String, ForeignKey> keys = new LinkedHashMap<>();
        try (ResultSet rs = md.getImportedKeys(catalog, schema, name)) {
            while (rs.next()) {
                // Rows are grouped by FK_NAME, one row per column pair, the first row setting the
                // key's target and rules.
                String keyName = rs.getString("FK_NAME");
                ForeignKey key = keys.get(keyName);
                if (key == null) {
                    key = new ForeignKey();
                    key.setName(keyName);
                    key.setOwner(table);
                    // The target is qualified with name() like the tables, so it matches their
                    // names in the model.
                    key.setTargetTable(name(rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME")));
                    key.setUpdateAction(rule(rs.getShort("UPDATE_RULE")));
                    key.setDeleteAction(rule(rs.getShort("DELETE_RULE")));
                    keys.put(keyName, key);
                }
                key.getColumns().add(new ForeignKey.ColumnMapping(rs.getString("FKCOLUMN_NAME"),
                        rs.getString("PKCOLUMN_NAME")));
            }
        }
        table.getForeignKeys().addAll(keys.values());
    }

    private static String schemaOf(String qualifiedName) {
        int dot = qualifiedName.indexOf('.');
        return dot < 0 ? null : qualifiedName.substring(0, dot);
    }

    private static String rule(short rule) {
        // Codes outside 0 to 4 give a null action.
        return rule >= 0 && rule < RULES.length ? RULES[rule] : null;
    }

    /**
     * Functions come from getFunctions, procedures from getProcedures less those functions (some
     * drivers list functions there too).
     */
    private void readRoutines(DatabaseMetaData md, String catalog, ModelDataSource model,
            Map<String, ModelObject> routines) throws SQLException {
        // Qualified function names, used to skip the same routines when the procedure listing
        // repeats them.
        Set<String> functionKeys = new HashSet<>();
        try (ResultSet rs = md.getFunctions(catalog, null, "%")) {
            while (rs.next()) {
                String schema = rs.getString("FUNCTION_SCHEM");
                if (isSystem(schema)) {
                    continue;
                }
                Function function = new Function();
                // The stored name has any ";n" suffix removed.
                function.setName(name(schema, routineName(rs.getString("FUNCTION_NAME"))));
                function.setModel(model);
                functionKeys.add(function.getName());
                model.getFunctions().add(function);
                routines.put(function.getName(), function);
                // Parameters are requested by the raw function name, and SPECIFIC_NAME then keeps
                // only the rows of this overload.
                readParameters(md.getFunctionColumns(catalog, schema, rs.getString("FUNCTION_NAME"), "%"), function,
                        rs.getString("SPECIFIC_NAME"), false);
            }
        }
        try (ResultSet rs = md.getProcedures(catalog, null, "%")) {
            while (rs.next()) {
                String schema = rs.getString("PROCEDURE_SCHEM");
                String name = name(schema, routineName(rs.getString("PROCEDURE_NAME")));
                // The check uses the stripped name, so "dbo.f;1" in the procedure listing matches
                // function "dbo.f".
                if (isSystem(schema) || functionKeys.contains(name)) {
                    continue;
                }
                Procedure procedure = new Procedure();
                procedure.setName(name);
                procedure.setModel(model);
                model.getProcedures().add(procedure);
                routines.put(name, procedure);
                readParameters(md.getProcedureColumns(catalog, schema, rs.getString("PROCEDURE_NAME"), "%"), procedure,
                        rs.getString("SPECIFIC_NAME"), true);
            }
        }
    }

    /**
     * SQL Server numbers procedures as name;1.
     */
    private static String routineName(String name) {
        int i = name.lastIndexOf(';');
        // Example: "usp_Load;1" gives "usp_Load"; a name without ';' is returned unchanged.
        return i < 0 ? name : name.substring(0, i);
    }

    private void readParameters(ResultSet columns, ModelObject owner, String specificName, boolean procedure)
            throws SQLException {
        // Taking ownership of the passed result set here ensures it is closed even if reading a
        // row fails.
        try (ResultSet rs = columns) {
            while (rs.next()) {
                // A lookup by name returns the parameters of every overload; rows of another
                // SPECIFIC_NAME are skipped, and a null specific name keeps all rows.
                if (specificName != null && !specificName.equals(rs.getString("SPECIFIC_NAME"))) {
                    continue;
                }
                int kind = rs.getInt("COLUMN_TYPE");
                Parameter.ParamType type;
                // Procedure and function constants differ: 4 is procedureColumnOut but
                // functionReturn, and 3 is functionColumnOut but procedureColumnResult, so the
                // flag picks the right set. Result-set columns and unknown kinds fall through to
                // the final skip.
                if (kind == (procedure ? DatabaseMetaData.procedureColumnIn : DatabaseMetaData.functionColumnIn)) {
                    type = Parameter.ParamType.IN;
                } else if (kind == (procedure ? DatabaseMetaData.procedureColumnInOut : DatabaseMetaData.functionColumnInOut)) {
                    type = Parameter.ParamType.IN_OUT;
                } else if (kind == (procedure ? DatabaseMetaData.procedureColumnOut : DatabaseMetaData.functionColumnOut)) {
                    type = Parameter.ParamType.OUT;
                } else if (kind == (procedure ? DatabaseMetaData.procedureColumnReturn : DatabaseMetaData.functionReturn)
                        && !"void".equalsIgnoreCase(rs.getString("TYPE_NAME"))) {
                    // the return value is listed as an OUT parameter
                    type = Parameter.ParamType.OUT;
                } else {
                    continue;
                }
                Parameter parameter = new Parameter();
                String name = rs.getString("COLUMN_NAME");
                // Return values usually come without a name, so a missing or empty name becomes
                // RETURN_VALUE.
                parameter.setName(name == null || name.isEmpty() ? "RETURN_VALUE" : name);
                parameter.setOwner(owner);
                parameter.setParamType(type);
                // Routine metadata reports NUMERIC and DECIMAL sizes in PRECISION and other sizes
                // in LENGTH; setType then stores the value as precision or size for the same
                // types.
                setType(parameter, rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"),
                        getInteger(rs, rs.getInt("DATA_TYPE") == Types.NUMERIC || rs.getInt("DATA_TYPE") == Types.DECIMAL
                                ? "PRECISION" : "LENGTH"), getInteger(rs, "SCALE"));
                // procedureNoNulls and functionNoNulls are both 0, so one constant serves both
                // kinds.
                parameter.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.procedureNoNulls);
                owner.getParameters().add(parameter);
            }
        }
    }

    /**
     * Sets the source of the objects found by the query (catalog, schema, name, definition). For
     * servers without schemas the catalog stands in for it. A server without the view reads no
     * sources.
     */
    private void readSources(Connection c, String catalog, Map<String, ? extends ModelObject> objects, String sql) {
        // A server without the queried view throws here; that is logged at debug, and sources
        // already set before a failure stay set.
        try (Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                String schema = rs.getString(2);
                ModelObject object = objects.get(name(schema, rs.getString(3)));
                // Example: catalog "shop" and a row with schema "shop" and name "v_orders":
                // "shop.v_orders" is not in the map, so the bare "v_orders" is tried.
                if (object == null && catalog != null && catalog.equals(schema)) {
                    object = objects.get(rs.getString(3));
                }
                // A null definition leaves the object's source as it was.
                if (object != null && rs.getString(4) != null) {
                    object.setSource(rs.getString(4));
                }
            }
        } catch (SQLException e) {
            logger.debug("No object sources: {}", e.getMessage());
        }
    }
}
