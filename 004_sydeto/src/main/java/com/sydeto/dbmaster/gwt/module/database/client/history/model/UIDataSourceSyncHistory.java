/*
 * Client entity for one sync history entry, holding a model name, a data source name and a sync
 * date. The three string constants are the keys that get maps to those fields. The inherited
 * entity id doubles as the session id.
 */
package com.sydeto.dbmaster.gwt.module.database.client.history.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Date;

public class UIDataSourceSyncHistory extends UIBaseEntity
{
    public static final String SYNC_DATE = "SyncDate";

    public static final String MODEL_NAME = "Model";

    public static final String DATASOURCE_NAME = "DataSource";

    private String modelName;

    private String dataSourceName;

    private Date syncDate;


    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }
    
    /**
     * Each key is compared with equals on the constant, so a null or unknown key matches none of
     * them and goes to the base entity lookup.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (SYNC_DATE.equals(property)) {
            return (X) this.syncDate;
        } else if (MODEL_NAME.equals(property)) {
            return (X) this.modelName;
        } else if (DATASOURCE_NAME.equals(property)) {
            return (X) this.dataSourceName;
        }
        return super.get(property);
    }

    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        // Throws ClassCastException unless model is also a sync history entry; fields are copied
        // by reference, so both objects then share the same Date instance.
        UIDataSourceSyncHistory other = (UIDataSourceSyncHistory) model;
        this.modelName = other.modelName;
        this.dataSourceName = other.dataSourceName;
        this.syncDate = other.syncDate;
        
    }
    
    /**
     * Session id and entity id are one field, so setSessionId also changes the id the base entity
     * reports.
     */
    public long getSessionId() {
        return this.id;
    }

    public void setSessionId(long sessionId) {
        this.id = sessionId;
    }
}
