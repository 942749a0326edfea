/*
 * Supplies SqlServerCustomSearchDialect as the dialect implementation class for the inherited
 * custom search module, which keeps that package-private dialect reachable.
 */
package com.sydeto.persistence.custom.search.search.node.sqlserver;

import com.sydeto.persistence.custom.search.search.node.AbstractCustomSearchModule;
import com.sydeto.persistence.custom.search.search.node.CustomSearchDialect;

public class SqlServerCustomSearchModule
    extends AbstractCustomSearchModule {

    @Override
    protected Class<? extends CustomSearchDialect> getDialectImpl() {
        return SqlServerCustomSearchDialect.class;
    }
}
