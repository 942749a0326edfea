package com.sydeto.service.core.helper;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.service.core.exception.ConstraintViolationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.EntityVersionMismatchApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.hibernate.Hibernate;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.NativeQuery;

/**
 * Entity helpers the services share. Persist and merge flush at once, so a violated database
 * constraint surfaces as ConstraintViolationApiException at the call.
 */
public final class BaseServiceImpl {

    private BaseServiceImpl() {
    }

    public static <T> T findEntityById(EntityManager em, Class<T> clazz, Object id) {
        T entity = em.find(clazz, id);
        if (entity == null) {
            throw new EntityNotFoundApiException(clazz, id);
        }
        return entity;
    }

    public static <T> T findEntityById(EntityManager em, Class<T> clazz, Object id, String fetchPath) {
        return initialize(em, findEntityById(em, clazz, id), clazz, fetchPath);
    }

    public static <T> T persistEntity(EntityManager em, T entity) {
        try {
            em.persist(entity);
            em.flush();
        } catch (PersistenceException e) {
            throw translate(entity, e);
        }
        return entity;
    }

    /**
     * Merges a (detached) entity over the stored one. A copy whose change time differs from the
     * stored one is stale: EntityVersionMismatchApiException carries the stored entity. A new
     * entity (no id yet) is stored as new, as JPA's merge does.
     */
    public static <T extends BaseEntity> T mergeEntity(EntityManager em, T entity, Class<T> clazz) {
        if (entity.isPersisted()) {
            checkVersion(em, entity, findEntityById(em, clazz, entity.getId()));
        }
        return merge(em, entity);
    }

    /**
     * As mergeEntity; custom values that did not change keep their change stamps, and a changed
     * value stamps the entity too.
     */
    @SuppressWarnings("unchecked")
    public static <T> T mergeCustomEntity(EntityManager em, BaseCustomEntity entity, Class<T> clazz) {
        if (!entity.isPersisted()) {
            return (T) merge(em, entity);
        }
        BaseCustomEntity stored = (BaseCustomEntity) findEntityById(em, clazz, entity.getId());
        checkVersion(em, entity, stored);
        if (stored != entity) {
            entity.keepUnchangedValues(stored);
        } else {
            entity.stampChangedValues();
        }
        return (T) merge(em, entity);
    }

    /**
     * A managed entity is the stored one itself, with the copy's change time written onto it: its
     * stamp is compared with the one it was loaded with, and on a mismatch it is loaded again, so
     * the exception carries the stored state.
     */
    public static void checkVersion(EntityManager em, BaseEntity entity, BaseEntity stored) {
        Date storedUpdated = stored != entity ? stored.getUpdated() : (Date) em.unwrap(SessionImplementor.class)
                .getPersistenceContext().getEntry(Hibernate.unproxy(entity)).getLoadedValue("updated");
        if (entity.getUpdated() != null && storedUpdated != null
                && entity.getUpdated().getTime() != storedUpdated.getTime()) {
            if (stored == entity) {
                em.refresh(entity);
            }
            throw new EntityVersionMismatchApiException(stored);
        }
    }

    private static <T> T merge(EntityManager em, T entity) {
        try {
            T merged = em.merge(entity);
            em.flush();
            return merged;
        } catch (PersistenceException e) {
            throw translate(entity, e);
        }
    }

    private static RuntimeException translate(Object entity, PersistenceException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof org.hibernate.exception.ConstraintViolationException) {
                return new ConstraintViolationApiException(entity, e);
            }
        }
        return e;
    }

    /**
     * The stored state of the entity, to compare the changed copy with.
     */
    public static <T extends BaseEntity> T getUnchangedObject(EntityManager em, Class<T> clazz, T entity) {
        return findEntityById(em, clazz, entity.getId());
    }

    /**
     * Removes the entity given as the entity itself or by its id.
     */
    public static <T> void deleteEntity(EntityManager em, Class<T> clazz, Object entityOrId) {
        Object id = clazz.isInstance(entityOrId)
                ? em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entityOrId) : entityOrId;
        em.remove(findEntityById(em, clazz, id));
        em.flush();
    }

    public static void detachEntity(EntityManager em, Object entity) {
        em.detach(entity);
    }

    /**
     * Loads the lazy associations along fetchPath, so they can be read after the entity manager
     * is closed. fetchPath lists comma separated property paths, e.g. "columns,dataSource.model";
     * null loads nothing.
     */
    public static <T> T initialize(EntityManager em, T entity, Class<T> clazz, String fetchPath) {
        if (fetchPath != null && entity != null) {
            for (String path : fetchPath.split(",")) {
                if (!path.trim().isEmpty()) {
                    initialize(entity, path.trim().split("\\."), 0);
                }
            }
        }
        return entity;
    }

    public static <T> List<T> initializeList(EntityManager em, List<T> list, Class<T> clazz, String fetchPath) {
        for (T entity : list) {
            initialize(em, entity, clazz, fetchPath);
        }
        return list;
    }

    private static void initialize(Object object, String[] path, int index) {
        if (object instanceof Collection) {
            for (Object element : (Collection<?>) object) {
                initialize(element, path, index);
            }
            return;
        }
        Hibernate.initialize(object);
        if (object == null || index == path.length) {
            return;
        }
        Object target = Hibernate.unproxy(object);
        initialize(readField(target, path[index]), path, index + 1);
    }

    private static Object readField(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(target);
                Hibernate.initialize(value);
                return value;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentApiException(e);
            }
        }
        throw new IllegalArgumentApiException("No property " + name + " in " + target.getClass().getName());
    }

    /**
     * Lets a native update invalidate only the cached data of the given entity, not the whole
     * second-level cache.
     */
    public static void disableInvalidateCache(Query query, Class<?> entityClass) {
        query.unwrap(NativeQuery.class).addSynchronizedEntityClass(entityClass);
    }

    /**
     * A project set on a new object must be the current project.
     */
    public static void ensureCurrentProject(Project project, Project currentProject) {
        if (project != null && (currentProject == null || project.getId() != currentProject.getId())) {
            throw new IllegalArgumentApiException("Project " + project.getId() + " is not the current project");
        }
    }

    /**
     * A user set on a new object must be the current user.
     */
    public static void ensureCurrentUser(User user, User currentUser) {
        if (user != null && (currentUser == null || user.getId() != currentUser.getId())) {
            throw new IllegalArgumentApiException("User " + user.getId() + " is not the current user");
        }
    }

    public static void ensureUserIsNotSet(User user) {
        if (user != null) {
            throw new IllegalArgumentApiException("User must not be set");
        }
    }
}
