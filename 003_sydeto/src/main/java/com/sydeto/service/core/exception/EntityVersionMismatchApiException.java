package com.sydeto.service.core.exception;

/**
 * The entity was changed by someone else since it was read; carries the stored copy.
 */
public class EntityVersionMismatchApiException extends ApiException {

    private static final long serialVersionUID = 3528950180137411016L;

    private final transient Object existEntity;

    public EntityVersionMismatchApiException(Object existEntity) {
        super("Entity was changed by another user: " + existEntity);
        this.existEntity = existEntity;
    }

    public Object getExistEntity() {
        return existEntity;
    }

    /**
     * A stale copy is the caller's conflict (REST answers 409).
     */
    @Override
    public int getErrorCode() {
        return 409;
    }
}
