/*
 * Declares the service over documented database models: a model groups data sources, a data source
 * holds model objects, and model objects hold columns and parameters. Lookups go by id, by model
 * and data source names, or page through Slice results with offset and limit or a QueryRequest,
 * and most also take a fetchPath argument. Reverse engineering builds data sources from named
 * connections, and the compare and synchronize methods return a SyncSession that can be rendered
 * as HTML and bound to a data source.
 */
package com.sydeto.dbmaster.database.api;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.DatabaseObject;
import com.sydeto.dbmaster.model.Model;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.RevEngineeringOptions;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Models, their data sources, objects, columns and parameters; reverse engineering of data sources
 * and their comparison.
 */
public interface ModelService {

    Column saveColumn(Column column, String fetchPath);

    Column findColumnById(long columnId);

    void deleteColumn(long columnId);

    void deleteParameter(long parameterId);

    /**
     * Pages the columns selected by a model object id and a model id, as the request describes.
     */
    Slice<Column> getColumnList(Long modelObjectId, Long modelId, QueryRequest request);

    Slice<Column> getColumnListByModel(String modelName, String datasourceName, QueryRequest request);

    /**
     * Finds columns by model and data source names, narrowed by column name and model object
     * class, returning at most limit of them.
     */
    Slice<Column> getColumnListByModel(String modelName, String datasourceName, String name,
            Class<? extends ModelObject> clazz, int limit, String fetchPath);

    Slice<Column> getColumnListByModelObject(String modelName, String databaseName, String modelObjectName,
            Class<? extends ModelObject> clazz, QueryRequest request);

    /**
     * Finds columns of one named model object, narrowed by column name and class, returning at
     * most limit of them.
     */
    Slice<Column> getColumnListByModelObject(String modelName, String datasourceName, String modelObjectName,
            Class<? extends ModelObject> clazz, String columnName, int limit, String fetchPath);

    ModelDataSource createModelDataSource(ModelDataSource model, String fetchPath);

    ModelDataSource saveModelDataSource(ModelDataSource model, String fetchPath);

    void deleteModel(long modelId);

    ModelDataSource findModelDataSourceById(long modelId);

    ModelDataSource findModelDataSourceById(long modelId, String fetchPath);

    Slice<ModelDataSource> getModelDataSourceSlice(Project project, int offset, int limit, String fetchPath);

    Slice<ModelDataSource> getModelDataSourceSlice(String query, int offset, int limit, String fetchPath);

    List<ModelDataSource> getModelDataSourceList(Project project, String fetchPath);

    /**
     * Finds a data source by project, model name and data source name.
     */
    ModelDataSource findModelDataSourceByProjectModelDataSource(Project project, String modelName,
            String dataSourceName, String fetchPath);

    ModelDataSource findModelDataSourceByModelDataSource(String modelName, String dataSourceName, String fetchPath);

    ModelObject createModelObject(ModelObject model);

    void deleteModelObject(long id);

    ModelObject findModelObjectById(long id, String fetchPath);

    <T extends ModelObject> T findModelObjectByName(long modelId, String modelObjectName, Class<T> clazz);

    ModelObject saveModelObject(ModelObject model);

    Slice<ModelObject> getModelObjectList(String modelName, String dataSourceName, QueryRequest request);

    Slice<ModelObject> getModelObjectList(String modelName, String dataSourceName, String modelObjectName,
            Class<? extends ModelObject> clazz, int limit, String fetchPath);

    /**
     * Reverse engineers one data source from the connection with the given name, as the options
     * direct.
     */
    ModelDataSource fetchModelDataSource(String connectionName, RevEngineeringOptions options);

    /**
     * Reverse engineers each (connection name, options) entry; several are fetched in parallel.
     */
    List<ModelDataSource> fetchModelDataSource(List<Map.Entry<String, RevEngineeringOptions>> dataSources,
            String fetchPath);

    /**
     * Returns a SyncSession for the stored data source with the given id.
     */
    SyncSession synchronizeModel(long dataSourceId);

    /**
     * Compares two model data sources; the session it returns can be rendered with
     * generateSyncSessionPreviewHtml.
     */
    SyncSession compareModel(ModelDataSource sourceModel, ModelDataSource targetModel);

    SyncSession compareObjects(DatabaseObject<?> source, DatabaseObject<?> target);

    /**
     * Like the two-argument form, with extra named parameters passed to the comparison.
     */
    SyncSession compareObjects(DatabaseObject<?> source, DatabaseObject<?> target, Map<String, Object> params);

    /**
     * Renders the session as HTML; with showChangesOnly set, unchanged items are left out.
     */
    String generateSyncSessionPreviewHtml(SyncSession syncSession, boolean showChangesOnly);

    /**
     * Links the stored sync session with the given id to the data source.
     */
    void bindSyncSessionToDataSource(ModelDataSource ds, long syncSessionId);

    /**
     * Creates custom field definitions for the extended properties of a data source and returns
     * them.
     */
    Collection<CustomFieldConfig> createExtendedPropertiesConfigs(ModelDataSource model);

    /**
     * The models of the current project (raw, as the models store lists them among other
     * custom entities).
     */
    @SuppressWarnings("rawtypes")
    Slice getModelSlice(String filter, String fetchPath);

    @SuppressWarnings("rawtypes")
    Slice getModelSliceByName(String name, String fetchPath);

    List<Model> getModelList(String filter, String fetchPath);

    Model findModelById(long modelId);

    Model findModelById(long modelId, String fetchPath);

    Model findModelByName(String name);

    Model findModelByName(String modelName, String fetchPath);

    Model createModel(Model model, String fetchPath);

    Model saveModel(Model model, String fetchPath);
}
