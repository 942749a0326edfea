/*
 * Requires live PostgreSQL and MariaDB servers. For each server, check builds a driver and
 * connection from system properties with defaults, then runs that server's DDL, which drops and
 * recreates a small rev_* schema. It then reverse engineers the database through JdbcDialect and
 * asserts on the model's tables, columns, keys, indexes, view and routines. prefix is the
 * qualifier the model puts on object names on that server.
 */
package com.sydeto.dbmaster.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.DatabaseInfo;
import com.sydeto.dbmaster.model.ForeignKey;
import com.sydeto.dbmaster.model.Index;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Parameter;
import com.sydeto.dbmaster.model.RevEngineeringOptions;
import com.sydeto.service.connection.model.DatabaseConnection;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Reverse engineering of a small schema on the PostgreSQL and MariaDB servers that
 * .ci/databases.sh sets up (system properties pg.* and maria.* override url, database, user and
 * password).
 */
public class JdbcDialectTest {

    /**
     * The view is dropped before the tables, and rev_order before rev_customer, because each
     * depends on the next. The function and procedure use CREATE OR REPLACE, so they need no drop.
     */
    private static final String[] PG_SCHEMA = {
        "DROP VIEW IF EXISTS rev_customer_view",
        "DROP TABLE IF EXISTS rev_order",
        "DROP TABLE IF EXISTS rev_customer",
        "CREATE TABLE rev_customer (id INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL, balance NUMERIC(10,2) DEFAULT 0)",
        "CREATE TABLE rev_order (id INTEGER PRIMARY KEY, customer_id INTEGER REFERENCES rev_customer(id) ON DELETE CASCADE,"
                + " note VARCHAR(100))",
        "CREATE INDEX rev_order_note ON rev_order (note DESC)",
        "CREATE VIEW rev_customer_view AS SELECT id, name FROM rev_customer",
        "CREATE OR REPLACE FUNCTION rev_add(a INTEGER, b INTEGER) RETURNS INTEGER AS 'SELECT a + b' LANGUAGE SQL",
        "CREATE OR REPLACE PROCEDURE rev_touch(p_id INTEGER) LANGUAGE SQL AS 'UPDATE rev_order SET note = note WHERE id = p_id'"
    };

    /**
     * Here the function and procedure are dropped explicitly and created with plain CREATE. The
     * foreign key is a named constraint rather than an inline REFERENCES.
     */
    private static final String[] MARIA_SCHEMA = {
        "DROP VIEW IF EXISTS rev_customer_view",
        "DROP TABLE IF EXISTS rev_order",
        "DROP TABLE IF EXISTS rev_customer",
        "DROP FUNCTION IF EXISTS rev_add",
        "DROP PROCEDURE IF EXISTS rev_touch",
        "CREATE TABLE rev_customer (id INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL, balance NUMERIC(10,2) DEFAULT 0)",
        "CREATE TABLE rev_order (id INTEGER PRIMARY KEY, customer_id INTEGER, note VARCHAR(100),"
                + " CONSTRAINT rev_order_customer FOREIGN KEY (customer_id) REFERENCES rev_customer(id) ON DELETE CASCADE)",
        "CREATE INDEX rev_order_note ON rev_order (note DESC)",
        "CREATE VIEW rev_customer_view AS SELECT id, name FROM rev_customer",
        "CREATE FUNCTION rev_add(a INTEGER, b INTEGER) RETURNS INTEGER DETERMINISTIC RETURN a + b",
        "CREATE PROCEDURE rev_touch(IN p_id INTEGER) UPDATE rev_order SET note = note WHERE id = p_id"
    };

    @Test
    public void postgresql() throws Exception {
        // PostgreSQL names in the model carry the schema, so "public." is prepended to table, view
        // and routine names. Index names take no prefix.
        check("pg", "jdbc:postgresql://localhost:5432/dbm_test", "org.postgresql.Driver", PG_SCHEMA, "public.");
    }

    @Test
    public void mariadb() throws Exception {
        // An empty prefix: MariaDB object names are expected unqualified.
        check("maria", "jdbc:mariadb://localhost:3306/dbm_test", "org.mariadb.jdbc.Driver", MARIA_SCHEMA, "");
    }

