/*
 * Carries the result of a non-paged list load: the loaded entities plus an optional RpcMap of
 * extra data sent with them. Both are fixed at construction and returned exactly as stored.
 */
package com.sydeto.persistence.shared;

import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.RpcMap;

import java.util.ArrayList;

public class ExListLoadResult<T extends UIBaseEntity> implements ListLoadResult<T>, Result {
    
    private ArrayList<T> models;
    private RpcMap sharedData;
    
    
    ExListLoadResult(){}
    public ExListLoadResult(ArrayList<T> models) {
        // Without shared data, getSharedData returns null.
        this(models,null);
    }
    public ExListLoadResult(ArrayList<T> models,RpcMap sharedData) {
        this.models = models;
        this.sharedData = sharedData;
    }
    
    @Override public ArrayList<T> getData() {
        return models;
    }
    
    public RpcMap getSharedData(){
        return sharedData;
    }
    
}
