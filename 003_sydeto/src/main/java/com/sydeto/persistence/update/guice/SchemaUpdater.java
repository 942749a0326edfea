/*
 * Runs the schema update. It starts the database service, then, unless the schema.update system
 * property disables it, has SydetoSchemaUpdate update the schema using the class path URLs. The
 * first update call passes true. Only if that call returns true is update called again with false,
 * between the callback's before and complete hooks. Guice supplies the database type, config map
 * and callback through the SchemaUpdateJpa binding annotation.
 */
package com.sydeto.persistence.update.guice;

import com.sydeto.persistence.update.SydetoSchemaUpdate;
import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.slf4j.LoggerFactory;

public final class SchemaUpdater {

    private final String databaseType;
    private final Map<Object, Object> config;
    private final DatabaseService db;
    private final SchemaUpdateCallback callback;
    
    public static final String SCHEMA_UPDATE = "schema.update";

    /**
     * The constructor is private, so instances come only from Guice injection.
     */
    @Inject
    private SchemaUpdater(DatabaseService db, 
                          @SchemaUpdateJpa String databaseType, 
                          @SchemaUpdateJpa Map<Object, Object> config,
                          @SchemaUpdateJpa SchemaUpdateCallback callback){
        this.databaseType = databaseType;
        this.config = config;
        this.db = db;
        this.callback = callback;
    }

    public void update() {
        // The database service is started even when the update is disabled, so the switch skips
        // only the update itself.
        db.start();
        // A missing property counts as true; any value other than true, in any letter case,
        // disables the update.
        if (!Boolean.parseBoolean(System.getProperty(SCHEMA_UPDATE, "true"))){
            LoggerFactory.getLogger(SydetoSchemaUpdate.class).info("Scheme update is disabled: check -D"+SCHEMA_UPDATE);
            return;
        }
        ClassLoader cl = SchemaUpdater.class.getClassLoader();
        // The class path URLs come from this loader (see classPathOf).
        URL[] urls = classPathOf(cl);
        SydetoSchemaUpdate schemaUpdate = new SydetoSchemaUpdate(databaseType);
        // The callback hooks never run when the first call returns false.
        if (schemaUpdate.update(config, urls,true)){
            callback.onBeforeUpdate();
            schemaUpdate.update(config, urls,false);
            callback.onUpdateComplete();
        }
    }
    
    /**
     * The URLs of a URLClassLoader (Jetty's web app loader); for any other loader, such as the
     * application class loader on Java 9 and later, the entries of java.class.path.
     */
    public static URL[] classPathOf(ClassLoader cl) {
        if (cl instanceof URLClassLoader) {
            return ((URLClassLoader) cl).getURLs();
        }
        // Each class path entry, jar or directory, becomes a file URL, e.g. a.jar:classes on Unix
        // gives two URLs.
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            try {
                urls[i] = new File(entries[i]).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return urls;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public DatabaseService getDb() {
        return db;
    }
    
    /**
     * Qualifies the injected type string, config map and callback so they bind apart from
     * unannotated bindings of the same types.
     */
    @BindingAnnotation
    @Target({ ElementType.PARAMETER, ElementType.FIELD })
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public @interface SchemaUpdateJpa {}

}
