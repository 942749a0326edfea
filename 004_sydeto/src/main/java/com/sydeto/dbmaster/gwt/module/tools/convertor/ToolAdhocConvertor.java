/*
 * Converts saved ad hoc reports between the server model and the client model. toClient fills the
 * client from the base tool that the injected ToolService finds. It then overlays the ad hoc
 * report's own id, name and description, and finally applies the saved parameter string to the
 * tool's search parameters. toServer copies the client's id, caption and description, plus a
 * parameter string the caller has already encoded, back onto the server object it is given.
 */
package com.sydeto.dbmaster.gwt.module.tools.convertor;

import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolAdhocConfig;
import com.sydeto.dbmaster.gwt.module.tools.handler.SearchParameterConvertor;
import com.sydeto.dbmaster.gwt.module.tools.model.PrimitiveMapDecoder;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.model.AdhocReportConfig;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.util.InjectorUtil;

import java.util.Locale;
import java.util.Map;

public class ToolAdhocConvertor extends AbstractListEntityConvertor<UIToolAdhocConfig, AdhocReportConfig, Object> {

    /**
     * Shared stateless instance; the private constructor stops other classes from creating more.
     */
    public static final ToolAdhocConvertor INSTANCE = new ToolAdhocConvertor();

    private ToolAdhocConvertor() {
    };

    @Override
    public UIToolAdhocConfig toClient(UIToolAdhocConfig client, AdhocReportConfig server, Object config) {
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);
        // Captions are translated for the server JVM's default locale, not for the caller's
        // locale.
        Locale locale = Locale.getDefault();

        ToolService service = InjectorUtil.getInjector().getInstance(ToolService.class);
        ToolConfig toolConfig = service.findToolConfig(server.getBaseReportId());
        if (toolConfig==null) {
            // base tool is missing: keep the adhoc names and mark it invalid
            toClientNames(client,server,true);
            return client;
        }
        ToolConfigConvertor.INSTANCE.toClient(client,toolConfig, locale);
        // Runs after the tool fields are set, so the ad hoc id, name and description replace the
        // ones copied from the base tool.
        toClientNames(client,server,false);
        // An absent or empty parameter string becomes null, which is passed on in place of saved
        // values.
        Map<String,Object> paramsMap = (server.getParameters()!=null && !server.getParameters().isEmpty()) ? 
                PrimitiveMapDecoder.decode(server.getParameters()) : null;
        SearchParameterConvertor.toClient(toolConfig,locale,client,paramsMap);
        return client;
    }
    
    private void toClientNames(UIToolAdhocConfig client, AdhocReportConfig server, boolean baseToolIvalid) {
        client.setToolId(server.getBaseReportId());
        client.setToolCaption(server.getReportName());
        client.setToolDescription(server.getReportDescription());
        client.setBaseToolInvalid(baseToolIvalid);
    }
    
    public AdhocReportConfig toServer(UIToolAdhocConfig client, String parameters, AdhocReportConfig server) {
        server.setBaseReportId(client.getToolId());
        server.setReportName(client.getReportCaption());
        server.setReportDescription(client.getToolDescription());
        server.setParameters(parameters);
        
        return server;    
    }

    
    @Override
    protected UIToolAdhocConfig factoryClient(AdhocReportConfig server) {
        return new UIToolAdhocConfig();
    }
}
