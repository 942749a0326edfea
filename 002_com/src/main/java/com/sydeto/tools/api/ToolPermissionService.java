/*
 * Lists, creates, reads, merges and deletes tool permissions bound to the current project. Each
 * public method runs in a transaction with the roles its annotation names. Reads, merges and
 * deletes pass the stored entity through checkProject, which throws for an entity of another
 * project. Creation takes the project from the context instead.
 */
package com.sydeto.tools.api;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.tools.model.ToolPermission;
import com.sydeto.tools.model.ToolPermission.ToolAccess;
import com.google.inject.persist.Transactional;

import java.util.Set;

import javax.persistence.TypedQuery;

/**
 * The tool permissions of the current project. Everyone in the project may read them; only users
 * with full control may change them.
 */
public class ToolPermissionService extends AbstractService {

    /**
     * Returns one page of a tool's permissions in the current project together with the total
     * count, so the caller can page through them.
     */
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public Slice<ToolPermission> getToolPermissionSlice(String toolId, QueryRequest request) {
        TypedQuery<ToolPermission> query = getEm().createNamedQuery("ToolPermission.findByTool", ToolPermission.class)
                .setParameter("projectId", getContext().getCurrentProjectId())
                .setParameter("toolId", toolId);
        // The offset is always applied; without a limit the page runs to the end of the result.
        query.setFirstResult(request.getOffset());
        if (request.hasLimit()) {
            query.setMaxResults(request.getLimit());
        }
        // A separate query with the same project and tool gives the total, which ignores offset
        // and limit: 25 permissions with offset 20 and limit 10 give 5 rows and a total of 25.
        long count = getEm().createNamedQuery("ToolPermission.findCountByTool", Long.class)
                .setParameter("projectId", getContext().getCurrentProjectId())
                .setParameter("toolId", toolId)
                .getSingleResult();
        // The count is narrowed to int for the slice.
        return new SliceList<ToolPermission>(query.getResultList(), request.getOffset(), (int) count);
    }

    /**
     * A permission for the user, or for everyone when the user is null.
     */
    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public ToolPermission createToolPermission(User user, Set<ToolAccess> accessSet, String toolId) {
        ToolPermission permission = new ToolPermission();
        // The project comes from the context, never from the caller, so a permission is only ever
        // created in the current project.
        permission.setProject(getContext().getCurrentProject());
        permission.setUser(user);
        permission.setToolId(toolId);
        permission.setAccessSet(accessSet);
        return BaseServiceImpl.persistEntity(getEm(), permission);
    }

    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public ToolPermission findToolPermissionById(Long id) {
        // The lookup goes by id alone, so the project check is what makes an id from another
        // project fail with AuthorizationApiException instead of returning that entity.
        return checkProject(BaseServiceImpl.findEntityById(getEm(), ToolPermission.class, id));
    }

    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public ToolPermission mergeToolPermission(ToolPermission permission) {
        // The stored entity is checked first, so another project's permission can't be overwritten
        // by resending it with the current project attached.
        checkProject(BaseServiceImpl.findEntityById(getEm(), ToolPermission.class, permission.getId()));
        // The incoming entity is checked too, so a permission can't be moved into another project.
        checkProject(permission);
        return BaseServiceImpl.mergeEntity(getEm(), permission, ToolPermission.class);
    }

    @Transactional
    @CheckedAccess(roles = Role.FULL_CONTROL)
    public void deleteToolPermission(ToolPermission permission) {
        // Only the stored entity's project is checked; deletion then goes by id, so other fields
        // of the passed object play no part.
        checkProject(BaseServiceImpl.findEntityById(getEm(), ToolPermission.class, permission.getId()));
        BaseServiceImpl.deleteEntity(getEm(), ToolPermission.class, permission.getId());
    }

    /**
     * Returns its argument so a lookup can be wrapped in a single call.
     */
    private ToolPermission checkProject(ToolPermission permission) {
        if (permission.getProject().getId() != getContext().getCurrentProjectId()) {
            throw new AuthorizationApiException("Tool permission " + permission.getId()
                    + " is not of the current project");
        }
        return permission;
    }
}
