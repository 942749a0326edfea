/*
 * Carries one page of a paged load: the entities on the page, the offset of the first of them in
 * the full result, the total number of matching items, and an optional RpcMap of extra data.
 * Unlike the list result, every field can be replaced after construction through setters.
 */
package com.sydeto.persistence.shared;

import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcMap;

import java.util.ArrayList;

public class ExPagingLoadResult<T extends UIBaseEntity> implements PagingLoadResult<T>, Result {

    private ArrayList<T> data;
    /**
     * For example, offset 20 with 10 items and totalLength 95 describes zero-based positions 20 to
     * 29 out of 95 in all.
     */
    private int offset;
    private int totalLength;
    private RpcMap sharedData;
    

    ExPagingLoadResult(){}
    public ExPagingLoadResult(ArrayList<T> data, int offset, int totalLength) {
        // Leaves sharedData null.
        this(data, offset, totalLength, null);
    }
    
    public ExPagingLoadResult(ArrayList<T> data, int offset, int totalLength,RpcMap sharedData) {
        this.data = data;
        this.offset = offset;
        this.totalLength = totalLength;
        this.sharedData = sharedData;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getTotalLength() {
        return totalLength;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    @Override
    public ArrayList<T> getData() {
        return data;
    }
    
    public RpcMap getSharedData(){
        return sharedData;
    }
    
    public void setData(ArrayList<T> data) {
        this.data = data;
    }
    
    public void setSharedData(RpcMap sharedData) {
        this.sharedData = sharedData;
    }
    
}
