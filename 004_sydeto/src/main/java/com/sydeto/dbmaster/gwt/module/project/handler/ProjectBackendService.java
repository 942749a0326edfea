/*
 * Server operations behind the project store: loading a page of projects, creating a project and
 * deleting one. Loading and creating both set the convertor config to an iterator over the current
 * user's role arrays. That iterator is built in the same order as the returned projects, so the
 * convertor can pair each project with its roles. Creating a project also copies template
 * custom-field configuration onto it.
 */
package com.sydeto.dbmaster.gwt.module.project.handler;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission.UIRole;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.module.project.service.GwtProjectService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.base.api.ProjectService;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProjectBackendService extends AbstractBackendService<Project, UIProject, Iterator<UIRole[]>>{
    @Override
    @Transactional
    public Slice<Project> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        ProjectService projectService = getInstance(ProjectService.class);
        List<Project> projectList;
        // When a name is given, only that project is returned, and it becomes the current project,
        // provided its type matches case-insensitively. With no name, an unknown name or a type
        // mismatch, every project of the requested type is listed.
        String name = config.get("name");
        String type = config.get("type");
        if (name!=null) {
            try {
                Project project = projectService.findProjectByName(name);
                if (!project.getType().equalsIgnoreCase(type)) {
                    // Throwing the not-found exception here reuses the catch below, so a type
                    // mismatch gets the same full-list fallback as an unknown name.
                    throw new EntityNotFoundApiException(null, null);
                }
                WebSecurityUtil.setCurrentProjectId(project.getId());
                projectList = Collections.singletonList(project);
            } catch (EntityNotFoundApiException e) {
                // unknown project or other type: fall back to the full list
                projectList = projectService.getProjectList(type);
            }
        } else {
            projectList = projectService.getProjectList(type);
        }
        setCovertorConfig(getInstance(GwtProjectService.class)
              .getCurrentUserRolesForProject(projectList).iterator());
        return new SliceList<Project>(projectList);
    }

    @Override
    @Transactional
    public Project onCreate(RpcMap config, UIProject model) throws DispatchException {
        ProjectService projectService = getInstance(ProjectService.class);
        Project project = projectService.persistProject(model.getName(), model.getDescription(),
                (String) config.get("type"));
        
        // The one-element list makes the iterator yield exactly one role array, for the single
        // created project.
        setCovertorConfig(getInstance(GwtProjectService.class)
                .getCurrentUserRolesForProject(Collections.<Project>singletonList(project)).iterator());
        
        ICustomFieldService customFieldService = getInstance(ICustomFieldService.class);
        customFieldService.copyTemplateConfigTo(project);
        
        return project;
    }

    @Override
    public void onDelete(RpcMap config, UIProject model) throws DispatchException {
        ProjectService service = getInstance(ProjectService.class);
        service.deleteProject(model.getId());
    }
}
