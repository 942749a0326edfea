package com.sydeto.persistence.custom.api;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * A native search query built from a base SQL and a query request: the page query and the count
 * query share the same filter and parameters.
 */
public interface SqlCustomSearch<T> {

    Query getQuery(EntityManager em);

    Query getCountQuery(EntityManager em);

    /**
     * Adds a parameter that the base SQL needs, bound on both queries.
     */
    SqlCustomSearch<T> setParameter(String name, Object value);
}
