/*
 * Lists the project's databases with returnList. It adds the connection name and a Url that links
 * to each database in the inventory UI.
 */
package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.rest.api.databases.DatabaseRestResource;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Database;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.core.Response;

public class DatabaseRestResourceImpl extends ProjectRestResource implements DatabaseRestResource {
    public DatabaseRestResourceImpl(String projectName) {
        super(projectName);
    }

    @Override
    public Response getDatabases(String exclude) {
        Slice<Database> list = getInstance(InventoryService.class).getDatabaseList(new QueryRequest());
        // The two %s slots take the connection name and then the database name. For example,
        // connection prod and database sales give .../databases/connection:prod,db:sales. The % in
        // the project name is doubled so it is not read as a format slot.
        String url = WebSecurityUtil.getProtocolHostPort()+"/#inventory/project:" + getProjectName().replace("%", "%%")+
                "/databases/connection:%s,db:%s";

        Map<String,Function<Database, ?>> standardFields = new LinkedHashMap<>();
        standardFields.put("ConnectionName", Database::getConnectionName);
        standardFields.put("Url", db -> String.format(url, db.getConnectionName(), db.getDatabaseName()));

        return returnList("databases", list, exclude, standardFields);
    } 
}
