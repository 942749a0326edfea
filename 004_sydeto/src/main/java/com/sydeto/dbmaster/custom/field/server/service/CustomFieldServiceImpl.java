/*
 * Manages custom field configurations at three levels: templates (no project and no user), shared
 * project configs (project, no user) and personal configs (project plus user). Templates for a
 * project's type are copied into that project by copyTemplateConfigTo. The create methods
 * overwrite the ownership fields the caller sent and then persist the config. Updates are routed
 * by the stored state of the config. A rename also rewrites stored field values, touches the
 * owning objects and renames grid columns with native SQL, then evicts the cached custom-field
 * collections.
 */
package com.sydeto.dbmaster.custom.field.server.service;

import static com.sydeto.service.core.helper.BaseServiceImpl.checkVersion;
import static com.sydeto.service.core.helper.BaseServiceImpl.deleteEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.disableInvalidateCache;
import static com.sydeto.service.core.helper.BaseServiceImpl.ensureCurrentProject;
import static com.sydeto.service.core.helper.BaseServiceImpl.ensureCurrentUser;
import static com.sydeto.service.core.helper.BaseServiceImpl.ensureUserIsNotSet;
import static com.sydeto.service.core.helper.BaseServiceImpl.findEntityById;
import static com.sydeto.service.core.helper.BaseServiceImpl.getUnchangedObject;
import static com.sydeto.service.core.helper.BaseServiceImpl.mergeEntity;
import static com.sydeto.service.core.helper.BaseServiceImpl.persistEntity;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.CustomObjectEntity;
import com.sydeto.dbmaster.custom.CustomObjectService;
import com.sydeto.dbmaster.custom.CustomObjectTypeEntity;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.custom.field.server.convertor.ServerCustomFieldMapper;
import com.sydeto.dbmaster.grid.server.model.GridColumnConfig;
import com.sydeto.persistence.CurrentUserService;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;
import com.sydeto.service.base.api.PermissionService;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.ConstraintViolationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.google.common.base.Preconditions;
import com.google.inject.persist.Transactional;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.EntityType;

import org.hibernate.Cache;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

/**
 * The entity manager, the request context and the injector come from AbstractService. Every public
 * method runs in a Guice persist transaction.
 */
public class CustomFieldServiceImpl extends AbstractService implements ICustomFieldService {
    
    /**
     * Returns the template configs whose domain matches the argument, such as a project type as
     * used by copyTemplateConfigTo.
     */
    @Override
    @CheckedAccess @Transactional
    public List<CustomFieldConfig> getTemplateCustomConfigList(String domain){
        TypedQuery<CustomFieldConfig> q = getEm().createNamedQuery("CustomFieldConfig.getGlobalCustomConfig", CustomFieldConfig.class);
        q.setParameter("domain",domain);
        return q.getResultList();
    }
    
    /**
     * With a null user this returns every config of the project, and only an admin or a
     * FULL_CONTROL member of that project may ask for it. With a user, the personal query bound to
     * that user id is used instead. The project must be non-null in both cases, because its id is
     * always bound.
     */
    @CheckedAccess @Transactional
    public List<CustomFieldConfig> getProjectCustomConfigList(Project project, User user) {
        TypedQuery<CustomFieldConfig> q;
        if (user == null){
            if (getContext().isUserAdmin()
                    ||getContext().isUserInRole(project, Role.FULL_CONTROL)){
                q = getEm().createNamedQuery("CustomFieldConfig.findAllForProject", CustomFieldConfig.class);
            } else {
                throw new AuthorizationApiException("Full controll or admin only");
            }
        } else {
            q = getEm().createNamedQuery("CustomFieldConfig.getPersonalProjectCustomConfig", CustomFieldConfig.class);
            q.setParameter("userId",user.getId());
        }
        q.setParameter("projectId",project.getId());
        return q.getResultList();
    }
    
    /**
     * Admins and FULL_CONTROL members get the full project list because user stays null. Anyone
     * else gets the query scoped to their own id. For example, a CONTRIBUTOR in project 5 gets the
     * personal query with projectId 5 and their user id.
     */
    @Override
    @CheckedAccess(roles = {Role.READONLY,Role.CONTRIBUTOR,Role.FULL_CONTROL}) 
    @Transactional
    public List<CustomFieldConfig> getProjectCustomConfigList() {
        Project project = getContext().getCurrentProject();
        User user = null;
        if (project == null) {
            throw new IllegalStateApiException("Current project must be not null");
        }
        if (!(getContext().isUserAdmin() || getContext().isUserInRole(project, Role.FULL_CONTROL))){
            user = getContext().getCurrentUser();
        }
        return getProjectCustomConfigList(project, user);
    }
    
