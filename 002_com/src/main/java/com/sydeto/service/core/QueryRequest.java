package com.sydeto.service.core;

import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.QueryExpression;
import com.sydeto.persistence.custom.api.SqlCustomSearchParserFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * What a list call asks for: the page (offset, limit), the order and the filter. A filter text is
 * parsed by the search parser of the installed database module; extensions name the prefixes it
 * accepts besides the plain filter (e.g. "contact:").
 */
public class QueryRequest {

    private int offset;
    private int limit;
    private final List<OrderBy> orderByList = new ArrayList<>();
    private QueryExpression queryExpression;
    private String fetchPath;

    public QueryRequest() {
    }

    public QueryRequest(String query, String... extensions) {
        this(0, 0, null, query, extensions);
    }

    public QueryRequest(int offset, int limit, OrderBy orderBy, String query, String... extensions) {
        this.offset = offset;
        this.limit = limit;
        if (orderBy != null) {
            orderByList.add(orderBy);
        }
        if (query != null) {
            queryExpression = SqlCustomSearchParserFactory.get().parse(query, extensions);
        }
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean hasOffset() {
        return offset > 0;
    }

    public int getLimit() {
        return limit;
    }

    public boolean hasLimit() {
        return limit > 0;
    }

    /**
     * The orders in the sequence they apply; callers may change the list.
     */
    public List<OrderBy> getOrderByList() {
        return orderByList;
    }

    public boolean hasOrderBy() {
        return !orderByList.isEmpty();
    }

    public void addOrderBy(OrderBy orderBy) {
        orderByList.add(orderBy);
    }

    public QueryExpression getQueryExpression() {
        return queryExpression;
    }

    public void setQueryExpression(QueryExpression queryExpression) {
        this.queryExpression = queryExpression;
    }

    public String getFetchPath() {
        return fetchPath;
    }

    public void setFetchPath(String fetchPath) {
        this.fetchPath = fetchPath;
    }
}
