/*
 * Lists the servers returned by the inventory service as JSON under "servers", adding to each a
 * "Url" field that links to the server's inventory page for this project.
 */
package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.rest.api.servers.ServerRestResource;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Server;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.core.Response;

public class ServerRestResourceImpl extends ProjectRestResource implements ServerRestResource {

    public ServerRestResourceImpl(String projectName) {
        super(projectName);
    }
    
    @Override
    public Response getServers(String exclude) {
        // A default QueryRequest is passed, so the result depends on that request's defaults, not
        // on anything the caller sends.
        Slice<Server> list = getInstance(InventoryService.class).getServerList(new QueryRequest());
        // Any % in the project name is doubled so String.format keeps it literally and fills only
        // the final %s; for project a%b and server db1 the link ends in
        // project:a%b/servers/server:db1.
        final String url = WebSecurityUtil.getProtocolHostPort()+ "/#inventory/project:"+getProjectName().replace("%", "%%")+"/servers/server:%s"; 
        // Url is added after the standard fields and can be dropped by naming it in exclude.
        Map<String, Function<Server, ?>> standardFields = Collections.<String, Function<Server, ?>>singletonMap("Url", (s)->String.format(url, s.getServerName()));
        return returnList("servers", list, exclude, standardFields);
    }

}
