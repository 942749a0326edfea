/*
 * A named link from a source rule to a target rule. The name appears in log lines and toString,
 * while traversal and copying use the inherited priority, target and join.
 */
package com.sydeto.dbmaster.etl.rules;

public class Relation extends TableLink {
    
    String name;

    Relation(String name,int priority, Rule source, Rule target, String join) {
        super (priority, source, target, join);
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
//    'join' is a boolean expression used to join tables
    
    public String toString() {
        return "Relation(" + priority + "):" + getName () + " target=" + target.getRuleName ()
                                             + " join=" + getJoin ();
    }
}
