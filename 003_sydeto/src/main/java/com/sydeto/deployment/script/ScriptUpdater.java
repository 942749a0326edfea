/*
 * Runs the patch scripts at startup unless the script.update system property turns them off. It
 * starts the database service before the run and shuts it down afterwards, even on failure.
 */
package com.sydeto.deployment.script;

import com.sydeto.persistence.update.guice.DatabaseService;
import com.sydeto.persistence.update.guice.SchemaUpdater;
import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Runs the script patches, scanning every class path URL of the loader that loaded SchemaUpdater.
 */
public final class ScriptUpdater {
    public static final String SCRIPT_UPDATE = "script.update";

    private final Map<Object, Object> config;
    private final String databaseType;
    private final DatabaseService db;

    @Inject
    ScriptUpdater(DatabaseService db, @ScriptUpdateJpa String databaseType,
            @ScriptUpdateJpa Map<Object, Object> config) {
        this.db = db;
        this.databaseType = databaseType;
        this.config = config;
    }

    public void update() {
        // parseBoolean treats only 'true', in any case, as true, so a value such as yes also
        // disables the run; when the property is absent, the run goes ahead.
        if (!Boolean.parseBoolean(System.getProperty(SCRIPT_UPDATE, "true"))) {
            LoggerFactory.getLogger(ScriptUpdater.class).info("Script update is disabled: check -Dscript.update");
            return;
        }

        ClassLoader cl = SchemaUpdater.class.getClassLoader();

        try {
            db.start();
            PatchScriptProcessor scriptProcessor = new PatchScriptProcessor(databaseType);
            scriptProcessor.update(config, SchemaUpdater.classPathOf(cl));
            // This call is skipped if update throws, but the shutdown in the finally block still
            // runs.
            scriptProcessor.close();
        } finally {
            db.shutdown();
        }
    }
    
    /**
     * Marks the injected String and Map so the injector can tell them apart from other bindings of
     * those types.
     */
    @Retention(value = RetentionPolicy.RUNTIME)
    @Target(value = ElementType.PARAMETER)
    @Documented
    @BindingAnnotation
    public @interface ScriptUpdateJpa {
    }

}
