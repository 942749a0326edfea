/*
 * Answers the tool, history and quick link queries of the current project for the user in the
 * request context. Tools come from the provider on each call, and getToolList trims them by the
 * licence. Lookups by id go through that trimmed list, while histories are matched against the
 * full list. History reads allow an execution to the user who started it or to holders of a
 * view-history permission for its tool; this rule is written once in Java and once as SQL. Quick
 * link writes are checked both on the given link and on its stored copy.
 */
package com.sydeto.tools.impl;

import static com.sydeto.persistence.custom.api.StandardField.standard;
import static com.sydeto.persistence.custom.api.StandardField.standardNullable;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.impl.api.ToolHistorySearchParameter;
import com.sydeto.tools.model.AdhocReportConfig;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolHistory;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * The tool list, the execution history and the quick links of the current project. The licence
 * limits how many tools can be used: the first visible tools by title up to the limit, hidden
 * tools (run by other tools) are not counted.
 */
public abstract class ToolServiceImpl extends AbstractToolService implements ToolService {

    /**
     * Read on every call rather than kept, so each call sees the provider's current list.
     */
    private final Provider<List<ToolConfig>> toolListProvider;
    private final ToolLicense license;

    protected ToolServiceImpl(Provider<List<ToolConfig>> toolListProvider, ToolLicense license) {
        this.toolListProvider = toolListProvider;
        this.license = license;
    }

    @Override
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public List<ToolConfig> getToolList() {
        List<ToolConfig> tools = toolListProvider.get();
        // A null limit means no licence restriction, and the full list is returned as is.
        Integer limit = license.getLimit();
        if (limit == null) {
            return tools;
        }
        List<ToolConfig> result = new ArrayList<ToolConfig>(tools.size());
        int visible = 0;
        for (ToolConfig tool : tools) {
            // Hidden tools are always kept, and the short-circuit leaves them uncounted. Visible
            // tools are kept while fewer than the limit have been seen, in the provider's order.
            // With limit 2 and tools A, hidden H, B, C: A counts 0 and is kept, H is kept, B
            // counts 1 and is kept, and C counts 2 and is dropped.
            if (!tool.isVisible() || visible++ < limit) {
                result.add(tool);
            }
        }
        return result;
    }

    /**
     * The usable tool with the id, compared ignoring case; null when there is none.
     */
    @Override
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public ToolConfig findToolConfig(String toolId) {
        // Searches the licence-trimmed list, so a tool beyond the limit is not found and null is
        // returned.
        return find(getToolList(), toolId);
    }

    private static ToolConfig find(List<ToolConfig> tools, String toolId) {
        for (ToolConfig tool : tools) {
            // A null toolId matches nothing.
            if (tool.getId().equalsIgnoreCase(toolId)) {
                return tool;
            }
        }
        return null;
    }

    /**
     * An execution of the current project. Users without full control see their own executions
     * and those of tools they may view the history of.
     */
    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public ToolHistory findToolHistoryById(long executionId, String fetchPath) {
        ToolHistory history = BaseServiceImpl.findEntityById(getEm(), ToolHistory.class, executionId, fetchPath);
        // An execution of another project is refused even with full control. Within the project,
        // full control sees every execution, and other users need canViewHistory.
        if (history.getProject().getId() != getContext().getCurrentProjectId()
                || !isFullControl() && !canViewHistory(history)) {
            throw new AuthorizationApiException("User " + getContext().getCurrentUser().getUserName()
                    + " is not allowed to access tool history " + executionId);
        }
        // Matched against the full list, not the licence-trimmed one, so the history of a tool
        // beyond the limit still gets its config. The tool is null when its id is no longer
        // loaded.
        history.setTool(find(toolListProvider.get(), history.getToolId()));
        return history;
    }

    private boolean canViewHistory(ToolHistory history) {
        // The user who started the execution may always view it.
        if (history.getUser() != null && history.getUser().getId() == getContext().getCurrentUserId()) {
            return true;
        }
        // A permission row applies either to one user or, with a null user id, to every user of
        // the project.
        Query query = getEm().createNativeQuery("select count(*) from dbm_tool_permission tp"
                + " where tp.project_id = :projectId and tp.tool_id = :toolId and tp.access_view_history = :flag"
                + " and (tp.user_id = :userId or tp.user_id is null)");
        query.setParameter("projectId", history.getProject().getId());
        query.setParameter("toolId", history.getToolId());
        query.setParameter("userId", getContext().getCurrentUserId());
        query.setParameter("flag", Boolean.TRUE);
        // The Java type of the count varies with the database, hence the Number cast.
        return ((Number) query.getSingleResult()).intValue() > 0;
    }

