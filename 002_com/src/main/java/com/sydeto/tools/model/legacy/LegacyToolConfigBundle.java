/*
 * Holds the list of legacy tool configurations, which is read and replaced as a whole.
 */
package com.sydeto.tools.model.legacy;

import java.util.List;

public class LegacyToolConfigBundle {
    List<LegacyToolConfig> tools;

    public List<LegacyToolConfig> getTools() {
        return tools;
    }

    public void setTools(List<LegacyToolConfig> tools) {
        this.tools = tools;
    }
    
}
