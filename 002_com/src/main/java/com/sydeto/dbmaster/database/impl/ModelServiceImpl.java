/*
 * Stores and queries database models, their data sources, the model objects inside them (tables,
 * views, procedures, functions) and those objects' columns and parameters, and compares stored
 * data sources with live schemas. Most methods take the transaction's EntityManager from getEm(),
 * run a named, JPQL or native query, and then call initialize or initializeList with a fetch path
 * to load the requested associations before returning. Paged listings build SQL with SqlBuilder
 * and SqlCustomSearchImpl, run a data query and a count query with the same bound id, and return a
 * SliceList holding the offset and total. Live schemas are read through a JDBC dialect for a named
 * connection, and the comparison itself is produced by a Groovy script from the "sync-history"
 * tool bundle. Access is checked through @CheckedAccess roles and, in several methods, by explicit
 * role or project checks against getContext().
 */
package com.sydeto.dbmaster.database.impl;

import static com.sydeto.dbmaster.core.Permission.Role.CONTRIBUTOR;
import static com.sydeto.dbmaster.core.Permission.Role.FULL_CONTROL;
import static com.sydeto.dbmaster.core.Permission.Role.READONLY;
import static com.sydeto.service.core.helper.BaseMergeImpl.mergeBirectionalEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.deleteEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.findEntityById;
import static com.sydeto.service.core.helper.BaseServiceImpl.getUnchangedObject;
import static com.sydeto.service.core.helper.BaseServiceImpl.initialize;
import static com.sydeto.service.core.helper.BaseServiceImpl.initializeList;
import static com.sydeto.service.core.helper.BaseServiceImpl.mergeCustomEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.persistEntity;

import com.sydeto.dbmaster.connection.ConnectionProvider;
import com.sydeto.dbmaster.connection.JdbcDialect;
import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.database.api.ModelService;
import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.DatabaseObject;
import com.sydeto.dbmaster.model.Model;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Parameter;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.dbmaster.model.RevEngineeringOptions;
import com.sydeto.dbmaster.model.SyncSessionDataSource;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.model.View;
import com.sydeto.dbmaster.sync.api.SyncService;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.dbmaster.sync.model.DbmSyncSession;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.CustomSearchDialect;
import com.sydeto.persistence.custom.search.search.node.Expression;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal.Operator;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalCustom;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalStandard;
import com.sydeto.persistence.custom.search.search.node.KeyStandard;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.custom.search.search.node.ValueStandard;
import com.sydeto.persistence.custom.search.search.node.VariantValue;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.scripting.DbMaster;
import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.ApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.sydeto.tools.impl.presenter.DirectHtmlDataPresenter;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.sydeto.util.InjectorUtil;
import com.google.inject.Inject;
import com.google.inject.persist.Transactional;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getEm(), getContext() and injector are not declared here and come from the supertypes; every
 * query below runs against the current project taken from that context or against ids supplied by
 * the caller.
 */
public class ModelServiceImpl extends AbstractService implements ModelService {

	/**
	 * Written to only by the live schema fetch, to log how long reverse engineering took.
	 */
	private final Logger logger = LoggerFactory.getLogger(ModelServiceImpl.class);
	
	/**
	 * Guice-injected; createExtendedPropertiesConfigs uses it to read the project's existing
	 * custom field configs and to register new ones.
	 */
	@Inject
    protected ICustomFieldService customFieldService;


	@Override
	@CheckedAccess(roles = {CONTRIBUTOR,FULL_CONTROL})
	@Transactional
	public Column saveColumn(Column column, String fetchPath) {
		EntityManager em = getEm();
		Column mergeCustomEntity = mergeCustomEntity(em, column, Column.class);
		return initialize(em, mergeCustomEntity, Column.class, fetchPath);
	}

	@Override
	@Transactional
	public Column findColumnById(long columnId) {
		return findEntityById(getEm(), Column.class, columnId);
	}

	/**
	 * Deleting columns and parameters needs FULL_CONTROL, a stricter role than the CONTRIBUTOR
	 * role that is enough to save a column.
	 */
	@CheckedAccess(roles = FULL_CONTROL)
	@Override
	@Transactional
	public void deleteColumn(long columnId) {
		deleteEntity(getEm(), Column.class, columnId);
	}

	@CheckedAccess(roles = FULL_CONTROL)
	@Override
	@Transactional
	public void deleteParameter(long parameterId) {
		deleteEntity(getEm(), Parameter.class, parameterId);
	}

