package com.sydeto.persistence.custom.api;

import com.google.inject.Inject;

/**
 * Static access to the search parser bound by the custom search module, for code that is not
 * injected. Null until the module's static injection has run.
 */
public final class SqlCustomSearchParserFactory {

    @Inject
    private static volatile SqlCustomSearchParser parser;

    private SqlCustomSearchParserFactory() {
    }

    public static SqlCustomSearchParser get() {
        return parser;
    }
}
