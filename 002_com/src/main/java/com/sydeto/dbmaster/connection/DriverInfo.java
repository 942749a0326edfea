package com.sydeto.dbmaster.connection;

/**
 * One driver entry of drivers.ini: the connector and JDBC driver classes, the URL format shown to
 * users and the default connection properties. loaded tells whether those classes are present.
 */
public class DriverInfo {

    /**
     * A connection property offered for the driver, with its default value.
     */
    public static class ConnectorProperty {
        private String key;
        private String value;
        private String description;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    private String id;
    private String name;
    private boolean enabled;
    private boolean loaded;
    private String connectorClass;
    private String connectorClassPath;
    private String jdbcDriverClass;
    private String databaseNameProperty;
    private String urlFormat;
    private String installationTip;
    private ConnectorProperty[] properties = new ConnectorProperty[0];

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getConnectorClass() {
        return connectorClass;
    }

    public void setConnectorClass(String connectorClass) {
        this.connectorClass = connectorClass;
    }

    public String getConnectorClassPath() {
        return connectorClassPath;
    }

    public void setConnectorClassPath(String connectorClassPath) {
        this.connectorClassPath = connectorClassPath;
    }

    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    public void setJdbcDriverClass(String jdbcDriverClass) {
        this.jdbcDriverClass = jdbcDriverClass;
    }

    /**
     * The connection property that selects the database, for drivers that take it as a property
     * rather than in the URL; null if none.
     */
    public String getDatabaseNameProperty() {
        return databaseNameProperty;
    }

    public void setDatabaseNameProperty(String databaseNameProperty) {
        this.databaseNameProperty = databaseNameProperty;
    }

    public String getUrlFormat() {
        return urlFormat;
    }

    public void setUrlFormat(String urlFormat) {
        this.urlFormat = urlFormat;
    }

    public String getInstallationTip() {
        return installationTip;
    }

    public void setInstallationTip(String installationTip) {
        this.installationTip = installationTip;
    }

    public ConnectorProperty[] getProperties() {
        return properties;
    }

    public void setProperties(ConnectorProperty[] properties) {
        this.properties = properties;
    }
}
