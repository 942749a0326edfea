/*
 * Supplies a default for every persistence callback a backend can serve: list loading, paged
 * loading, and create, delete and update of one entity of type T. Each method here throws
 * UnsupportedOperationException. A concrete handler overrides only the operations it supports, and
 * any other call fails at once instead of returning an empty result.
 */
package com.sydeto.persistence.server.handler;

import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.server.ServerPersistence;
import com.sydeto.persistence.shared.ExListLoadResult;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.Map;

/**
 * Abstract although it declares no abstract method, so it can only be used through a subclass.
 */
public abstract class BackendHandler<T extends UIBaseEntity> implements ServerPersistence.PersistenceCallback<T> {
    @Override
    public ExListLoadResult<T> listLoad(SortInfo sid, ModelData config) throws DispatchException {
        throw new UnsupportedOperationException();
    }
    @Override
    public ExPagingLoadResult<T> pageLoad(int offset, int limit, SortInfo sid, ModelData config) throws DispatchException{
        throw new UnsupportedOperationException();
    }

    @Override
    public Status<T> onCreate(RpcMap config, T model) throws DispatchException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Status<T> onDelete(RpcMap config, T model) throws DispatchException {
        throw new UnsupportedOperationException();
    }

    @Override 
    public Status<T> onUpdate(final RpcMap config, final T model,Map<String,Object>  changes) throws DispatchException {
        throw new UnsupportedOperationException();
    }
}
