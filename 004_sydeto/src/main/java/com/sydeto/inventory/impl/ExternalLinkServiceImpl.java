/*
 * Serves an application's external links: a paged native query over the application's id, plus
 * single-link operations through BaseServiceImpl. Reads admit READONLY, CONTRIBUTOR and
 * FULL_CONTROL, writes only the latter two. Updating looks up the stored link first so the link
 * cannot be moved to another application.
 */
package com.sydeto.inventory.impl;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.inventory.api.ExternalLinkService;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.ExternalLink;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.google.inject.persist.Transactional;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class ExternalLinkServiceImpl extends AbstractService implements ExternalLinkService {

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public Slice<ExternalLink> findExternalLinksByObject(Application application, QueryRequest request) {
        // The application filter is the only fixed condition; the request adds its own filters,
        // sorting and paging on top.
        SqlBuilder sql = SqlBuilder.tryFromString("SELECT el.* FROM inv_external_link el WHERE el.application_id=:applicationId");
        SqlCustomSearch<ExternalLink> customSearch = new SqlCustomSearchImpl<>(sql, request, ExternalLink.class,
                StandardField.standard("Last Change Date", "el.updated", Type.DATE));
        EntityManager em = getEm();
        Query query = customSearch.getQuery(em);
        // Only the application's id is read, so the application passed in need not be a managed
        // entity. The same id is bound again on the count query below, because that is a separate
        // Query.
        query.setParameter("applicationId", application.getId());
        @SuppressWarnings("unchecked")
        List<ExternalLink> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("applicationId", application.getId());
        int totalSize = ((Number)query.getSingleResult()).intValue();
        // The total is the full count of the application's matching links, not the size of this
        // page.
        return new SliceList<>(resultList, request.getOffset(), totalSize);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL, Role.READONLY})
    public ExternalLink findExternalLinkById(long id) {
        return BaseServiceImpl.findEntityById(getEm(), ExternalLink.class, id);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public void createExternalLink(ExternalLink externalLink) {
        // The link is stored with whatever application it carries; nothing here sets or checks it.
        BaseServiceImpl.persistEntity(getEm(), externalLink);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public ExternalLink updateExternalLink(ExternalLink externalLink) {
        ExternalLink stored = BaseServiceImpl.findEntityById(getEm(), ExternalLink.class, externalLink.getId());
        // The application comes from the stored row, so a changed or missing application on the
        // incoming link is ignored.
        externalLink.setApplication(stored.getApplication());
        return BaseServiceImpl.mergeCustomEntity(getEm(), externalLink, ExternalLink.class);
    }

    @Override
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR, Role.FULL_CONTROL})
    public void deleteExternalLink(long id) {
        BaseServiceImpl.deleteEntity(getEm(), ExternalLink.class, id);
    }
}
