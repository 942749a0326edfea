/*
 * Lists the tools configured for the current project's type as a page for the client, converted
 * with the caller's locale. With a "name" key it looks up that one tool instead.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolConfig;
import com.sydeto.dbmaster.gwt.module.tools.convertor.ToolConfigConvertor;
import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ToolListBackendHandler extends BackendHandler<UIToolConfig> {

    /**
     * With a name, returns at most one tool. Visibility is not checked on that path, and total is
     * 0 or 1. Otherwise it counts every visible tool for the project type as the total but keeps
     * only one page of them.
     */
    public ExPagingLoadResult<UIToolConfig> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        Locale locale= Security.instance().getLocale();
        ToolService service = InjectorUtil.getInstance(ToolService.class);
        
        String type = InjectorUtil.getInstance(ISecurityContext.class).getCurrentProject().getType();
        String name = config.get("name");
        List<ToolConfig> tools = service.getToolList();
        int total = 0;
        
        // Capacity is 1 for a name lookup, since the loop stops at the first match, and the page
        // size otherwise.
        ArrayList<UIToolConfig> result = new ArrayList<UIToolConfig>(name!=null?1:limit);
        if (name!=null) {
            for (ToolConfig tool: tools) {
                if (tool.hasProjectType(type)) {
                    // The id match ignores case, so "Backup" and "backup" find the same tool.
                    if (tool.getId().equalsIgnoreCase(name)) {
                        UIToolConfig uiCfg = new UIToolConfig();
                        ToolConfigConvertor.INSTANCE.toClient(uiCfg, tool, locale);
                        result.add(uiCfg);
                        break;
                    }
                }
            }
            total = result.size();
        } else {
            for (ToolConfig tool: tools) {
                if (tool.hasProjectType(type)) {
                    if (tool.isVisible()) {
                        UIToolConfig uiCfg = new UIToolConfig();
                        ToolConfigConvertor.INSTANCE.toClient(uiCfg, tool, locale);
                        // total is the 1-based position of this visible tool. With offset 10 and
                        // limit 5, the tools at positions 11 to 15 are kept, while later ones
                        // still raise total.
                        total++;
                        if (total>offset && result.size()<limit) {
                            result.add(uiCfg);
                        } 
                    }
                }
            }
        }
        return new ExPagingLoadResult<UIToolConfig>(result, offset, total);
    }

}
