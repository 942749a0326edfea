/*
 * Stores and restores per-grid column layouts as GridColumnConfig rows keyed by grid id, user and
 * project. Rows whose user is null serve as the project template. Reads use the private criteria
 * query for the current user's rows and fall back to the template. Saves load the existing rows
 * with the same query, overwrite them by position, persist extras and remove leftovers inside one
 * transaction.
 */
package com.sydeto.dbmaster.grid.server.service;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.grid.client.IColumnConfigState;
import com.sydeto.dbmaster.grid.server.model.GridColumnConfig;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.google.inject.persist.Transactional;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridColumnStateServiceImpl extends AbstractService implements GridColumnStateService {
	
	private final Logger logger = LoggerFactory.getLogger(GridColumnStateServiceImpl.class);

	/**
	 * Example: user 7 in project 3 with no rows of their own for grid "g" gets the rows with user
	 * null and project 3. When no user id is present, the first query already targets the
	 * template, so no second query runs.
	 */
	@Override
	@Transactional
	public List<GridColumnConfig> getGridColumnList(String gridId) {
		Long userId = getContext().getCurrentUserId();
        Long projectId = getContext().getCurrentProjectId();
        
		List<GridColumnConfig> columnConfig = getGridColumnList(gridId, userId, projectId);
		if (columnConfig.isEmpty()) { // this user doesn't have config
		    if (userId != null) { // template = config for user is null
    		    columnConfig = getGridColumnList(gridId, null, projectId);
		    }
		}
		return columnConfig;
	}
	
	private List<GridColumnConfig> getGridColumnList(String gridId, Long userId, Long projectId){
	    EntityManager em = getEm();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<GridColumnConfig> cq = cb.createQuery(GridColumnConfig.class);
        Root<GridColumnConfig> root = cq.from(GridColumnConfig.class);
        // All three predicates are always set, and a missing id is matched as a null association
        // rather than left unconstrained, so user rows and template rows never mix.
        Predicate[] predicates = new Predicate[3];
        predicates[0] = cb.equal(root.<String>get("gridId"), cb.parameter(String.class, "gridId") );
        if (userId != null) {
            predicates[1] = cb.equal(root.get("user").<Long>get("id"), cb.parameter(Long.class, "userId") );
        } else {
           predicates[1] = cb.isNull(root.get("user"));
        }
        if (projectId != null) {
            predicates[2] = cb.equal(root.get("project").<Long>get("id"), cb.parameter(Long.class, "projectId") );
        } else {
            predicates[2] = cb.isNull(root.get("project"));
        }
        cq.where(predicates);
        cq.orderBy(new Order[]{cb.asc(root.<Integer>get("index"))});
        TypedQuery<GridColumnConfig> q = em.createQuery(cq);
        
        q.setParameter("gridId", gridId);
        // When an id is null, the query was built with isNull and has no such parameter, so
        // setParameter throws IllegalArgumentException, which is ignored here.
        try { q.setParameter("userId", userId); } catch (IllegalArgumentException e) {}
        try { q.setParameter("projectId", projectId); } catch (IllegalArgumentException e) {}
		return q.getResultList();
	}
	
    /**
     * The user's own config is written first under the user's id, so a current user is required.
     * The template copy, with user null in the same project, is written only when requested by an
     * admin or a FULL_CONTROL user.
     */
    @CheckedAccess(roles = { Permission.Role.READONLY, Permission.Role.CONTRIBUTOR, Permission.Role.FULL_CONTROL })
	@Override
	@Transactional
	public void saveGridColumnList(String gridId, List<IColumnConfigState> config, boolean template) {
	    User user = getContext().getCurrentUser();
        Project project = getContext().getCurrentProject(); 
        Long projectId = getContext().getCurrentProjectId();    
        
        // store user config
        save(gridId, config, user, project, user.getId(), projectId);
        
        // store config as template
        if (template && (getContext().isUserAdmin() || getContext().isUserInRole(Permission.Role.FULL_CONTROL))) {
            save(gridId, config, null, project, null, projectId);
        }
		
    }
	
    @SuppressWarnings("deprecation")
    private void save(String gridId, List<IColumnConfigState> clientColumns, User user, Project project, Long userId, Long projectId) {
        TypedQuery<CustomFieldConfig> query = getEm().createNamedQuery("CustomFieldConfig.findByProjectClazzName",CustomFieldConfig.class);
        // Stored rows come back in ascending index order, so client column i overwrites stored row
        // i.
        List<GridColumnConfig> serverColumns = getGridColumnList(gridId, userId, projectId);
        EntityManager em = getEm();

        int i=0;
        for(IColumnConfigState cc : clientColumns){
            boolean newServerConfig = i>=serverColumns.size();
            GridColumnConfig sc;
            if (newServerConfig) {
                sc = new GridColumnConfig();
                sc.setUser(user);
                sc.setProject(project);
                sc.setGridId(gridId);
            } else {
                sc = serverColumns.get(i);
            }
            sc.setColumnType(cc.getType());
            sc.setColumnDataId(cc.getColumnDataId());
            sc.setColumnId(cc.getColumnId());
            sc.setWidth(cc.getWidth());
            sc.setIndex(i);
            // Custom-field ids look like "Task:custom-priority", split into class "Task" and name
            // "priority". The link is looked up again only when it is missing, belongs to another
            // project, or differs in class or name, and this needs a current project id.
            if ("cf".equals(sc.getColumnType())) {
                String[] rpcIdName = sc.getColumnId().split(":custom-");
                if (sc.getCustomfieldConfig() == null || sc.getProject().getId()!=projectId.longValue() ||
                        !sc.getCustomfieldConfig().getClazz().equals(rpcIdName[0]) ||
                        !sc.getCustomfieldConfig().getName().equals(rpcIdName[1])){
                    try{
                        CustomFieldConfig fieldConfig = query
                                .setParameter("projectId", projectId)
                                .setParameter("clazz", rpcIdName[0])
                                .setParameter("name", rpcIdName[1]).getSingleResult();
                        sc.setCustomfieldConfig(fieldConfig);
                    } catch (NoResultException e){
                        logger.warn("Grid '{}' for project {}, custom config for column '{}' is not found",gridId,project.getId(),cc.getColumnId());
                        // Skipping without incrementing i lets the next client column take this
                        // slot and index, and a new row built here is never persisted.
                        continue;
                    }
                }
            }
            if (newServerConfig) {
                // Existing rows are already managed, so only new ones need persist, and changes to
                // the others are written on commit.
                em.persist(sc);
            }
            i++;        
        }
        
        // Stored rows beyond the client list are deleted; for example, 5 stored rows and 3 sent
        // columns removes indexes 3 and 4.
        for(;i<serverColumns.size();i++){
            em.remove(serverColumns.get(i));
        }
    }
	
	
}