    /**
     * Executions of the current project, newest first unless the request orders them.
     */
    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public Slice<ToolHistory> getToolHistorySlice(QueryRequest request) {
        SqlBuilder sql = SqlBuilder.tryFromString("select th.* from dbm_tool_history th where th.project_id = :projectId");
        boolean restricted = !isFullControl();
        if (restricted) {
            // The same rule as canViewHistory, expressed in SQL so that paging and counting happen
            // in the database.
            sql.appendAndWhere("(th.user_id = :userId or exists (select tp.id from dbm_tool_permission tp"
                    + " where tp.project_id = th.project_id and tp.tool_id = th.tool_id and tp.access_view_history = :flag"
                    + " and (tp.user_id = :userId or tp.user_id is null)))");
        }
        ToolHistorySearchParameter names = injector.getInstance(ToolHistorySearchParameter.class);
        if (!request.hasOrderBy()) {
            // Added to the caller's request object itself when the request has no ordering.
            request.addOrderBy(OrderBy.standardBy(names.getId(), false));
        }
        // Maps each search name to its column and type, so the request's filters and ordering
        // refer to columns of th.
        SqlCustomSearchImpl<ToolHistory> search = new SqlCustomSearchImpl<ToolHistory>(sql, request, ToolHistory.class,
                standard(names.getName(), "th.tool_name", Type.TEXT),
                standardNullable(names.getStart(), "th.start_time", Type.DATE),
                standardNullable(names.getEnd(), "th.finish_time", Type.DATE),
                standardNullable(names.getDuration(), "th.duration", Type.LONG),
                standardNullable(names.getStarted(), "th.createAuthor", Type.TEXT),
                standard(names.getStatus(), "th.status", Type.TEXT),
                standard(names.getId(), "th.id", Type.LONG),
                standard(names.getToolId(), "th.tool_id", Type.TEXT));
        search.setParameter("projectId", getContext().getCurrentProjectId());
        // The userId and flag parameters exist in the SQL only when restricted, so they are set
        // only then.
        if (restricted) {
            search.setParameter("userId", getContext().getCurrentUserId());
            search.setParameter("flag", Boolean.TRUE);
        }
        @SuppressWarnings("unchecked")
        List<ToolHistory> list = search.getQuery(getEm()).getResultList();
        // Read once for the whole page instead of once per row.
        List<ToolConfig> tools = toolListProvider.get();
        for (ToolHistory history : list) {
            history.setTool(find(tools, history.getToolId()));
        }
        // The total comes from a separate count query over the same search, not from the page
        // size.
        return new SliceList<ToolHistory>(list, request.getOffset(), search.getCount(getEm()));
    }

    /**
     * The user's own quick link of the name, else the shared one.
     */
    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public AdhocReportConfig findQuickLink(String toolId, String name) {
        List<AdhocReportConfig> list = quickLinkQuery("AdhocReportConfig.findByName", AdhocReportConfig.class, toolId)
                .setParameter("name", name).getResultList();
        AdhocReportConfig result = null;
        // Keeps the first link found, but any link with a user replaces it, so the user's own link
        // wins over a shared one. E.g. shared then own gives own, and own then shared keeps own.
        // With two shared links the first is kept.
        for (AdhocReportConfig link : list) {
            if (result == null || link.getUser() != null) {
                result = link;
            }
        }
        if (result == null) {
            // Thrown when no link of the name is visible.
            throw new EntityNotFoundApiException(AdhocReportConfig.class, name);
        }
        return result;
    }

    private <T> TypedQuery<T> quickLinkQuery(String name, Class<T> clazz, String toolId) {
        // Every named query used with this helper must declare projectId, toolId and userId.
        return getEm().createNamedQuery(name, clazz)
                .setParameter("projectId", getContext().getCurrentProjectId())
                .setParameter("toolId", toolId)
                .setParameter("userId", getContext().getCurrentUserId());
    }

    /**
     * The quick links of the tool the user sees (own and shared), ordered by name.
     */
    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public Slice<AdhocReportConfig> getQuickLinkSlice(String toolId, QueryRequest request) {
        TypedQuery<AdhocReportConfig> query = quickLinkQuery("AdhocReportConfig.findByTool", AdhocReportConfig.class,
                toolId);
        query.setFirstResult(request.getOffset());
        if (request.hasLimit()) {
            query.setMaxResults(request.getLimit());
        }
        // Counted with its own named query; the long result is cast to int for the slice.
        long count = quickLinkQuery("AdhocReportConfig.findCountByTool", Long.class, toolId).getSingleResult();
        return new SliceList<AdhocReportConfig>(query.getResultList(), request.getOffset(), (int) count);
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public AdhocReportConfig saveQuickLink(AdhocReportConfig config) {
        checkQuickLink(config);
        if (config.isPersisted()) {
            // The stored copy is checked too, so a link of another user or project can't be
            // overwritten by sending an object that claims to be the caller's.
            checkStoredQuickLink(config);
            return BaseServiceImpl.mergeEntity(getEm(), config, AdhocReportConfig.class);
        }
        return BaseServiceImpl.persistEntity(getEm(), config);
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
    public void deleteQuickLink(AdhocReportConfig config) {
        checkQuickLink(config);
        // Both the given link and its stored copy must pass before deletion.
        checkStoredQuickLink(config);
        BaseServiceImpl.deleteEntity(getEm(), AdhocReportConfig.class, config.getId());
    }

    /**
     * The stored quick link of the id, if any, belongs to the current project and is shared or the user's own.
     */
    private void checkStoredQuickLink(AdhocReportConfig config) {
        AdhocReportConfig stored = getEm().find(AdhocReportConfig.class, config.getId());
        // With no stored row, nothing more is checked.
        if (stored != null) {
            checkQuickLink(stored);
        }
    }

    /**
     * A quick link belongs to the current project and is shared or the user's own.
     */
    private void checkQuickLink(AdhocReportConfig config) {
        // A link without a project is refused. A null user marks a shared link, which every user
        // of the project passes.
        if (config.getProject() == null || config.getProject().getId() != getContext().getCurrentProjectId()
                || config.getUser() != null && config.getUser().getId() != getContext().getCurrentUserId()) {
            throw new AuthorizationApiException("Quick link " + config.getReportName()
                    + " is not of the current project and user");
        }
    }
}
