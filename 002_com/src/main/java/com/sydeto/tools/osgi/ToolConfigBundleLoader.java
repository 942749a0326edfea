/*
 * Wraps a LegacyToolConfigBundleLoader for one bundle and forwards every call to it unchanged, so
 * the bootstrapper reads tool configs, tool-bundle detection and warnings, and clears and adds
 * runtime warnings during each rebuild, through this one type.
 */
package com.sydeto.tools.osgi;

import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolWarning;
import com.sydeto.tools.model.legacy.LegacyToolConfigBundleLoader;

import java.util.List;

import org.osgi.framework.Bundle;

final class ToolConfigBundleLoader {
    private final LegacyToolConfigBundleLoader loader;

    public ToolConfigBundleLoader(Bundle bundle) {
        loader = new LegacyToolConfigBundleLoader(bundle);
    }

    public List<ToolConfig> getToolConfigList() {
        return loader.getToolConfigList();
    }

    public boolean isToolBundle() {
        return loader.isToolBundle();
    }

    public List<ToolWarning> getWarnings() {
        return loader.getWarnings();
    }

    public void clearRuntimeWarnings() {
        loader.clearRuntimeWarnings();
    }

    public void addRuntimeWarning(String tool, String message) {
        loader.addRuntimeWarning(tool, message);
    }

    Bundle getBundle() {
        return loader.getBundle();
    }
}
