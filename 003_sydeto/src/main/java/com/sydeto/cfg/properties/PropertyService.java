/*
 * Serves key/value settings from one properties file. The constructor loads the file into an
 * in-memory CommentedProperties, reads are answered from memory, and a changed value rewrites the
 * whole file. Load failures are only logged, so the service still starts with whatever the
 * properties hold, while save failures surface as RuntimeException. toString yields the file path,
 * which is what CfgInterfaceProxy puts in its error message.
 */
package com.sydeto.cfg.properties;

import com.sydeto.cfg.AbstractConfigService;
import com.sydeto.cfg.IPropertySupplier;

import io.dbmaster.api.services.PublicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class PropertyService extends AbstractConfigService implements IPropertySupplier, PublicService {

    private final CommentedProperties properties = new CommentedProperties();

    public PropertyService(String configPath) {
        super(new File(configPath));
        loadData();
    }

    protected void loadData() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            properties.load(fis);
        } catch (FileNotFoundException e) {
            // Resolving the canonical path can itself throw IOException, hence the nested try.
            try {
                logger.error("{} file not found", configFile.getCanonicalPath(), e);
            } catch (IOException e2) {
                logger.error("",e2);
            }
        } catch (IOException e) {
            logger.error("{} file contains errors. Please correct", configFile.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    protected void saveData() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(configFile);
            properties.store(fos, null);
        } catch (IOException e) {
            logger.error("Error during save config {}", configFile.getAbsolutePath(),e);
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    public String getProperty(String name) {
        String property = properties.getProperty(name);
        // This is the required lookup, so a missing key is an error rather than null;
        // getProperty(name, def) is the lenient form.
        if (property == null) {
            throw new IllegalArgumentException("Property '" + name + "' can't be null");
        }
        return property;
    }

    @Override
    public void setProperty(String name, String value) {
        String old = (String) properties.setProperty(name, value);
        // Only a real change reaches the disk: storing "a" over an existing "a" skips saveData,
        // while a new or different value rewrites the file.
        if ((value == null && old != null) || value != null && !value.equals(old)) {
            saveData();
        }
    }
    public Map<String,String> getProperties(String prefix, boolean stripPrefix) {
        Map<String,String> result = new HashMap<String, String>();
        for (Map.Entry<Object,Object> e: properties.entrySet()) {
            String key = (String) e.getKey();
            // With prefix "db." and stripPrefix true, key "db.url" is put in as "url"; an empty
            // prefix matches every key.
            if(key.startsWith(prefix)) {
                if (stripPrefix) {
                    key = key.substring(prefix.length());
                }
                result.put(key, (String) e.getValue());
            }
        }
        // Returns a read-only snapshot, so later setProperty calls do not change it.
        return Collections.unmodifiableMap(result);
    }
    
    public Map<String, String> asMap() {
    	// Unlike getProperties, this is a read-only live view of the loaded properties, so later
    	// changes show through.
    	return Collections.unmodifiableMap((Map) properties);
    }

    public String getProperty(String name, String def) {
        String property = properties.getProperty(name);
        return property == null ? def : property;
    }

    public String toString() {
        return configFile.getAbsolutePath();
    }
}
