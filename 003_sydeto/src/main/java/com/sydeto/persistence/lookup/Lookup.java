package com.sydeto.persistence.lookup;

/**
 * Defines one lookup read from the lookups XML. LookupServiceImpl uses query when it is set and
 * script otherwise, and rejects a lookup that has neither.
 */
public class Lookup {
    private String lookupID;
    private String query;
    private String script;
    /**
     * When true, getAllValues neither reads nor writes the shared value cache for this lookup.
     */
    private boolean skipCache;
    private String displayPattern;
    /**
     * @return the lookupID
     */
    public String getLookupID() {
        return lookupID;
    }
    /**
     * @param lookupID the lookupID to set
     */
    public void setLookupID(String lookupID) {
        this.lookupID = lookupID;
    }
    /**
     * @return the query
     */
    public String getQuery() {
        return query;
    }
    /**
     * @param query the query to set
     */
    public void setQuery(String query) {
        this.query = query;
    }
    /**
     * @return the displayPattern
     */
    public String getDisplayPattern() {
        return displayPattern;
    }
    
    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * @param displayPattern the displayPattern to set
     */
    public void setDisplayPattern(String displayPattern) {
        this.displayPattern = displayPattern;
    }

    public void setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
    }
    
    public boolean isSkipCache() {
        return skipCache;
    }
    
}
