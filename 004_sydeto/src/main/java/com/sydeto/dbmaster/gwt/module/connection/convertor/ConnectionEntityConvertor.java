/*
 * Maps connections between the server's DatabaseConnection and the client's UIConnectionInfo in
 * both directions. toClient copies the base entity fields through BaseCustomEntityConvertor, then
 * the plain fields. It replaces any stored password with PASSWORD_EXIST and builds a sorted
 * property list merged from the connection's own values and its driver's defaults. toServer copies
 * the other way and keeps the stored password when the placeholder comes back unchanged.
 * Subclasses change the output by overriding toClient or copyConnectionProperties.
 */
package com.sydeto.dbmaster.gwt.module.connection.convertor;

import com.sydeto.dbmaster.connection.ConnectionProvider;
import com.sydeto.dbmaster.connection.DriverInfo;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.extjs.gxt.ui.client.data.BaseModelData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionEntityConvertor extends AbstractListEntityConvertor<UIConnectionInfo, DatabaseConnection, Object> {
    public static final ConnectionEntityConvertor INSTANCE = new ConnectionEntityConvertor();

    protected ConnectionEntityConvertor() {
    }

    @Override
    public UIConnectionInfo toClient(UIConnectionInfo client, DatabaseConnection server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        client.setName(server.getName());
        client.setDriver(server.getDriver());
        client.setUrl(server.getUrl());
        client.setUsername(server.getUsername());
        client.setDisabled(server.isDisabled());
        String password = server.getPassword();
        // A null or empty server password leaves the client's password field as it was.
        if (password != null && !password.isEmpty()) {
            client.setPassword(UIConnectionInfo.PASSWORD_EXIST);
        }
        copyConnectionProperties(server, client);
        return client;
    }

    /**
     * Connection values win over driver defaults. For example, if the connection stores timeout=30
     * and the driver defines timeout and ssl, the list holds timeout=30 with the driver's
     * description, plus ssl with the driver's default value, sorted by key ignoring case.
     */
    protected void copyConnectionProperties(DatabaseConnection server, UIConnectionInfo client) {
        // Properties
        Map<String,BaseModelData> exist = new HashMap<String, BaseModelData>();
        List<BaseModelData> properties = new ArrayList<BaseModelData>();
        if (server.getProperties()!=null) {
            for(DatabaseConnection.PropertyInfo b : server.getProperties()) {
                BaseModelData clientProperty = toClientProperty(b.getKey(), b.getValue(),b.getDescription());
                properties.add(clientProperty);
                exist.put(b.getKey(),clientProperty);
            }
        }
        // When no driver info is found for the driver name, only the connection's own properties
        // are listed.
        DriverInfo ci = ConnectionProvider.get().getDriverInfo(server.getDriver());
        if (ci!=null && ci.getProperties() != null) {
            for(DriverInfo.ConnectorProperty cp : ci.getProperties()) {
                // Matching is by exact key, so two keys that differ only in case both end up in
                // the list.
                BaseModelData clientProperty = exist.get(cp.getKey());
                if (clientProperty==null) {
                    properties.add(toClientProperty(cp.getKey(), cp.getValue(),cp.getDescription()));
                }
                else {
                    clientProperty.set(UIConnectionInfo.PROPERTIES_DESCRIPTION, cp.getDescription());
                }
            }
        }
        // When there are no properties at all, the client's list is not set and keeps whatever it
        // held.
        if (!properties.isEmpty()) {
            Collections.sort(properties, new Comparator<BaseModelData>(){
                @Override
                public int compare(BaseModelData a, BaseModelData b) {
                    return String.CASE_INSENSITIVE_ORDER.compare((String)a.get(UIConnectionInfo.PROPERTIES_KEY),(String)b.get(UIConnectionInfo.PROPERTIES_KEY));
                }});
            client.set(UIConnectionInfo.PROPERTIES,properties);
        }
    }
    
    private BaseModelData toClientProperty(String key,String value,String description) {
        BaseModelData pi = new BaseModelData();
        pi.set(UIConnectionInfo.PROPERTIES_KEY, key);
        pi.set(UIConnectionInfo.PROPERTIES_VALUE, value);
        pi.set(UIConnectionInfo.PROPERTIES_DESCRIPTION, description);
        return pi;
    }

    @Override
    public DatabaseConnection toServer(UIConnectionInfo client, DatabaseConnection server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        server.setName(client.getName()); 
        server.setDriver(client.getDriver());
        server.setUrl(client.getUrl());
        server.setUsername(client.getUsername());
        server.setDisabled(client.isDisabled());
        // The placeholder means the password was not changed, so the server keeps its value; any
        // other value, including null or empty, replaces it.
        if (! UIConnectionInfo.PASSWORD_EXIST.equals(client.getPassword()) ) {
            server.setPassword(client.getPassword());
        }
        
        // A null list leaves the server's properties as they are; a non-null list, even an empty
        // one, replaces them all.
        if (client.getPropertyList() != null) {
            List<DatabaseConnection.PropertyInfo> properties = new ArrayList<DatabaseConnection.PropertyInfo>(client.getPropertyList().size());
            for (BaseModelData b : client.getPropertyList()) {
                properties.add(toServerProperty(b));
            }
            server.setProperties(properties.toArray(new DatabaseConnection.PropertyInfo[properties.size()]));
        }
        return server;
    }

    /**
     * Reads back the three keys that toClientProperty writes, so the two methods must use the same
     * key constants.
     */
    private DatabaseConnection.PropertyInfo toServerProperty(BaseModelData b) {
        DatabaseConnection.PropertyInfo pi = new DatabaseConnection.PropertyInfo();
        pi.setKey((String)b.get(UIConnectionInfo.PROPERTIES_KEY));
        pi.setValue((String)b.get(UIConnectionInfo.PROPERTIES_VALUE));
        pi.setDescription((String)b.get(UIConnectionInfo.PROPERTIES_DESCRIPTION));
        return pi;
    }

    /**
     * Returns a new, empty UIConnectionInfo; subclasses inherit this unless they override it.
     */
    @Override
    protected UIConnectionInfo factoryClient(DatabaseConnection server) {
        return new UIConnectionInfo();
    }
}
