/*
 * Serves paged reads and create, update and delete requests for models and their data sources.
 * Each request carries one UI object that either wraps a model (isModel() non-null) or stands for
 * a single data source. Every write runs in a transaction through ModelService: the server entity
 * is loaded, the client's fields are merged in by a convertor, and the entity is saved. Updating a
 * model with the updateModel flag rebuilds its data source list in the client's order, fetching
 * fresh data for new sources and for changed ones listed in forceSync, and merging the latter
 * through a sync session. Every path that returns entities first sets the convertor config to
 * copyChildren.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.database.api.ModelService;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModel;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSource;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelObject;
import com.sydeto.dbmaster.gwt.module.database.convertor.ModelDataSourceConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.dbmaster.model.Model;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.RevEngineeringOptions;
import com.sydeto.dbmaster.sync.api.SyncService;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.EntityVersionMismatchApiException;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.common.base.Objects;
import com.google.inject.persist.Transactional;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ModelObjectBackendService extends AbstractBackendService<BaseCustomEntity, UIModelObject, String> {
    /**
     * Fetch path handed to the service on loads and saves whose result goes back to the client; it
     * names the data source, connection and project chain.
     */
    private static final String FETCH_MODEL_DATASOURCES = "dataSources.connection.project";

    @Override
    public Slice<BaseCustomEntity> pageLoad(int offset, int limit, SortInfo sortInfo, ModelData loadConfig) throws DispatchException {
        // A non-null name in the load config takes precedence over the query text, and the query
        // is passed on even when it is null.
        ModelService service = getInstance(ModelService.class);
        String name = loadConfig.get("name");
        setCovertorConfig("copyChildren");
        if (name != null){
            Slice<BaseCustomEntity> modelSliceByPerformanceName = service.getModelSliceByName(name, FETCH_MODEL_DATASOURCES);
            return modelSliceByPerformanceName;
        }
        String query = loadConfig.get("query");
        return service.getModelSlice(query, FETCH_MODEL_DATASOURCES);
    }

    @Override
    @Transactional
    public void onDelete(RpcMap config, UIModelObject model) throws DispatchException {
        ModelService service = getInstance(ModelService.class);
        // A UI object wrapping a model deletes the whole model by the wrapped model's id;
        // otherwise the object's own id is taken as a data source id.
        if (model.isModel() != null) {
            service.deleteModel(model.isModel().getId());
        } else {
            // A data source is dropped from its model's list, which deletes it.
            Model serverModel = service.findModelDataSourceById(model.getId()).getModel();
            serverModel.getDataSources().removeIf(ds -> ds.getId() == model.getId());
            service.saveModel(serverModel, null);
        }
    }

    @Override
    @Transactional
    public BaseCustomEntity onUpdate(RpcMap config, UIModelObject model, Map<String, Object> changes) throws DispatchException {
        ModelService service = getInstance(ModelService.class);
        if (model.isModel() != null){
            ConnectionService connectionService = null;
            // The UI object's own id is used as the model id, and the convertor merges the
            // client's plain fields into the loaded entity before any data source work.
            Model serverModel = service.findModelById(model.getId());
            getConvertor().toServer(model, serverModel, null);
            // Without the updateModel flag, only those merged fields are saved and the data source
            // list stays as loaded.
            if (config != null && Boolean.TRUE.equals(config.get("updateModel"))) {
                // Server data sources are indexed by id before the list is cleared below, so the
                // existing entities can still be reused and updated in place.
                final Map<Long,ModelDataSource> byId = serverModel.getDataSources().stream().collect(Collectors.toMap(BaseEntity::getId,Function.identity()));
                Long[] array = (Long[]) config.get("forceSync");
                // forceSync holds ids of existing data sources whose changed settings must trigger
                // a fresh fetch; a missing array means none.
                Set<Long> syncModelId = array == null?Collections.emptySet():Arrays.stream(array).collect(Collectors.toSet());
                // null entries mark data sources that are kept without a new fetch
                List<Map.Entry<String,RevEngineeringOptions>> revOptions = model.isModel().getDataSources().stream().map(dataSource-> {
                    // Each client data source is checked in client order. A new one (no id) is
                    // always fetched. An existing one whose connection name, database and raw
                    // config all equal the server's is kept. A changed one is fetched only if its
                    // id is in forceSync, so a changed but unforced one is kept and updated from
                    // the client without a fetch.
                    if (dataSource.getId() == null) {
                        return dataSource;
                    }
                    ModelDataSource serverDataSource = byId.get(dataSource.getId());
                    if (Objects.equal(dataSource.getConnectionName(),serverDataSource.getConnectionName()) &&
                            Objects.equal(dataSource.getDatabase(),serverDataSource.getOptions().getDatabase()) &&
                            Objects.equal(dataSource.getConfig(),serverDataSource.getOptions().getRawConfig())){
                        return null;
                    }
                    if (syncModelId.contains(dataSource.getId())) {
                        return dataSource;
                    }
                    return null;
                }).map(dataSource-> {
                    // Fetch requests are keyed by connection name, with options holding the
                    // client's database and raw config; the null placeholders stay so revOptions
                    // keeps the same index as the client list.
                    if (dataSource != null) {
                        String connectionName = dataSource.getConnectionName();
                        RevEngineeringOptions rev = new RevEngineeringOptions();
                        rev.setDatabase(dataSource.getDatabase());
                        rev.setRawConfig(dataSource.getConfig());
                        return new AbstractMap.SimpleEntry<>(connectionName,rev);
                    }
                    return null;
                }).collect(Collectors.toList());

                // Only the non-null requests go to the service, in the same relative order, and
                // the iterator below takes the fetched entities in that order.
                List<Map.Entry<String,RevEngineeringOptions>> toFecth = revOptions.stream().filter(java.util.Objects::nonNull).collect(Collectors.toList());

                List<ModelDataSource> fetchModelDataSource = Collections.emptyList();
                if (!toFecth.isEmpty()){
                    fetchModelDataSource = service.fetchModelDataSource(toFecth,"connection.project");
                }
                Iterator<ModelDataSource> it = fetchModelDataSource.iterator();
                List<ModelDataSource> serverDsList = serverModel.getDataSources();
                // The model's list is rebuilt in the client's order, so server data sources the
                // client no longer lists are not added back.
                serverDsList.clear();
                for (int i = 0; i < model.isModel().getDataSources().size(); i++) {
                    UIModelDataSource clientDs = model.isModel().getDataSources().get(i);
                    ModelDataSource ds;
                    // A non-null slot at index i means a fetched entity is next in the iterator.
                    // For example, client list [existing unchanged, new, existing forced] gives
                    // revOptions [null, req, req], and indexes 1 and 2 take the two fetched
                    // entities.
                    if (revOptions.get(i) != null) {
                        if (clientDs.getId() == null) {
                            // A new data source is the fetched entity itself, with the client's
                            // fields merged on top.
                            ds = it.next();
                            ModelDataSourceConvertor.INSTANCE.toServer(clientDs,ds, null);
                            ds.setOrder((byte)i);
                        }
                        else{
                            // A forced existing data source keeps its stored entity; the fetched
                            // copy only serves as the comparison target.
                            ds = byId.get(clientDs.getId());
                            assert (syncModelId.contains(ds.getId()));
                            ModelDataSource fetchedDs = it.next();
                            ModelDataSourceConvertor.INSTANCE.toServer(clientDs,ds, null);
                            // The fetched copy is named connection.database, for example
                            // "main.sales" for connection main and database sales.
                            fetchedDs.setName(fetchedDs.getConnectionName() + "." + fetchedDs.getOptions().getDatabase());
                            RevEngineeringOptions options = ds.getOptions();
                            options.setRawConfig(clientDs.getConfig());
                            options.setDatabase(clientDs.getDatabase());

                            // A changed connection name is resolved to a connection and attached;
                            // the connection service is looked up once and reused for later data
                            // sources.
                            if (!clientDs.getConnectionName().equals(ds.getConnectionName())) {
                                if (connectionService == null) connectionService = getInstance(ConnectionService.class);
                                DatabaseConnection c = connectionService.findByName(clientDs.getConnectionName());
                                ds.setConnection(c);
                            }
                            // compareModel builds a sync session from the stored and fetched
                            // entities; a preview is generated from it, then its changes are
                            // applied.
                            SyncSession compareModel = service.compareModel(ds,fetchedDs);
                            SyncService syncService = getInstance(SyncService.class);
                            syncService.generateSyncSessionPreviewHtml("/preview-model-generator.groovy", compareModel, true);
                            compareModel.applyChanges();
                            ds.setOrder((byte)i);
                        }

                    }
                    else{
                        // Kept data sources, whether unchanged or changed without a forced sync,
                        // take the client's fields, options and connection without any fetch.
                        ds = byId.get(clientDs.getId());
                        ModelDataSourceConvertor.INSTANCE.toServer(clientDs,ds, null);
                        RevEngineeringOptions options = ds.getOptions();
                        options.setRawConfig(clientDs.getConfig());
                        options.setDatabase(clientDs.getDatabase());

                        if (!clientDs.getConnectionName().equals(ds.getConnectionName())) {
                            if (connectionService == null) connectionService = getInstance(ConnectionService.class);
                            DatabaseConnection c = connectionService.findByName(clientDs.getConnectionName());
                            ds.setConnection(c);
                        }
                        ds.setOrder((byte)i);
                    }
                    // Every rebuilt entry is linked back to this model before it is re-added.
                    ds.setModel(serverModel);
                    serverDsList.add(ds);
                }
                setCovertorConfig("copyChildren");
                return service.saveModel(serverModel,FETCH_MODEL_DATASOURCES);
            }
            else {
                setCovertorConfig("copyChildren");
                return service.saveModel(serverModel,FETCH_MODEL_DATASOURCES);
            }
        }
        else {
            // A UI object that is not a model is saved alone as a single data source.
            ModelDataSource serverDs = service.findModelDataSourceById(model.getId());
            getConvertor().toServer(model,serverDs, null);
            setCovertorConfig("copyChildren");
            return service.saveModelDataSource(serverDs,null);
        }

    }

    @Override
    @Transactional
    public BaseCustomEntity onCreate(RpcMap config, UIModelObject modelObject) throws DispatchException {
        ModelService service = InjectorUtil.getInstance(ModelService.class);


        UIModel model = modelObject.isModel();
        Model serverModel = null;
        try {
            // If a model with this name already exists, it is reported as a version mismatch
            // carrying that model; only the not-found case goes on to create one.
            serverModel = service.findModelByName(model.getName(),null);
            throw new EntityVersionMismatchApiException(serverModel);
        } catch (EntityNotFoundApiException e) {
            // Each client data source becomes one fetch request keyed by connection name, in
            // client order.
            List<Map.Entry<String,RevEngineeringOptions>> options = model.getDataSources().stream().map(dataSource->{
                RevEngineeringOptions opt = new RevEngineeringOptions();
                opt.setDatabase(dataSource.getDatabase());
                opt.setRawConfig(dataSource.getConfig());
                return new AbstractMap.SimpleEntry<>(dataSource.getConnectionName(),opt);
            }).collect(Collectors.toList());
            List<ModelDataSource> serverDsList = service.fetchModelDataSource(options,"connection.project");
            List<UIModelDataSource> clientDsList = model.getDataSources();
            // Fetched entities are matched to client data sources by position; only the name,
            // readonly flag and position come from the client.
            for(int i=0;i<serverDsList.size();i++){
                UIModelDataSource uiDs = clientDsList.get(i);
                ModelDataSource ds = serverDsList.get(i);
                ds.setName(uiDs.getName());
                ds.setReadonly(uiDs.isReadonly());
                ds.setOrder((byte)i);
            }
            serverModel = new Model();
            serverModel.setName(model.getName());
            // The convertor merges fields using the request config before the fetched data sources
            // and the readonly flag are set.
            BaseCustomEntityConvertor.INSTANCE.toServer(model, serverModel, config);
            serverModel.setDataSources(serverDsList);
            serverModel.setReadonly(model.isReadonly());
            setCovertorConfig("copyChildren");
            return service.createModel(serverModel,FETCH_MODEL_DATASOURCES);
        }
    }

}
