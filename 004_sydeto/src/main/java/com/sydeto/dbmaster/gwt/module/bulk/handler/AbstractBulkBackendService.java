/*
 * Base for bulk-capable backend services. It supplies listLoad by asking pageLoad for one page
 * from offset 0 with limit Integer.MAX_VALUE, so the whole sorted, filtered result can become a
 * snapshot.
 */
package com.sydeto.dbmaster.gwt.module.bulk.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.List;

public abstract class AbstractBulkBackendService<S extends BaseEntity,C extends UIBaseEntity, M> extends AbstractBackendService<S, C, M>
        implements BulkBackendService<S, C, M> {
    
    @Override
    public List<S> listLoad(SortInfo sort, ModelData config) throws DispatchException {
        // pageLoad receives the raw MAX_VALUE as its limit; no offset arithmetic is done here.
        return pageLoad(0, Integer.MAX_VALUE, sort, config);
    }

}
