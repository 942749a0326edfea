/*
 * Base class for backend services. Every data operation throws UnsupportedOperationException until
 * a subclass overrides the ones it supports. The class also holds the list converter and a
 * converter config that the handler adapter sets before use and reads when converting results.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.store;

import com.sydeto.gwt.convertor.ListEntityConvertor;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.IEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.service.core.Slice;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.List;
import java.util.Map;

public abstract class AbstractBackendService<S extends IEntity, C extends UIBaseEntity, M> implements
                BackendService<S, C, M> {

    // injected by adaptor
    protected ListEntityConvertor<C, S, M> convertor;
    /**
     * Converter settings of type M for the current call. A service may set it while handling an
     * operation so the adapter can pass it to the converter for that operation's results.
     */
    protected M covertorConfig;

    /**
     * Resolves dependencies through InjectorUtil, so subclasses can fetch collaborators without
     * declaring them in a constructor.
     */
    protected final <T> T getInstance(Class<T> clazz) {
        return InjectorUtil.getInstance(clazz);
    }
    
    @Override
    public Slice<S> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {
        throw new UnsupportedOperationException();
    }

    @Override
    public S onCreate(RpcMap config, C model) throws DispatchException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDelete(RpcMap config, C model) throws DispatchException {
        throw new UnsupportedOperationException();
    }

    @Override
    public S onUpdate(RpcMap config, C model, Map<String, Object> changes)
            throws DispatchException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<S> listLoad(SortInfo sort, ModelData config) throws DispatchException {
        throw new UnsupportedOperationException();
    }
    
    public final ListEntityConvertor<C, S, M> getConvertor() {
        return convertor;
    }

    /**
     * Package-private, so only classes in this package, such as the adapter that creates the
     * service, can install the converter.
     */
    final void setConvertor(ListEntityConvertor<C, S, M> convertor) {
        this.convertor = convertor;
    }

    @Override
    public final M getCovertorConfig() {
        return covertorConfig;
    }

    // the handler adapter resets this to null after each call
    @Override
    public final void setCovertorConfig(M covertorConfig) {
        this.covertorConfig = covertorConfig;
    }

}
