package com.sydeto.scripting.api;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * The state a script left: its variables, and its functions as an interface implementation.
 */
public class ScriptResult {
    private final Script script;
    private final Binding binding;

    ScriptResult(Script script, Binding binding) {
        this.script = script;
        this.binding = binding;
    }

    /**
     * The value of a script variable, null when the script did not set it.
     */
    public Object getBinding(String name) {
        return binding.hasVariable(name) ? binding.getVariable(name) : null;
    }

    /**
     * An implementation of the interface whose methods call the script's functions of the same
     * name.
     */
    public <T> T getInterface(Class<T> clazz) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            return script.invokeMethod(method.getName(), args == null ? new Object[0] : args);
        };
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, handler));
    }
}
