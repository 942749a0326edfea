/*
 * Resolves lookup definitions by id and turns each into an ordered key-to-value map, either by
 * running its native SQL query or by evaluating its inline Groovy script. lookup reads a single
 * value through getAllValues, which is the only method that runs queries or scripts and reads or
 * writes the cache map shared through LookupLoader. resetDataCache and getAllValues are
 * synchronized on the same instance, so a reset cannot interleave with a load through that
 * instance.
 */
package com.sydeto.persistence.lookup.impl;

import com.sydeto.persistence.lookup.Lookup;
import com.sydeto.persistence.lookup.LookupService;
import com.sydeto.scripting.DbMaster;
import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.exception.ApiException;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.persist.Transactional;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Parameter;
import javax.persistence.Query;

public class LookupServiceImpl extends AbstractService implements LookupService {
    
    private final List<Lookup> lookups;
    private final Map<String, LinkedHashMap<Object, Object>> cache;
    
    @Inject
    protected LookupServiceImpl(LookupLoader loader) {
        lookups = loader.getLookups();
        cache = loader.getCache();
    }
    
    @Override
    public List<Lookup> getLookups() {
        return lookups;
    }
    
    @Override
    public Lookup getLookup(String lookupId) {
        // Linear scan in definition order; the first lookup whose id equals lookupId wins, and a
        // null lookupId never matches, so it ends in ApiException.
        for (Lookup lookup:getLookups()) {
            if (lookup.getLookupID().equals(lookupId)) return lookup;
        }
        throw new ApiException("Lookup '"+lookupId+"' was not found");    
    }
    
    @Override
    public synchronized void resetDataCache (String lookupId) {
        // A null id clears the cached maps of every lookup; otherwise only that lookup's entry is
        // dropped.
        if (lookupId == null) {
            cache.clear();
        } else {
            cache.remove(lookupId);
        }
    }
    
    @Override
    public Object lookup(String lookupId, Object key, Map<String,Object> params) {
        // A null key returns null without running the lookup's query or script.
        if (key == null ) {
            return null;
        }
        LinkedHashMap<Object, Object> values = getAllValues(lookupId, params);
        // A key may be mapped to null, so containsKey rather than a null result tells a missing
        // key from a null value.
        if (!values.containsKey(key)) {
            throw new ApiException("Key "+key+" not found for list "+lookupId);
        }
        return values.get(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional
    public synchronized LinkedHashMap<Object, Object> getAllValues(String lookupId, Map<String, Object> params) {
        
        // Callers may not supply CURRENT_PROJECT_ID because the query binding takes it from the
        // context; supplying it fails with IllegalStateException.
        Preconditions.checkState(params == null || !params.containsKey(CURRENT_PROJECT_ID), "Config shadowed parameter CURRENT_PROJECT_ID");
        
        if (params == null) {
            params = Collections.emptyMap();
        }
        
        // Copies the map before adding PATTERN with a null value, so the caller's map is not
        // modified and a query parameter named PATTERN binds to null when the caller gives none.
        if (!params.containsKey(PATTERN)) {
            params = new HashMap<String,Object>(params);
            params.put(PATTERN, null);
        }
        
        Lookup lookup = getLookup(lookupId);

        LinkedHashMap<Object, Object> result = null;
        
        // The cache is consulted only when no parameters are present and the lookup does not set
        // skipCache; the cached map itself is returned, so every caller receives the same
        // instance.
        if (params.isEmpty() && !lookup.isSkipCache()) {
            result = cache.get(lookup.getLookupID());
            if (result != null) { return result; }
        }
        
        // A query takes precedence: the script is used only when query is null.
        if (lookup.getQuery() != null) {
            // execute as query
            Query query = getEm().createNativeQuery(lookup.getQuery());
            
            // Every named parameter the query declares is bound; names absent from params are
            // bound to null.
            for (Parameter<?> param:query.getParameters()) {
                if (CURRENT_PROJECT_ID.equals(param.getName())) {
                    query.setParameter(param.getName(), getContext().getCurrentProjectId());
                } else {
                    query.setParameter(param.getName(),params.get(param.getName()));
                }
            }
            
            result = new LinkedHashMap<Object, Object>();

            // Each row contributes column 0 as key and column 1 as value; a repeated key keeps its
            // first position but takes the later value.
            for (Object[] rs:(List<Object[]>)query.getResultList()) {
                result.put(rs[0], rs[1]);
            }
            
        } else if (lookup.getScript()!=null) {
            //Execute as script

            final DbMaster dbMaster = DbMasterImpl.getInstance(injector);
            
            try {
                Map<String,Object> bindingMap = Collections.emptyMap();
                if (params!=null) {
                    bindingMap = new HashMap<String,Object>();
                    // The keys dbm and context are filtered out so parameters cannot replace the
                    // bindings set below.
                    for (Map.Entry<String,Object> entry : params.entrySet()) {
                        if (!entry.getKey().equals("dbm") &&
                            !entry.getKey().equals("context")) {
                            bindingMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                
                // The script must leave a LinkedHashMap in its values binding; a Groovy map
                // literal such as values = [a:'A'] is one.
                Object values = new ScriptFactoryManager()
                    .inlineScript("groovy", lookup.getScript())
                    .setBinding("dbm", dbMaster)
                    .setBinding("context", getContext())
                    .setBindingMap(bindingMap)
                    .eval()
                    .getBinding("values");

                if (values == null){
                    throw new ApiException("Lookup script didn't set values variable");
                }
                
                if (!(values instanceof LinkedHashMap)) {
                    String msg = "Values variable must be an instance of LinkedHashMap<Object,String>";
                    throw new ApiException(msg);
                }
                
                result = (LinkedHashMap<Object, Object>)values;

            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new ApiException("Error during lookup script execution",e);
            } finally {
                // release resources
                dbMaster.closeResources();
            }
        } else {
            throw new ApiException("Either script or query should be defined for the lookup "+lookupId);
        }

        // Stores the result under the lookup id using the same condition as the cache read above.
        if (params.isEmpty() && !lookup.isSkipCache()) {
            cache.put(lookupId, result);
        }
        
        return result;
                
    }

}
