package com.sydeto.persistence.custom.api;

/**
 * A parsed grid filter: a search expression tree or an extension such as "contact:...".
 */
public interface QueryExpression {

    /**
     * This expression as the given type, or null when it is not of that type.
     */
    default <T> T as(Class<T> clazz) {
        return clazz.isInstance(this) ? clazz.cast(this) : null;
    }
}