	@Override
	@CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
	@Transactional
	public Slice<Column> getColumnList(Long modelObjectId, Long modelId,
			QueryRequest request) {
		EntityManager em = getEm();
        if (modelObjectId != null) {
            // Without an explicit order, columns come back in their stored position within the
            // owner, so pages follow declaration order.
            if (!request.hasOrderBy()) {
                request.addOrderBy(OrderBy.standardByAsc("COLLECTION_INDEX"));
            }
            SqlBuilder sql =SqlBuilder
                    .tryFromString("select c.* from db_column c where c.owner_Id=:modelId");
            if (request.getQueryExpression() instanceof Expression){
                 // Widens the search expression with the standard Name text field, so that a query
                 // over custom fields can also match column names.
                 request.setQueryExpression(((Expression) request.getQueryExpression())
                        .extendCustomAnyWithStandard(true,
                                StandardField.standard("Name", StandardField.Type.TEXT)));
            };
            // Maps the logical field "Name" used by requests onto the SQL column c.name.
            SqlCustomSearch<Column> customSearch = new SqlCustomSearchImpl<Column>(
                    sql,request,Column.class, StandardField.standard("Name", "c.name",
                            StandardField.Type.TEXT));
            // The data query and the count query are separate Query objects built from the same
            // search, so the id must be bound to each one.
            Query query = customSearch.getQuery(em);
            query.setParameter("modelId", modelObjectId);
            List<Column> resultList = query.getResultList();
            initializeList(em, resultList,Column.class,request.getFetchPath());
            query = customSearch.getCountQuery(em);
            query.setParameter("modelId", modelObjectId);
            int totalSize = ((Number) query.getSingleResult()).intValue();
            // The request offset is passed through, so the slice reports where this page starts
            // within totalSize.
            return new SliceList<Column>(
                    resultList,request.getOffset(),totalSize);
        }

        if (modelId != null) {
            // Logical sort key for the owner table's name; the StandardField below maps it onto
            // UPPER(MO.name).
            final String TABLE_NAME="table-name";
            // When the caller sorts by Name, the first such entry is rewritten so that rows group
            // by table before column. Example: [Name desc] becomes [Name asc] after set, and then
            // [table-name desc, Name asc] after add. The caller's direction moves to the table
            // name, and column names inside each table are always ascending.
            if (request.hasOrderBy()) {
                List<OrderBy> orderList = request.getOrderByList();
                for (int i=0;i<orderList.size();i++){
                    OrderBy order = orderList.get(i);
                    if ("Name".equals(order.getField())){
                        orderList.set(i, OrderBy.standardByAsc(order.getField()));
                        orderList.add(i, OrderBy.standardBy(TABLE_NAME, order.isAsc()));
                        // add shifts the list, so the loop must stop here or it would reach the
                        // shifted Name entry again.
                        break;
                    }
                }
            } else {
                // Default order: tables by name, then columns by stored position inside each
                // table.
                request.addOrderBy(OrderBy.standardByAsc(TABLE_NAME));
                request.addOrderBy(OrderBy.standardByAsc("c.COLLECTION_INDEX"));
            }
            // The join on the owning model object lets the filter use the data source id
            // (MO.model_Id) instead of a single owner.
            SqlBuilder sql =SqlBuilder
                    .tryFromString("SELECT c.* FROM db_column c "
                    		+ "INNER JOIN DB_MODEL_OBJECT MO ON c.OWNER_ID=MO.ID "
                    		+ "WHERE MO.model_Id=:modelId");

            
            // make search with "Name" free-text work on table and column names
            if (request.getQueryExpression() instanceof Expression) {
                // isFreeTextSearch returns the free-text term, or null when the expression is not
                // a plain free-text search, in which case it is left unchanged.
                ExpressionTerminalCustom freeText = ((Expression) request.getQueryExpression().as(Expression.class)).isFreeTextSearch();
                if (freeText != null){
                    VariantValue value = freeText.getValue().getValue();
                    // Builds an equality term on the standard Name field that carries the same
                    // value and the same strict-text flag as the free-text term; it is OR-ed with
                    // the original term, which is kept.
                    ExpressionTerminalStandard name = new ExpressionTerminalStandard(
                        new KeyStandard("Name",false),
                        Operator.EQ, 
                        new ValueStandard(value, freeText.getValue().isStrictText()));
                    request.setQueryExpression(freeText.or(name));
                }
            };

            // "MO" is the alias of the owning model object in the base SQL. The table-name field
            // brings its own join on DB_MODEL_OBJECT as SMO, with an :ALIAS: placeholder on the
            // left side, plus a second expression on SMO's name. Both expressions upper-case the
            // name, so ordering by table name ignores case.
            SqlCustomSearch<Column> customSearch = new SqlCustomSearchImpl<Column>(sql,"MO",request,Column.class,
            		StandardField.standard(TABLE_NAME, "UPPER(MO.name)",
                            "INNER JOIN DB_MODEL_OBJECT SMO ON :ALIAS:.OWNER_ID=SMO.ID",
                            "UPPER(SMO.NAME)",Type.TEXT),
                    StandardField.standard("Name", 
                            "c.name",Type.TEXT));
            
            Query query = customSearch.getQuery(em);
            query.setParameter("modelId", modelId);
            List<Column> resultList = query.getResultList();
            initializeList(em, resultList,Column.class,request.getFetchPath());
            query = customSearch.getCountQuery(em);
            query.setParameter("modelId", modelId);
            int totalSize = ((Number) query.getSingleResult()).intValue();
            
            return new SliceList<Column>(resultList,request.getOffset(),totalSize);
        }
        // Reached only when both ids are null.
        throw new IllegalArgumentApiException();
	}

	@Override
	@Transactional
	@CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
	public Slice<Column> getColumnListByModel(String modelName,
			String datasourceName, QueryRequest request) {
		// Resolves the data source by model name and data source name in the current project; a
		// missing pair raises EntityNotFoundApiException before any column query runs.
		ModelDataSource model = findModelDataSourceByModelDataSource(
				modelName, datasourceName, null);
		return getColumnList(null, model.getId(), request);
	}

	@Override
	@Transactional
	@CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
	public Slice<Column> getColumnListByModelObject(String modelName,
			String databaseName, String modelObjectName,
			Class<? extends ModelObject> clazz, QueryRequest request) {
		ModelDataSource model = findModelDataSourceByModelDataSource(
				modelName, databaseName, null);
		// The named query ends in getSingleResult, so an unknown object name raises
		// NoResultException and a name matching several rows raises NonUniqueResultException.
		ModelObject modelObject = findModelObjectByName(model.getId(),
				modelObjectName, clazz);
		// Because modelObjectId is non-null, getColumnList takes its single-object branch and the
		// data source id is unused there.
		return getColumnList(modelObject.getId(), model.getId(), request);
	}