    /**
     * Copies each template of the project's type into a new config owned by the project with no
     * user. Domain and custom object type are not set on the copy, so the copy is a project config
     * and not another template.
     */
    @Override
    @Transactional
    public void copyTemplateConfigTo(Project project){
        TypedQuery<CustomFieldConfig> q = getEm().createNamedQuery("CustomFieldConfig.getGlobalCustomConfig", CustomFieldConfig.class);
        q.setParameter("domain",project.getType());
        for (CustomFieldConfig c : q.getResultList()) {
            CustomFieldConfig c2 = new CustomFieldConfig();
            c2.setClazz(c.getClazz());
            c2.setDescription(c.getDescription());
            c2.setMaxDecimal(c.getMaxDecimal());
            c2.setMinDecimal(c.getMinDecimal());
            c2.setName(c.getName());
            c2.setProject(project);
            c2.setReadonly(c.isReadonly());
            c2.setRegexp(c.getRegexp());
            c2.setRequired(c.isRequired());
            c2.setSystem(c.isSystem());
            // An empty list of text values becomes null on the copy. A non-empty list is copied
            // into a new ArrayList, so the copy and the template do not share one list instance.
            c2.setTextValues(!c.getTextValues().isEmpty()?new ArrayList<>(c.getTextValues()):null);
            c2.setType(c.getType());
            c2.setUser(null);
            c2.setKey(c.isKey());
            c2.setFormat(c.getFormat());
            c2.setSuggestion(c.getSuggestion());
            getEm().persist(c2);
        }
    }
    
    /**
     * Admin-only wrapper that persists a config exactly as the caller sent it, with no ownership
     * fields rewritten.
     */
    @Override
    @CheckedAccess(admin = true) @Transactional
    public CustomFieldConfig persistTemplateCustomFieldConfig(CustomFieldConfig config){
        return persistEntity(getEm(), config);
    }
    
    @Override
    @CheckedAccess(admin = true) @Transactional
    public void deleteTemplateCustomFieldConfig(long id){
        deleteEntity(getEm(), CustomFieldConfig.class, id);
    }
    
    /**
     * Admin-only merge of any config. It has none of the ownership checks that
     * updateCustomFieldConfig applies.
     */
    @Override
    @CheckedAccess(admin = true) @Transactional
    public CustomFieldConfig mergeCustomFieldConfig(CustomFieldConfig config){
        return mergeEntity(getEm(), config, CustomFieldConfig.class);
    }
    
    @Override @Transactional
    public CustomFieldConfig findById(long id) {
        return findEntityById(getEm(), CustomFieldConfig.class, id);
    }
    
