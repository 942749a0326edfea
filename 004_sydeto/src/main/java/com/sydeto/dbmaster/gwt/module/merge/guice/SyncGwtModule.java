/*
 * Registers the merge screen's server handlers with Guice through two nested modules. The first
 * routes each dispatch action class to the handler class that executes it. The second binds a
 * client model type plus a store name to the backend handler that pages rows for that store. The
 * store handlers work from objects kept in the user's HTTP session, so a store such as the
 * rename-detection attribute list only has data after the store that fills that session entry has
 * been loaded.
 */
package com.sydeto.dbmaster.gwt.module.merge.guice;

import com.sydeto.dbmaster.gwt.module.merge.client.action.ApplyRenameDetectionAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.CompleteSyncAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.GeneratePreviewAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.ManualMapAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.RevertSyncPairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectMatchPairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectSyncAttributePairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectSyncPairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UIManualMapObject;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UIMatchSyncPair;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPair;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPairAttribute;
import com.sydeto.dbmaster.gwt.module.merge.handler.DetectSyncPairAttributeBackendHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.DetectSyncPairBackendHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.MainSyncPairAttributeBackendHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.MainSyncPairBackendHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.ManualMappingAttributeBackendHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.ManualMappingBackendHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.ApplyRenameDetectionActionHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.CompleteSyncActionHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.GeneratePreviewActionHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.ManualMapActionHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.RevertSyncPairActionHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.SelectMatchPairActionHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.SelectSyncAttributePairActionHandler;
import com.sydeto.dbmaster.gwt.module.merge.handler.action.SelectSyncPairActionHandler;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

/**
 * All bindings are made in configure by installing anonymous subclasses of the two handler
 * modules, so nothing is registered until this module is installed into an injector.
 */
public final class SyncGwtModule extends AbstractSingletonModule{

    @Override
    protected void configure() {
        // The action class is the lookup key, so each action appears once and maps to exactly one
        // handler; a new action needs its own line here.
        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(SelectSyncPairAction.class, SelectSyncPairActionHandler.class);
                bindHandler(SelectSyncAttributePairAction.class, SelectSyncAttributePairActionHandler.class);
                bindHandler(SelectMatchPairAction.class, SelectMatchPairActionHandler.class);
                bindHandler(GeneratePreviewAction.class, GeneratePreviewActionHandler.class);
                bindHandler(ApplyRenameDetectionAction.class, ApplyRenameDetectionActionHandler.class);
                bindHandler(CompleteSyncAction.class, CompleteSyncActionHandler.class);
                bindHandler(ManualMapAction.class, ManualMapActionHandler.class);
                bindHandler(RevertSyncPairAction.class, RevertSyncPairActionHandler.class);
            }
        });
        // The same model type, UISyncPairAttribute, is bound under three store names, so the
        // string name, not the type, picks the handler. Each name must match the client's store
        // name exactly as written, spelling included.
        install(new PersistenceHandlerModule() {
            protected void configureHandlers() {
                bindHandler(UISyncPairAttribute.class, "changePropertyStore", MainSyncPairAttributeBackendHandler.class);
                // This handler reads the detection result that DetectSyncPairBackendHandler, bound
                // below under "detectRenamesStore", stores in the session, so the match list must
                // be loaded before its attributes are requested.
                bindHandler(UISyncPairAttribute.class, "detectRenamesAttrStore", DetectSyncPairAttributeBackendHandler.class);
                bindHandler(UISyncPairAttribute.class, "manual_attr_store", ManualMappingAttributeBackendHandler.class);
                // Serves the main change tree and, as a side effect, creates the per-pair query
                // map in the session.
                bindHandler(UISyncPair.class, "refershChangeStore", MainSyncPairBackendHandler.class);
                bindHandler(UIMatchSyncPair.class, "detectRenamesStore", DetectSyncPairBackendHandler.class);
                bindHandler(UIManualMapObject.class, "manualMappingStore", ManualMappingBackendHandler.class);
            }
        });
    }
}