	@Override
	@Transactional
	@CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
	public Slice<Column> getColumnListByModelObject(String modelName,
			String datasourceName, String modelObjectName,
			Class<? extends ModelObject> clazz, String columnName, int limit,
			String fetchPath) {
		ModelDataSource model = findModelDataSourceByModelDataSource(
				modelName, datasourceName, null);
		ModelObject modelObject = findModelObjectByName(model.getId(),
				modelObjectName, clazz);
		// Computes the offset of the page that contains the named column, from that column's
		// stored position. Example: position 23 with limit 10 gives (23 / 10) * 10 = 20, the page
		// covering positions 20 to 29. limit must be positive, because integer division by zero
		// throws ArithmeticException.
		int offset;
		try {
			int count = getEm().createNamedQuery(
					"Column.findByModelObjectName", Column.class)
					.setParameter("modelObjectId", modelObject.getId())
					.setParameter("name", columnName).getSingleResult()
					.getCollectionIndex();
			offset = (count / limit) * limit;
		} catch (NoResultException ex) {
			// An unknown column name falls back to the first page instead of failing.
			offset = 0;
		}
		// The new request has no order and no expression, so getColumnList applies its default
		// COLLECTION_INDEX order, which is the same ordering the offset was computed from.
		QueryRequest request = new QueryRequest(offset, limit, (OrderBy)null,null);
		request.setFetchPath(fetchPath);
		return getColumnList(modelObject.getId(), model.getId(), request);
	}
	
	

	@Override
	@Transactional
	@CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
	public Slice<Column> getColumnListByModel(String modelName,
			String datasourceName, String name,
			Class<? extends ModelObject> clazz, int limit, String fetchPath) {
		ModelDataSource model = findModelDataSourceByModelDataSource(
				modelName, datasourceName, null);
		
		EntityManager em = getEm();
		// Pages over all columns of the data source without SqlCustomSearch, so no search
		// expression or custom order applies. The first query returns the count the page position
		// is derived from, for the given name and object type. Example: 57 with limit 25 gives
		// offset 50. A zero limit throws ArithmeticException.
		int less = ((Number)em.createNamedQuery("Column.findAllCountLessByModelIdName")
				.setParameter("modelId", model.getId())
				.setParameter("name", name)
				.setParameter("type", clazz)
				.getSingleResult()).intValue();
		int offset = (less/limit)*limit;
		
		// The total is counted over the whole data source, independent of name and type, so it
		// matches the rows the page query can return.
		int count = ((Number)em.createNamedQuery("Column.findAllCountByModelId")
				.setParameter("modelId", model.getId())
				.getSingleResult()).intValue();
		
        // Row order comes from the named query's own ORDER BY; the offset above only lines up if
        // both named queries agree on that order.
        List<Column> result = em.createNamedQuery("Column.findAllByModelId",Column.class)
        		.setParameter("modelId", model.getId())
        		.setFirstResult(offset)
        		.setMaxResults(limit).getResultList();
        BaseServiceImpl.initializeList(em, result, Column.class, fetchPath);
        return new SliceList<Column>(result,offset,count);
	}

	@CheckedAccess(roles={CONTRIBUTOR, FULL_CONTROL})
	@Transactional
    @Override
    public ModelDataSource createModelDataSource(ModelDataSource model, String fetchPath) {
	    // Before the data source is persisted, a custom field config is registered for each "ep:"
	    // custom property found on it or on its objects, columns and parameters.
	    createExtendedPropertiesConfigs(model);
        ModelDataSource entity = persistEntity(getEm(), model);
        return initialize(getEm(), entity, ModelDataSource.class, fetchPath);
    }

    @CheckedAccess(roles={CONTRIBUTOR, FULL_CONTROL})
    @Transactional
    @Override
    public ModelDataSource saveModelDataSource(ModelDataSource model, String fetchPath) {
        // Only the merged managed instance is returned; initialize is called on it for its effect
        // on that instance, and its return value is not used.
        ModelDataSource entity = mergeCustomEntity(getEm(), model, ModelDataSource.class);
        initialize(getEm(), entity, ModelDataSource.class, fetchPath);
        return entity;
    }

	@CheckedAccess(roles=FULL_CONTROL)
	@Transactional
	@Override
	public void deleteModel(long modelId) {
		// Administrators may delete any model by id. Other users must have FULL_CONTROL, and the
		// model must belong to the project currently selected in the context; otherwise
		// AuthorizationApiException is thrown with the required role name.
		if (getContext().isUserAdmin()){
			deleteEntity(this.getEm(), Model.class, modelId);	
		} else {
			Model model = findEntityById(this.getEm(), Model.class, modelId);
			if (model.getProject().getId()!=getContext().getCurrentProjectId()){
				throw new AuthorizationApiException("FULL_CONTROL");
			}
			deleteEntity(this.getEm(), Model.class, model);
		}
	}

	@Override
    public ModelDataSource findModelDataSourceById(long modelId) {
        // Passes a null fetch path on to the two-argument lookup.
        return findModelDataSourceById(modelId, null);
    }

	@Transactional
    @Override
    public ModelDataSource findModelDataSourceById(long modelId, String fetchPath) {
 	    ModelDataSource entity = findEntityById(getEm(), ModelDataSource.class, modelId);
 	    return initialize(getEm(), entity, ModelDataSource.class, fetchPath);
    }

	@Override
	@Transactional
	@CheckedAccess(roles = {READONLY,CONTRIBUTOR,FULL_CONTROL})
	public Slice<ModelDataSource> getModelDataSourceSlice(Project project, int offset,
			int limit, String fetchPath) {
        // A null project is rejected outright; this overload never falls back to the current
        // project.
        if (project == null){
            throw new IllegalArgumentApiException(new NullPointerException());
        }
		EntityManager em = getEm();
		// Total and page come from separate named queries bound to the same project id, so the
		// slice can report how many rows exist beyond this page.
		int totalSize = em
                .createNamedQuery("ModelDataSource.findCountByProjectId",Long.class)
                .setParameter("projectId", project.getId())
                .getSingleResult().intValue();
		List<ModelDataSource> models = em
                .createNamedQuery("ModelDataSource.findByProjectId",ModelDataSource.class)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .setParameter("projectId", project.getId())
                .getResultList();
		initializeList(em, models, ModelDataSource.class, fetchPath);
		return new SliceList<ModelDataSource>(models, offset, totalSize);
	}

