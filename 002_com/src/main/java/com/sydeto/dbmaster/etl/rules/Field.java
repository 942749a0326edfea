/*
 * Holds one table column: its name, its data type text and whether it belongs to a key.
 * doNotExtract leaves it out of generated column lists, while it still counts as a key.
 */
package com.sydeto.dbmaster.etl.rules;

public class Field {

    String name;
    boolean isKey;
    String  type;
    public Field(String _name, String _type, boolean _key) {
        this.name = _name;
        this.type = _type;
        this.isKey = _key;
    }
    boolean doNotExtract = false; 
    
    public boolean isDoNotExtract() {
        return doNotExtract;
    }
    public void setDoNotExtract(boolean doNotExtract) {
        this.doNotExtract = doNotExtract;
    }

    public boolean isKey() {
        return isKey;
    }
    
    public String getName(){
        return name;
    }

}
