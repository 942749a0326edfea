/*
 * Lists the project's database connections. It builds an ordered map from output field names to
 * extractor functions, and returnList applies that map to each connection. Besides plain getters,
 * it renders connection properties as a JSON array and adds a Url pointing into the inventory UI.
 */
package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.rest.api.connections.ConnectionRestResource;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.core.Response;

public class ConnectionRestResourceImpl extends ProjectRestResource implements ConnectionRestResource {
    public ConnectionRestResourceImpl(String projectName) {
        super(projectName);
    }

    @Override
    public Response getConnections(String exclude) {
        List<DatabaseConnection> list = getInstance(ConnectionService.class).getConnectionList();
        // The % in the project name is doubled so that the single %s stays the only format slot,
        // which is filled with the connection name.
        String url = WebSecurityUtil.getProtocolHostPort()+"/#inventory/project:" + getProjectName().replace("%", "%%")+
                "/connections/connection:%s";

        // LinkedHashMap keeps insertion order, so fields reach returnList in the order they are
        // put here.
        Map<String,Function<DatabaseConnection, ?>> standardFields = new LinkedHashMap<>();
        standardFields.put("name", DatabaseConnection::getName );
        standardFields.put("driver", DatabaseConnection::getDriver);
        standardFields.put("username", DatabaseConnection::getUsername);
        standardFields.put("jdbcUrl", DatabaseConnection::getUrl);
        standardFields.put("properties", db -> {
            JsonArrayBuilder array = Json.createArrayBuilder();
            DatabaseConnection.PropertyInfo[] properties = db.getProperties();
            // A connection without properties gets an empty JSON array rather than a
            // NullPointerException.
            if (properties!=null) {
                for(DatabaseConnection.PropertyInfo pi: properties) {
                    JsonObjectBuilder obj = Json.createObjectBuilder();
                    // Each property becomes an object with key, value and description, written
                    // through the inherited add helper.
                    add(obj, "key", pi.getKey());
                    add(obj, "value", pi.getValue());
                    add(obj, "description", pi.getDescription());
                    array.add(obj);
                }
            }
            return array;
        });
        standardFields.put("Url", c -> String.format(url, c.getName()));
        
        return returnList("connections", list, exclude, standardFields);
    }
}
