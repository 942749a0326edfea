package com.sydeto.persistence.update;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * A fresh in-memory database per test with a patch_log table, into which test patches write their
 * names.
 */
public class PatchLog extends ExternalResource {
    private static int dbCount;

    private String url;
    private Map<Object, Object> jpa;

    @Override
    protected void before() throws SQLException {
        url = "jdbc:hsqldb:mem:patchlog" + (dbCount++);
        jpa = Collections.<Object, Object>singletonMap("javax.persistence.jdbc.url", url);
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("create table patch_log(n int identity primary key, name varchar(64))");
        }
    }

    /** The JPA properties that point at this database. */
    public Map<Object, Object> jpa() {
        return jpa;
    }

    /** The names the patches logged, in the order they ran. */
    public List<String> applied() throws SQLException {
        List<String> names = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "sa", "");
                ResultSet rs = c.createStatement().executeQuery("select name from patch_log order by n")) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }
}
