/*
 * Reports a database constraint violation for one entity. It keeps the entity for the caller and
 * reports the base error code 500.
 */
package com.sydeto.service.core.exception;

/**
 * A database constraint (e.g. a unique key) rejected the entity.
 */
public class ConstraintViolationApiException extends ApiException {

    private static final long serialVersionUID = -1737624880787094412L;

    /**
     * Being transient, the entity is not serialized and reads as null after deserialization.
     */
    private final transient Object entity;

    public ConstraintViolationApiException(Object entity, Throwable cause) {
        super("Constraint violation for " + entity, cause);
        this.entity = entity;
    }

    /**
     * Rewrapping with a new message keeps the entity of the cause.
     */
    public ConstraintViolationApiException(String message, ConstraintViolationApiException cause) {
        super(message, cause);
        this.entity = cause.getEntity();
    }

    public Object getEntity() {
        return entity;
    }
}
