/*
 * JPA implementation of FileReferenceService that works on the entity manager from
 * AbstractService. Reads run under @Transactional and list READONLY among their roles. Create,
 * update and delete use @IsolatedTransactional and list only CONTRIBUTOR and FULL_CONTROL. Name
 * lookup and paging restrict rows to the current project taken from getContext().
 */
package com.sydeto.files.impl;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.files.model.DbmFileRef;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.IsolatedTransactional;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.EntityNotUniqueResultApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

public class FileReferenceServiceImpl extends AbstractService implements FileReferenceService {
    @Override
    @Transactional
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public DbmFileRef findById(long id) {
        // No project is passed to this lookup, so the id alone selects the record.
        return BaseServiceImpl.findEntityById(getEm(), DbmFileRef.class, id);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public DbmFileRef findByName(String name) {
        // getSingleResult throws when zero or several rows match. Both cases are mapped to API
        // exceptions, and the not-found one names the requested file name.
        try {
            return getEm()
                 .createNamedQuery("FileReference.findByName",DbmFileRef.class)
                 .setParameter("projectId",getContext().getCurrentProjectId())
                 .setParameter("fileName",name)
                 .getSingleResult();   
        } catch (NonUniqueResultException e) {
            throw new EntityNotUniqueResultApiException(e);
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(DbmFileRef.class, name);
        }
    }

    @Override
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    @IsolatedTransactional
    public void create(DbmFileRef fileRef) {
        BaseServiceImpl.persistEntity(getEm(),fileRef);
    }

    @Override
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    @IsolatedTransactional
    public void update(DbmFileRef fileRef) {
        BaseServiceImpl.mergeEntity(getEm(),fileRef,DbmFileRef.class);
    }

    @Override
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    @IsolatedTransactional
    public void delete(long id) {
        BaseServiceImpl.deleteEntity(getEm(), DbmFileRef.class, id);
    }
    
    @Override
    @Transactional
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public Slice<DbmFileRef> getSlice(QueryRequest request) {
        final EntityManager em = getEm();
        
        CriteriaBuilder cb = em.getCriteriaBuilder();
        
        // The first query counts all matching rows for the current project, ignoring offset and
        // limit, so the slice can report the full count.
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<DbmFileRef> root = cq.from(DbmFileRef.class);
        cq.select(cb.count(root));
        cq.where(cb.equal(root.get("project"), cb.parameter(Project.class,"project")));
        
        Long count = em.createQuery(cq).setParameter("project", getContext().getCurrentProject()).getSingleResult();
        
        CriteriaQuery<DbmFileRef> q2 = cb.createQuery(DbmFileRef.class);
        // The second query needs its own root, because ordering expressions must be built from the
        // root of the query they sort.
        root = q2.from(DbmFileRef.class);
        q2.where(cb.equal(root.get("project"), cb.parameter(Project.class,"project")));
        
        // With no orderBy entries, no ORDER BY is set, so the row order within a page is left to
        // the database.
        if (request.hasOrderBy()) {
            List<Order> orders = new ArrayList<>();
            // Only name, size, updated and user (sorted by user id) are mapped, and any other
            // field is skipped. For example, size desc, foo asc, name asc sorts by size
            // descending, then by name ascending.
            for (OrderBy o:request.getOrderByList()) {
                Expression<?> e = null;
                if("name".equals(o.getField())) {
                    e = root.get("name");
                } else if ("size".equals(o.getField())) {
                    e = root.get("size");
                } else if ("updated".equals(o.getField())) {
                    e = root.get("updated");
                } else if ("user".equals(o.getField())) {
                    e = root.get("user").get("id");
                }
                if (e != null) {
                    orders.add( (o.isAsc())? cb.asc(e): cb.desc(e) ); 
                }        
            }
            q2.orderBy(orders);
        }
        
        // Offset 20 with limit 10 over 35 matching rows returns rows 21 to 30, while the slice
        // still reports 35.
        List<DbmFileRef> list = em.createQuery(q2)
                .setParameter("project",getContext().getCurrentProject())
                .setFirstResult(request.getOffset())
                .setMaxResults(request.getLimit())
                .getResultList();
        
        return new SliceList<>(list, request.getOffset(), count.intValue());
    }
}
