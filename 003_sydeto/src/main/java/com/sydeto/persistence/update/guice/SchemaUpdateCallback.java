package com.sydeto.persistence.update.guice;

import com.google.inject.ImplementedBy;

/**
 * With no explicit binding, Guice uses NoBackupSchemaUpdateCallback, so nothing runs around the
 * update.
 */
@ImplementedBy(SchemaUpdateCallback.NoBackupSchemaUpdateCallback.class)
public interface SchemaUpdateCallback {
    
    /** do action before storage update */
    void onBeforeUpdate();

    /** do action when storage update complete */
    void onUpdateComplete();
    
    static class NoBackupSchemaUpdateCallback implements SchemaUpdateCallback {
        @Override
        public void onBeforeUpdate() {
            // Nothing to do
        }

        @Override
        public void onUpdateComplete() {
            // Nothing to do
        }
    }
    
}
