/*
 * Suggestion model whose value is restricted to null, String, Number or Date, optionally paired
 * with display text.
 */
package com.sydeto.gwt.suggestion.client.model;

import com.sydeto.dbmaster.plugin.client.CustomModelData;

import java.util.Date;

/**
 * Important: use only primitive values with this model.
 *
 */
public class PrimitiveSuggestionModel extends CustomModelData<Object> {
    
    protected PrimitiveSuggestionModel() {
    }
    
    public PrimitiveSuggestionModel(Object value) {
        super(value);
        // This check runs only with assertions enabled; otherwise any object is accepted.
        assert (value == null || (value instanceof String 
                || value instanceof Number 
                || value instanceof Date));
    }
    
    public PrimitiveSuggestionModel(Object value, String text) {
        this(value);
        this.text = text;
    }
}
