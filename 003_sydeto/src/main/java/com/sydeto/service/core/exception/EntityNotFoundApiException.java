/*
 * Reports a missing entity and keeps its class and id for the caller. It does not override the
 * error code, so it reports the base 500.
 */
package com.sydeto.service.core.exception;

/**
 * No entity of the class with the given id (or key) exists.
 */
public class EntityNotFoundApiException extends ApiException {

    private static final long serialVersionUID = -6064994874839036232L;

    private final Class<?> entityClazz;
    private final Object entityId;

    public EntityNotFoundApiException(Class<?> entityClazz, Object entityId) {
        this(null, entityClazz, entityId);
    }

    public EntityNotFoundApiException(Throwable cause, Class<?> entityClazz, Object entityId) {
        // E.g. (User.class, 5) gives "User '5' is not found", an Object[] id {1, "a"} gives "User
        // '[1, a]' is not found", and a null class reads "Entity".
        super((entityClazz == null ? "Entity" : entityClazz.getSimpleName()) + " '"
                + (entityId instanceof Object[] ? java.util.Arrays.toString((Object[]) entityId) : entityId)
                + "' is not found", cause);
        this.entityClazz = entityClazz;
        this.entityId = entityId;
    }

    public Class<?> getEntityClazz() {
        return entityClazz;
    }

    public Object getEntityId() {
        return entityId;
    }
}
