/*
 * Turns a plain interface into a view over an IPropertySupplier. get builds a JDK dynamic proxy
 * whose handler maps each @Property method to a key. A call with no arguments reads that key, and
 * a call with arguments writes the first argument, as a String, through the supplier.
 */
package com.sydeto.cfg.helper;

import com.sydeto.cfg.IPropertySupplier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class CfgInterfaceProxy<T> {
    private CfgInterfaceProxy() {
    }

    public static <T> T get(Class<T> clazz, IPropertySupplier sercive) {
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(),
                new Class[] { clazz },
                new ProperyProxy(sercive));
    }

    private static class ProperyProxy implements InvocationHandler {
        private final IPropertySupplier supplier;

        private ProperyProxy(IPropertySupplier supplier) {
            this.supplier = supplier;
        }
        public Object invoke(Object thiz, Method method, Object[] args) throws Throwable {
            Property annotation = method.getAnnotation(Property.class);
            if(annotation==null){
                throw new IllegalArgumentException();
            }
            if(args==null || args.length==0) {
                // Optional keys are read with a null default instead of through the one-argument
                // read.
                if(annotation.optional()) {
                    return supplier.getProperty(annotation.value(), null);
                } else {
                    return supplier.getProperty(annotation.value());
                }
            } else {
                String value = (String) args[0];
                if(value==null && !annotation.optional()){
                    throw new IllegalArgumentException("Property '"+annotation.value()+"' can't be null from " + supplier);
                }
                supplier.setProperty(annotation.value(),value);
                return null;
            }
        }
    }
}