	@Override
	@Transactional
	@CheckedAccess(roles = {READONLY,CONTRIBUTOR,FULL_CONTROL})
	public Slice<ModelDataSource> getModelDataSourceSlice(String query, int offset,
			int limit, String fetchPath) {
		// A blank query lists every data source of the project; otherwise only those whose name
		// contains it.
		query = StringUtils.stripToNull(query);
		if (query == null) {
			return getModelDataSourceSlice(getContext().getCurrentProject(), offset, limit, fetchPath);
		}
		// The query is wrapped in asterisks for a contains-match before escapeLike prepares it for
		// LIKE. The JPQL declares '!' as the escape character, so the dialect's escaping must use
		// that same character.
		String name = injector.getInstance(CustomSearchDialect.class).escapeLike("*" + query + "*");
		String from = "from ModelDataSource ds join ds.model m where m.project.id=:projectId and ds.name like :name escape '!'";
		EntityManager em = getEm();
		// The count and the page share the same from clause and parameters, so the total describes
		// exactly the rows that can be paged.
		int totalSize = em.createQuery("select count(ds) " + from, Long.class)
				.setParameter("projectId", getContext().getCurrentProjectId())
				.setParameter("name", name)
				.getSingleResult().intValue();
		// Ordering by model name and then the data source's orderIndex gives a fixed order, so
		// consecutive offsets do not skip or repeat rows.
		List<ModelDataSource> models = em.createQuery("select ds " + from + " order by m.name, ds.orderIndex", ModelDataSource.class)
				.setParameter("projectId", getContext().getCurrentProjectId())
				.setParameter("name", name)
				.setFirstResult(offset)
				.setMaxResults(limit)
				.getResultList();
		initializeList(em, models, ModelDataSource.class, fetchPath);
		return new SliceList<ModelDataSource>(models, offset, totalSize);
	}

	@Override
	@Transactional
  public List<ModelDataSource> getModelDataSourceList(Project project,
      String fetchPath) {
    // A null project falls back to the current project, and only when both are null is the call
    // rejected.
    if (project == null) {
      project = getContext().getCurrentProject();
      if (project == null) {
        throw new IllegalArgumentApiException(new NullPointerException());
      }
    }
    // With no @CheckedAccess here, the role check is done by hand: holding any role in the given
    // project is enough.
    if (!getContext().isUserInRole(project, Role.values())) {
      throw new AuthorizationApiException();
    }
    
    // The whole list is returned without paging; initializeList returns the list after loading the
    // fetch path.
    TypedQuery<ModelDataSource> query = getEm()
            .createNamedQuery("ModelDataSource.findByProjectId",ModelDataSource.class);
    query.setParameter("projectId", project.getId());
    List<ModelDataSource> models = query.getResultList();
    return initializeList(getEm(), models, ModelDataSource.class, fetchPath);
  }

	@Override
	@Transactional
	public ModelDataSource findModelDataSourceByProjectModelDataSource(Project project, String modelName,
			String dataSourceName, String fetchPath) {
		// modelName must not be null, while dataSourceName is passed to the query as given, null
		// included.
		if (project == null || modelName == null){
			throw new IllegalArgumentApiException(new NullPointerException());
		}

		if (! getContext().isUserInRole(project, Role.values())){
			throw new AuthorizationApiException();
		}

		try {
			TypedQuery<ModelDataSource> query = getEm()
				.createNamedQuery("ModelDataSource.findByProjectModelDataSource",ModelDataSource.class);
			// With at most one row fetched, getSingleResult cannot fail on several matches; it
			// returns the first row in the named query's order.
			query.setMaxResults(1);
			query.setParameter("projectId", project.getId());
			query.setParameter("model", modelName);
			query.setParameter("dataSource", dataSourceName);

			ModelDataSource model = query.getSingleResult();
			return initialize(getEm(), model, ModelDataSource.class, fetchPath);
		} catch (NoResultException ex){
			// The error names the pair as "model/dataSource in project <name>" so the caller can
			// see which lookup failed.
			String entity = modelName + "/" + dataSourceName + " in project " + project.getName();
			throw new EntityNotFoundApiException(ModelDataSource.class, entity);
		}
	}

	@Override
	public ModelDataSource findModelDataSourceByModelDataSource(String modelName,
			String dataSourceName, String fetchPath) {
		// Uses the context's current project, so a missing current project ends in
		// IllegalArgumentApiException from the project-aware overload.
		return findModelDataSourceByProjectModelDataSource(
				getContext().getCurrentProject(), modelName, dataSourceName, fetchPath);
	}

    @Transactional
    @Override
    public ModelObject createModelObject(ModelObject model) {
        return persistEntity(getEm(), model);
    }

    @Transactional
    @CheckedAccess(roles = { CONTRIBUTOR, FULL_CONTROL })
    @Override
    public void deleteModelObject(long id) {
        deleteEntity(getEm(), ModelObject.class, id);
    }

    @Transactional
    @Override
    public ModelObject findModelObjectById(long id, String fetchPath) {
        return findEntityById(getEm(), ModelObject.class, id,fetchPath);
    }

    @Transactional
    @Override
    public Slice<ModelObject> getModelObjectList(String modelName,
            String dataSourceName, QueryRequest request) {
        // Resolves the data source id in the current project first; an unknown pair raises
        // EntityNotFoundApiException.
        long dataSourceId = findModelDataSourceByModelDataSource(modelName, 
                dataSourceName, null).getId();
        return getModelObjectList(dataSourceId, request);
    }

