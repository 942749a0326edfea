/*
 * Drives a key-queue extraction that writes insert scripts; keys_table holds the keys of rows to
 * export, tagged by table name, priority and status. extract seeds root keys at priority 0, and
 * repeated processTables calls advance one table-and-priority batch at a time. In s1_new,
 * referenced rows are queued at priority minus one; in s2_extract, the rows are written to a
 * per-table file and related rows are queued at priority plus one; the batch then ends in s3_done.
 * translate_key_fields maps key columns onto typed keys_table columns, and fieldsToString builds
 * the matching column lists; both need fields loaded by populateFieldsToExtractFromDatabase.
 */
package com.sydeto.dbmaster.etl.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Processor {

    /**
     * Eighteen placeholders; extract takes a prefix with one per key column, so a rule with more
     * than eighteen key columns cannot be seeded.
     */
    private static final String           PARAMS = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
    private static final Logger           logger = LoggerFactory.getLogger (Processor.class);
    protected Connection                  sourceConnection;
    /**
     * Date-only pattern used for date values; timestamps use timestampFormat.
     */
    SimpleDateFormat                      dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
    SimpleDateFormat                      timestampFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private  String                        extractFolder;

    /**
     * Schema prefix written into generated insert statements; StagingDataProcessor also uses it in
     * its own SQL.
     */
    protected String            schema;

    public Processor(Connection source)
            throws Exception {
        this.sourceConnection = source;
    }

    public String getExtractFolder() {
        return extractFolder;
    }

    public void setExtractFolder(String extractFolder) {
        this.extractFolder = extractFolder;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * Reads table_name, column_name, data_type and ordinal_position rows that must arrive grouped
     * by table. Each group is handed to the rule of that table if Rule.RULES has one, and a
     * positive ordinal_position marks a key column. Groups for tables without a rule are read and
     * discarded.
     */
    public void populateFieldsToExtractFromDatabase(Connection connection, String sql) throws SQLException {
        Statement statement = connection.createStatement ();
        ResultSet columnsRS = statement.executeQuery (sql);

        String tableName = null;

        List<Field> columns = new ArrayList<Field>(10);

        while (columnsRS.next ()) {

            String table = columnsRS.getString ("table_name");

            // A new table name closes the previous group, which is handed over before the list is
            // reset.
            if (tableName == null || !table.equals (tableName)) {
                if (tableName != null && Rule.RULES.containsKey (tableName)) {
                    Rule.RULES.get (tableName).setFields (columns);
                }
                columns.clear ();
                tableName = table;
            }

            columns.add (new Field (columnsRS.getString ("column_name"),
                    columnsRS.getString ("data_type"), columnsRS.getInt ("ordinal_position") > 0));
        }
        // Hands over the last group, which no following row closes.
        if (tableName != null && Rule.RULES.containsKey (tableName)) {
            Rule.RULES.get (tableName).setFields (columns);
        }
        columnsRS.close ();
        statement.close ();

    }
/*------------------------------------------------------------------------- */
    public void extract(Rule rule, Rule.KeyValue... keys) throws SQLException {
        cleanupKeyQueue ();
        String key_fields = translate_key_fields(rule, "plain", "");
        String sql = 
          "insert into keys_table (table_name, priority, status,"+key_fields+") values (?,0,'s1_new',"+
           PARAMS.substring (0, key_fields.split (",").length * 2 - 1) + ")";

        
        logger.debug ("Extract SQL:"+sql);
        PreparedStatement ps = sourceConnection.prepareStatement (sql);
        ps.setString (1, rule.getTableName ());
        for (Rule.KeyValue key : keys) {
            for (int i = 0; i < key.params.length; i++) {
                ps.setObject (i + 2, key.params[i]);
            }
            ps.addBatch ();
        }
        // Each seeded row should report an update count of exactly one; any other count is logged
        // but does not stop the commit.
        int[] results = ps.executeBatch ();
        for (int updateCount : results) {
            if (updateCount != 1) {
                logger.error ("Update is not 1");
            }
        }
        ps.close ();
        sourceConnection.commit ();
    }
/*------------------------------------------------------------------------- */
    private void cleanupKeyQueue() throws SQLException {
        Statement statement = sourceConnection.createStatement ();
        statement.execute ("delete from keys_table");
        statement.close ();
    }
/*------------------------------------------------------------------------- */
    protected String translate_key_fields(Rule rule, String type, String alias) {
        // One counter per family, in the order str, int, date, dec, so the nth key of a family
        // lands in that family's nth column.
        int[] counter = {0,0,0,0};
        Field[] fields = rule.getFields ();
        if (fields == null)
            throw new RuntimeException ("No fields defined for table " + rule.getTableName ());
        String result = "";
        if (alias.length () > 0) {
            alias = alias + ".";
        }
        for (Field field : fields) {
            if (!field.isKey)
                continue;
            if (result.length () > 0) {
                if (type.equals ("plain"))
                    result += ", ";
                else
                    result += " and ";
            }
            if (type.equals ("join")) {
                result += "[" + rule.getTableName () + "].[" + field.name + "]=";
            }
            if ("char".equalsIgnoreCase (field.type) || "varchar".equalsIgnoreCase (field.type)
                    || "CHARACTER VARYING".equalsIgnoreCase (field.type))
                result += alias + "str_" + counter[0]++;
            else if ("int".equals (field.type))
                result += alias + "int_" + counter[1]++;
            else if ("date".equalsIgnoreCase (field.type) || "datetime".equalsIgnoreCase (field.type))
                result += alias + "date_" + counter[2]++;
            else if ("NUMERIC".equalsIgnoreCase (field.type) || "decimal".equalsIgnoreCase (field.type))
                result += alias + "dec_" + counter[3]++;
            else
                throw new RuntimeException ("Unknown type " + field.type);
        }
        return result;
    }

    /**
     * Handles one batch and returns true, or returns false once no row is left short of s3_done,
     * so callers loop until false. Lowest priority goes first, and within a priority s1_new sorts
     * before s2_extract as text, so that priority's dependencies are queued before any of its data
     * is written.
     */
    public boolean processTables() throws Exception {
        String sql = "select top 1 * from keys_table where status<>'s3_done' order by priority,status";
        Statement st = sourceConnection.createStatement ();
        ResultSet rs = st.executeQuery (sql);
        logger.debug ("Next Table SQL:"+sql);
        if (!rs.next ()) {
            st.close ();
            return false;
        }
        String tableName = rs.getString ("table_name");
        int priority = rs.getInt ("priority");
        String status = rs.getString ("status");
        st.close ();
        // Dependencies are queued before the status moves, since extractDependencies joins only
        // rows still marked s1_new at this priority.
        if (status.equals ("s1_new")) {
            extractDependencies (tableName, priority);
            changeStatus (tableName, priority, "s1_new", "s2_extract");
        } else if (status.equals ("s2_extract")) {
            extractDataFromTable (tableName, priority);
            processRelations (tableName, priority);
            changeStatus (tableName, priority, "s2_extract", "s3_done");
        }
        return true;
    }

    /**
     * For every foreign key of rules on this table, inserts the distinct keys of referenced rows
     * at priority minus one, found by joining the referenced table to this batch's s1_new keys.
     * The kt2 left join drops keys already queued for the referenced table at any priority, so
     * repeats and cycles add nothing. A batch at 0 queues its referenced rows at -1 and theirs at
     * -2, so those sort ahead and are written earlier.
     */
    private int extractDependencies(String tableName, int priority) throws SQLException {
        logger.info ("Extracting dependencies for table " + tableName + " with priority=" + priority);
        int countUpdate = 0;

        for (Rule rule : Rule.RULES.values ()) {
            if (rule.getTableName ().equals (tableName)) {
                for (FK fk : rule.getForeignKeys ()) {

                    String fkTableName = fk.target.getTableName ();

                    String sql = "insert into keys_table (table_name, priority, status, "
                                + translate_key_fields(fk.target, "plain", "")
                                + ")\n select distinct ?,?,'s1_new'," + fieldsToString(fk.target, false, true)
                                + " from " + fkTableName+ "\n inner join " + tableName
                                + " on " + fk.join
                                + "\n inner join keys_table kt1 on kt1.table_name=? and kt1.priority=? and kt1.status='s1_new' and "
                                + translate_key_fields(rule, "join", "kt1")
                                + "\n left join  keys_table kt2 on kt2.table_name=? and "
                                + translate_key_fields(fk.target, "join", "kt2")
                                + "\n where kt2.table_name is null";
                    if (rule.filter!=null) {
                        sql+=" and ("+rule.filter+")";
                    }
                    logger.debug ("Dependency SQL:"+sql);
                    PreparedStatement ps = sourceConnection.prepareStatement (sql);
                    // Parameters follow the placeholders in order: the new rows' table and
                    // priority, then the current batch's table and priority for kt1, then the
                    // referenced table for kt2.
                    ps.setString (1, fkTableName);
                    ps.setInt (2, priority - 1);
                    ps.setString (3, tableName);
                    ps.setInt (4, priority);
                    ps.setString (5, fkTableName);
                    int executeUpdate = ps.executeUpdate ();
                    logger.info (""+  executeUpdate +  " new records were identified by fk " + tableName+"->" + fkTableName);
                    countUpdate += executeUpdate;
                    ps.close ();
                }
            }
        }
        sourceConnection.commit ();
        return countUpdate;
    }
/*------------------------------------------------------------------------- */
    private void changeStatus(String tableName, int priority, String oldStatus, String newStatus) throws SQLException {
        String sql = "update keys_table set status=? where table_name=? and priority=? and status=?";
        PreparedStatement ps = sourceConnection.prepareStatement (sql);
        logger.debug ("Change status SQL:"+sql);
        ps.setString (1, newStatus);
        ps.setString (2, tableName);
        ps.setInt (3, priority);
        ps.setString (4, oldStatus);
        ps.executeUpdate ();
        ps.close ();
        sourceConnection.commit ();
    }
/*------------------------------------------------------------------------- */
    protected void extractDataFromTable(String tableName, int priority) throws Exception {
        logger.info ("Extracting data for table " + tableName + " with priority=" + priority);
        
        Rule rule = Rule.RULES.get (tableName);
        String fieldsToExtract = fieldsToString(rule, true, false);
        
        String sql = "select "+ fieldsToExtract
                + " from " + tableName + "\n"
                + " inner join keys_table on " + translate_key_fields(rule, "join", "")
                + " and table_name=? and priority=? and status='s2_extract'";

        File file = new File(extractFolder, "demo_"+tableName+"_data~0.1.0.mssql.sql");
        boolean exists = file.exists();
        FileOutputStream out = new FileOutputStream(file, true);
        PreparedStatement ps = null;
        try {
        PrintStream p = new PrintStream(out,true,"UTF-8");
        if (!exists) {
            p.println("-- requires _sap_"+tableName+"~0.1.0");
        } else {
            p.println("--------------------");
        }

        logger.debug(sql);
        ps = sourceConnection.prepareStatement (sql);
        ps.setString (1, tableName);
        ps.setInt (2, priority);
        ResultSet rs = ps.executeQuery ();
        String[] fieldNameArr = fieldsToExtract.split (",");
        while (rs.next ()) {
            String sqlIn = "insert into " + schema + "." + tableName + "(" + fieldsToExtract + ") values (";
            for (int f = 0; f < fieldNameArr.length; f++) {
                Object value = rs.getObject (f + 1);
                if (f > 0) {
                    sqlIn += ",";
                }
                // Strings are escaped and quoted, java.sql.Date and Timestamp values become quoted
                // formatted text, and anything else is concatenated as is, so a null value becomes
                // the SQL literal null and numbers stay unquoted.
                if (value instanceof String) {
                    sqlIn += "'" + StringEscapeUtils.escapeSql ((String) value) + "'";
                } else if (value instanceof Date) {
                    sqlIn += "'" + dateFormat.format ((Date) value) + "'";
                } else if (value instanceof Timestamp) {
                  sqlIn += "'" + timestampFormat.format ((Timestamp) value) + "'";
                } else {
                    sqlIn += value;
                }
            }
            p.println (sqlIn + ");");
        }
        ps.close ();
        sourceConnection.commit ();
        p.close ();
        out.close ();
        } finally {
            if (ps != null) {
                ps.close ();
            }
            out.close ();
        }
    }
/*------------------------------------------------------------------------- */
    private void processRelations(String tableName, int priority) throws SQLException {
        logger.info("Processing relations for table "+tableName);
        for (Rule rule : Rule.RULES.values ()) {
            if (rule.getTableName ().equals (tableName)) {
                for (Relation relation : rule.getRelations()) {
                    String targetTableName = relation.target.getTableName ();
                    logger.info("  Looking for new records in relation "+relation.name+" (table "+targetTableName+")");
                    String keyFields = translate_key_fields(relation.target, "plain", "");
                    String sql = "insert into keys_table (table_name, priority, status,"
                                    + keyFields
                                    + ")\n select distinct ?,?,'s1_new', "
                                    + fieldsToString(relation.target,false,true)
                                    + " from "  + targetTableName
                                    + "\n inner join " + tableName+" on "+(relation.join == null? "1=1" : relation.join)
                                    + "\n inner join keys_table kt1 on "  + translate_key_fields(rule, "join", "kt1")+
                                        " and kt1.table_name=? and kt1.priority=? and kt1.status='s2_extract'"
                                    + "\n left join  keys_table kt2 on kt2.table_name=? and "+translate_key_fields(relation.target, "join", "kt2")
                                    + " where kt2.table_name is null";

                    if (rule.filter!=null) {
                        sql+=" and ("+rule.filter+")";
                    }

                    if (relation.target.filter!=null) {
                        sql+=" and ("+relation.target.filter+")";
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("  Relation SQL:"+sql);
                    }

                    PreparedStatement ps = sourceConnection.prepareStatement (sql);
                    ps.setString (1, targetTableName);
                    ps.setInt (2, priority+1);
                    ps.setString (3, tableName);
                    ps.setInt (4, priority);
                    ps.setString (5, targetTableName);

                    int updateCount = ps.executeUpdate ();
                    ps.close ();

                    logger.info("  "+updateCount+" new records were identified by relation "+relation.name+" into table "+targetTableName);
                }
            }
        }
        sourceConnection.commit ();
    }
/*------------------------------------------------------------------------- */
    protected String fieldsToString(Rule rule, boolean allFields, boolean includeTableName) {
        Field[] fields = rule.getFields ();
        String result = "";
        for (Field field : fields) {
            if (!field.isKey && !allFields) {
                continue;
            }
            if (field.doNotExtract){
                continue;
            }
            if (result.length () > 0) {
                result += ',';
            }
            if (includeTableName) {
                result += "[" + rule.getTableName () + "].";
            }
            result += "["+field.name+"]";
        }
        return result;
    }
/*------------------------------------------------------------------------- */
    public void closeConnections() throws Exception {
      sourceConnection.commit ();
      sourceConnection.close ();
    }
/*------------------------------------------------------------------------- */
    protected void generateCleanup(String fileName) throws Exception {
        FileOutputStream out = new FileOutputStream (extractFolder + "/" + fileName);
        PrintStream p = new PrintStream (out, true, "UTF-8");
        for (Rule r : Rule.RULES.values ()) {
            if (r.getRuleType () == Rule.RuleType.TABLE) {
                p.println ("delete from " + r.getTableName () + ";");
            }
        }
        p.close ();
        out.close ();
    }
}
