/*
 * Supplies the driver list to the client store. It fetches the drivers from the connection
 * service, puts loaded ones first and skips disabled ones. It converts each remaining driver into
 * a UIDriverInfo carrying URL format help, an install tip and connector properties. The install
 * tip depends on whether the current user is an admin, and the static toClient applies the same
 * rule to a driver-not-found error.
 */
package com.sydeto.dbmaster.gwt.module.connection.handler;

import com.sydeto.dbmaster.connection.DriverInfo;
import com.sydeto.dbmaster.connection.DriverNotFoundApiException;
import com.sydeto.dbmaster.gwt.activity4gwt.util.DecoratedDispatchException;
import com.sydeto.dbmaster.gwt.module.connection.client.model.DriverNotFoundDispatchException;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIDriverInfo;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DriverBackendHandler extends BackendHandler<UIDriverInfo> {
    
    /**
     * Message shown to non-admin users; the %s receives the driver name.
     */
    private static final String NON_ADMIN = "%s driver in not installed. Ask your administrator to install it.";

    @Inject Provider<ConnectionService> connectionServiceProvider;
    
    @Override
    public ExPagingLoadResult<UIDriverInfo> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        List<DriverInfo> driverList = connectionServiceProvider.get().getDriverList();
        
        // loaded drivers first
        Collections.sort(driverList, new Comparator<DriverInfo>() {
            // Orders false before true, as Boolean.compare does.
            private int compare(boolean x, boolean y) {
                return x == y ? 0 : x ? 1 : -1;
            }

            @Override
            public int compare(DriverInfo o1, DriverInfo o2) {
               // The arguments are swapped so loaded drivers (true) sort first; for example, o1
               // loaded and o2 not gives compare(false, true) = -1. Collections.sort is stable, so
               // drivers keep the service's order within each group, and the list returned by
               // getDriverList is sorted in place.
               return compare(o2.isLoaded(),o1.isLoaded());
            }
        });
        
        boolean admin = InjectorUtil.getInstance(ISecurityContext.class).isUserAdmin();
        
        ArrayList<UIDriverInfo> result = new ArrayList<>(driverList.size());
        for (DriverInfo di: driverList) {
            if (!di.isEnabled()) {
                continue;
            }
            UIDriverInfo model = new UIDriverInfo();
            model.setKey(di.getId());
            model.setName(di.getName());
            model.setUrlFormatHelp(di.getUrlFormat());
            // Only drivers not yet loaded get an install tip: admins see the driver's own
            // installation tip, and other users see the NON_ADMIN message.
            if (!di.isLoaded()) {
                if (admin) {
                    model.setInstallTip(di.getInstallationTip());
                } else {
                    model.setInstallTip(String.format(NON_ADMIN,di.getName()));
                }
            }
            DriverInfo.ConnectorProperty[] driverProperties = di.getProperties();
            List<BaseModelData> properties = new ArrayList<>(driverProperties.length);
            for(int i=0;i<driverProperties.length;i++) {
                DriverInfo.ConnectorProperty dp = driverProperties[i];
                BaseModelData propertyModel = new BaseModelData();
                propertyModel.set("key",dp.getKey());
                propertyModel.set("value",dp.getValue());
                propertyModel.set("description",dp.getDescription());
                properties.add(propertyModel);
            }
            model.setDriverProperties(properties);
            
            result.add(model);
        }
        
        // The paging arguments are ignored: the whole filtered list comes back as one page at
        // offset 0, with the total equal to its size.
        return new ExPagingLoadResult<>(result, 0, result.size());
    }
    
    /**
     * Converts a missing-driver error into an INFO-icon DriverNotFoundDispatchException. It
     * carries the same admin-dependent tip as pageLoad, plus the value 500.
     */
    public static DispatchException toClient(DriverNotFoundApiException e) {
        boolean admin = InjectorUtil.getInstance(ISecurityContext.class).isUserAdmin();
        
        return new DriverNotFoundDispatchException(DecoratedDispatchException.Icon.INFO, null, 
                (admin?e.getDriverInfo().getInstallationTip():String.format(NON_ADMIN, e.getDriverInfo().getName())), 500);
    }

}
