/*
 * Copies a root table's filtered rows into a target catalog, then follows foreign keys and
 * relations outward and copies the linked rows with insert-select statements run over the source
 * connection. extractData copies the root and hands it to processRule, which walks rules through a
 * priority queue. Each link with a join waits in pending_links under its target table until that
 * table's rule is polled, or until completePending runs at the end. seenTables records tables that
 * already hold copied rows, so later inserts into them skip keys already present.
 */
package com.sydeto.dbmaster.etl;

import com.sydeto.dbmaster.etl.rules.FK;
import com.sydeto.dbmaster.etl.rules.Field;
import com.sydeto.dbmaster.etl.rules.Processor;
import com.sydeto.dbmaster.etl.rules.Relation;
import com.sydeto.dbmaster.etl.rules.Rule;
import com.sydeto.dbmaster.etl.rules.TableLink;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StagingDataProcessor extends Processor {

    Set<String> seenTables = new HashSet<String>();
    static Logger logger = LoggerFactory.getLogger(StagingDataProcessor.class);
    /**
     * Read once from the target connection; the statements run on the source connection and reach
     * the target only by naming this catalog.
     */
    String targetDatabaseCatalog;
    public StagingDataProcessor(Connection source, Connection target) throws Exception {
        super(source);
        targetDatabaseCatalog = target.getCatalog();
    }

    /**
     * Left empty, so this processor writes no delete script.
     */
    @Override
    protected void generateCleanup(String fileName) throws Exception {/* Do nothing */}



    /**
     * Wraps an identifier in standard SQL double quotes; copyTable uses it, while the link inserts
     * use square brackets.
     */
    public static String quote(String id) {
        return '"'+id+'"';
    }

    /**
     * Copies the rule's rows from the source table into the same-named table under the target
     * catalog and schema, using every column not marked doNotExtract. With no rule filter and an
     * extra filter id=1, the statement ends in where id=1; with a rule filter F as well, it ends
     * in where F and id=1.
     */
    public void copyTable(Rule rule, String additionalFilter) throws SQLException {
        String tableName = rule.getTableName();
        String fieldsToExtract = fieldsToString(rule, true, false);
        String sql = "insert into "+quote(targetDatabaseCatalog)+"."+quote(schema)+"."+ quote(tableName)+" ("+ fieldsToExtract+") \n"//
                + " select "+fieldsToString(rule, true, true) + "\n"//
                + " from ["+tableName+"]";

        String filter = rule.getFilter();
        if (filter!=null){
            sql += " where " + filter;
        }
        if (additionalFilter != null){
            if (filter!=null){
                sql += " and " + additionalFilter;
            } else {
                sql += " where " + additionalFilter;
            }
        }
        
        logger.debug(sql);
        PreparedStatement ps = sourceConnection.prepareStatement(sql);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        sourceConnection.commit();
    }
    
    /**
     * Queue entry pairing a rule with the priority of the link that reached it. compareTo polls
     * lower numbers first, so the start rule queued at 0 comes out before every positive entry.
     */
    public class PriorityRule implements Comparable<PriorityRule> {
        Rule reference;
        int priority;
        public PriorityRule(Rule target, int priority) {
            this.reference = target;
            this.priority = priority;
        }
        @Override
        public int compareTo(PriorityRule o) {
            return priority - o.priority;
        }
        public String toString() {
            return priority+":"+reference.getRuleName();
        }
    }

    private Map<String,Set<TableLink>> pending_links = new HashMap<String,Set<TableLink>>();
    PriorityQueue<PriorityRule>rule_queue = new PriorityQueue<PriorityRule>();
    
    /**
     * Every link schedules its target rule, but only a link with a join is parked for copying; a
     * link without a join moves the walk onward without copying rows.
     */
    private void queueLink(TableLink link) {
        if (link.getJoin()!=null) {
            String tableName = link.getTarget().getTableName();
            Set<TableLink> list = pending_links.get(tableName);
            if (list==null) {
                list = new HashSet<TableLink>();
                pending_links.put(tableName, list);
            }
            list.add(link);
        }            
        rule_queue.add(new PriorityRule(link.getTarget(),link.getPriority()));
    }
    
    /**
     * Each polled rule first runs its table's pending links, even when it was visited before, so
     * links queued after its first visit still run. Only an unvisited rule queues its own foreign
     * keys and relations, which ends cycles such as project and inv_application pointing at each
     * other.
     */
    private void processRule(Rule rule) throws SQLException {
        rule_queue.add(new PriorityRule(rule,0)); //zero priority 
        
        Set<Rule> visited = new HashSet<Rule>();
        while (!rule_queue.isEmpty()) {
            PriorityRule poll = rule_queue.poll();
            rule = poll.reference;
            // drop the remaining queue entries for the same rule
            Iterator<PriorityRule> i = rule_queue.iterator();
            while (i.hasNext()) {
                if (i.next().reference == rule) {
                    i.remove();
                }
            }
            
            String tableName = rule.getTableName();
            processPending(tableName);
            logger.debug("Rule priority="+poll.priority);
            if (!visited.add(rule)) {
                continue;
            }
            List<Relation> relations = rule.getAllRelations();
            List<FK> foreignKeys = rule.getAllForeignKeys();

            for (FK fk : foreignKeys) {
                queueLink(fk);
            }
            for (Relation relation : relations) {
                queueLink(relation);
            }
        }
        completePending();
    }

    private void processPending(String tableName) throws SQLException {
        Set<TableLink> table_links = pending_links.get(tableName);
        processPendingInternal(tableName, table_links);
    }
    
    /**
     * For each link, inserts distinct rows of tableName that match the link join against the rows
     * of the link's source table already copied to the target. The source rule's filter is
     * appended with and, so it becomes part of the on condition.
     */
    private void processPendingInternal(String tableName, Set<TableLink> table_links) throws SQLException{
        if (table_links != null){
            for (TableLink link: table_links) {
                logger.debug("Extract "+link.getSource().getRuleName()+"->"+link);
                Rule rule = Rule.RULES.get(tableName);
                String fieldsToExtract = fieldsToString(rule, true, false);
                
                String sql = "insert into ["+targetDatabaseCatalog+"]."+schema+".["+ tableName+"] ("+ fieldsToExtract+") \n"//
                        + " select distinct "+fieldsToString(rule, true, true) + " \n"//
                        + " from ["+tableName+"] \n"//
                        + " inner join ["+targetDatabaseCatalog+"]."+schema+".["+link.getSource().getTableName()+"] on " + link.getJoin();
                String filter = link.getSource().getFilter();
                if (filter!=null){
                    sql += " and "+filter;
                }
                // With key columns id and code, this adds a left join on both keys plus where
                // target_table.[id] is null and target_table.[code] is null. A table without key
                // columns gets no such guard.
                if (seenTables.contains(tableName)) {
                    // skip rows whose keys already exist in the target table
                    String keyJoin = "\n left join ["+targetDatabaseCatalog+"]."+schema+".["+tableName+"] target_table on ";
                    
                    Field[] fields = rule.getFields();
                    if (fields == null){
                        throw new RuntimeException("No fields defined for table "+rule.getTableName());
                    }
                    boolean secondField = false;
                    String where = "";
                    for (Field field: fields) {
                        if (field.isKey()) {
                            if (secondField) {
                                keyJoin += " and ";
                                where += " and ";
                            } else {
                                secondField = true;
                            }
                            keyJoin += "target_table.["+field.getName()+"]=["+tableName+"].["+field.getName()+"]";
                            where += " target_table.["+field.getName()+"] is null";
                        }
                    }
                    if (secondField) {
                        sql += keyJoin + " where "+ where;
                    }
                }
                // Marked after the first insert, so every later link into this table is guarded.
                seenTables.add(tableName);

                logger.debug("Process " + link.getSource().getRuleName()+"->"+link);
                logger.info(sql);
                logger.info("");
                PreparedStatement ps = sourceConnection.prepareStatement(sql);
                try {
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
                sourceConnection.commit();
            }
            // Cleared after running, so completePending and later polls do not repeat these links.
            table_links.clear();
        }
    }
    
    private void completePending() throws SQLException{
        for ( Map.Entry<String,Set<TableLink>> entry: pending_links.entrySet()) { 
            processPendingInternal(entry.getKey(), entry.getValue());
        }
    }
  
    /**
     * Synchronized because seenTables and the queues are instance state used throughout a run. The
     * root counts as seen before it is copied, so links back into it skip existing keys.
     * closeConnections runs in every case, so a processor supports a single extraction.
     */
    public synchronized void extractData(Rule rootRule, String filter) throws Exception {
        seenTables.clear();
        seenTables.add(rootRule.getTableName());
        try {
            copyTable(rootRule, filter);
            processRule(rootRule);
        } finally {
            closeConnections();
        }
        logger.info("msg");
        
    }

}
