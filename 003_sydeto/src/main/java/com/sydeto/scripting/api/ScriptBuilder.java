package com.sydeto.scripting.api;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

/**
 * A Groovy script ready to run: set its variables, then eval.
 */
public class ScriptBuilder {
    private final ClassLoader classLoader;
    private final String name;
    private final String text;
    private final Binding binding = new Binding();

    public ScriptBuilder(ClassLoader classLoader, String name, String text) {
        this.classLoader = classLoader;
        this.name = name;
        this.text = text;
    }

    public ScriptBuilder setBinding(String name, Object value) {
        binding.setVariable(name, value);
        return this;
    }

    public ScriptBuilder setBindingMap(Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            binding.setVariable(e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * Where the script's print and println go.
     */
    public ScriptBuilder setWriter(Writer writer) {
        return setBinding("out", writer instanceof PrintWriter ? writer : new PrintWriter(writer, true));
    }

    /**
     * Offered to the script as the variable err.
     */
    public ScriptBuilder setErrorWriter(Writer writer) {
        return setBinding("err", writer instanceof PrintWriter ? writer : new PrintWriter(writer, true));
    }

    /**
     * Runs the script; whatever it throws is wrapped in ScriptApiException.
     */
    public ScriptResult eval() {
        try {
            // a class name made of the script name, e.g. core_1_0_0_hsql_groovy
            Script script = new GroovyShell(classLoader, binding).parse(text, name.replaceAll("\\W", "_"));
            script.run();
            return new ScriptResult(script, binding);
        } catch (Exception e) {
            throw new ScriptApiException(name, e);
        }
    }
}
