/*
 * Loads the lookup definitions once from an XML file whose path comes from a named injection
 * binding, and holds them together with a mutable map used as a per-lookup value cache. Being a
 * singleton, it gives every LookupServiceImpl built by the same injector the same list and the
 * same cache map. If the file is absent or unreadable, or loading throws, the list stays empty and
 * only a log entry records it.
 */
package com.sydeto.persistence.lookup.impl;

import com.sydeto.cfg.xml.AbstractXmlService;
import com.sydeto.persistence.lookup.Lookup;
import com.sydeto.persistence.lookup.guice.LookupModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class LookupLoader {

    private final List<Lookup> lookups;
    private final Map<String, LinkedHashMap<Object, Object>> cache = new HashMap<String, LinkedHashMap<Object, Object>>();
    
    static class LookupXmlLoader extends AbstractXmlService {

        protected LookupXmlLoader(File config) {
            super(config);
        }

        @Override
        protected void configureXStream(XStream xstream) {
            // The root element is read as an ArrayList of Lookup objects, e.g. <lookups><lookup
            // lookupID="x" skipCache="true"><query>...</query></lookup></lookups>; the three
            // fields named below come from XML attributes, while query and script stay child
            // elements.
            xstream.alias("lookups", ArrayList.class);
            xstream.alias("lookup", Lookup.class);
            // Registers Lookup as a type XStream's security framework may deserialize.
            xstream.allowTypes(new Class[] {Lookup.class});
            xstream.useAttributeFor(Lookup.class, "lookupID");
            xstream.useAttributeFor(Lookup.class, "displayPattern");
            xstream.useAttributeFor(Lookup.class, "skipCache");
        }
        
        @Override
        public Object loadData() throws IOException {
            return super.loadData();
        }
    }
    
    @SuppressWarnings("unchecked")
    @Inject    
    protected LookupLoader(@Named(LookupModule.LOOKUP_SERVICE_CONFIG_PATH) String configFilePath) {
        // Stays an immutable empty list whenever loading is skipped or throws.
        List<Lookup> lookups = Collections.emptyList(); 
        File config = new File(configFilePath);
        
        if (config.exists() && config.canRead()) {
            LookupXmlLoader configLoader = new LookupXmlLoader(config);
            try {
                lookups = (List<Lookup>) configLoader.loadData();
            } catch (FileNotFoundException e) {
                try {
                    // Logs the working directory's canonical path to show where a relative config
                    // path was resolved from.
                    getLogger().error("lookups.xml file doesn't exist in {}", new File(".").getCanonicalPath(), e);
                } catch (IOException ioe) {
                    getLogger().error("",ioe);
                }
            } catch (IOException e) {
                getLogger().error("lookups.xml file contains errors. Please correct", e);
            }
        } else {
            getLogger().info("lookups.xml file doesn't exist.Skipping initialization");
        }
        this.lookups = lookups;
    }
    
    private Logger getLogger() {
        return LoggerFactory.getLogger(LookupLoader.class);
    }

    public List<Lookup> getLookups() {
        return lookups;
    }

    public Map<String, LinkedHashMap<Object, Object>> getCache() {
        return cache;
    }
}
