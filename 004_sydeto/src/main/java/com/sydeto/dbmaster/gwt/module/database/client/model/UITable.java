/*
 * Data source object whose getType always returns TABLE; it adds an aggregateText string that is
 * reached only through its typed getter and setter, not by key.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

public class UITable extends UIModelDataSourceObject {

    public static final String RPC_ID = "table";

    private String aggregateText;

    public String getAggregateText() {
        return aggregateText;
    }

    public void setAggregateText(String aggregateText) {
        this.aggregateText = aggregateText;
    }

    @Override
    public Type getType() {
        return Type.TABLE;
    }

    @Override
    public String getRpcId() {
        return RPC_ID;
    }
}
