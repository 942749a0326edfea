/*
 * Column subtype for a routine parameter that adds a direction of IN, OUT or IN_OUT; paramType is
 * not among the keys handled by get and set.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

public class UIParameter extends UIColumn {
    
    public static final String RPC_ID = "parameter";
    
    ParamType paramType;
    
    public static enum ParamType {
        IN,
        OUT,
        IN_OUT;
    }

    public ParamType getParamType() {
        return paramType;
    }

    public void setParamType(ParamType paramType) {
        this.paramType = paramType;
    }

}
