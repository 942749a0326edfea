/*
 * Builds a JNDI environment from a stored connection and opens an LDAP directory context with it,
 * wrapped in a dialect whose close releases the context. connect fills the environment in a fixed
 * order: context factory and provider URL, then simple-bind credentials when a user name is given,
 * then the connection's properties. Naming failures on connect and on close are rethrown as
 * ConnectionApiException with the original as cause.
 */
package com.sydeto.dbmaster.connection;

import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.connection.model.DatabaseConnection.PropertyInfo;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Connects to an LDAP directory: the connection URL is the provider URL (ldap://host:port/base),
 * user and password bind simply, and the connection properties go to the JNDI environment.
 */
public class LdapConnector extends Connector {

    /**
     * An open directory context.
     */
    public static class LdapDialect extends Dialect {
        private final DirContext context;

        public LdapDialect(DirContext context) {
            this.context = context;
        }

        public DirContext getContext() {
            return context;
        }

        @Override
        public void close() {
            try {
                context.close();
            } catch (NamingException e) {
                throw new ConnectionApiException("Cannot close LDAP context", e);
            }
        }
    }

    public LdapConnector(DriverInfo driverInfo, DatabaseConnection connection) {
        super(driverInfo, connection);
    }

    @Override
    public Dialect connect() {
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, connection.getUrl());
        // A null or empty user name leaves out all three security entries, so the context is
        // opened without a bind identity; a null password is sent as an empty string.
        if (connection.getUsername() != null && !connection.getUsername().isEmpty()) {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, connection.getUsername());
            environment.put(Context.SECURITY_CREDENTIALS, connection.getPassword() == null ? "" : connection.getPassword());
        }
        // Properties are put last, so one whose key matches an entry above, such as
        // java.naming.provider.url, replaces that entry; pairs with a null key or value are
        // skipped.
        if (connection.getProperties() != null) {
            for (PropertyInfo p : connection.getProperties()) {
                if (p.getKey() != null && p.getValue() != null) {
                    environment.put(p.getKey(), p.getValue());
                }
            }
        }
        try {
            // Creating the InitialDirContext opens the connection, so an unreachable host or a
            // rejected bind surfaces here rather than on later use.
            return new LdapDialect(new InitialDirContext(environment));
        } catch (NamingException e) {
            throw new ConnectionApiException("Cannot connect to " + connection.getName(), e);
        }
    }
}
