/*
 * Contract for the backend side of a store. Paged and full loads, create, update and delete return
 * or act on server entities S and take client models C as input. M is a per-call converter config
 * that the handler adapter reads when converting results.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.store;

import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.IEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.List;
import java.util.Map;

public interface BackendService<S extends IEntity, C extends UIBaseEntity, M> {

    Slice<S> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException;

    List<S> listLoad(SortInfo sort, ModelData config) throws DispatchException;

    S onCreate(RpcMap config, C model) throws DispatchException;

    S onUpdate(RpcMap config, C model, Map<String, Object> changes) throws DispatchException;

    void onDelete(RpcMap config, C model) throws DispatchException;

    M getCovertorConfig();

    void setCovertorConfig(M covertorConfig);
}
