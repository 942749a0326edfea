/*
 * Registers SuggestActionHandler as the handler for SuggestionAction through the configureHandlers
 * hook, so dispatching that action reaches it.
 */
package com.sydeto.gwt.suggestion.server.guice;

import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.gwt.suggestion.client.SuggestionAction;
import com.sydeto.gwt.suggestion.server.handler.SuggestActionHandler;

public final class SuggestionModule extends ActionHandlerModule {

    @Override
    protected void configureHandlers() {
        bindHandler(SuggestionAction.class, SuggestActionHandler.class);
    }
}
