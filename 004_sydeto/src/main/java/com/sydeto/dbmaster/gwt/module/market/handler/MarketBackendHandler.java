/*
 * Serves page loads of market plugins. It reads the filter flags and query from the request
 * config, then asks the injected service for the installed or the available listing. An OBR lock
 * failure becomes a dispatch error shown to the user.
 */
package com.sydeto.dbmaster.gwt.module.market.handler;

import com.sydeto.dbmaster.gwt.activity4gwt.util.DecoratedDispatchException;
import com.sydeto.dbmaster.gwt.module.market.client.model.UIMarketPlugin;
import com.sydeto.dbmaster.gwt.module.market.service.MarketOsgiGwtService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.tools.osgi.ObrLockException;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

public class MarketBackendHandler extends BackendHandler<UIMarketPlugin> {
    @Override
    public ExPagingLoadResult<UIMarketPlugin> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {
        MarketOsgiGwtService service = InjectorUtil.getInstance(MarketOsgiGwtService.class);

        // The "installed" entry must be present: a missing one casts to a null Boolean and
        // unboxing it throws NullPointerException.
        final boolean installed = (Boolean) config.get("installed");
        final String query = (String) config.get("query");
        
        try {
            if (installed) {
                return service.loadInstalled(offset,limit,query,sort);
            } else {
                // Read only on this branch, so requests for installed plugins may omit "all". When
                // it is read, a missing value fails the same way as "installed".
                final boolean allVersion = (Boolean) config.get("all");
                return service.loadAvailable(offset,limit,allVersion,query,sort);
            }
        } catch(ObrLockException e) {
            throw new DecoratedDispatchException("Another installation is in progress");
        }
    }
}
