/*
 * Stores feed items and lists them page by page, both limited to the CONTRIBUTOR or FULL_CONTROL
 * roles and run in a transaction. Creating an item stamps the current project on it before
 * persisting. Listing builds SQL filtered by the current project id and lets the custom search
 * apply the request's paging. A separate count query then supplies the total for the returned
 * slice.
 */
package com.sydeto.dbmaster.feeds.impl;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.feeds.api.FeedService;
import com.sydeto.dbmaster.feeds.model.FeedItem;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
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

public class FeedServiceImpl extends AbstractService implements FeedService {

    @Override
    @CheckedAccess(roles = { Permission.Role.CONTRIBUTOR, Permission.Role.FULL_CONTROL } )
    @Transactional
    public FeedItem createFeedItem(FeedItem item) {
        // Overwrites any project the caller set, so an item always lands in the current project.
        item.setProject(getContext().getCurrentProject());
        return BaseServiceImpl.persistEntity( getEm(), item );
    }

    @Override
    @CheckedAccess(roles = { Permission.Role.CONTRIBUTOR, Permission.Role.FULL_CONTROL } )
    @Transactional
    public Slice<FeedItem> getMyFeed(QueryRequest request) {
        SqlBuilder sql = SqlBuilder.tryFromString("select f.* from dbm_feed_item f where f.project_id=:projectId");
        EntityManager em = getEm();
        SqlCustomSearch<FeedItem> customSearch = new SqlCustomSearchImpl<FeedItem>(sql ,request, FeedItem.class);
        Query query = customSearch.getQuery(em);
        // The list query and the count query each carry :projectId, so the parameter is bound on
        // each separately.
        query.setParameter("projectId",getContext().getCurrentProjectId());
        List<FeedItem> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("projectId",getContext().getCurrentProjectId());
        // The count's numeric type depends on the driver, so it is read through Number and
        // narrowed to int.
        int totalSize = ((Number)query.getSingleResult()).intValue();
        // The offset comes from the request and the total from the count query, not from the size
        // of the page.
        return new SliceList<FeedItem>( resultList, request.getOffset(), totalSize);
    }
}
