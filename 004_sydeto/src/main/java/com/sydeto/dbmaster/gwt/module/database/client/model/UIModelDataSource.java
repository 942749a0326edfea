/*
 * Client entity for one data source in a model, holding a name, connection name, database, config
 * text, last sync date and a read-only flag. refreshTo copies every field from another instance,
 * which is how UIModel builds its separate copies. isModel returns null and isDataSource returns
 * the object itself, so callers can tell it apart from UIModel without instanceof.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Date;

public class UIModelDataSource extends UIModelObject implements UIDatabaseObject {
    
    public static final String RPC_ID = "modeldatasource";
    
    protected String name;
    
    protected String connectionName;

    protected String database;

    protected String config;

    protected Date lastSynch;

    protected boolean readonly;
    
    public String getConnectionName() {
        return connectionName;
    }

    public String getDatabase() {
        return database;
    }

    public Date getLastSynch() {
        return lastSynch;
    }

    /**
     * Tests the literal key name, the same string as UIModel.NAME, so both kinds of tree node
     * answer the same key; other keys go to the superclass.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if ("name".equals(property)) {
            return (X) this.name;
        }
        return super.get(property);
    }

    /**
     * Throws ClassCastException unless model is a UIModelDataSource; the lastSynch Date is shared
     * with the source rather than cloned.
     */
    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        UIModelDataSource m = (UIModelDataSource) model;
        this.name = m.name;
        this.connectionName = m.connectionName;
        this.database = m.database;
        this.config = m.config;
        this.lastSynch = m.lastSynch;
        readonly = m.readonly;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setLastSynch(Date lastSynch) {
        this.lastSynch = lastSynch;
    }

    @Override
    public String getName(){
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getRpcId() {
        return RPC_ID;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
    
    
    public boolean isReadonly() {
        return readonly;
    }
    
    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * Returns null so that callers checking isModel skip data sources.
     */
    @Override
    public UIModel isModel() {
        return null;
    }

    @Override
    public UIModelDataSource isDataSource() {
        return this;
    }
}