    @Transactional
    @Override
	public Slice<ModelObject> getModelObjectList(String modelName, String dataSourceName,
			String modelObjectName, Class<? extends ModelObject> clazz, int limit, String fetchPath){
		long modelId = findModelDataSourceByModelDataSource(modelName, dataSourceName, null).getId();
		// ModelObject.findPage returns the number the page start is derived from, for the given
		// type and name. Integer division rounds it down to a multiple of limit, for example 42 /
		// 20 * 20 = 40. A zero limit throws ArithmeticException.
		Query query = getEm().createNamedQuery("ModelObject.findPage")
				.setParameter("modelId", modelId).setParameter("type", clazz)
				.setParameter("name",modelObjectName);
		int offset = ((Number)query.getSingleResult()).intValue()/limit*limit;
		// A fresh request with no order gets the default Type, Name order in the private lister.
		QueryRequest request = new QueryRequest(offset, limit, (OrderBy)null,null);
		request.setFetchPath(fetchPath);
		return getModelObjectList(modelId, request);
	}
	
	/**
	 * Lists rows of DB_MODEL_OBJECT for one data source (bound as modelId). The request's ordering
	 * and expression are adjusted in place, then the rows are paged through SqlCustomSearchImpl
	 * with a separate count query.
	 */
	private Slice<ModelObject> getModelObjectList(long dataSourceId, QueryRequest request){
		SqlBuilder sql =SqlBuilder
				.tryFromString("select db.* from DB_MODEL_OBJECT db where db.model_id=:modelId");
		EntityManager em = getEm();
		
		// If the caller sorts by Type, in any letter case, that entry becomes the standard Type
		// field with the same direction, and Name ascending is appended as a tie-breaker. The loop
		// stops after the first Type entry. Orders that do not mention Type are left as given.
		if (request.hasOrderBy()){
            List<OrderBy> orderByList = request.getOrderByList();
            OrderBy orderBy;
            for (int i=0;i<orderByList.size();i++){
                if ( (orderBy=orderByList.get(i)).getField().equalsIgnoreCase("Type")){
                    orderByList.set(i, OrderBy.standardBy("Type",orderBy.isAsc()));
                    request.addOrderBy(OrderBy.standardByAsc("Name"));
                    break;
                }
            }
        } else {
            // Default order groups objects by type and then by name within each type.
            request.addOrderBy(OrderBy.standardByAsc("Type"));
            request.addOrderBy(OrderBy.standardByAsc("Name"));
        }
        
        // make search with "Name" free-text work on model object names
        if (request.getQueryExpression() instanceof Expression) {
            // A free-text term is kept and OR-ed with an equality term on Name that has the same
            // value and strictness, so a plain search also matches object names.
            ExpressionTerminalCustom freeText = ((Expression) request.getQueryExpression().as(Expression.class)).isFreeTextSearch();
            if (freeText != null){
                VariantValue value = freeText.getValue().getValue();
                ExpressionTerminalStandard name = new ExpressionTerminalStandard(
                    new KeyStandard("Name",false),
                    Operator.EQ,
                    new ValueStandard(value, freeText.getValue().isStrictText()));
                request.setQueryExpression(freeText.or(name));
            }
        };

        // Type maps to db.dtype, so ordering or filtering by Type works on that column's stored
        // values.
        SqlCustomSearch<ModelObject> customSearch = new SqlCustomSearchImpl<ModelObject>(
                sql,request,ModelObject.class,
                StandardField.standard("Name", "db.name", Type.TEXT),
                StandardField.standard("Type", "db.dtype", Type.TEXT));
        Query query = customSearch.getQuery(em);
        query.setParameter("modelId", dataSourceId);
        List<ModelObject> resultList = query.getResultList();
        initializeList(em, resultList,ModelObject.class,request.getFetchPath());
        query = customSearch.getCountQuery(em);
        query.setParameter("modelId", dataSourceId);
        int totalSize = ((Number) query.getSingleResult()).intValue();
        return new SliceList<ModelObject>(
                resultList,request.getOffset(),totalSize);		
	}

	@CheckedAccess(roles = FULL_CONTROL)
	@Transactional
	protected ModelDataSource fetchModelDataSource(String connectionName, RevEngineeringOptions options, String fetchPath) {
	    // Reads the live schema for the named connection. The result is not persisted here, only
	    // initialized along fetchPath.
	    long start = System.currentTimeMillis();
	    
	    ConnectionService connectionSrv = injector.getInstance(ConnectionService.class); 
        DatabaseConnection dbConnection = connectionSrv.findByName(connectionName);
        
        ModelDataSource model;
        // try-with-resources closes the dialect even when reverse engineering throws.
        try (JdbcDialect dialect = (JdbcDialect) ConnectionProvider.get().getDialect(dbConnection)){
            model = dialect.getModelDataSource(options);
        }
        long end = System.currentTimeMillis();
        // Elapsed time is logged in whole seconds by integer division, so 2500 ms is logged as 2.
        logger.info("Fetched ModelDataSource {}.{} for {}s", connectionName, options.getDatabase(), ((end-start)/1000));
        initialize(getEm(), model, ModelDataSource.class, fetchPath);
        return model;
	}
	
	@Override
    public ModelDataSource fetchModelDataSource(String connectionName, RevEngineeringOptions options) {
	    return fetchModelDataSource(connectionName, options, null);
	}

	@Override
	@Transactional
    public <T extends ModelObject> T findModelObjectByName(long modelId, String modelObjectName, Class<T> clazz) {
		// The named query takes clazz as its type parameter and the row is cast unchecked to T. A
		// missing row raises NoResultException and several rows raise NonUniqueResultException.
		return (T) getEm().createNamedQuery("ModelObject.findByName", ModelObject.class)
				.setParameter("modelId", modelId)
				.setParameter("type", clazz)
				.setParameter("name",modelObjectName)
				.getSingleResult();
	}

