/*
 * Backend handler for the license list, reading and changing licenses through an injected
 * LicenseService. pageLoad returns every license in one page, ignoring offset, limit, sort and
 * config, and gives each row its list position as id. onCreate activates a license and returns the
 * last one in the list; onDelete deactivates by that position id. Service errors become
 * field-keyed validation errors or a wrapped ActionException.
 */
package com.sydeto.dbmaster.gwt.module.license.handler;

import com.sydeto.dbmaster.gwt.module.license.client.model.UILicense;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.ValidationException;
import com.sydeto.service.base.impl.ClientLicenseService;
import com.sydeto.service.base.impl.LicenseService;
import com.sydeto.service.license.client.InvalidLicenseException;
import com.sydeto.service.license.client.License;
import com.sydeto.service.license.client.LicenseException;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseBackendHandler extends BackendHandler<UILicense> {
    
    /**
     * The service is fetched from the provider on each call rather than held directly.
     */
    @Inject
    Provider<LicenseService> serviceProvider;
    
    public ExPagingLoadResult<UILicense> pageLoad(int offset, int limit,
            SortInfo sort, ModelData config) {
        
        List<License> licenseList = serviceProvider.get().getLicenseList();
        
        ArrayList<UILicense> result = new ArrayList<>(licenseList.size());
        for (License l:licenseList) {
            // Before the add, result.size() equals the row's index, so ids run 0, 1, 2 and so on.
            UILicense client = toClient(result.size(), l);
            result.add(client);
        }
        
        return new ExPagingLoadResult<UILicense>(result, 0, result.size());
    }

    private UILicense toClient(int index, License server) {
        UILicense client = new UILicense();
        client.setId((long)index);
        client.setLicensee(server.getLicensee());
        // Counts are longs on License. Math.min caps them at Integer.MAX_VALUE before the int
        // cast, so 3000000000, for example, becomes 2147483647, which UILicense shows as
        // "Unlimited".
        client.setConnectionNumber((int)Math.min(Integer.MAX_VALUE,server.getLong(UILicense.CONNECTION_NUMBER)));
        client.setUserNumber((int)Math.min(Integer.MAX_VALUE,server.getLong(UILicense.USER_NUMBER)));
        return client;
    }
    
    @Override
    public Status<UILicense> onCreate(RpcMap config, UILicense model)
            throws DispatchException {
        LicenseService licenseService = serviceProvider.get();
        try{
            // The license text is read from the config map under "license", not from the model.
            licenseService.activateLicense(model.getLicensee(), (String)config.get("license"));
            List<License> licenseList = licenseService.getLicenseList();
            // Takes the last list entry as the activated license and uses its index as the id,
            // matching pageLoad's numbering.
            License license = licenseList.get(licenseList.size()-1);
            return new Status<UILicense>(toClient(licenseList.size()-1,license));
        } catch (ClientLicenseService.InvalidLicenseeException e){
           // An invalid licensee maps to the key "n" and an invalid license value to "v"; any
           // other LicenseException is wrapped in an ActionException.
           throw new ValidationException(Collections.singletonMap("n", e.getMessage()));
        } catch (InvalidLicenseException e){
            throw new ValidationException(Collections.singletonMap("v", e.getMessage()));
         } catch (LicenseException e){
            throw new ActionException(e);
        }
    }
    
    @Override
    public Status<UILicense> onDelete(RpcMap config, UILicense model)
            throws DispatchException {
        LicenseService licenseService = serviceProvider.get();
        try{
            // The id is the list index from pageLoad, so it refers to the position the license
            // held in the list when it was loaded.
            licenseService.deactivateLicense(model.getId().intValue());
            return new Status<UILicense>();
        } catch (InvalidLicenseException e){
            throw new ValidationException(Collections.singletonMap("v", e.getMessage()));
         } catch (LicenseException e){
            throw new ActionException(e);
        }
    }
}
