/*
 * Copies one project row, and the rows reachable from it through configured links, from one HSQLDB
 * file database into another. buildRules creates the table rules and their links. main then loads
 * column metadata into those rules, sets the target schema and starts extraction from the project
 * rule with the filter id=1. The metadata step only fills tables already present in Rule.RULES, so
 * the rules must be built first.
 */
package com.sydeto.dbmaster.etl;

import com.sydeto.dbmaster.etl.rules.Rule;

import java.sql.Connection;
import java.sql.DriverManager;

public class InventoryExtractor {

    /**
     * Declared above SQL_TO_POPULATE_FIELDS because static fields initialize in text order; this
     * name is copied into that string once, when the class loads.
     */
    static String schema = "PUBLIC";

    /**
     * The left join gives a null ordinal_position for columns outside any key, which getInt reads
     * as 0, so those become non-key fields. Ordering by table name keeps each table's rows
     * together, which the grouping reader needs.
     */
    static String SQL_TO_POPULATE_FIELDS = "select "//
            + "c.table_name,c.column_name,c.data_type, "//
            + " cu.ordinal_position "//
            + "from information_schema.columns as c "//
            + "inner join information_schema.tables t on c.table_name=t.table_name "//
            + "left join information_schema.key_column_usage cu on "//
            + " c.table_catalog=cu.table_catalog and c.table_name=cu.table_name and c.column_name=cu.column_name "//
            + "where c.table_schema='"+schema+"' and t.table_type='BASE TABLE' "//
            + "order by c.table_name,c.ordinal_position ";

    private static void buildRules() throws Exception {

        Rule customEntity = new Rule("customfieldentity", Rule.RuleType.TABLE);
        Rule customEntityAttribute = new Rule("customfieldentity_map", Rule.RuleType.TABLE);
        customEntity.addRelation("values", customEntityAttribute,
                "customfieldentity.id=customfieldentity_map.customfieldentity_id");

        Rule inventoryProject = new Rule("project", Rule.RuleType.TABLE);
        Rule application = new Rule("inv_application", Rule.RuleType.TABLE);
        application.addFK(customEntity, "inv_application.custom_id=customfieldentity.id"); //Application - custom Fields
        application.addFK(inventoryProject, "inv_application.project_id=project.id"); //Application - Project
        inventoryProject.addRelation("applications", application, "project.id=inv_application.project_id");
    }

    
    public static void main(String[] args) throws Exception {
        buildRules();
        String sourceUrl = "jdbc:hsqldb:file:/C:/todo/dbmaster/personal/data/database/db;shutdown=true";
        String targetUrl = "jdbc:hsqldb:file:/C:/Downloads/1573/data/database/db;shutdown=true";
        try (Connection sourceDB = DriverManager.getConnection(sourceUrl);
             Connection targetDB = DriverManager.getConnection(targetUrl)) {
        
            StagingDataProcessor processor = new StagingDataProcessor(sourceDB,targetDB);
            processor.populateFieldsToExtractFromDatabase(sourceDB, SQL_TO_POPULATE_FIELDS);
            processor.setSchema("dbo");
            Rule projectRule = Rule.RULES.get("project");
            String filter = "id=1";
            processor.extractData(projectRule, filter);
        }
    }
}
