/*
 * Answers suggestion requests. It looks up a Lookup definition by the action's suggestion id and
 * runs its value query with the caller's config plus the typed pattern. Each returned key/value
 * pair becomes one suggestion item. The LookupService is fetched from InjectorUtil on every call
 * rather than held in a field. The lookup's display pattern decides whether labels show the key as
 * well as the value.
 */
package com.sydeto.gwt.suggestion.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.suggestion.client.SuggestionAction;
import com.sydeto.gwt.suggestion.client.SuggestionResult;
import com.sydeto.gwt.suggestion.client.model.ISuggestionModel;
import com.sydeto.gwt.suggestion.client.model.PrimitiveSuggestionModel;
import com.sydeto.persistence.lookup.Lookup;
import com.sydeto.persistence.lookup.LookupService;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.util.InjectorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SuggestActionHandler <T> extends DbMasterActionHandler<SuggestionAction<T>,SuggestionResult<T>>{
    public SuggestActionHandler() {
        // The raw Class cast lets the non-generic class literal pass where the superclass expects
        // the parameterized action type.
        super((Class)SuggestionAction.class);
    }
    
    /**
     * Display pattern value that makes labels show the value alone.
     */
    public static final String DISPLAY_PATTERN_VALUE_ONLY = "valueOnly";

    public SuggestionResult<T> execute(ExecutionContext context, SuggestionAction<T> action) throws Exception {

        LookupService service = InjectorUtil.getInstance(LookupService.class);
        String suggestionId = action.getSuggestionId();
        
        Lookup lookup = service.getLookup(suggestionId);
        // Any other display pattern, including null, shows both parts: key 7 with value Oslo gives
        // "7 - Oslo", while valueOnly gives "Oslo".
        boolean displayPair = lookup.getDisplayPattern() == null || !lookup.getDisplayPattern().equals(DISPLAY_PATTERN_VALUE_ONLY);
        
        // The config is copied, so adding PATTERN never touches the action's own map, and a null
        // config becomes an empty map.
        Map<String,Object> params = new HashMap<String,Object>(
                action.getConfig()==null ? Collections.EMPTY_MAP : action.getConfig());
        // A caller-supplied PATTERN is rejected rather than silently overwritten by the typed
        // text.
        if (params.containsKey("PATTERN")) {
            throw new IllegalArgumentApiException("Parameter PATTERN shadowed by context");
        }
        params.put("PATTERN",action.getPattern());
        Map<Object,Object> values = service.getAllValues(suggestionId, params);
        // Items keep whatever iteration order the map from getAllValues has, and each item's value
        // is the map key.
        ArrayList<ISuggestionModel<Object>> list = new ArrayList<ISuggestionModel<Object>>(values.size());
        for(Map.Entry<Object,Object> pair:values.entrySet()) {
            list.add(new PrimitiveSuggestionModel(pair.getKey(),  
                    displayPair ?  pair.getKey() + " - " + pair.getValue() : ""+pair.getValue()));
        }
        return new SuggestionResult<T>((ArrayList) list);
    }

}
