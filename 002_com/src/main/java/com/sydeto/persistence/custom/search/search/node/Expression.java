/*
 * Base node of the filter tree: terminals are the leaves, and ExpressionLogical joins two nodes
 * with AND or OR. toSql writes an AND-only subtree as one query. Conditions on standard columns go
 * straight into WHERE on the main table. Conditions on custom fields become an id IN subquery over
 * CUSTOMFIELD_VALUE, which joins one copy of that table per key and excludes entities that match
 * the not-equal conditions. Terminal and group indexes, set through markTerminalIndex and
 * markGroupIndex, name the SQL aliases and are handed on with the parameter collector. and() and
 * or() build new nodes and leave their operands unchanged.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.persistence.custom.api.QueryExpression;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.persistence.custom.search.search.node.ExpressionLogical.LogicalOperator;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal.Operator;
import com.sydeto.service.core.search.SqlBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class Expression implements QueryExpression {
    /**
     * Column of the main table that is compared with CUSTOMFIELD_VALUE.ENTITY_ID in the
     * custom-field subquery.
     */
    static final String MAINT_OBJECT_ID = "id";
    /**
     * Group index; ExpressionLogical sets it in markGroupIndex and builds its derived-table alias
     * from it.
     */
    protected int index;

    /**
     * True when the subtree can be written as one AND-joined query, which toSql requires.
     */
    public abstract boolean isAndGroupable();
    
    public abstract boolean isOrGroupable();

    public abstract ExpressionTerminal isTerminal();
    
    public abstract ExpressionLogical isLogical();
    
    /**
     * Only terminals have an index; toSql calls this on the flattened terminals.
     */
    protected int getTerminalIndex() {
        throw new UnsupportedOperationException();
    }
    
    protected final int getGroupIndex() {
        return index;
    }
    
    protected SqlBuilder toSql(SqlBuilder sql, String clazz, 
                                String mainTableAlias, final ParameterCollector  queryParameters) {

        assert(isAndGroupable()); // we must convert OR-part into SQL in ExpressionLogical
        
        // Flattening is valid here because in an AND-only subtree every terminal must hold,
        // whatever the nesting.
        List<ExpressionTerminal> list = toFlatList();
        
        // Non-NEQ custom terminals are grouped by key, and each group must hold on one
        // CUSTOMFIELD_VALUE row. groupingBy gives no order guarantee, which only decides which
        // group goes into WHERE and which into joins.
        final Collection<List<ExpressionTerminalCustom>> customList = list.stream()
            .map(ExpressionTerminal::isCustomExpression)
            .filter(Objects::nonNull)
            .filter(e -> e.getOperator() != Operator.NEQ)
            .collect(Collectors.groupingBy(ExpressionTerminal::getKey))
            .values();

        // NEQ terminals are grouped by key separately; they feed the NOT IN exclusion below
        // instead of joins.
        final Collection<List<ExpressionTerminalCustom>> customListNEQ =  list.stream()
                .map(ExpressionTerminal::isCustomExpression)
                .filter(Objects::nonNull)
                .filter(e -> e.getOperator() == Operator.NEQ)
                .collect(Collectors.groupingBy(ExpressionTerminal::getKey))
                .values();

        final List<ExpressionTerminalStandard> standardList =
                list.stream()
                    .map(ExpressionTerminal::isStandardExpression)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        
        // Everything appended later goes to the result of clone(), not to the builder the caller
        // passed in.
        sql       = sql.clone();
        // The dot is added once, so standard terminals get a prefix such as "t.".
        mainTableAlias = mainTableAlias+  ".";
        for(ExpressionTerminalStandard std : standardList) {
            sql.appendAndWhere( std.toWhereSql(mainTableAlias, queryParameters) );
        }

        if(!customList.isEmpty() || !customListNEQ.isEmpty()) {
            // The smallest terminal index in the subtree makes the alias prefix: terminals 3 to 5
            // give mp3_0, mp3_1 and mp3s. Subqueries of sibling subtrees inside INTERSECT or UNION
            // therefore use different names. get() cannot fail, because non-empty custom lists
            // mean the list is non-empty.
            final int index  = list.stream().map(ExpressionTerminal::getTerminalIndex).min(Comparator.naturalOrder()).get();
            final String alias0 = "mp"+index+"_0";
            
            final StringBuilder subSql = new StringBuilder();
            
            subSql.append(
                new StringBuilder()
                .append("SELECT ").append(alias0).append('.').append("ENTITY_ID").append('\n')
                .append("FROM ").append("CUSTOMFIELD_VALUE").append(' ').append(alias0).append('\n')
                .toString()
            );
            
            // Each further key group joins another CUSTOMFIELD_VALUE row of the same entity, so an
            // entity needs a matching row for every key. With keys color and size, one is filtered
            // on mpN_0 and the other on the joined mpN_1.
            final Iterator<List<ExpressionTerminalCustom>> it = customList.iterator();
            if(it.hasNext()) {
                // skip first, it is filtered in WHERE below
                it.next();
                int i = 1;
                while(it.hasNext()) {
                    
                    List<ExpressionTerminalCustom> customListForKey = it.next();
                    String aliasi = "mp"+index+'_'+i;
                    
                    subSql.append("INNER JOIN ").append("CUSTOMFIELD_VALUE").append(' ');
                    subSql.append(aliasi);
                    subSql.append(" ON ");
                    subSql.append(aliasi).append('.').append("ENTITY_ID");
                    subSql.append('=');
                    subSql.append(alias0).append('.').append("ENTITY_ID");
                    subSql.append(" AND ");
                    eqGroupConditionalForKey(customListForKey, aliasi+".", clazz, subSql, queryParameters);
                    subSql.append('\n');
                    
                    i++;
                }
            } 
            
            subSql.append("WHERE\n");
            boolean whereExpExists = false;

            if(!customList.isEmpty()) {
                // first key group is filtered on alias0
                eqGroupConditionalForKey(customList.iterator().next(), alias0+'.', clazz, subSql, queryParameters);
                whereExpExists = true;
            }
            
            // With only NEQ groups, WHERE starts straight with the ENTITY_TYPE test and mpN_0
            // ranges over every custom-field row of this type. In that case only entities with at
            // least one such row can match.
            if(!customListNEQ.isEmpty()) {
                if(whereExpExists) {
                    subSql.append(" AND ");
                }
                String subqueryAlias = "mp"+index+'s';
                
                
                subSql.append(alias0).append('.').append("ENTITY_TYPE").append("='")
                        .append(clazz).append("' AND ");
                // Drops every entity that has a row matching a NEQ group: a NEQ on color with red
                // becomes NOT IN the ids that have a color row equal to red.
                subSql.append(alias0).append('.').append("ENTITY_ID").append(" NOT IN (");
                subSql.append("SELECT ").append(subqueryAlias).append('.').append("ENTITY_ID").append('\n');
                subSql.append("FROM "+"CUSTOMFIELD_VALUE" +" "+subqueryAlias+"\n");
                subSql.append("WHERE ").append(subqueryAlias).append('.').append("ENTITY_TYPE")
                        .append("='").append(clazz).append("' AND ").append('(');
                int i = 0;
                // Groups are OR-joined, so a row matching any one of them excludes its entity.
                for(List<ExpressionTerminalCustom> customNeqGroup : customListNEQ) {
                    if(i!=0) {
                        subSql.append(" OR ");
                    }
                    neqGroupConditionalForKey(customNeqGroup, subqueryAlias + '.', subSql, queryParameters);
                    i++;
                }
                subSql.append("))");
            }
            // The whole custom-field part ends up as one condition on the main table's id column.
            sql.appendAndWhere(mainTableAlias + MAINT_OBJECT_ID +" IN (" +subSql+")");
        }

        return sql;
    }
    
    /**
     * Writes the key condition once, from the first terminal, because the group shares one key. It
     * then ANDs each terminal's value condition in parentheses, using that terminal's own operator
     * and index: key AND (v1) AND (v2).
     */
    private void eqGroupConditionalForKey( List<ExpressionTerminalCustom> group,
                                            String alias,
                                            String clazz,
                                            StringBuilder resultAppender, 
                                            ParameterCollector  queryParameters ) {
        
        resultAppender.append( group.get(0).toKeySql(alias,  clazz, queryParameters) );
        resultAppender.append(" AND ");
        int i=0;
        for(ExpressionTerminalCustom ce: group) {
            if(i!=0){
                resultAppender.append(" AND ");
            } 
            resultAppender.append('(');
            resultAppender.append(ce.getValue().toSql(alias, ce.getOperator(), ce.getTerminalIndex(), queryParameters ) );
            resultAppender.append(')');
            i++;
        }
    }
    
    /**
     * The group's smallest terminal index names the key parameter. Values are written with EQ and
     * joined by OR, because the caller wraps them in NOT IN: rows equal to any excluded value are
     * found, and their entities are dropped.
     */
    private void neqGroupConditionalForKey( List<ExpressionTerminalCustom> group,
            String alias,
            StringBuilder resultAppender, 
            ParameterCollector  queryParameters ) {
        
        int paramIndex = group.stream()
                .map(ExpressionTerminal::getTerminalIndex)
                .min(Comparator.naturalOrder())
                .get();

        resultAppender.append( group.get(0).getKey().toSql(alias, paramIndex, queryParameters) );
        resultAppender.append(" AND ");
        // The true constant keeps the "key AND ..." shape valid when no value test is needed.
        if(group.stream().anyMatch( t -> t.getValue().isAny() )) {
            // != * excludes every entity that has this key
            resultAppender.append(CustomSearchDialect.SQL_EXPRESSION_TRUE);
            
        } else {
            resultAppender.append('(');
            
            int i=0;
            for(ExpressionTerminalCustom ce: group) {
                if(i!=0){
                    resultAppender.append(" OR ");
                } 
                resultAppender.append(ce.getValue().toSql(alias, Operator.EQ, ce.getTerminalIndex(), queryParameters) );
                i++;
            }
            resultAppender.append(')');
        }
    }
    

    /**
     * Terminals in depth-first, left-to-right order.
     */
    protected final List<ExpressionTerminal> toFlatList() {
        List<ExpressionTerminal> result = new ArrayList<>(2);
        toFlatList(this, result);
        return result;
    }
    
    /**
     * A node that is not a terminal is taken as logical, and both children are visited, left
     * first.
     */
    private final void toFlatList(Expression criteria, List<ExpressionTerminal> result) {
        ExpressionTerminal terminal = criteria.isTerminal();
        if(terminal!=null) {
            result.add(terminal);
        } else {
            ExpressionLogical group = criteria.isLogical();
            toFlatList(group.getLeft(), result);
            toFlatList(group.getRight(), result);
        }
    }

    /**
     * Numbers the terminals starting at index and returns the next free index; ExpressionLogical
     * threads the counter through left, then right.
     */
    protected abstract int markTerminalIndex(int index);
    
    /**
     * Same contract for group indexes; ExpressionLogical numbers its children before itself.
     */
    protected abstract int markGroupIndex(int index);
    
    /**
     * Returns a new AND node over this and other; neither operand is changed.
     */
    public final Expression and(Expression other) {
        return new ExpressionLogical(this, LogicalOperator.AND, other);
    }
    
    public final Expression or(Expression other) {
        return new ExpressionLogical(this, LogicalOperator.OR, other);
    }

    public abstract Expression not();
    
    public final static Expression not( Expression expression ){
        return expression.not();
    }
    
    @Override
    public final String toString() {
        return toStringNode(0);
    }
    
    protected abstract String toStringNode();

    /**
     * Two spaces per level, so shift(2) is four spaces.
     */
    protected final static String shift(int shift) {
        return StringUtils.repeat("  ", shift);
    }
    
    protected String toStringNode(int shift) {
        return shift(shift)+toStringNode();
    }

    /**
     * An empty map returns this same instance without walking the tree.
     */
    public final Expression replaceStandardFields(Map<String, StandardField> standardFields) {
        if(standardFields.isEmpty()) {
            return this;
        }
        return withStandardFields(standardFields);
    }
    
    public final Expression replaceStandardFields(StandardField... standardFields) {
        if(standardFields.length==0) {
            return this;
        }
        // Keyed by column name; two fields with the same column name make toMap throw
        // IllegalStateException.
        Map<String, StandardField> map = Arrays.stream(standardFields)
                                    .collect(Collectors.toMap(StandardField::getColumnName,
                                                                   Function.identity()));
        return withStandardFields(map);
    }
    
    protected abstract Expression withStandardFields(Map<String, StandardField> fields);

    public abstract boolean hasCustomKey(String key);
    
    public abstract boolean hasStandardKey(String key);
    
    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);

    /**
     * By default the node is returned unchanged; ExpressionLogical passes the call on to both
     * children.
     */
    public Expression extendCustomAnyWithStandard(boolean includeCustomFields, StandardField... standardFields) {
        return this;
    }

    /**
     * Matches the shape parseCustomFilter builds for a bare word: a custom terminal with the
     * any-key and EQ. Logical nodes always get null here.
     */
    public ExpressionTerminalCustom isFreeTextSearch() {
        if(this instanceof ExpressionTerminalCustom) {
            ExpressionTerminalCustom freeText = (ExpressionTerminalCustom)this.as(ExpressionTerminalCustom.class);
            if(freeText.getKey() instanceof KeyCustomAny && freeText.getOperator()== Operator.EQ) {
                return freeText;
            }
        }
        return null;
    } 
    

}
