package com.sydeto.scripting.api;

import com.sydeto.service.core.exception.ApiException;

import javax.script.ScriptException;

/**
 * A script failed. The cause is a ScriptException whose cause is what the script threw.
 */
public class ScriptApiException extends ApiException {

    private static final long serialVersionUID = -2520815587553599186L;

    public ScriptApiException(String scriptName, Exception scriptFailure) {
        super("Script " + scriptName + " failed: " + scriptFailure, new ScriptException(scriptFailure));
    }
}
