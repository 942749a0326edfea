package com.sydeto.dbmaster.etl.rules;

/**
 * The constructor is package-private, so only classes in this package create FK links.
 */
public class FK extends TableLink {

    FK(int priority, Rule source, Rule target, String join) {
        super(priority, source, target, join);
    }

//    'join' is a boolean expression used to join tables
    
    public String toString() {
        return "FK(" + priority + "): target=" + target.getTableName() + "  join=" + join;
    }

}
