/*
 * Provides project-scoped create, read, update, delete and paging for custom object types and
 * custom objects through a JPA EntityManager and named queries. Every method declares
 * CheckedAccess roles: reads also allow READONLY, while writes need CONTRIBUTOR or FULL_CONTROL.
 * Lookups compare the entity's project id with the current project and throw
 * AuthorizationApiException on a mismatch; object updates and deletes reload by id first so that
 * this check runs. Creating a type also stores a system date field for it. The paging methods run
 * a SQL search and a count query from a QueryRequest and wrap the results in a SliceList.
 */
package com.sydeto.dbmaster.custom;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.persistence.custom.api.SqlCustomSearch;
import com.sydeto.persistence.custom.search.search.node.Expression;
import com.sydeto.persistence.custom.search.search.node.ExpressionLogical;
import com.sydeto.persistence.custom.search.search.node.ExpressionLogical.LogicalOperator;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminalStandard;
import com.sydeto.persistence.custom.search.search.node.KeyStandard;
import com.sydeto.persistence.custom.search.search.node.SqlCustomSearchImpl;
import com.sydeto.persistence.custom.search.search.node.ValueStandard;
import com.sydeto.persistence.custom.search.search.node.VariantValue;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.service.core.search.SqlBuilder;
import com.google.common.base.Preconditions;
import com.google.inject.persist.Transactional;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class CustomObjectServiceImpl extends AbstractService implements CustomObjectService{

    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public List<CustomFieldConfig> findKeyFieldFor(String clazz){
        // Filters on both the given type name and the current project, so key fields of other
        // projects are never returned.
        return getEm().createNamedQuery("CustomFieldConfig.findKeyField",CustomFieldConfig.class).setParameter("customObjectType", clazz)
                .setParameter("project", getContext().getCurrentProject()).getResultList();
    }
    
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public CustomObjectTypeEntity findCustomObjectTypeById(long id){
        // Loads by primary key, then rejects a type whose project is not the current one.
        CustomObjectTypeEntity e = BaseServiceImpl.findEntityById(getEm(), CustomObjectTypeEntity.class, id);
        if (!getContext().getCurrentProjectId().equals(e.getProject().getId())){
            throw new AuthorizationApiException();
        }
        return e;
    }
    
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public CustomObjectTypeEntity findCustomObjectTypeByName(String name){
        // A null name fails here with a NullPointerException before any query runs.
        Preconditions.checkNotNull(name, "Name can not be null");
        
        try {
            // Both JPA not-found exceptions are turned into EntityNotFoundApiException carrying
            // the name; the project check that follows still applies.
            CustomObjectTypeEntity e = getEm().createNamedQuery("CustomObjectTypeEntity.findByProjectName",
                CustomObjectTypeEntity.class).setParameter("project", getContext().getCurrentProject())
                .setParameter("name", name).getSingleResult();
            if (!getContext().getCurrentProjectId().equals(e.getProject().getId())){
                throw new AuthorizationApiException();
            }
            return e;
        } catch (EntityNotFoundException e) {
            throw new EntityNotFoundApiException(CustomObjectTypeEntity.class, name);
        } catch (NoResultException e) {
            throw new EntityNotFoundApiException(CustomObjectTypeEntity.class, name);
        }
    }
    
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public CustomObjectTypeEntity createCustomObjectType(CustomObjectTypeEntity entity){
        // Any project set by the caller is overwritten with the current project.
        entity.setProject(getContext().getCurrentProject());
        CustomObjectTypeEntity persistEntity = BaseServiceImpl.persistEntity(getEm(), entity);
        
        // Both entities are persisted in the same transaction. The field's clazz is the lowercased
        // object name, so a type named Invoice gets a readonly system DATE field with clazz
        // "invoice".
        CustomFieldConfig config = new CustomFieldConfig();
        config.setClazz(persistEntity.getObjectName().toLowerCase());
        config.setCustomObjectType(persistEntity);
        config.setName("Last Change Date");
        config.setProject(entity.getProject());
        config.setReadonly(true);
        config.setSystem(true);
        config.setType(CustomFieldConfig.Type.DATE);
        BaseServiceImpl.persistEntity(getEm(), config);
        return persistEntity;
    }
    
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public CustomObjectTypeEntity updateCustomObjectType(CustomObjectTypeEntity entity){
        // Updates are rejected unless both the stored and the supplied project are the current one.
        findCustomObjectTypeById(entity.getId());
        if (!getContext().getCurrentProjectId().equals(entity.getProject().getId())){
            throw new AuthorizationApiException();
        }
        // Merge returns the managed copy; the entity passed in stays detached.
        return BaseServiceImpl.mergeEntity(getEm(), entity, CustomObjectTypeEntity.class);
    }
    
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public void deleteCustomTypeObject(CustomObjectTypeEntity entity){
        // Checks the project of the passed entity as given, without reloading it; system types can
        // never be deleted.
        if (!getContext().getCurrentProjectId().equals(entity.getProject().getId())){
            throw new AuthorizationApiException();
        }
        if (entity.isSystem()){
            throw new IllegalArgumentApiException("Can not delete system object");
        }
        
        // EntityManager.remove accepts only a managed instance, so the caller must pass an entity
        // loaded in this persistence context.
        getEm().remove(entity);
    }
    
    @Transactional
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public List<CustomObjectTypeEntity> getCustomObjectTypeList(){
        return getEm().createNamedQuery("CustomObjectTypeEntity.findByProject",CustomObjectTypeEntity.class)
                .setParameter("project", getContext().getCurrentProject()).getResultList();
    }
    
    @Transactional
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public List<Object[]> getCustomObjectTypeListWithKey(){
        // An untyped named query, so each row comes back as an Object[] whose columns are defined
        // by that query.
        return getEm().createNamedQuery("CustomObjectTypeEntity.findByProjectWithKey")
                .setParameter("project", getContext().getCurrentProject()).getResultList();
    }
    
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public CustomObjectEntity createCustomObject(CustomObjectEntity entity){
        // Checks that the object's type belongs to the current project before persisting; the
        // object reaches its project only through that type.
        findCustomObjectTypeById(entity.getEntityType().getId());
        return BaseServiceImpl.persistEntity(getEm(),entity);
    }
    
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public CustomObjectEntity updateCustomObject(CustomObjectEntity entity){
        // Checks the stored object and the supplied type; the first rejects objects of other
        // projects, the second blocks moving an object to another project's type.
        findObjectById(entity.getId());
        findCustomObjectTypeById(entity.getEntityType().getId());
        return BaseServiceImpl.mergeCustomEntity(getEm(),entity,CustomObjectEntity.class);
    }
    
    @Transactional
    @CheckedAccess(roles={Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public void deleteCustomObject(CustomObjectEntity entity){
        findObjectById(entity.getId());
        BaseServiceImpl.deleteEntity(getEm(), CustomObjectEntity.class ,entity);
    }
    
    @Transactional
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public Slice<CustomObjectEntity> getCustomObjectSlice(String clazz, QueryRequest request){
        // Looking up the type by name also applies the project check and throws when the name is
        // unknown in this project.
        Long typeId = findCustomObjectTypeByName(clazz).getId();
        SqlBuilder sql = SqlBuilder.tryFromString("select co.* from custom_object co where co.object_type_id=:objectTypeId");
        EntityManager em = getEm();
        SqlCustomSearch<CustomObjectEntity> customSearch = new SqlCustomSearchImpl<CustomObjectEntity>(sql, request, CustomObjectEntity.class);
        // The page query and the count query are separate Query objects built from the same
        // filter, so the type id parameter must be set on each.
        Query query = customSearch.getQuery(em);
        query.setParameter("objectTypeId", typeId);
        @SuppressWarnings("unchecked")
        List<CustomObjectEntity> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("objectTypeId", typeId);
        int totalSize = ((Number) query.getSingleResult()).intValue();
        return new SliceList<CustomObjectEntity>(resultList, request.getOffset(), totalSize);
    }
    
    @Transactional
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public Slice<CustomObjectEntity> getCustomObjectSlice(String clazz, long key, QueryRequest request){
        Long typeId = findCustomObjectTypeByName(clazz).getId();
        EntityManager em = getEm();
        SqlBuilder sql = SqlBuilder.tryFromString("select co.* from custom_object co where co.object_type_id=:objectTypeId");
        // A fresh request that counts the smaller ids among the objects that the caller's filter
        // leaves; it keeps none of the caller's order.
        QueryRequest qr = new QueryRequest();
        Expression before = new ExpressionTerminalStandard(
            new KeyStandard("co.id", false),
            ExpressionTerminal.Operator.LT,
            new ValueStandard(new VariantValue(Long.valueOf(key)),true)
        );
        // Any caller filter that is an Expression is combined with the id condition using AND;
        // otherwise the id condition is the only filter.
        qr.setQueryExpression(request.getQueryExpression() instanceof Expression
            ? new ExpressionLogical((Expression) request.getQueryExpression(), LogicalOperator.AND, before) : before);
        SqlCustomSearch<CustomObjectEntity> customSearch = new SqlCustomSearchImpl<CustomObjectEntity>(sql, qr, CustomObjectEntity.class);
        Query query = customSearch.getCountQuery(em);
        query.setParameter("objectTypeId", typeId);
        int lessSize = ((Number) query.getSingleResult()).intValue();
        int limit = request.getLimit();
        // Rounds the count down to a page start: limit 20 and 45 smaller ids give offset
        // (45/20)*20 = 40. A limit of 0 throws ArithmeticException.
        int offset = (lessSize/limit)*limit;
        // Changes the caller's request, so the caller sees the new offset after this method
        // returns.
        request.setOffset(offset); 
        
        customSearch = new SqlCustomSearchImpl<CustomObjectEntity>(sql, request, CustomObjectEntity.class);
        query = customSearch.getQuery(em);
        query.setParameter("objectTypeId", typeId);
        @SuppressWarnings("unchecked")
        List<CustomObjectEntity> resultList = query.getResultList();
        query = customSearch.getCountQuery(em);
        query.setParameter("objectTypeId", typeId);
        int totalSize = ((Number) query.getSingleResult()).intValue();
        // The total counts every object that matches the caller's filter, not only the objects
        // before the key.
        return new SliceList<CustomObjectEntity>(resultList, request.getOffset(), totalSize);
    }
    
    @CheckedAccess(roles={Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public CustomObjectEntity findObjectById(long id) {
        // Custom objects have no direct project link in this code, so the check goes through the
        // object's type.
        CustomObjectEntity entity = BaseServiceImpl.findEntityById(getEm(), CustomObjectEntity.class, id);
        if (!getContext().getCurrentProjectId().equals(entity.getEntityType().getProject().getId())){
            throw new AuthorizationApiException();
        }
        return entity;
    }
}
