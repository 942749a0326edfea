/*
 * Reads driver definitions from drivers.ini in the data directory into DriverInfo objects keyed by
 * driver id, marks which ones have loadable classes, and builds connectors for DatabaseConnection
 * objects. One lazily created instance holds the current map. loadConnectors rereads the file only
 * when at least 3 seconds have passed since the last check and the file's modification time has
 * changed; it then swaps in a whole new map, and activateDrivers sets each entry's loaded flag.
 * getDriverInfo and getDriverInfoList run that refresh before they read the map, and
 * getJdbcConnection and getDialect both go through getConnector, which builds the configured
 * connector class by reflection.
 */
package com.sydeto.dbmaster.connection;

import com.sydeto.dbmaster.connection.DriverInfo.ConnectorProperty;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.util.DataDirHelper;
import com.sydeto.util.SharedLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionProvider {
    /**
     * Minimum gap between checks of the file's modification time; any call within 3000 ms of the
     * last check keeps the current map.
     */
    private static final int DRIVERS_CONFIG_RELOAD_DELAY_MS = 3000; // 3 sec
    private static ConnectionProvider instance;

    private final Logger logger = LoggerFactory.getLogger(ConnectionProvider.class);
    private final File driversConfigPath = new File(DataDirHelper.getDataDir() + "drivers.ini");

    /**
     * Never edited in place: loadConnectors builds a new map and assigns it here, so readers see
     * either the old map or the new one whole.
     */
    private volatile Map<String, DriverInfo> connectors = new HashMap<String, DriverInfo>();
    /**
     * Time of the last check; it stays 0 until the first check, so the first call always passes
     * the throttle.
     */
    private volatile long lastUpdate;
    /**
     * File modification time seen at the last successful parse, compared against the file on each
     * check that passes the throttle.
     */
    private volatile long fileUpdate;

    /**
     * Rejects disabled connections, then looks up the DriverInfo for the connection's driver id,
     * which may refresh the configuration first. It then calls the connector class's public
     * (DriverInfo, DatabaseConnection) constructor. A missing class or constructor, or an
     * exception thrown by the constructor, is wrapped in ConnectionApiException.
     */
    private static Connector getConnector(DatabaseConnection databaseConnection){
        if (databaseConnection.isDisabled()) {
            throw new IllegalArgumentApiException("DatabaseConnection "+databaseConnection.getName()+" is disabled");
        }
        DriverInfo connectorInfo = get().getDriverInfo(databaseConnection.getDriver());
        if (connectorInfo == null) {
            throw new IllegalArgumentException("Unknown driver "+databaseConnection.getDriver());
        }
        try {
            Class<?> clazz = Class.forName(connectorInfo.getConnectorClass());
            Constructor<?> constructor = clazz.getConstructor(DriverInfo.class, DatabaseConnection.class);
            return (Connector) constructor.newInstance(connectorInfo,databaseConnection);
        } catch (Exception e) {
            throw new ConnectionApiException("Cannot load connector", e);
        }

    }

    /**
     * Synchronized so that only one instance is ever created; the constructor has already loaded
     * and activated the drivers before the instance is returned.
     */
    public static synchronized ConnectionProvider get() {
        if (instance == null) {
            instance = new ConnectionProvider();
        }
        return instance;
    }

    private ConnectionProvider() {
        loadConnectors();
        activateDrivers();
    }

    /**
     * Returns true only when the file was parsed and a new map was published; callers use that
     * result to decide whether to rerun activateDrivers.
     */
    private boolean loadConnectors() {
        if (System.currentTimeMillis() - lastUpdate < DRIVERS_CONFIG_RELOAD_DELAY_MS) {
            return false;
        }
        // A missing file reports lastModified 0, which equals the initial fileUpdate, so the map
        // stays empty without any read attempt and only the throttle timer is renewed.
        if (fileUpdate == driversConfigPath.lastModified() ) {
            lastUpdate = System.currentTimeMillis();
            return false;
        }
        // Serializes reparsing; the two checks above run outside this lock, so callers that pass
        // them together each reparse the file in turn.
        synchronized (driversConfigPath) {
            Properties properties = new Properties();
            InputStream fis = null;
            try {
                fis = FileUtils.openInputStream(driversConfigPath);
                properties.load(fis);
            } catch (IOException e1) {
                logger.error("",e1);
                // The timestamps are left untouched here, so the next call tries to read the file
                // again without waiting for the throttle.
                return false;
            } finally {
                IOUtils.closeQuietly(fis);
            }
            
            lastUpdate = System.currentTimeMillis();
            fileUpdate = driversConfigPath.lastModified();
    
            // Groups keys of the form driver.<id>.<rest> by id; for example
            // driver.pg.name=Postgres gives map["pg"]["name"]="Postgres". Keys without the prefix,
            // or without a dot after the id, are skipped.
            Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
            for (Entry<Object, Object> e : properties.entrySet()) {
                String key = (String) e.getKey();
                String value = (String) e.getValue();
                if (!key.startsWith("driver.")) continue;
                key = key.substring("driver.".length());
                int i = key.indexOf('.');
                if (i < 0) continue;
                String db = key.substring(0, i);
                Map<String, String> innerMap = map.get(db);
                if (innerMap == null) {
                    map.put(db, innerMap = new LinkedHashMap<String, String>());
                }
                innerMap.put(key.substring(i+1), value);
            }
    
            // A local map that shadows the field; it is filled completely before it replaces the
            // field.
            Map<String, DriverInfo> connectors = new HashMap<String, DriverInfo>(map.size());
            for (Entry<String, Map<String, String>> e : map.entrySet()) {
                String id = e.getKey();
                DriverInfo driver = new DriverInfo();
                driver.setId(id);
                // Every driver is enabled by default; an enabled entry turns it off unless its
                // value is "true", matched case-insensitively.
                driver.setEnabled(true);
                Map<String, String> propertyMap = e.getValue();
                List<ConnectorProperty> propertyList = new ArrayList<ConnectorProperty>();
    
                for (Entry<String, String> e2 : propertyMap.entrySet()) {
                    String key = e2.getKey();
                    String value = e2.getValue();
    
                    if ("name".equals(key)) { 
                        driver.setName(value);
                    } else if ("enabled".equals(key)) {
                        driver.setEnabled(Boolean.parseBoolean(value));
                        if (!driver.isEnabled()) {
                            logger.trace("Driver {} is disabled", id);
                        }
                    } else if ("connector_class".equals(key)) {
                        driver.setConnectorClass(value);
                    } else if ("classpath".equals(key)) {
                        driver.setConnectorClassPath(value);
                    } else if ("driver_class".equals(key)) {
                        driver.setJdbcDriverClass(value);
                    } else if ("databaseNameProperty".equals(key)) {
                        driver.setDatabaseNameProperty(value);
                    } else if ("url_format".equals(key)) {
                        driver.setUrlFormat(value);
                    } else if ("installation_tip".equals(key)) {
                        driver.setInstallationTip(value);
                    } else if (key.endsWith(".key")) {
                        String propertyId = key.substring(0, key.length() - ".key".length());
                        String propertyKey = value;
                        String propertyValue = propertyMap.get(propertyId + ".value");
                        String propertyDescription = propertyMap.get(propertyId + ".description");
                        ConnectorProperty pi = new ConnectorProperty();
                        pi.setKey(propertyKey);
                        pi.setValue(propertyValue);
                        pi.setDescription(propertyDescription);
                        propertyList.add(pi);
                    }
                }
    
                // set default connector
                if (driver.getConnectorClass()==null) {
                    driver.setConnectorClass(JdbcConnector.class.getCanonicalName());
                }
    
                // Entries without a name are dropped, and so are JDBC-type connectors without
                // driver_class. The check may load the connector class through isJdbcConnector.
                if (driver.getName() == null || (isJdbcConnector(driver.getConnectorClass()) && driver.getJdbcDriverClass()==null) ) {
                    logger.warn("Driver entry has invalid format for {}", id);
                    continue;
                }
                
                // An empty or absent installation_tip is replaced with a generic message that
                // points to config/drivers.ini.
                if (StringUtils.isEmpty(driver.getInstallationTip())){
                    driver.setInstallationTip("Connector is enabled, but jdbc driver is not installed. "
                            + "Connectors can be configured in file config"+File.separator+"drivers.ini "
                            + "See <a target=\"_blank\" href=\"http://docs.example/documentation/supported-databases\">supported databases</a> for more details."); 
                }
                
                
                // Properties are sorted by key, ignoring case, so their order does not depend on
                // the order in which the properties file was read.
                Collections.sort(propertyList, new Comparator<ConnectorProperty>() {
                    @Override
                    public int compare(ConnectorProperty o1, ConnectorProperty o2) {
                        return String.CASE_INSENSITIVE_ORDER.compare(o1.getKey(), o2.getKey());
                    }
                });
                driver.setProperties(propertyList.toArray(new ConnectorProperty[0]));
                connectors.put(id, driver);
            }
             
            // Publishes the new map in one assignment; activateDrivers must run afterwards to set
            // the loaded flags on the new DriverInfo objects.
            this.connectors = connectors;
            return true;
        }
    }

    /**
     * Name-based check used while parsing: the two built-in names match directly; any other class
     * is loaded and tested as a subtype of JdbcConnector. A class that can't be found counts as
     * non-JDBC, so its entry needs no driver_class.
     */
    private boolean isJdbcConnector(String connectorClass) {
        if (JdbcConnector.class.getCanonicalName().equals(connectorClass)
         || OdbcConnector.class.getCanonicalName().equals(connectorClass)) {
            return true;
        }
        ClassLoader cl = ConnectionProvider.class.getClassLoader();
        try {
            return JdbcConnector.class.isAssignableFrom(cl.loadClass(connectorClass));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Class-based form of the same test, used by activateDrivers once the connector class is
     * loaded.
     */
    private boolean isJdbcConnector(Class<? extends Connector> clazz) {
        if (clazz == JdbcConnector.class || clazz == OdbcConnector.class) {
            return true;
        }
        return JdbcConnector.class.isAssignableFrom(clazz);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Connector> loadConnectorClass(String connectorClass) throws ClassNotFoundException
    {
        // The built-in connectors resolve to class literals without going through the class
        // loader; every other name is loaded through this class's loader.
        if (JdbcConnector.class.getCanonicalName().equals(connectorClass)) {
            return JdbcConnector.class;
        }
        if (OdbcConnector.class.getCanonicalName().equals(connectorClass)) {
            return OdbcConnector.class;
        }
        if (LdapConnector.class.getCanonicalName().equals(connectorClass)) {
            return LdapConnector.class;
        }

        ClassLoader cl = ConnectionProvider.class.getClassLoader();
        return (Class<? extends Connector>) cl.loadClass(connectorClass);
    }

    /**
     * Updates the loaded flag of every DriverInfo in the current map in place. A JDBC-type entry
     * is loaded only when both its connector class and its JDBC driver class can be found; other
     * connectors need only their connector class.
     */
    private synchronized void activateDrivers() {
        ClassLoader cl = ConnectionProvider.class.getClassLoader();
        for (DriverInfo ci : connectors.values()) {
            Class<? extends Connector> connectorClazz = null;
            try {
                connectorClazz = loadConnectorClass(ci.getConnectorClass());
                if (isJdbcConnector(connectorClazz)) {
                    try {
                        // ClassLoader.loadClass only checks that the class can be found; it does
                        // not run its static initializer.
                        cl.loadClass(ci.getJdbcDriverClass());
                        ci.setLoaded(true);
                        logger.debug("Driver class {} is found for {}", ci.getJdbcDriverClass(), ci.getName());
                    } catch (ClassNotFoundException e) {
                        ci.setLoaded(false);
                        logger.debug("Driver class {} is not found for {}", ci.getJdbcDriverClass(), ci.getName());
                    }
                } else {
                    ci.setLoaded(true);
                }
            } catch (ClassNotFoundException e) {
                ci.setLoaded(false);
                logger.debug("Connector class {} is not found for {}", ci.getConnectorClass(), ci.getName());
            }
        }
    }

    public List<DriverInfo> getDriverInfoList() {
        // Activation reruns when the file was reparsed or when SharedLibraryLoader reports true,
        // so newly added libraries can change loaded flags. Because of short-circuiting,
        // loadLibraries is not called when a reparse happened. The caller gets its own list.
        if (loadConnectors() || SharedLibraryLoader.get().loadLibraries()) {
            activateDrivers();
        }
        return new ArrayList<DriverInfo>(connectors.values());
    }

    public DriverInfo getDriverInfo(String id) {
        // Same refresh as getDriverInfoList, then a single lookup; an unknown id returns null.
        if (loadConnectors() || SharedLibraryLoader.get().loadLibraries()) {
            activateDrivers();
        }
        return connectors.get(id);
    }

    /**
     * database is passed through to the connector and may be null, as the one-argument form shows.
     * Any connector that is not a JdbcConnector is rejected with NonJdbcConnectionApiException.
     */
    public java.sql.Connection getJdbcConnection(DatabaseConnection databaseConnection, String database){
        Connector connector = getConnector(databaseConnection);
        if (!(connector instanceof JdbcConnector)){
            throw new NonJdbcConnectionApiException("JDBC connection is required");
        }
        JdbcConnector jdbcConnector = (JdbcConnector)connector;
        return jdbcConnector.getJdbcConnection(database);
    }
    
    public java.sql.Connection getJdbcConnection(DatabaseConnection databaseConnection) {
        return getJdbcConnection(databaseConnection, null);
    }

    /**
     * The result of connect() is cast to the caller's T without a check, so a mismatch shows up as
     * a ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends Dialect> T getDialect(DatabaseConnection databaseConnection){
        return (T) getConnector(databaseConnection).connect();
    }

}