	@Override
	@Transactional
	@CheckedAccess(roles = FULL_CONTROL)
	public SyncSession synchronizeModel(long dataSourceId) {
	    // Loads the stored data source with the same five child collections initialized for each
	    // kind of object: tables, views, procedures and functions. The comparison script then has
	    // every child collection of the stored side already loaded.
	    ModelDataSource model = findModelDataSourceById(dataSourceId, 
	            "tables.columns,tables.parameters,tables.constraints,tables.foreignKeys,tables.indexes," + 
	            "views.columns,views.parameters,views.constraints,views.foreignKeys,views.indexes," +
	            "procedures.columns,procedures.parameters,procedures.constraints,procedures.foreignKeys,procedures.indexes," +
	            "functions.columns,functions.parameters,functions.constraints,functions.foreignKeys,functions.indexes"
	            );
	    String connectionName = model.getConnectionName();
	    // A data source with no connection has no live schema to compare against, so the call
	    // fails before any fetch.
	    if (connectionName==null){
	        throw new ApiException("Cannot synchronize model " + model.getName() + ". Connection is not set for this model.");
	    }
	    // The live schema is read with the options saved on the stored data source, and it is
	    // given the stored name so that both sides of the comparison carry the same name. The
	    // stored side is the source and the live side is the target.
	    ModelDataSource targetModel = fetchModelDataSource(connectionName, model.getOptions());
	    targetModel.setName(model.getName());
	    return compareModel(model, targetModel);
    }

	@Transactional
	@CheckedAccess(roles = {CONTRIBUTOR, FULL_CONTROL})
	@Override
	public ModelObject saveModelObject(ModelObject model) {
		EntityManager em = getEm();
		// Hibernate.getClass resolves the class behind a Hibernate proxy, so the merge and the
		// initialization work on the concrete subclass and not on the proxy type.
		Class<ModelObject> clazz = (Class<ModelObject>)Hibernate.getClass(model);
		ModelObject result = mergeBirectionalEntity(em, clazz, model);
		initialize(em, result, clazz, null);
		return result;
	}
    
    @Override
    public SyncSession compareModel(ModelDataSource sourceModel, ModelDataSource targetModel) {
        // Compares with no extra script bindings.
        return compareObjects(sourceModel, targetModel, Collections.<String,Object>emptyMap());
    }
    
    @Override
    public SyncSession compareObjects(DatabaseObject<?> source, DatabaseObject<?> target) {
        return compareObjects(source, target, Collections.<String,Object>emptyMap());
    }

    @Transactional
    @Override
    public SyncSession compareObjects(DatabaseObject<?> source, DatabaseObject<?> target, Map<String, Object> params) {
        // The DbMaster instance is handed to the script as "dbm", and the finally block closes its
        // resources whether the script succeeds or throws.
        DbMaster dbMaster = DbMasterImpl.getInstance(injector);
        try {
            OsgiToolBootstrapper toolService = injector.getInstance(OsgiToolBootstrapper.class);
            // The script comes from the "sync-history" tool's bundle. A missing tool or a missing
            // "/model-sync-session.groovy" entry raises EntityNotFoundApiException naming what was
            // not found.
            ToolConfig toolConfig = toolService.getToolConfig("sync-history");
            if (toolConfig == null){
                throw new EntityNotFoundApiException(ToolConfig.class, "sync-history");
            }
            URL scriptUrl = toolConfig.getBundle().getEntry("/model-sync-session.groovy");
            if (scriptUrl == null){
                throw new EntityNotFoundApiException(File.class, "/model-sync-session.groovy");
            }
            // The caller's params are bound first and dbm, source and target are set afterwards,
            // so those three names always take the values given here. The script must assign its
            // result to the "sync_session" binding, which is read back and cast to SyncSession.
            return (SyncSession)new ScriptFactoryManager()
                    .scriptFromUrl(scriptUrl)
                    .setBindingMap(params)
                    .setBinding("dbm", dbMaster)
                    .setBinding("source", source)
                    .setBinding("target", target)
                    .eval()
                    .getBinding("sync_session");
        } finally {
            dbMaster.closeResources();
        }
    }

    @CheckedAccess(roles={CONTRIBUTOR, FULL_CONTROL})
    @Override
    @Transactional
    public Collection<CustomFieldConfig> createExtendedPropertiesConfigs(ModelDataSource model){
        // Indexes the project's existing configs by class and name joined with a newline.
        // Collectors.toMap throws IllegalStateException if two configs produce the same key. These
        // keys must match the discriminator-plus-name keys built in traverseExtendedProperties.
        Map<String, CustomFieldConfig> customConfigs = 
                customFieldService.getProjectCustomConfigList()
                .stream()
                .collect(Collectors.toMap(cf -> cf.getClazz()+"\n"+cf.getName(), Function.identity()));
        // Snapshot of the keys that existed before the traversal; it is used at the end to tell
        // new configs from old ones.
        Map<String, CustomFieldConfig> current = new HashMap<>(customConfigs);
        // The data source itself comes first, then its top-level objects, then the columns of
        // tables and views and the parameters of functions and procedures. Columns of functions
        // and procedures, and parameters of tables and views, are not visited.
        traverseExtendedProperties(customFieldService,customConfigs, ModelDataSource.class, model);
        traverseExtendedProperties(customFieldService,customConfigs, Table.class, model.getTables());
        traverseExtendedProperties(customFieldService,customConfigs, View.class, model.getViews());
        traverseExtendedProperties(customFieldService,customConfigs, com.sydeto.dbmaster.model.Function.class, model.getFunctions());
        traverseExtendedProperties(customFieldService,customConfigs, Procedure.class, model.getProcedures());

        model.getTables().forEach(table -> traverseExtendedProperties(customFieldService,customConfigs, Column.class, table.getColumns()));
        model.getViews().forEach(view -> traverseExtendedProperties(customFieldService,customConfigs, Column.class, view.getColumns()));
        model.getFunctions().forEach(f -> traverseExtendedProperties(customFieldService,customConfigs, Parameter.class, f.getParameters()));
        model.getProcedures().forEach(p -> traverseExtendedProperties(customFieldService,customConfigs, Parameter.class, p.getParameters()));

        // Only the configs created by this call remain. Example: with 3 existing configs and 2 new
        // "ep:" properties found, the map holds 5 entries and the 2 new ones are returned,
        // read-only.
        customConfigs.keySet().removeAll(current.keySet());

        return Collections.unmodifiableCollection(customConfigs.values());
    }

