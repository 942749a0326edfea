/*
 * Guice module that binds the search dialect a subclass chooses and binds the search parser
 * interface to CustomSearchFilterParser. It also has the static fields of the dialect holder and
 * the parser factory filled from this injector.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.persistence.custom.api.SqlCustomSearchParser;
import com.sydeto.persistence.custom.api.SqlCustomSearchParserFactory;

public abstract class AbstractCustomSearchModule  extends AbstractSingletonModule {

    @Override
    protected void configure() {
        Class<? extends CustomSearchDialect> dialectClass = getDialectImpl();
        bind(CustomSearchDialect.class).to(dialectClass);
        
        bind(SqlCustomSearchParser.class).to(CustomSearchFilterParser.class);

        // Static injection runs when the injector is created, so static accessors read null until
        // then.
        requestStaticInjection(CustomSearchDialectHolder.class);
        requestStaticInjection(SqlCustomSearchParserFactory.class);
    }
    
    protected abstract Class<? extends CustomSearchDialect> getDialectImpl();
}
