/*
 * GWT dispatch action that carries the typed text to the server. The nested result type is the
 * list of SuggestionModel lines the server returns.
 */
package com.sydeto.dbmaster.gwt.module.database.client.legacy;

import com.sydeto.dbmaster.custom.field.client.SuggestionModel;
import com.sydeto.gwt.dispatch.shared.AbstractListResult;
import com.sydeto.gwt.dispatch.shared.Action;

import java.util.ArrayList;

/**
 * Asks for "table.column" names that match the typed text.
 */
public class SuggestColumnAction implements Action<SuggestColumnAction.SuggestColumnResult> {
    private String text;

    public static class SuggestColumnResult extends AbstractListResult<SuggestionModel> {
        /**
         * No-argument constructor kept for GWT RPC deserialization.
         */
        SuggestColumnResult() {
        }

        /**
         * Hands the suggestion list to AbstractListResult.
         */
        public SuggestColumnResult(ArrayList<SuggestionModel> result) {
            super(result);
        }
    }

    /**
     * Needed by GWT RPC; the public constructor is for callers.
     */
    SuggestColumnAction() {
    }

    public SuggestColumnAction(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