    private void check(String server, String defaultUrl, String driverClass, String[] schema, String prefix) throws Exception {
        DriverInfo driver = new DriverInfo();
        driver.setId(server);
        driver.setName(server);
        driver.setJdbcDriverClass(driverClass);
        DatabaseConnection connection = new DatabaseConnection();
        connection.setName(server);
        // For example, -Dpg.url=... replaces the default URL. The user, password and database
        // properties follow the same server-dot-name pattern.
        connection.setUrl(System.getProperty(server + ".url", defaultUrl));
        connection.setUsername(System.getProperty(server + ".user", "dbm_test"));
        connection.setPassword(System.getProperty(server + ".password", "dbm_test"));
        JdbcConnector connector = new JdbcConnector(driver, connection);
        // Try-with-resources closes the setup connection before reverse engineering starts. The
        // DDL statements run strictly in array order.
        try (Connection c = connector.getJdbcConnection(null); Statement statement = c.createStatement()) {
            for (String sql : schema) {
                statement.execute(sql);
            }
        }

        String database = System.getProperty(server + ".database", "dbm_test");
        ModelDataSource model;
        try (JdbcDialect dialect = (JdbcDialect) connector.connect()) {
            List<DatabaseInfo> databases = dialect.getDatabases();
            // The test database must be listed and marked readable before the model is fetched
            // from it.
            assertTrue(databases.stream().anyMatch(d -> d.getName().equals(database) && d.isReadable()));
            RevEngineeringOptions options = new RevEngineeringOptions();
            options.setDatabase(database);
            model = dialect.getModelDataSource(options);
        }
        assertEquals(connection, model.getConnection());

        ModelObject customer = find(model.getTables(), prefix + "rev_customer");
        assertEquals(model, customer.getModel());
        // The column order must match the order in CREATE TABLE.
        assertEquals("id,name,balance", customer.getColumns().stream().map(Column::getName).collect(Collectors.joining(",")));
        Column name = customer.getColumns().get(1);
        assertEquals(Integer.valueOf(40), name.getSize());
        assertFalse(name.isNullable());
        assertEquals(customer, name.getOwner());
        Column balance = customer.getColumns().get(2);
        // NUMERIC(10,2) must come back as precision 10 and scale 2.
        assertEquals(Integer.valueOf(10), balance.getPrecesion());
        assertEquals(Integer.valueOf(2), balance.getScale());
        assertTrue(balance.isNullable());
        // Only requires the default's text to contain "0", so any server rendering that includes
        // it passes.
        assertTrue(balance.getDefaultValue().contains("0"));
        Index primaryKey = customer.getIndexes().stream().filter(Index::isPrimaryKey).findFirst().get();
        assertEquals("id", primaryKey.getColumns().get(0).getColumnName());

        ModelObject order = find(model.getTables(), prefix + "rev_order");
        ForeignKey key = order.getForeignKeys().get(0);
        assertEquals(prefix + "rev_customer", key.getTargetTable());
        // ON DELETE CASCADE must be reported as the text "CASCADE".
        assertEquals("CASCADE", key.getDeleteAction());
        assertEquals("customer_id", key.getColumns().get(0).getSourceColumnName());
        assertEquals("id", key.getColumns().get(0).getTargetColumnName());
        Index note = find(order.getIndexes(), "rev_order_note");
        assertFalse(note.isUnique());
        // The DESC in CREATE INDEX must appear as isAsc false on the index's only column.
        assertFalse(note.getColumns().get(0).isAsc());

        ModelObject view = find(model.getViews(), prefix + "rev_customer_view");
        assertEquals(2, view.getColumns().size());
        assertTrue(view.getSource().toLowerCase().contains("rev_customer"));

        ModelObject function = find(model.getFunctions(), prefix + "rev_add");
        // Exactly one function whose name ends with rev_add may appear.
        assertEquals(1, model.getFunctions().stream().filter(f -> f.getName().endsWith("rev_add")).count());
        List<Parameter> parameters = function.getParameters();
        assertTrue(parameters.stream().anyMatch(p -> "a".equals(p.getName()) && p.getParamType() == Parameter.ParamType.IN));
        // The function's return value must show up as a parameter of type OUT.
        assertTrue(parameters.stream().anyMatch(p -> p.getParamType() == Parameter.ParamType.OUT));
        ModelObject procedure = find(model.getProcedures(), prefix + "rev_touch");
        assertEquals("p_id", procedure.getParameters().get(0).getName());
        // rev_add must not also appear as a procedure.
        assertNull(find(model.getProcedures(), prefix + "rev_add"));
    }

    /**
     * Returns the first element with exactly this name, or null. Anything that is not a
     * ModelObject is cast to Index, so lists of other types throw ClassCastException. A null
     * result used by the next assertion fails the test with a NullPointerException.
     */
    private static <T> T find(List<T> objects, String name) {
        for (T object : objects) {
            String objectName = object instanceof ModelObject ? ((ModelObject) object).getName() : ((Index) object).getName();
            if (objectName.equals(name)) {
                return object;
            }
        }
        return null;
    }
}
