/*
 * Lists, one page at a time, the data sources linked to 'Model Import' sync sessions of the
 * current project, filtered and ordered from a query request. getSessionsSlice turns the request's
 * search expression into name filters and NOT flags. That expression is either one free-text value
 * or AND-combined Model, DataSource and ObjectName terms, which traverse flattens into a list. It
 * then extends a native SQL builder with joins and WHERE clauses. The same builder serves a paged,
 * ordered query mapped to entities and a count(*) query for the total, and both must get the same
 * named parameters bound.
 */
package com.sydeto.dbmaster.database.impl;

import com.sydeto.dbmaster.database.api.ModelSyncSessionService;
import com.sydeto.dbmaster.model.SyncSessionDataSource;
import com.sydeto.dbmaster.sync.impl.SyncServiceImpl;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.search.search.node.CustomSearchDialect;
import com.sydeto.persistence.custom.search.search.node.Expression;
import com.sydeto.persistence.custom.search.search.node.ExpressionLogical;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal.Operator;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalCustom;
import com.sydeto.persistence.custom.search.search.node.KeyCustom;
import com.sydeto.persistence.custom.search.search.node.ValueCustom;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class ModelSyncSessionServiceImpl extends SyncServiceImpl implements ModelSyncSessionService {

    // collects the terminal nodes of an expression tree, left to right
    private void traverse(List<ExpressionTerminal> list, Expression e) {
        // A node that is not terminal is handled as a logical node, and its left subtree is
        // visited before its right one.
        ExpressionTerminal it;
        if ((it = e.isTerminal()) != null) {
            list.add(it);
        } else {
            ExpressionLogical logical = e.isLogical();
            traverse(list, logical.getLeft());
            traverse(list, logical.getRight());
        }
    }

    @Override
    @Transactional
    public Slice<SyncSessionDataSource> getSessionsSlice(QueryRequest request, boolean includePairs) {
        // Public transactional entry point; it passes no session id, so the session lookup below
        // is skipped.
        return getSessionsSlice(request, includePairs, null);
    }

    protected Slice<SyncSessionDataSource> getSessionsSlice(QueryRequest request, boolean includePairs, Long syncSessionId) {
        Date syncDate = null;
        if (syncSessionId!=null){
            SyncSessionDataSource page = getEm().find(SyncSessionDataSource.class, syncSessionId);
            if (page!=null){
                syncDate = page.getDataSource().getLastSynch();
            }
            syncSessionId = null;
        }

        // A null name means no filter on that column and no bound parameter. The Eq flags start
        // true so a filter becomes LIKE, and only an NEQ term turns it into NOT LIKE.
        boolean freeTextSearch = false;
        String dataSourceName   = null;
        boolean dataSourceNameEq= true;
        String objectName = null;

        String modelName    = null;
        boolean modelNameEq = true;

        Expression exp = (Expression)request.getQueryExpression();
        if (exp != null) {// get elements
            // Only AND-groupable expressions are accepted, which is why the terminals can be
            // flattened into one list and each applied as an independent AND condition.
            if (!exp.isAndGroupable()) {
                throw new IllegalArgumentApiException("not and");
            }
            CustomSearchDialect instance = injector.getInstance(CustomSearchDialect.class);
            ExpressionTerminalCustom freeTextSearchExp;
            // A free-text search puts one value into all three names, and only EQ is allowed. If
            // the value is "any", nothing is set and no filter is added.
            if ((freeTextSearchExp = exp.isFreeTextSearch()) != null) {
                ValueCustom value = freeTextSearchExp.getValue();
                if (freeTextSearchExp.getOperator()!=Operator.EQ) {
                    throw new IllegalArgumentApiException("eq only");
                }
                if (!value.isAny()) {
                    freeTextSearch = true;
                    // The SQL below declares '!' as the LIKE escape character, so text is passed
                    // through escapeLike before it is bound.
                    String s = instance.escapeLike(value.getValue().getText());
                    objectName = s;
                    modelName  = s;
                    dataSourceName  = s;
                }
            } else {
                List<ExpressionTerminal> terminalList = new ArrayList<ExpressionTerminal>();
                traverse(terminalList,exp);
                // Terminals are read in tree order, so if a key appears twice the later term
                // overwrites the earlier name and flag. Unknown keys throw with the key name as
                // message.
                for (ExpressionTerminal t:terminalList) {
                    String keyName = ((KeyCustom)t.getKey()).getStrictKey();
                    ValueCustom value = (ValueCustom)t.getValue();
                    String text = instance.escapeLike(value.getValue().getText());
                    switch (keyName) {
                    case "Model": {
                        modelName = text;
                        if (t.getOperator()==Operator.NEQ) {
                            modelNameEq=false;
                        } else if (t.getOperator()!=Operator.EQ) {
                            throw new IllegalArgumentApiException();
                        }
                    } break;
                    case "DataSource": {
                        dataSourceName = text;
                        if (t.getOperator()==Operator.NEQ) {
                            dataSourceNameEq=false;
                        } else if (t.getOperator()!=Operator.EQ) {
                            throw new IllegalArgumentApiException();
                        }
                    } break;
                    // ObjectName supports only EQ; there is no NOT form for the pair-name filter.
                    case "ObjectName": {
                        objectName = text;
                        if (t.getOperator()!=Operator.EQ) {
                            throw new IllegalArgumentApiException();
                        }
                    } break;
                    default:
                        throw new IllegalArgumentApiException(keyName);
                    }
                }
            }
        }

        // Set when the free-text branch joins DB_MODEL as m; the Model ordering case checks it
        // before adding that join itself.
        boolean modelJoin = false;

        // Base query restricted to the current project and to sessions of type 'Model Import'. Its
        // column aliases are read through the SyncSessionDataSourceMapping result mapping used
        // below.
        SqlBuilder sql = SqlBuilder.tryFromString("SELECT sd.SYNCSESSION_ID as SYNCSESSION_ID," +
                "sd.DATASOURCE_ID as DATASOURCE_ID," +
                " ss.ID as SS_ID," +
                "ss.SESSION_TYPE as SS_SESSION_TYPE," +
                "ss.PROJECT_ID as SS_PROJECT_ID," +
                "ss.CREATEAUTHOR as SS_CREATEAUTHOR," +
                "ss.CREATED as SS_CREATED," +
                "ss.UPDATEAUTHOR SS_UPDATEAUTHOR," +
                "ss.UPDATED as SS_UPDATED," +
                "ss.ROOT_PAIR_ID as SS_ROOT_PAIR_ID," +
                "ds.ID AS ID," +
                "ds.CREATEAUTHOR AS CREATEAUTHOR," +
                "ds.CREATED AS CREATED," +
                "ds.UPDATEAUTHOR AS UPDATEAUTHOR," +
                "ds.UPDATED AS UPDATED," +
                "ds.LASTSYNCH AS LASTSYNCH," +
                "ds.NAME AS NAME," +
                "ds.\"DATABASE\" AS \"DATABASE\"," +
                "ds.CONNECTION_ID AS CONNECTION_ID," +
                "ds.CONFIG AS CONFIG," +
                "ds.ORDER_INDEX AS ORDER_INDEX," +
                "ds.MODEL_ID AS MODEL_ID," +
                "ds.READONLY_FLAG AS READONLY_FLAG" +
            " FROM dbm_sync_session ss" +
            " JOIN DB_SYNCSESSION_DATASOURCE sd ON sd.SYNCSESSION_ID =ss.id" +
            " JOIN DB_MODEL_DATASOURCE ds ON sd.DATASOURCE_ID = ds.id"+
            " WHERE ss.project_id = :projectId and ss.SESSION_TYPE='Model Import'"
            );

        if (freeTextSearch) {
            modelJoin = true;
            sql.appendJoin("JOIN DB_MODEL m ON ds.MODEL_ID = m.id");
            // In this branch the Eq flags are never changed, so no NOT is emitted. A row matches
            // if the data source name, the model name, or the source or target name of any of the
            // session's sync pairs matches the text.
            sql.appendAndWhere("(ds.name "+((dataSourceNameEq)?"":"NOT ")+"LIKE :dataSource ESCAPE '!' OR "+
                               "m.name "+((modelNameEq)?"":"NOT ")+"LIKE :modelName ESCAPE '!' OR "+
                               "ss.id IN (SELECT sp.session_id FROM dbm_sync_pair sp WHERE "+
                                    "((sp.source_name LIKE :objectName ESCAPE '!') OR "+
                                     " (sp.target_name LIKE :objectName ESCAPE '!')))"+
                               ")");
        } else {
            // Each present filter adds its own AND clause, and DB_MODEL is joined only when a
            // model filter exists.
            if (dataSourceName!=null) {
                sql.appendAndWhere("ds.name "+((dataSourceNameEq)?"":"NOT ")+"LIKE :dataSource ESCAPE '!'");
            }
            if (modelName!=null) {
                sql.appendJoin("JOIN DB_MODEL m ON ds.MODEL_ID = m.id");
                sql.appendAndWhere("m.name "+((modelNameEq)?"":"NOT ")+"LIKE :modelName ESCAPE '!'");
            }
            if (objectName!=null){
                sql.appendAndWhere("ss.id IN (SELECT sp.session_id FROM dbm_sync_pair sp WHERE (" +
                        "(sp.source_name LIKE :objectName ESCAPE '!') OR " +
                        "(sp.target_name LIKE :objectName ESCAPE '!')" +
                        "))");
            }
        }

        // Only the first order-by entry is used. A field other than Model, DataSource or SyncDate
        // leaves orderBySql empty.
        String orderBySql = "";
        if (request.hasOrderBy()) {
            CustomSearchDialect instance = injector.getInstance(CustomSearchDialect.class);
            OrderBy orderBy  = request.getOrderByList().get(0);
            switch (orderBy.getField()) {
                case "Model"      : {
                    if (!modelJoin) {
                        modelJoin = true;
                        sql.appendJoin("JOIN DB_MODEL m ON ds.MODEL_ID = m.id");
                    }
                    orderBySql = instance.orderBy("m.name", orderBy.isAsc()).getExpressionForOrderBy();
                } break;
                case "DataSource" : {
                    orderBySql = instance.orderBy("ds.name", orderBy.isAsc()).getExpressionForOrderBy();
                } break;
                case "SyncDate"   : {
                    orderBySql = instance.orderBy("ss.CREATED", orderBy.isAsc()).getExpressionForOrderBy();
                } break;
            }
        }

        EntityManager em = getEm();

        // The builder is cloned so the ORDER BY goes only into the page query; the original is
        // reused afterwards for the count.
        Query query = em.createNativeQuery(sql.clone().appendOrder(orderBySql).toString(),
                "SyncSessionDataSourceMapping");
        // Each placeholder appears in the SQL exactly when its name is non-null, so binding
        // follows the same null checks; binding a name with no placeholder, or missing one, would
        // make the query fail.
        query.setParameter("projectId", getContext().getCurrentProjectId());
        if (dataSourceName!=null){
            query.setParameter("dataSource", dataSourceName);
        }
        if (modelName!=null){
            query.setParameter("modelName", modelName);
        }
        if (objectName!=null){
            query.setParameter("objectName", objectName);
        }
        // Offset and limit apply to the page query only, so the count below covers every match.
        // For example, offset 20, limit 10 and 35 matches give 10 rows and a total of 35.
        query.setFirstResult(request.getOffset());
        if (request.hasLimit()) {
            query.setMaxResults(request.getLimit());
        }
        List<Object[]> rawList = query.getResultList();
        // Each result row is an Object[] from the mapping, and its first element is the
        // SyncSessionDataSource entity.
        List<SyncSessionDataSource> resultList = rawList.stream().map(o-> (SyncSessionDataSource) o[0]).collect(Collectors.toList());
        // Replaces the select list with count(*) while keeping the joins and WHERE clauses, so the
        // same parameters must be bound again.
        Query totalQuery = em.createNativeQuery(sql.setSelect("count(*)").toString());
        totalQuery.setParameter("projectId", getContext().getCurrentProjectId());
        if (dataSourceName!=null){
            totalQuery.setParameter("dataSource", dataSourceName);
        }
        if (modelName!=null){
            totalQuery.setParameter("modelName", modelName);
        }
        if (objectName!=null){
            totalQuery.setParameter("objectName", objectName);
        }
        // Loads the dataSource.model path on every returned entity before the slice is handed
        // back.
        BaseServiceImpl.initializeList(getEm(), resultList,SyncSessionDataSource.class, "dataSource.model");
        return new SliceList<SyncSessionDataSource>(resultList, request.getOffset(), ((Number)totalQuery.getSingleResult()).intValue());
    }

}
