/*
 * Lists the project's applications as a REST response. The JSON shaping is delegated to
 * returnList, and a computed Url field is added for each application.
 */
package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.rest.api.applications.ApplicationRestResource;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Application;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.core.Response;

public class ApplicationRestResourceImpl extends ProjectRestResource implements ApplicationRestResource {

    public ApplicationRestResourceImpl(String projectName) {
        super(projectName);
    }

    @Override
    public Response getApplications(String exclude) {
        Slice<Application> list = getInstance(InventoryService.class).getApplicationList(new QueryRequest());
        // The project name has every % doubled, so String.format keeps it literal and only the
        // trailing %s is filled with the application name. For example, a project named 50%off
        // becomes 50%%off and prints back as 50%off.
        String url = WebSecurityUtil.getProtocolHostPort()+"/#inventory/project:" + getProjectName().replace("%", "%%")+
                "/applications/application:%s";
        
        Map<String,Function<Application, ?>> standardFields = Collections.singletonMap(
                "Url", a -> String.format(url,a.getApplicationName()));
        
        return returnList("applications", list, exclude, standardFields);
    }
}
