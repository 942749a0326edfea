/*
 * Gives package code static access to the dialect Guice injects; get() returns null until static
 * injection has run.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.google.inject.Inject;

abstract class CustomSearchDialectHolder {

    @Inject
    static volatile CustomSearchDialect FACTORY;

    public static final CustomSearchDialect get() {
        return FACTORY;
    }
}
