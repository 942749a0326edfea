/*
 * Returns one role array per given project, in list order, for the current user; Guice binds this
 * interface to GwtProjectServiceImpl.
 */
package com.sydeto.dbmaster.gwt.module.project.service;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission.UIRole;
import com.google.inject.ImplementedBy;

import java.util.List;

@ImplementedBy(GwtProjectServiceImpl.class)
public interface GwtProjectService {
    List<UIRole[]> getCurrentUserRolesForProject(List<Project> projectList);
}
