/*
 * Defines ETL rules that map a table or an object to fields, a filter, foreign-key links and named
 * relations to other rules. Each rule is put into the shared static RULES map under its name as it
 * is built, and the add and set methods return the rule so calls can be chained. A rule given a
 * parent through extendsRule takes its table name and fields from the parent chain. Its foreign
 * keys and relations are combined with the parent's, its own first.
 */
package com.sydeto.dbmaster.etl.rules;

import com.sydeto.dbmaster.util.NameMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Rule {
    String ruleName;
    
    private RuleType ruleType;
    
    private String tableName;
    
    String filter;
    
    private Field[] fields;
    
    Rule parentRule;
    
    public enum RuleType {
        TABLE,
        OBJECT
    }
    
    /**
     * Keeps the varargs array itself, so a caller that passes an existing Object[] shares that
     * array with this instance.
     */
    public static class KeyValue {
        Object[] params;

        public KeyValue(Object... param) {
            this.params = param;
        }
        
    }
    
    private List<Relation> relations = new ArrayList<>();
    private List<FK> fk_list = new ArrayList<>();
    
    /**
     * Shared by all rules; the constructor adds each new rule here, so the registry holds a rule
     * as soon as it is built.
     */
    public static final Map<String,Rule> RULES = new NameMap<Rule>();
    
    public Rule(String ruleName, RuleType ruleType) {
        this.ruleName = ruleName;

        this.ruleType = ruleType;
        // An OBJECT rule keeps a null tableName and gets a table name only through a parent.
        if (ruleType == RuleType.TABLE) {
            this.tableName = ruleName;
        }
        
        RULES.put(ruleName, this);
    }
    
    public Rule extendsRule(Rule rule) {
        this.parentRule = rule;
        return this;
    }
    
    public Rule addRelation(Relation relation) {
        relations.add(relation);
        return this;
    }

    public Rule addRelation(String name, Rule target, String join) {
        // Relations added without a priority get 100.
        return addRelation(100,name, target, join);
    }

    public Rule addRelation(int priority, String name, Rule target, String join) {
        relations.add(new Relation(name,priority,this,target,join));
        return this;
    }
    
    public Rule setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    
    public void setFields(List<Field> columns) {
        // Copies the list into a new array, so later changes to the list do not reach the rule.
        this.fields = columns.toArray(new Field[] {});
    }

    public String getTableName() {
        // A parent's table name wins even over this rule's own, following the chain up to the
        // root.
        if (parentRule != null) {
            return parentRule.getTableName();
        }
        return tableName;
    }    

    public Field[] getFields() {
        // With a parent, this rule's own fields are ignored. Without one, and with no setFields
        // call, this throws.
        if (parentRule != null) {
            return parentRule.getFields();
        }
        if (fields == null) {
            throw new RuntimeException("Fields not defined for rule '"+getRuleName()+"'");
        }
        return fields;
    }   
    
    public List<Relation> getRelations() {
        return relations;
    }
    
    public List<FK> getForeignKeys() {
        return fk_list;
    }
    
    public List<FK> getAllForeignKeys() {
        if (parentRule != null) {
            // Copies before adding so the parent's live list is not changed. For example, a rule
            // with FKs A and B whose parent has C returns [A, B, C]. Without a parent the live
            // list itself is returned.
            List<FK> result = new ArrayList<FK>(fk_list);
            result.addAll(parentRule.getAllForeignKeys());
            return result;
        } else {
            return fk_list;
        }
    }
    
    public List<Relation> getAllRelations() {
        if (parentRule != null) {
            List<Relation> result = new ArrayList<>(relations);
            result.addAll(parentRule.getAllRelations());
            return result;
        } else {
            return relations;
        }
    }
    
    public Rule addFK(Rule target, String join) {
        return addFK(100,target,join);
    }

    public Rule addFK(int priority, Rule target, String join) {
        fk_list.add(new FK(priority, this, target, join));
        return this;
    }
    
    public RuleType getRuleType() {
        return ruleType;
    }

    /**
     * Searches only this rule's own fields by exact, case-sensitive name, never the parent's, and
     * throws when the name is absent or fields were never set.
     */
    public Field getField(final String fieldName) {
        if (fields != null){
            for (Field field : fields) {
                if (field.name.equals(fieldName)) {
                    return field;
                }
            }
        }
        throw new RuntimeException("Field "+fieldName+" not found for table "+tableName);
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getFilter() {
        return filter;
    }

    public Rule getParentRule() {
        return parentRule;
    }
    
    @Override
    public String toString() {
        String result = "Type="+getRuleType();
        // The name is printed only for non-TABLE rules. Foreign keys and relations from the whole
        // parent chain follow, each on its own indented line.
        if (getRuleType()!=RuleType.TABLE) {
            result+=" Name="+getRuleName();
        }
        result+=" TableName="+getTableName();
        if (getParentRule() != null) {
            result+=" parentRule="+getParentRule().getRuleName(); 
        }
        if (getFilter()!=null) {
            result+="\n      Filter:"+getFilter();
        }
        for (FK fk: getAllForeignKeys()) {
            result+="\n      "+fk.toString();
        }
        for (Relation relation: getAllRelations()) {
            result+="\n      "+relation.toString();
        }
        return result;
    }
}
