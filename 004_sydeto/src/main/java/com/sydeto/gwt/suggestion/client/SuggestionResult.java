/*
 * Reply to a suggestion request, holding an ArrayList of suggestion models that is passed to
 * AbstractResult.
 */
package com.sydeto.gwt.suggestion.client;

import com.sydeto.gwt.dispatch.shared.AbstractResult;
import com.sydeto.gwt.suggestion.client.model.ISuggestionModel;

import java.util.ArrayList;

public class SuggestionResult<T> extends AbstractResult<ArrayList<ISuggestionModel<T>>> {

    @SuppressWarnings("unused")
    SuggestionResult() {}

    public SuggestionResult(ArrayList<ISuggestionModel<T>> result) {
        super(result);
    }
}