    <T extends DatabaseObject<?>> void traverseExtendedProperties(ICustomFieldService service, Map<String, CustomFieldConfig> customConfigs, Class<T> clazz, T object){
        // Objects without custom properties are skipped before their custom map is touched.
        if (!object.hasCustomProperties()){
            return;
        }
        for (String name: object.getCustomMap().keySet()){
            // Only custom properties whose name starts with "ep:" get a config; other names are
            // ignored.
            if (name.startsWith("ep:")){
                String id = object.getDiscriminator() + "\n" + name ;
                // The key is checked before creating and the new config is stored under it, so a
                // property shared by many objects of the same discriminator creates only one
                // config.
                if (!customConfigs.containsKey(id)){
                    // Each generated config is read-only, optional and of type TEXT, with a fixed
                    // description, and is registered for the given class.
                    CustomFieldConfig config = new CustomFieldConfig();
                    config.setName(name);
                    config.setReadonly(true);
                    config.setRequired(false);
                    config.setType(CustomFieldConfig.Type.TEXT);
                    config.setDescription("SQL Server Extended Property");
                    service.createCustomFieldConfig(clazz, config, false);
                    customConfigs.put(id, config);
                }
            }
        }
    }

    <T extends DatabaseObject<?>> void traverseExtendedProperties(ICustomFieldService service, Map<String, CustomFieldConfig> customConfigs, Class<T> clazz, List<T> objects) {
        // Applies the single-object version to each element; a null list throws
        // NullPointerException.
        for (T object: objects){
            traverseExtendedProperties(service, customConfigs, clazz, object);
        }
    }

    @CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
    @Transactional
    @Override
    public Slice<Model> getModelSlice(String filter, String fetchPath) {
        // Returns every matching model in the current project, ordered by name, with no paging:
        // the slice offset is always 0 and the count comes from a twin query with the same filter.
        filter = StringUtils.stripToNull(filter);
        SqlBuilder sql = SqlBuilder.tryFromString(
                        "SELECT m.* FROM db_model m "
                        + "WHERE m.project_id=:projectId ORDER BY m.name asc");
        SqlBuilder sqlCount = SqlBuilder.tryFromString(
                "SELECT count(*) FROM db_model m "
                        + "WHERE m.project_id=:projectId");
        
        if (filter!=null){
            CustomSearchDialect dialect= injector.getInstance(CustomSearchDialect.class);
            // The filter is wrapped in asterisks for a contains-match and prepared for LIKE by the
            // dialect.
            filter = dialect.escapeLike("*"+filter+"*");
            // subquery so that the filter also matches data source names
            String where = 
                "(m.name like :name "
                + "OR m.id IN ("
                + "SELECT m2.id FROM db_model m2 INNER JOIN db_model_datasource ds2 ON ds2.model_id=m2.id "
                + "WHERE m2.project_id = :projectId AND ds2.name LIKE :name))";
            // The same condition is added to both builders, so the count covers exactly the listed
            // rows.
            sql.appendAndWhere(where);
            sqlCount.appendAndWhere(where);
        }
        EntityManager em = getEm();
        Query query = em.createNativeQuery(sql.toString(), Model.class)
                .setParameter("projectId", getContext().getCurrentProjectId());
        if (filter!=null){
            query.setParameter("name", filter);
        }
        List<Model> result = query.getResultList();
        
        Query queryCount = em.createNativeQuery(sqlCount.toString())
                .setParameter("projectId", getContext().getCurrentProjectId());
        if (filter!=null){
            queryCount.setParameter("name", filter);
        }
        int count = ((Number)queryCount.getSingleResult()).intValue();

        BaseServiceImpl.initializeList(em, result, Model.class, fetchPath);
        return new SliceList<Model>(result, 0, count);
        
    }

    @CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
    @Transactional
    @Override
    public Slice<Model> getModelSliceByName(String name, String fetchPath) {
        // Same contains-match as getModelSlice; a model is also found through a matching data
        // source name.
        return getModelSlice(name, fetchPath);
    }
    
    @CheckedAccess(roles = { READONLY, CONTRIBUTOR, FULL_CONTROL })
    @Transactional
    public List<ModelDataSource> fetchModelDataSource(
            List<Map.Entry<String,RevEngineeringOptions>> dataSources, String fetchPath){
        // A single data source is fetched on the calling thread through an executor that runs
        // tasks inline. Otherwise a pool with one thread per source, capped at 20, is created, for
        // example 3 sources use 3 threads and 50 sources use 20. An empty list asks for a
        // zero-size pool, which Executors.newFixedThreadPool rejects with
        // IllegalArgumentException.
        java.util.concurrent.Executor executor;
        if (dataSources.size()==1){
            executor = Runnable::run;
        } else {
            executor = Executors.newFixedThreadPool(Math.min(20, dataSources.size()));
        }
        CompletableFuture<ModelDataSource>[] fetches = dataSources.stream().map(e -> CompletableFuture.supplyAsync(() -> {
            ModelDataSource fetchModel = fetchModelDataSource(e.getKey(), e.getValue(), fetchPath);
            return fetchModel;
        }, executor)).toArray(CompletableFuture[]::new);
        try {
            // join waits for every fetch; if any fails, the CompletionException's cause is
            // rethrown as IllegalArgumentApiException.
            CompletableFuture.allOf(fetches).join();
        }catch (CompletionException e){
            throw new IllegalArgumentApiException(e.getCause());
        } finally {
            // the pool is created per call, so release its threads
            if (executor instanceof ExecutorService){
                ((ExecutorService) executor).shutdown();
            }
        }
        // All futures are complete here, so get() returns at once. The results keep the order of
        // the input list, and checked exceptions from get() are wrapped in
        // IllegalStateApiException.
        List<ModelDataSource> result = Arrays.asList(fetches).stream().map(f -> {
            try {
                return f.get();
            } catch (Exception e) {
                throw new IllegalStateApiException(e);
            }}
            ).collect(Collectors.toList());
        return result;
    }