    /**
     * Creates a config for a custom entity class. The class's discriminator becomes the config's
     * clazz, and the config is forced into the current project as a non-system field. Key fields
     * are rejected here and are allowed only for custom object types.
     */
    @Override
    @Transactional
    @CheckedAccess(roles = {Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public void createCustomFieldConfig(Class<? extends BaseCustomEntity> clazz, CustomFieldConfig config, boolean personal) {
        ensureCurrentProject(config.getProject(), getContext().getCurrentProject());
        // Guava's checkArgument throws IllegalArgumentException with this message when the config
        // is flagged as a key.
        Preconditions.checkArgument(!config.isKey(), "Can not be key field");
        config.setClazz(BaseCustomEntity.getDiscriminator(clazz));
        config.setCustomObjectType(null);
        config.setDomain(null);
        config.setProject(getContext().getCurrentProject());
        config.setSystem(false);
        
        boolean fullControl = getContext().isUserInRole(Role.FULL_CONTROL);
        
        // Ownership rules: a personal config keeps any user a FULL_CONTROL caller names, and gets
        // the current user if none is named. Other callers go through ensureCurrentUser and are
        // always stored as the owner. A shared config requires FULL_CONTROL and must arrive with
        // no user.
        if (personal) {  
            if (fullControl) { // full control can assign another user
                if (config.getUser() == null) {
                    config.setUser(getContext().getCurrentUser());
                }
            } else { // without full control only the current user is allowed
                ensureCurrentUser(config.getUser(), getContext().getCurrentUser());
                config.setUser(getContext().getCurrentUser());
            }
        } else {
            if (fullControl) {
                ensureUserIsNotSet(config.getUser());
                config.setUser(null); // user set refuse
            } else {
                throw new AuthorizationApiException("User not in role "+Role.FULL_CONTROL);
            }
        }
        // A constraint violation on persist is rethrown with a duplicate-name message, keeping the
        // original as the cause.
        try{
            persistEntity(getEm(), config);
        } catch (ConstraintViolationApiException e) {
            throw new ConstraintViolationApiException("A field with this name already exists", e);
        }
    }
    
    /**
     * Same flow as the class-based create, but the config is bound to a custom object type and
     * takes its clazz from the type's object name.
     */
    @Override
    @Transactional
    @CheckedAccess(roles = {Role.CONTRIBUTOR,Role.FULL_CONTROL})
    public void createCustomFieldConfig(CustomObjectTypeEntity type, CustomFieldConfig config, boolean personal) {
        ensureCurrentProject(config.getProject(), getContext().getCurrentProject());
        
        // A key field must be required and shared. For example, key=true with required=false fails
        // before anything is written.
        if (config.isKey()) {
            if (!config.isRequired())
                throw new IllegalArgumentApiException("Key field should be required");
            if (personal)
                throw new IllegalArgumentApiException("Key field can not be personal");
        }
        
        // overrite a type and a project
        config.setClazz(type.getObjectName());
        config.setCustomObjectType(type);
        config.setDomain(null);
        config.setProject(getContext().getCurrentProject());
        config.setSystem(false);
        
        boolean fullControl = getContext().isUserInRole(Role.FULL_CONTROL);
        
        if (personal) {  
            if (fullControl) { // full control can assign another user
                if (config.getUser() == null) {
                    config.setUser(getContext().getCurrentUser());
                }
            } else { // without full control only the current user is allowed
                ensureCurrentUser(config.getUser(), getContext().getCurrentUser());
                config.setUser(getContext().getCurrentUser());
            }
        } else {
            if (fullControl) {
                ensureUserIsNotSet(config.getUser());
                config.setUser(null); // user set refuse
            } else {
                throw new AuthorizationApiException("User not in role "+Role.FULL_CONTROL);
            }
        }
        try{
            persistEntity(getEm(), config);
        } catch (ConstraintViolationApiException e) {
            throw new ConstraintViolationApiException("A field with this name already exists", e);
        }
    }
    
    /**
     * The stored copy decides the path, not the incoming one, so a caller cannot change the
     * category of a config by editing its project or user. Templates marked as system are refused
     * here. Other templates go to the admin-only path, and project and personal configs go to the
     * shared update below.
     */
    @Override
    @Transactional
    public CustomFieldConfig updateCustomFieldConfig(CustomFieldConfig config){
        CustomFieldConfig unchanged = getUnchangedObject(getEm(), CustomFieldConfig.class, config);
        if (unchanged.getProject()==null && unchanged.getUser()==null) {
            // Template 
            if (unchanged.isSystem()) {
                throw new IllegalArgumentApiException("Can not update system config id="+unchanged.getId());
            } else {
                return updateTemplateCustomFieldConfig(unchanged, config);
            }
        } else if (unchanged.getProject()!=null) {
            // Project
            return updateCustomFieldConfig(unchanged, config);
        } else {
            // User
            return updateCustomFieldConfig(unchanged, config);
        }
    }
    
    /**
     * Checks the caller's rights, applies the restricted system update or the key and rename
     * handling, and then merges the incoming config.
     */
    @CheckedAccess(roles = {Role.CONTRIBUTOR,Role.FULL_CONTROL})
    protected CustomFieldConfig updateCustomFieldConfig(CustomFieldConfig unchanged, CustomFieldConfig config){
        boolean admin = getContext().isUserAdmin();
        // Non-admins may only touch configs of their current project. A config with no project
        // skips this check.
        if (!admin && unchanged.getProject()!=null && !Objects.equals(unchanged.getProject().getId(), getContext().getCurrentProjectId())) {
            throw new AuthorizationApiException("Config belongs to another project");
        }
        // A personal config edited by someone without admin or FULL_CONTROL rights must belong to
        // the caller and must still carry a user. For example, a CONTRIBUTOR who owns the config
        // but sends user=null is refused, because that would turn the config into a shared one.
        if (unchanged.getUser()!=null && !admin && !getContext().isUserInRole(Role.FULL_CONTROL)
                && (config.getUser()==null || !Objects.equals(unchanged.getUser().getId(), getContext().getCurrentUserId()))) {
            throw new AuthorizationApiException("Full control is requred");
        }
        // For a system config, only text values, format and description are taken from the
        // request. All other incoming changes, the name included, are dropped.
        if (unchanged.isSystem()) {
            // unchanged is the managed row, so mergeEntity no longer sees the copy's change time
            checkVersion(getEm(), config, unchanged);
            unchanged.setTextValues(config.getTextValues());
            unchanged.setFormat(config.getFormat());
            unchanged.setDescription(config.getDescription());
            // TODO May be default value?
            return mergeEntity(getEm(), unchanged, CustomFieldConfig.class);
        }
        
        // A key can only be switched on, and only for configs bound to a custom object type. A key
        // that is already set or is being cleared skips the checks below.
        boolean setKey = unchanged.getCustomObjectType()!=null && config.isKey() && !unchanged.isKey();
        
        // Without FULL_CONTROL, a config cannot be handed to another user. This check does not
        // exempt admins.
        if (config.getUser()!=null && config.getUser().getId()!= getContext().getCurrentUserId() && !getContext().isUserInRole(Role.FULL_CONTROL)){
            throw new AuthorizationApiException("Full control is requred");
        }
        
        if (setKey) {
            if (!config.isRequired())
                throw new IllegalArgumentApiException("Key field should be required");
            if (config.getUser()!=null)
                throw new IllegalArgumentApiException("Key field can not be personal");
            // findKeyFieldFor has to throw EntityNotFoundApiException for the class to be unique.
            // If it returns a field, the promotion is refused.
            try {
                injector.getInstance(CustomObjectService.class).findKeyFieldFor(config.getClazz());
                throw new IllegalArgumentApiException("Antoher field is already present");
            } catch (EntityNotFoundApiException e){
                //unique
            }
        }
        
        EntityManager em = getEm();
        
        String oldName = unchanged.getName();
        String newName = config.getName();
        // The SQL below runs only when the name changes. The stored name must be non-null for the
        // equals call.
        if (!oldName.equals(newName)) {
            final String CUSTOM_COLLECTION = "map";
            
            String clazz = config.getClazz();
            Class<? extends BaseCustomEntity> customClazz = null;
            String rpcId = clazz;
            //new way
            String tableName = null;
            String selectAllObjectIdByProjectIdSql = null;
            // Looks for the concrete mapped custom entity whose discriminator equals clazz. It
            // then takes the table from the nearest superclass carrying @Table, the project-scoped
            // id SQL from @FetchAllObjectIdByProjectSql, and the grid rpc id from the mapper.
            for (EntityType<?> entity : em.getMetamodel().getEntities()) {
                Class<?> entityClazz = entity.getJavaType();
                if (BaseCustomEntity.class.isAssignableFrom(entityClazz) 
                    && !Modifier.isAbstract(entityClazz.getModifiers())
                    && clazz.equals(BaseCustomEntity.getDiscriminator(entityClazz))){
                    customClazz = (Class<? extends BaseCustomEntity>)entityClazz;
                    // fails if the entity has no custom field collection
                    entity.getDeclaredMap(CUSTOM_COLLECTION);
                    while (!entityClazz.isAnnotationPresent(Table.class)) {
                        entityClazz = entityClazz.getSuperclass();
                    }
                    tableName = entityClazz.getAnnotation(Table.class).name();
                    
                    FetchAllObjectIdByProjectSql anno = customClazz.getAnnotation(FetchAllObjectIdByProjectSql.class);
                    if (anno ==null){
                        throw new IllegalStateException("@"+FetchAllObjectIdByProjectSql.class.getSimpleName()+" not configured for "+customClazz.getName());
                    }
                    selectAllObjectIdByProjectIdSql = anno.value();
                    
                    rpcId = injector.getInstance(ServerCustomFieldMapper.class).getRpcId(customClazz);
                    
                    break;
                }
            }
            
            // No entity matched, so clazz is taken as the name of a custom object type. All such
            // objects live in the CustomObjectEntity table. requireNonNull fails the rename when
            // findCustomObjectTypeByName returns null for that name.
            if (customClazz==null){
               customClazz = CustomObjectEntity.class;
               tableName = customClazz.getAnnotation(Table.class).name();
               selectAllObjectIdByProjectIdSql = customClazz.getAnnotation(FetchAllObjectIdByProjectSql.class).value();
               Objects.requireNonNull(injector.getInstance(CustomObjectService.class).findCustomObjectTypeByName(clazz));
            }
            
            // The isolation level of the underlying JDBC connection is raised to serializable
            // before the three native updates run.
            em.unwrap(Session.class).doWork(connection -> {
                connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            });
            
            // Every statement below is limited to the current project through :projectId, so a
            // project context is required.
            Long projectId = Objects.requireNonNull(getContext().getCurrentProjectId());
            String updateVersionSql;
            Query query = null;
            String descriminator = BaseCustomEntity.getDiscriminator(customClazz);
            
            String updatedBy = CurrentUserService.getCurrentUser(15);
            Date updatedAt = new Date();
            
            //update version
            updateVersionSql = String.format(
                    "UPDATE %1$s o SET o.updated=:updatedAt, o.updateAuthor=:updatedBy "+
                    "WHERE o.id IN ( SELECT m.id FROM %1$s m "+
                    "INNER JOIN CUSTOMFIELD_VALUE cv ON cv.ENTITY_ID = m.id AND cv.ENTITY_TYPE='"+descriminator+"' "+
                    "AND cv."+"FIELD_NAME"+"=:oldName "+
                    "WHERE m.id IN (%2$s))",
                    tableName, selectAllObjectIdByProjectIdSql);
                    //hibernate supports variable
            query = em.createNativeQuery(updateVersionSql);
            disableInvalidateCache(query,customClazz);
            // This statement must run before the rename, because it finds the affected objects by
            // their old FIELD_NAME. Once the rename has run, nothing would match. It stamps the
            // updated time and author on each project object that holds a value under the old
            // name.
            query.setParameter("oldName", oldName);
            query.setParameter("projectId", projectId);
            query.setParameter("updatedBy", updatedBy);
            query.setParameter("updatedAt", updatedAt);
            
            // The CustomObjectEntity id SQL also takes the type name as :customClazz. Without it,
            // objects of other custom types in the same table would be caught.
            if (customClazz==CustomObjectEntity.class){
                query.setParameter("customClazz", clazz);
            }
            
            query.executeUpdate();
            
            // rename 
            String renameSql = String.format(
                        "UPDATE CUSTOMFIELD_VALUE cv SET cv."+"FIELD_NAME"+"=:newName, cv.UPDATED_AT=:updatedAt, cv.UPDATED_BY=:updatedBy "+
                        "WHERE cv.ENTITY_TYPE='"+descriminator+"' AND cv."+"FIELD_NAME"+"=:oldName AND cv."+"ENTITY_ID"+" IN (%1$s)",
                    selectAllObjectIdByProjectIdSql);
                    //hibernate supports variable
            
            query = em.createNativeQuery(renameSql);
            // Declaring CUSTOMFIELD_VALUE as the query space tells Hibernate which table this
            // native update touches, so it invalidates only the cache regions mapped to that table
            // instead of all of them.
            query.unwrap(NativeQuery.class).addSynchronizedQuerySpace("CUSTOMFIELD_VALUE");
            // Renames the stored values for this discriminator and project only. For example,
            // renaming colour to color in project 5 changes only rows whose FIELD_NAME is colour
            // and whose ENTITY_ID is returned by the id SQL for project 5.
            query.setParameter("newName", newName);
            query.setParameter("oldName", oldName);
            query.setParameter("projectId", projectId);
            query.setParameter("updatedBy", updatedBy);
            query.setParameter("updatedAt", updatedAt);
            
            if (customClazz==CustomObjectEntity.class){
                query.setParameter("customClazz", clazz);
            }
            
            query.executeUpdate();
            
            //rename gridId
            String renameGridConfigSql = "UPDATE UI_GRID_COLUMN_CONFIG SET "
                    +"columnid = :newColumnId"+","
                    +" columnDataId=:newColumnDataId,"
                    +"updated=:updatedAt, updateAuthor=:updatedBy"+" "
                    +"WHERE project_id = :projectId AND columnType=:columnType AND columnDataId=:oldColumnDataId";
            query = em.createNativeQuery(renameGridConfigSql);
            disableInvalidateCache(query,GridColumnConfig.class);
            // Grid columns of type cf follow the new name. For example, rpcId Asset and new name
            // color give the column id asset:custom-color and the data id custom-color. Rows are
            // matched by data id and project, not by rpc id.
            query.setParameter("newColumnId", rpcId.toLowerCase()+":"+"custom-"+newName);
            query.setParameter("newColumnDataId", "custom-"+newName);
            query.setParameter("oldColumnDataId", "custom-"+oldName);
            query.setParameter("columnType", "cf");
            query.setParameter("projectId", projectId);
            query.setParameter("updatedBy", updatedBy);
            query.setParameter("updatedAt", updatedAt);
            query.executeUpdate();
            
            // purge collection cache
            Session session  = em.unwrap(Session.class);
            Cache cache = session.getSessionFactory().getCache();
            cache.evictCollectionData(customClazz.getCanonicalName()+"."+CUSTOM_COLLECTION);
        }
        
        // The incoming config is merged, not the managed copy, so the new name and any other edits
        // are saved.
        return mergeEntity(em, config, CustomFieldConfig.class);
    }
    
    /**
     * Templates cannot gain a user. Apart from that, the whole incoming config is merged as sent.
     */
    @CheckedAccess(admin = true)
    protected CustomFieldConfig updateTemplateCustomFieldConfig(CustomFieldConfig unchanged, CustomFieldConfig config){
        Preconditions.checkArgument(config.getUser() == null, "Can not change user for template config");
        return mergeEntity(getEm(), config, CustomFieldConfig.class);
    }
    
    /**
     * System configs are never deleted. Non-admins are held to configs of their current project.
     * Deleting another user's personal config, or any config without a user, needs admin rights or
     * FULL_CONTROL, so a CONTRIBUTOR can delete only their own personal configs.
     */
    @Override
    @CheckedAccess(roles = {Role.CONTRIBUTOR,Role.FULL_CONTROL}) 
    @Transactional
    public void deleteCustomFieldConfig(long id) {       
        CustomFieldConfig entity = findEntityById(getEm(), CustomFieldConfig.class, id);
        if (entity.isSystem())
            throw new IllegalArgumentApiException("System field id="+id);
        if (!getContext().isUserAdmin() && entity.getProject()!=null && !Objects.equals(entity.getProject().getId(), getContext().getCurrentProjectId())) {
            throw new AuthorizationApiException("Config belongs to another project");
        }
        if (entity.getUser()!=null && !getContext().isUserAdmin() && !injector.getInstance(PermissionService.class).isUserInRole(Role.FULL_CONTROL)
                && !Objects.equals(entity.getUser().getId(), getContext().getCurrentUserId())) {
            throw new AuthorizationApiException("User not in role "+Role.FULL_CONTROL);
        }
        if (entity.getUser()==null && (!getContext().isUserAdmin()) && !injector.getInstance(PermissionService.class).isUserInRole(Role.FULL_CONTROL)){
            throw new AuthorizationApiException("User not in role "+Role.FULL_CONTROL);
        }
        deleteEntity(getEm(), CustomFieldConfig.class, id);
    }
    
    @Override
    @CheckedAccess(roles = {Role.FULL_CONTROL,Role.CONTRIBUTOR})
    @Transactional
    public CustomFieldConfig getConfigByName(String className, String name) {
         try{
            return getEm().createNamedQuery("CustomFieldConfig.findByProjectClazzName", CustomFieldConfig.class)
                    .setParameter("clazz", className)
                    .setParameter("projectId", getContext().getCurrentProjectId())
                    .setParameter("name", name)
                    .getSingleResult();
        } catch (NoResultException e){
            throw new EntityNotFoundApiException(e, CustomFieldConfig.class ,className+":"+name);
        }
    }
}
