/*
 * Wires ProjectConvertor and ProjectBackendService into the generic backend adapter for Project
 * and UIProject, with an iterator of role arrays as the conversion config.
 */
package com.sydeto.dbmaster.gwt.module.project.handler;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission.UIRole;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.module.project.convertor.ProjectConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;

import java.util.Iterator;

public class ProjectBackendHandler extends BackendHandlerServiceAdapter<Project,UIProject,Iterator<UIRole[]>> {
    protected ProjectBackendHandler () {
        super(new ProjectConvertor(), ProjectBackendService.class);
    }

}
