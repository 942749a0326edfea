/*
 * Request for the dispatch layer asking for suggestions. It carries a suggestion source id, the
 * text pattern to match and an optional configuration map, and it declares SuggestionResult<T> as
 * its reply type.
 */
package com.sydeto.gwt.suggestion.client;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;

public class SuggestionAction<T> implements Action<SuggestionResult<T>> {
    
    public String getSuggestionId() {
        return id;
    }

    public String getPattern() {
        return pattern;
    }

    private String id;
    
    private String pattern;

    private PrimitiveMap config;

    @SuppressWarnings("unused")
    SuggestionAction() {}

    public SuggestionAction(String id, String pattern) {
        super();
        this.id = id;
        this.pattern = pattern;
    }

    public PrimitiveMap getConfig() {
        return config;
    }

    public void setConfig(PrimitiveMap config) {
        this.config = config;
    }
}
