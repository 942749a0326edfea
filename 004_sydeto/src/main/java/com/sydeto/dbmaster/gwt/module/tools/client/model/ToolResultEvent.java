/*
 * Event sent through the event service that carries a run's result text and paging data, where
 * pageCount doubles as a mode flag. The four-argument constructor sets a paged result. The
 * two-argument one sets pageCount to 0, and the one-argument one sets pageCount to -1, which
 * isCancel reports as a cancellation. The setters let a receiver or producer adjust each value
 * after construction.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import de.novanic.eventservice.client.event.GuaranteedEvent;

public class ToolResultEvent implements GuaranteedEvent {
    private long executionId;
    private String result;
    private int pageCount;
    /**
     * Start page index, exposed as getStartPage. The two shorter constructors leave it at 0.
     */
    private int indexPage;
    
    ToolResultEvent(){}
    
    public ToolResultEvent(long executionId,String result,int pageCount,int startPage) {
        this.executionId=executionId;
        this.result=result;
        this.pageCount=pageCount;
        this.indexPage=startPage;
    }

    public ToolResultEvent(long executionId,String result) {
        this.executionId=executionId;
        this.result=result;
        this.pageCount=0;
    }
    
    public ToolResultEvent(long executionId) {
        this.executionId=executionId;
        this.pageCount=-1;
    }
    
    public long getExecutionId() {
        return executionId;
    }
    
    public void setExecutionId(int executionId) {
        this.executionId = executionId;
    }
    
    public String getResult() {
        return result;
    }
    
    public void setResult(String result) {
        this.result = result;
    }
    
    public int getPageCount() {
        return pageCount;
    }
    
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    
    public int getStartPage() {
        return indexPage;
    }
    
    public void setStartPage(int startPage) {
        this.indexPage = startPage;
    }
    
    /**
     * True only when pageCount is exactly -1, as set by the one-argument constructor or by
     * setPageCount(-1). For example, an event built with a result string has pageCount 0, so it is
     * not a cancel.
     */
    public boolean isCancel(){
        return pageCount==-1;
    }
}
