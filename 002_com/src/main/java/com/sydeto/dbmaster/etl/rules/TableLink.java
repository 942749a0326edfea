/*
 * A directed link from a source rule to a target rule, with a join expression and a priority.
 * Sorting orders links by ascending priority, so a priority of 50 sorts before 100.
 */
package com.sydeto.dbmaster.etl.rules;

public class TableLink implements Comparable<TableLink> {
    Rule source;

    Rule target;

    String join;
    
    int priority;

    public TableLink(int priority, Rule source, Rule target, String join) {
        super();
        this.source = source;
        this.target = target;
        this.join = join;
        this.priority = priority;
    }

    public Rule getSource() {
        return source;
    }
    
    public Rule getTarget() {
        return target;
    }
    
    public String getJoin() {
        return join;
    }
    
    public int getPriority(){
        return priority;
    }

    @Override
    public int compareTo(TableLink o) {
        return priority - o.priority; 
    }
}
