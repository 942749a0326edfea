/*
 * Builds a native JPA query from a base SqlBuilder and a QueryRequest's filter expression, sort
 * list and paging. The constructor maps named standard fields, numbers the expression's terminals
 * and groups, and renders the filter once into result and the shared params map. getQuery and
 * getCountQuery then work on clones of result. They add sort joins, ORDER BY items, paging or a
 * count select, and bind params plus any sort field names. Custom-field filtering and sorting rely
 * on an entity type discriminator, which exists only for BaseCustomEntity subclasses.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.search.SqlBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class SqlCustomSearchImpl<T extends BaseEntity> implements SqlCustomSearch<T> {

    /**
     * Placeholder in a field's union sort join, replaced by the actual main table alias before the
     * join is appended.
     */
    public static final String   MAIN_TABLE_ALIAS        = ":ALIAS:";
    /**
     * Prefix of sort bind parameters, suffixed by the order item's position, as psort0 for the
     * first.
     */
    protected static final String PSORT_PARAM_NAME       = "psort";

    protected final Class<T> clazz;
    protected final SqlBuilder sourceSql;
    /**
     * Keyed by mapping name; fields without one are dropped, and two fields sharing a mapping name
     * make toMap throw IllegalStateException.
     */
    protected final Map<String,StandardField> standardFiledsByName;
    protected final QueryRequest request;
    protected final Expression  queryExpression;
    /**
     * Holds the SQL with the filter applied but without this class's ordering or paging; later
     * methods clone it before appending, so it can serve repeated calls.
     */
    protected final SqlBuilder result;
    protected final Map<String,Object> params;

    public SqlCustomSearchImpl(String sql, QueryRequest request, Class<T> clazz, StandardField... standardFields) {
        this(SqlBuilder.tryFromString(sql), request, clazz, standardFields);
    }

    public SqlCustomSearchImpl(SqlBuilder sql, QueryRequest request, Class<T> clazz, StandardField... standardFields) {
        this(sql,sql.getTableAlias(),request,clazz,standardFields);
    }

    /**
     * Takes the discriminator from clazz itself, which is null when clazz is not a custom entity.
     */
    public SqlCustomSearchImpl(SqlBuilder sql, String mainTableAlias, QueryRequest request, Class<T> clazz, StandardField... standardFields) {
        this(sql, mainTableAlias, getClazzDiscriminator(clazz), request, clazz, standardFields);
    }

    public SqlCustomSearchImpl(SqlBuilder sql, String mainTableAlias, Class<? extends BaseCustomEntity> innerCustomClazz,
                               QueryRequest request, Class<T> clazz, StandardField... standardFields) {
        this(sql, mainTableAlias, getClazzDiscriminator(innerCustomClazz), request, clazz, standardFields);
    }

    protected SqlCustomSearchImpl(SqlBuilder sql, String innerTableAlias, String innerClazzDiscriminator,
                                  QueryRequest request, Class<T> clazz, StandardField... standardFields) {
        this.clazz = clazz;
        this.sourceSql = sql;
        this.request = request;
        Expression criteria = (Expression) request.getQueryExpression();
        this.standardFiledsByName = standardFields.length == 0 ? Collections.<String, StandardField> emptyMap()
                : Arrays.stream(standardFields).filter(f -> Objects.nonNull(f.getMappingName()))
                        .collect(Collectors.toMap(StandardField::getMappingName, Function.identity()));

        // Standard fields are substituted before numbering so any new terminals get indices, and
        // numbering precedes toSql because parameter names such as pkey0 come from those indices.
        if(criteria != null) {
            criteria = criteria.replaceStandardFields(standardFiledsByName);
            criteria.markTerminalIndex(0);
            criteria.markGroupIndex(0);
            this.queryExpression = criteria;
            // A custom terminal answers hasCustomKey(null) with true, and custom conditions cannot
            // be rendered without an entity type.
            if(innerClazzDiscriminator == null && criteria.hasCustomKey(null)) {
                throw new IllegalArgumentApiException("Standard only expressions are expected");
            }
            params = new HashMap<>();
            result = criteria.toSql(sql, innerClazzDiscriminator, innerTableAlias,params::put);
        } else {
            // With no filter the source builder itself becomes result and nothing is bound.
            this.queryExpression = null;
            this.params = new HashMap<>();
            result = sql;
        }

    }

    @Override
    public Query getQuery(EntityManager em) {
        // sql stays the shared result until sorting or paging needs changes, and each such path
        // clones first.
        SqlBuilder sql = result;
        CustomSearchDialect dialect = CustomSearchDialectHolder.get();
        if(request.hasOrderBy()){
            sql = result.clone();
            String sourceMainTableAlias = sourceSql.getTableAlias();
            String mainTableAlias = result.getTableAlias();

            String from = result.getFrom();
            // Union and intersect queries are detected by text in the FROM part; the assertion,
            // checked only with assertions enabled, expects their alias to be ST followed by
            // digits.
            boolean unionOrIntersect = from.contains(") UNION (") || from.contains(") INTERSECT (");
            assert !unionOrIntersect || mainTableAlias.matches("^ST\\d+$");

            String clazzDiscriminator = getClazzDiscriminator(clazz);

            // The index advances for every order item, custom or not, so smp and psort names agree
            // with the binding loop further down.
            int index = 0;

            for (OrderBy o : request.getOrderByList()) {
                boolean asc = o.isAsc();
                boolean nullLast = o.isNullsLast();
                if (o.isCustomField()) {
                    assert clazzDiscriminator != null;

                    String sortAlias = "smp" + index;

                    // A LEFT JOIN keeps rows lacking a value for the sort field, whose name is
                    // bound later as psort with this index.
                    sql.appendJoin("LEFT JOIN CUSTOMFIELD_VALUE "+sortAlias + " ON "+
                        sortAlias + "." + "ENTITY_TYPE" +" = '"+clazzDiscriminator+"' AND "+
                        sortAlias + "." + "FIELD_NAME" +" = :"+PSORT_PARAM_NAME + index + " AND "+
                        sortAlias + "." + "ENTITY_ID" +" = "+ mainTableAlias + ".id");

                    // Sorts by each typed value column in this fixed order, text first and time
                    // last.
                    sql.appendOrder(dialect.orderBy(sortAlias+"."+"TEXT_VALUE"  ,asc,nullLast).getExpressionForOrderBy());
                    sql.appendOrder(dialect.orderBy(sortAlias+"."+"INT_VALUE"   ,asc,nullLast).getExpressionForOrderBy());
                    sql.appendOrder(dialect.orderBy(sortAlias+"."+"FLOAT_VALUE" ,asc,nullLast).getExpressionForOrderBy());
                    sql.appendOrder(dialect.orderBy(sortAlias+"."+"FLAG_VALUE"  ,asc,nullLast).getExpressionForOrderBy());
                    sql.appendOrder(dialect.orderBy(sortAlias+"."+"TIME_VALUE"  ,asc,nullLast).getExpressionForOrderBy());

                    // With DISTINCT many databases require ORDER BY expressions to appear in the
                    // select list, so the dialect's select forms are appended.
                    if (sql.isDistinct()) {
                        sql.appendSelect(
                            dialect.orderBy(sortAlias + "." + "TEXT_VALUE", asc, nullLast).getExpressionForDistinctSelect()+","+
                            dialect.orderBy(sortAlias + "." + "INT_VALUE", asc, nullLast).getExpressionForDistinctSelect()+","+
                            dialect.orderBy(sortAlias + "." + "FLOAT_VALUE", asc, nullLast).getExpressionForDistinctSelect()+","+
                            dialect.orderBy(sortAlias + "." + "FLAG_VALUE", asc, nullLast).getExpressionForDistinctSelect()+","+
                            dialect.orderBy(sortAlias + "." + "TIME_VALUE", asc, nullLast).getExpressionForDistinctSelect()
                        );
                    }
                } else {
                    // Full names are used as given, or re-aliased to the main alias for unions,
                    // where a qualifier other than the source alias throws. Mapped fields use
                    // their union sort join or alias for unions and their column otherwise.
                    // Unmapped names get the main alias, so t.name under ST1 becomes ST1.name.
                    String column = null;
                    if(o.isFullName()) {
                        column = o.getField();
                        if(unionOrIntersect) {
                            column = addOrReplaceAlias(sourceMainTableAlias, mainTableAlias, o.getField());
                        }
                    } else {
                        StandardField field = standardFiledsByName.get(o.getField());
                        if(field != null){
                            if(unionOrIntersect){
                                if(field.getSortJoinForUnion() != null ){
                                    sql.appendJoin(field.getSortJoinForUnion().replace(MAIN_TABLE_ALIAS, mainTableAlias));
                                    column = field.getSortJoinAliasForUnion();
                                } else {
                                    column = addOrReplaceAlias(null, mainTableAlias, field.getAlias());
                                }
                            } else {
                                column = field.getColumnName();
                            }
                        } else {
                            column = addOrReplaceAlias(null, mainTableAlias, o.getField());
                        }
                    }

                    sql.appendOrder(dialect.orderBy(column, asc, nullLast).getExpressionForOrderBy());
                }
                index++;
            }
        }

        if (request.hasLimit() || request.hasOffset())
        {
            if(sql == result) {
                sql = result.clone();
            }
            // Limit with or without offset uses the dialect's combined suffix; offset alone uses
            // its offset-only form.
            String suffix = request.hasLimit() ? dialect.offsetLimit(sql, request.getOffset(), request.getLimit()) :
                                                 dialect.offset(sql, request.getOffset());
            sql.setSuffix(suffix);
        }

        Query query = em.createNativeQuery(sql.toString(), clazz);
        int index = 0;
        // Binds each custom sort field's name under the same position index used when its join was
        // built.
        for (OrderBy o : request.getOrderByList()) {
            if (o.isCustomField()) {
                query.setParameter(PSORT_PARAM_NAME + index, o.getField());
            }
            index++;
        }
        populateParameters(query);
        return query;
    }

    /**
     * Drops a single qualifier and prefixes newAlias, so both a.b and b become ST0.b for alias
     * ST0; a second dot, or a qualifier other than a given expectAlias, throws.
     */
    private String addOrReplaceAlias(String expectAlias, String newAlias, String name) {
        int index = name.indexOf('.');
        if(index >= 0){
            if(name.indexOf('.', index+1)>=0){
                throw new IllegalArgumentApiException("unexpected format "+name);
            }
            if(expectAlias != null && !expectAlias.equals(name.substring(0, index))){
                throw new IllegalArgumentApiException("Expected "+expectAlias+", but found "+name.substring(0, index));
            }
            name = name.substring(index+1);
        }
        return newAlias+"."+name;
    }

    private static String getClazzDiscriminator(Class<?> clazz) {
        if(BaseCustomEntity.class.isAssignableFrom(clazz)) {
            return BaseCustomEntity.getDiscriminator(clazz);
        }
        return null;
    }

    public List<T> getList(EntityManager em) {
        return getQuery(em).getResultList();
    }

    @Override
    public Query getCountQuery(EntityManager em) {
        // Replaces only the select with count(*) on a clone; sort joins and their psort parameters
        // are added only in getQuery, so none are bound here.
        SqlBuilder sql = result.clone().setSelect("count(*)");
        Query query = em.createNativeQuery(sql.toString());
        populateParameters(query);
        return query;
    }

    public int getCount(EntityManager em) {
        // Goes through Number because the JPA provider and driver decide the numeric type of a
        // native count.
        return ((Number) getCountQuery(em).getSingleResult()).intValue();
    }

    protected void populateParameters(Query query) {
        params.forEach(query::setParameter);
    }

    @Override
    public String toString() {
        return result.toString() +"\n\nParameters: "+params;
    }

    @Override
    public SqlCustomSearchImpl<T> setParameter(String name, Object value) {
        if(params.put(name, value) != null) {
            throw new IllegalArgumentApiException("Already set "+name);
        }
        return this;
    }
}
