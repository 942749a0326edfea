package com.sydeto.persistence.lookup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves lookup ids to key/value maps built from a native query or a Groovy script.
 */
public interface LookupService {
    
    /**
     * Query parameter name that is bound to the current project id.
     * Must not be passed in the parameters of getAllValues.
     */
    public static final String CURRENT_PROJECT_ID = "CURRENT_PROJECT_ID";

    /**
     * Pattern parameter. Set to null when not given.
     */
    public static final String PATTERN = "PATTERN";
    
    /**
     * Reserved parameter name.
     */
    public static final String SUGGESTION_NAME = "SUGGESTION-NAME";

    /**
     * The implementation throws ApiException for an unknown id rather than returning null.
     */
    public Lookup getLookup(String lookupId);

    /**
     * A null id clears the cached values of every lookup.
     */
    public void resetDataCache(String lookupId);

    /**
     * Returns lookup value
     * 
     * @param lookupId lookup identifier
     * @param key key to look up value
     * @param params additional parameters
     * @return looked up value
     */
    public Object lookup(String lookupId, Object key, Map<String,Object> params);
    
    /**
     * Get all key/value pairs for lookup.
     */
    public LinkedHashMap<Object,Object> getAllValues(String lookupId, Map<String, Object> params);

    public List<Lookup> getLookups();

}
