/*
 * Listens for table update events and, for tables on a connection whose driver is "sqlserver",
 * writes their "ep:"-prefixed custom properties to the database. The writing goes through a
 * saveExtendedProperties method that is looked up by reflection on the connection's dialect.
 */
package com.sydeto.dbmaster.database.impl;

import com.sydeto.dbmaster.connection.ConnectionProvider;
import com.sydeto.dbmaster.connection.JdbcDialect;
import com.sydeto.dbmaster.model.DatabaseObject;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.service.connection.model.DatabaseConnection;

import io.dbmaster.event.Event;
import io.dbmaster.event.EventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SqlServerExtendedPropertiesUpdater implements EventListener {

    /**
     * Returns true at the first custom property key starting with "ep:", and false when the object
     * has no custom properties or no such key.
     */
    private boolean hasExtendedProperties(ModelObject object) {
        if (!object.hasCustomProperties()) {
            return false;
        }
        for( String e : object.getCustomMap().keySet() ) {
            if (e.startsWith("ep:")) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onEvent(Event event) {
        Object data = event.getData();
        String type = event.getType();

        // Other event types are ignored. For "update-Table" the event data is expected to be a
        // Table.
        if ("update-Table".equals(type)) {
            Table table = (Table) data;
            if (hasExtendedProperties(table)) {
                DatabaseConnection connection = table.getModel().getConnection();
                if ("sqlserver".equals(connection.getDriver())) {
                    // The dialect is opened inside try-with-resources, so it is closed after the
                    // call or on an exception.
                    try (JdbcDialect dialect = (JdbcDialect) ConnectionProvider.get().getDialect(connection)) {
                        // The method is found by name and DatabaseObject parameter type, so a
                        // dialect class without it ends in NoSuchMethodException wrapped in a
                        // RuntimeException.
                        Method method = dialect.getClass().getMethod("saveExtendedProperties", DatabaseObject.class);
                        method.setAccessible(true);
                        method.invoke(dialect, data);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException(e);
                    } catch (SecurityException e) {
                        throw new RuntimeException(e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        // Wraps the dialect's own exception rather than the reflective wrapper, so
                        // callers see the real failure.
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }

}
