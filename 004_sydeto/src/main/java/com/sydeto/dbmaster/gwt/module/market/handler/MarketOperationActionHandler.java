/*
 * Runs one plugin operation sent from the client. It looks up the OSGi service and, depending on
 * the requested action, calls install, update, update all, uninstall, enable, disable or abort.
 * When the call returns normally it returns VoidResult.SUCCESS. A lock conflict becomes a plain
 * action error, and unmet requirements become a warning whose HTML detail text is built by
 * toString.
 */
package com.sydeto.dbmaster.gwt.module.market.handler;

import com.sydeto.dbmaster.gwt.activity4gwt.util.DecoratedDispatchException;
import com.sydeto.dbmaster.gwt.activity4gwt.util.DecoratedDispatchException.Icon;
import com.sydeto.dbmaster.gwt.module.market.client.action.MarketOperationAction;
import com.sydeto.dbmaster.gwt.module.market.client.action.MarketOperationAction.MarketAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.tools.osgi.ObrLockException;
import com.sydeto.tools.osgi.OsgiService;
import com.sydeto.tools.osgi.UnsatisfiedRequirementsException;

import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.Resource;

public class MarketOperationActionHandler extends DbMasterActionHandler<MarketOperationAction, VoidResult> {
    
    public MarketOperationActionHandler() {
        super(MarketOperationAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context, MarketOperationAction action) throws Exception {
        try{
            // Looked up anew on every execute call rather than kept in a field.
            OsgiService service = getInstance(OsgiService.class);

            MarketAction marketAction = action.getAction();
            // Checks run in order. Any action other than the six named ones, including a null
            // action, falls through to the final else and calls abort.
            if (marketAction == MarketAction.INSTALL) {
                service.install(action.getSymbolicName(),action.getVersion());
            }
            else if (marketAction == MarketAction.UPDATE) {
                service.update(action.getSymbolicName(),action.getVersion());
            }
            else if (marketAction == MarketAction.UPDATE_ALL) {
                // Takes no symbolic name or version, so any values in the action are ignored for
                // this case.
                service.updateAll();
            }
            else if (marketAction == MarketAction.UNINSTALL) {
                service.uninstall(action.getSymbolicName(),action.getVersion());
            }
            else if (marketAction == MarketAction.ENABLE) {
                service.enable(action.getSymbolicName(),action.getVersion());
            }
            else if (marketAction == MarketAction.DISABLE) {
                service.disable(action.getSymbolicName(),action.getVersion());
            }
            else {
                service.abort();
            }
        } catch(ObrLockException e) {
            throw new ActionException("Another operation is in progress");
        } catch (UnsatisfiedRequirementsException e) {
            // The HTML text from toString is passed as the detail of the warning instead of the
            // raw exception message.
            throw new DecoratedDispatchException(Icon.WARNING, "Operation wasn't finished successfully",
                                                 toString(e),700);
        }
        return VoidResult.SUCCESS;
    }
    
    /**
     * Builds HTML text in two parts. The first lists each unresolved resource as name/version. The
     * second lists each reason as its resource's name/version, a space, then the requirement text.
     * The counter writes "<br/>" before every entry except the first. For example, resources a/1.0
     * and b/2.0 give "Resource(s):<br/>a/1.0<br/>b/2.0". When both lists are empty, only the two
     * headers remain.
     */
    String toString (UnsatisfiedRequirementsException e) {
        StringBuilder builder = new StringBuilder();
        builder.append("Resource(s):<br/>");
        int i = 0;
        for (Resource r : e.getResources()) {
            if (i++!=0){
                builder.append("<br/>");
            }
            builder.append(r.getSymbolicName());
            builder.append("/");
            builder.append(r.getVersion());
        }
        builder.append("<br/>Unsatisfied requirement(s):<br/>");
        // Reset so the second list also starts without a leading separator.
        i = 0;
        for (Reason reason : e.getReasons()) {
            Resource r = reason.getResource();
            if (i++!=0){
                builder.append("<br/>");
            }
            builder.append(r.getSymbolicName());
            builder.append("/");
            builder.append(r.getVersion());
            builder.append(" ");
            // Spaces become &nbsp; so each requirement stays on one line when rendered.
            builder.append(reason.getRequirement().toString().replace(" ", "&nbsp;"));
        }
        
        return builder.toString();  
    }
}
