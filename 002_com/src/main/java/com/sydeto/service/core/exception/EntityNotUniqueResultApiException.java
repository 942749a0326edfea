package com.sydeto.service.core.exception;

/**
 * A lookup that expects one entity found several.
 */
public class EntityNotUniqueResultApiException extends ApiException {

    private static final long serialVersionUID = 7092317735528453107L;

    public EntityNotUniqueResultApiException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
