/*
 * Binds the custom search module to the HSQLDB dialect by returning that dialect's class.
 */
package com.sydeto.persistence.custom.search.search.node.hsqldb;

import com.sydeto.persistence.custom.search.search.node.AbstractCustomSearchModule;
import com.sydeto.persistence.custom.search.search.node.CustomSearchDialect;

public class HsqlCustomSearchModule extends AbstractCustomSearchModule {
    @Override
    protected Class<? extends CustomSearchDialect> getDialectImpl() {
        return HsqldbCustomSearchDialect.class;
    }
}
