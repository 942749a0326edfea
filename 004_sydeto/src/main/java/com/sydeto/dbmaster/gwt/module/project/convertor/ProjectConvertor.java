/*
 * Copies a server Project into a UIProject in three steps: base fields through the shared base
 * convertor, then name and description, then the next role array from the config iterator. Each
 * conversion consumes one element, so projects must be converted in the same order the role list
 * was built.
 */
package com.sydeto.dbmaster.gwt.module.project.convertor;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission.UIRole;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;

import java.util.Iterator;

public class ProjectConvertor extends AbstractListEntityConvertor<UIProject, Project, Iterator<UIRole[]>> {

    @Override
    public UIProject toClient (UIProject client, Project server,
            Iterator<UIRole[]> config)
    {
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);
        client.setName(server.getName());
        client.setDescription(server.getDescription());

        // A null config leaves roles unset, and each call with a config advances the iterator
        // once.
        if (config!=null) {
            client.setRoles(config.next());
        }
        return client;
    }

    @Override
    protected UIProject factoryClient(Project server) {
        return new UIProject();
    }
}
