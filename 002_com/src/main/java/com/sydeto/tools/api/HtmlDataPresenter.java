package com.sydeto.tools.api;

/**
 * A presenter that can render HTML page by page.
 */
public interface HtmlDataPresenter<T> extends DataPresenter<T> {
    /**
     * Selects the page to render (negative for all pages) and whether the page count is wanted.
     */
    void configurePresenter(int pageIndex, boolean returnCount);
}
