package com.sydeto.util;

import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * Static access to the application's injector for code that Guice does not create. The injector
 * is set by static injection when it is built: the application module calls
 * requestStaticInjection(InjectorUtil.class).
 */
public final class InjectorUtil {

    @Inject
    private static Injector injector;

    private InjectorUtil() {
    }

    public static Injector getInjector() {
        return injector;
    }

    public static <T> T getInstance(Class<T> clazz) {
        return injector.getInstance(clazz);
    }
}
