/*
 * Base for the server-side persistence action handlers. Each subclass passes its action class to
 * the dispatch base. In execute, a subclass looks up the PersistenceCallback registered under the
 * action's id through getCallback and forwards the work to it. The ServerPersistence registry sits
 * in a static field filled by Guice static injection, so every handler instance shares it.
 */
package com.sydeto.persistence.server;

import com.sydeto.gwt.dispatch.server.AbstractActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPersistenceActionHandler < A extends Action<R>, R extends Result>
                extends AbstractActionHandler<A, R>{

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Inject
    protected static volatile ServerPersistence serverPersistence; 

    public AbstractPersistenceActionHandler(Class<A> actionType) {
        super(actionType);
    }  

    @SuppressWarnings("unchecked")
    protected static ServerPersistence.PersistenceCallback<UIBaseEntity> getCallback(String id) {
        // Reads the registry map directly; with assertions enabled, an unregistered id fails here
        // with the id in the message.
        ServerPersistence.PersistenceCallback<UIBaseEntity> callback=serverPersistence.callbacks.get(id);
        assert callback!=null: id+" not registered!";
        return  callback;
    }   
    
    @Override
    public void rollback(A action, R result, ExecutionContext context)
            throws DispatchException {
        
    }
}
