/*
 * Bridges the Felix bundlerepository API between two class loaders by pairing each class seen here
 * with the same-named class loaded from a bundle's class loader. as wraps a bundle-side object in
 * a JDK dynamic proxy implementing the local interface plus Provider. Each call on such a proxy is
 * forwarded by reflection to the bundle-side method, unwrapping proxied arguments through
 * Provider.get and wrapping the result again with as. The pairing table is static, so constructing
 * a generator replaces the mapping seen by every instance.
 */
package com.sydeto.tools.osgi;

import com.google.inject.Provider;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.felix.bundlerepository.Capability;
import org.apache.felix.bundlerepository.DataModelHelper;
import org.apache.felix.bundlerepository.Property;
import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Requirement;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;

public class ProxyGenerator {
    /**
     * Local class to bundle-side class, wrapped with synchronizedMap so puts from a constructor
     * and lookups from handlers can interleave.
     */
    static final Map<Class<?>, Class<?>> parent2bundle = Collections
            .synchronizedMap(new HashMap<Class<?>, Class<?>>());

    /**
     * Loads each of the nine API classes by name from cl; any class that cannot be loaded aborts
     * construction with IllegalStateException.
     */
    public ProxyGenerator(ClassLoader cl) {
        try {
            Class<?>[] classes = new Class<?>[] { Capability.class, DataModelHelper.class, Property.class,
                    Reason.class, Repository.class, RepositoryAdmin.class, Requirement.class, Resolver.class,
                    Resource.class, };
            for (Class<?> clazz : classes) {
                Class<?> bundle = cl.loadClass(clazz.getName());
                parent2bundle.put(clazz, bundle);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T as(Object bundleObject, Class<T> parentCl) {
        if (bundleObject != null) {
            if (parent2bundle.containsKey(parentCl)) {
                // The proxy is defined in parentCl's loader so the caller can cast it to parentCl.
                Object proxy = Proxy.newProxyInstance(parentCl.getClassLoader(), new Class[] { parentCl,
                        Provider.class }, new InvocationHandlerImplementation(parent2bundle.get(parentCl),
                        bundleObject));
                return (T) proxy;
            } else if (parentCl.isArray()) {
                Class<?> componentType = parentCl.getComponentType();
                if (!parent2bundle.containsKey(componentType)) {
                    return (T) bundleObject;
                }
                int length = Array.getLength(bundleObject);
                T[] arr = (T[]) Array.newInstance(componentType, length);
                for (int i = 0; i < length; i++) {
                    Array.set(arr, i, as(Array.get(bundleObject, i), componentType));
                }
                return (T) arr;
            } else {
                return (T) bundleObject;
            }
        }
        return (T) bundleObject;
    }

    private class InvocationHandlerImplementation implements InvocationHandler {
        final Object src;
        final Class<?> srcClass;

        public InvocationHandlerImplementation(Class<?> clazz, Object src) {
            this.src = src;
            this.srcClass = clazz;
        }

        @Override
        public Object invoke(Object obj, Method method, Object[] params) throws Throwable {
            // Provider.get on a proxy returns the wrapped bundle-side object; the argument
            // unwrapping below relies on this.
            if (method.getDeclaringClass() == Provider.class) {
                return src;
            } else {
                Class<?> targetClass = srcClass;
                // equals, hashCode and toString run on the wrapped object itself through Object's
                // declared methods.
                if (method.getDeclaringClass() == Object.class) {
                    targetClass = Object.class;
                }
                Class<?>[] paramTypes;
                Object[] paramArg;
                if (params == null) {
                    paramTypes = ArrayUtils.EMPTY_CLASS_ARRAY;
                    paramArg = ArrayUtils.EMPTY_OBJECT_ARRAY;
                } else {
                    paramTypes = new Class[params.length];
                    paramArg = new Object[params.length];
                    int i = 0;
                    for (Class<?> paramType : method.getParameterTypes()) {
                        // Each parameter type is translated to its bundle-side counterpart so
                        // getDeclaredMethod finds the matching signature; plain types pass through
                        // unchanged.
                        Class<?> bundleParamClass = parent2bundle.get(paramType);
                        if (bundleParamClass == null && paramType.isArray()
                                && parent2bundle.containsKey(paramType.getComponentType())) {
                            // Arrays of mapped types are rebuilt element by element with the
                            // bundle-side component type.
                            Class<?> bundleComponent = parent2bundle.get(paramType.getComponentType());
                            paramTypes[i] = Array.newInstance(bundleComponent, 0).getClass();
                            if (params[i] == null) {
                                paramArg[i] = null;
                            } else {
                                int length = Array.getLength(params[i]);
                                Object arr = Array.newInstance(bundleComponent, length);
                                for (int j = 0; j < length; j++) {
                                    Object element = Array.get(params[i], j);
                                    // Non-null elements must be proxies made by as, since they are
                                    // unwrapped through Provider.
                                    Array.set(arr, j, element == null ? null : ((Provider<?>) element).get());
                                }
                                paramArg[i] = arr;
                            }
                        } else if (bundleParamClass == null) {
                            paramArg[i] = params[i];
                            paramTypes[i] = paramType;
                        } else {
                            paramArg[i] = ((Provider<?>) params[i]).get();
                            paramTypes[i] = bundleParamClass;
                        }
                        i++;
                    }
                }
                try {
                    // getDeclaredMethod finds only methods declared by targetClass itself, not
                    // inherited ones; setAccessible allows non-public declared methods to be
                    // called.
                    Method targetMethod = targetClass.getDeclaredMethod(method.getName(), paramTypes);
                    targetMethod.setAccessible(true);
                    // The result is converted with the local declared return type, so callers
                    // again see local types.
                    return as(targetMethod.invoke(src, paramArg), method.getReturnType());
                } catch (InvocationTargetException ie) {
                    // The target method's own exception is rethrown rather than the reflection
                    // wrapper.
                    throw ie.getTargetException();
                }
            }
        }
    }
}
