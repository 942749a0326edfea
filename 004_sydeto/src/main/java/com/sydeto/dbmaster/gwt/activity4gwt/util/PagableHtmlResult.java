package com.sydeto.dbmaster.gwt.activity4gwt.util;

import com.sydeto.gwt.dispatch.shared.Result;

/**
 * One page of HTML output together with its page index and the number of pages.
 */
public class PagableHtmlResult implements Result {
    private String html;
    private int pageIndex;
    private int pageCount;

    PagableHtmlResult() {
    }

    public PagableHtmlResult(String html, int pageIndex, int pageCount) {
        this.html = html;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
    }

    public String getHtml() {
        return html;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }
}