    /**
     * Same parallel fetch without a fetch path.
     */
    protected List<ModelDataSource> fetchModelDataSource(List<Map.Entry<String, RevEngineeringOptions>> dataSources){
        return fetchModelDataSource(dataSources, null);
    }

    @Override
    public Model findModelById(long modelId) {
        return findModelById(modelId, null);
    }

    @Transactional
    @Override
    public Model findModelById(long modelId, String fetchPath) {
        Model entity = findEntityById(getEm(), Model.class, modelId);
        return initialize(getEm(), entity, Model.class, fetchPath);
    }

    @Override
    public Model findModelByName(String name) {
        return findModelByName(name, null);
    }

    @Transactional
    @Override
    @CheckedAccess(roles = { CONTRIBUTOR, FULL_CONTROL, READONLY })
    public Model findModelByName(String modelName, String fetchPath) {
        // Besides the annotation, the caller must hold a role in the current project.
        if (!getContext().isUserInRole(Role.values())){
            throw new AuthorizationApiException();
        }
        try {
            TypedQuery<Model> query = getEm()
                .createNamedQuery("Model.findByProjectName",Model.class);
            // At most one row is fetched, so getSingleResult returns the first match instead of
            // failing on duplicates; no match becomes EntityNotFoundApiException naming
            // "project/model".
            query.setMaxResults(1);
            query.setParameter("projectId", getContext().getCurrentProjectId());
            query.setParameter("name", modelName);
            Model model = query.getSingleResult();
            return initialize(getEm(), model, Model.class, fetchPath);
        } catch (NoResultException ex){
            String entity = getContext().getCurrentProject().getName()+"/"+modelName;
            throw new EntityNotFoundApiException(Model.class, entity);
        }
    }

    @CheckedAccess(roles = { CONTRIBUTOR, FULL_CONTROL })
    @Transactional
    @Override
    public Model createModel(Model model, String fetchPath) {
        // The project is always taken from the context, replacing any project set on the incoming
        // model.
        model.setProject(getContext().getCurrentProject());
        Model entity = persistEntity(getEm(), model);
        return initialize(getEm(), entity, Model.class, fetchPath);
    }

    @CheckedAccess(roles = { CONTRIBUTOR, FULL_CONTROL })
    @Transactional
    @Override
    public Model saveModel(Model model, String fetchPath) {
        // Checks the stored state of the model, not the incoming one. If the stored model is
        // read-only, a save that keeps it read-only is refused, and only a FULL_CONTROL holder may
        // clear the flag. Example: stored read-only with incoming not read-only passes for
        // FULL_CONTROL and fails for CONTRIBUTOR. A model that is not stored as read-only may be
        // saved, including being marked read-only.
        Model unchanged = getUnchangedObject(getEm(), Model.class, model);
        
        if (unchanged.isReadonly()){
            if (model.isReadonly()){
                throw new IllegalArgumentException("Model is readonly");
            }
            if (!getContext().isUserInRole(Role.FULL_CONTROL)){
                throw new IllegalArgumentException("FULL_CONTROL is required");
            }
        }
        // As in createModel, the project is reset to the current project before merging.
        model.setProject(getContext().getCurrentProject());
        model = mergeCustomEntity(getEm(), model, Model.class);
        return initialize(getEm(), model, Model.class, fetchPath);
    }

    @CheckedAccess(roles = { CONTRIBUTOR, FULL_CONTROL })
    @Override
    public void bindSyncSessionToDataSource(ModelDataSource ds, long syncSessionId) {
        try {
            // getReference yields a reference to the sync session without loading its state; an
            // EntityNotFoundException raised inside this block is reported as
            // EntityNotFoundApiException naming "dataSourceId/syncSessionId".
            DbmSyncSession ss = getEm().getReference(DbmSyncSession.class, syncSessionId);
            SyncSessionDataSource entity = new SyncSessionDataSource(ds, ss);
            getEm().persist(entity);
        } catch (EntityNotFoundException e){
            throw new EntityNotFoundApiException(SyncSessionDataSource.class, ds.getId()+"/"+syncSessionId);
        }
    }

    @Override
    public List<Model> getModelList(String filter, String fetchPath) {
        // Returns the Slice as a List, which compiles because Slice is a List subtype; it holds
        // every matching model, since getModelSlice does not page.
        return getModelSlice(filter, fetchPath);
    }

    @Override
    @Transactional
    @CheckedAccess(roles = { READONLY,CONTRIBUTOR,FULL_CONTROL })
    public String generateSyncSessionPreviewHtml(SyncSession syncSession, boolean showChangesOnly) {
        try {
            // The preview body comes from the "/preview-model-generator.groovy" generator, and
            // showChangesOnly is passed on to it.
            SyncService syncService = InjectorUtil.getInstance(SyncService.class);
            String html = syncService.generateSyncSessionPreviewHtml("/preview-model-generator.groovy", syncSession, showChangesOnly);
            // Wraps the body in a full HTML page and inlines extra.css, read as UTF-8 and resolved
            // relative to DirectHtmlDataPresenter's package, into a style element.
            html = "<!DOCTYPE html><head><style>"
                        + IOUtils.toString(
                           DirectHtmlDataPresenter.class.getResource("extra.css"),
                           StandardCharsets.UTF_8)
                    + "</style></head><body >"
                    + html
                    + "</body></html>";
            return html;
        } catch (NullPointerException e){
            return null;
        } catch (Exception e) {
            throw new IllegalStateApiException(e);
        }
    }

}
