/*
 * Abstract base for models and data sources; isModel and isDataSource each return the object or
 * null, so callers can branch on its kind without casting.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public abstract class UIModelObject extends UIBaseCustomEntity{
    
    public abstract UIModel isModel();
    
    public abstract UIModelDataSource isDataSource();
    
    public abstract String getName();
}
