/*
 * Client model of a stored procedure whose source text is stored already rendered.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

/**
 * The source is pre-rendered HTML.
 */
public class UIStoredProcedure extends UIModelDataSourceObject {

    /**
     * Returned by getRpcId and shared by all procedures.
     */
    public static final String RPC_ID = "procedure";

    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Fixed to PROCEDURE for every instance.
     */
    @Override
    public Type getType() {
        return Type.PROCEDURE;
    }

    @Override
    public String getRpcId() {
        return RPC_ID;
    }
}
