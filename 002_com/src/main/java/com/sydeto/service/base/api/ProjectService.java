/*
 * Only a contract: implementations supply lookup of a project by numeric id or by name, a list
 * selected by a type string, and creation and deletion of a project.
 */
package com.sydeto.service.base.api;

import com.sydeto.dbmaster.core.Project;

import java.util.List;

/**
 * Projects: lookup, listing, creation and removal.
 */
public interface ProjectService {

    Project findProjectById(long id);

    Project findProjectByName(String projectName);

    List<Project> getProjectList(String type);

    Project persistProject(String name, String description, String type);

    void deleteProject(long id);
}
