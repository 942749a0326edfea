/*
 * Builds the client view of a tool definition; conversion runs one way only, and toServer always
 * throws. Captions and descriptions are translated through the report resource bundle, using this
 * class's class loader and the Locale passed as config. Each output engine's export types are
 * packed into one int per engine.
 */
package com.sydeto.dbmaster.gwt.module.tools.convertor;

import com.sydeto.dbmaster.gwt.activity4gwt.util.EnumUtil;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolConfig;
import com.sydeto.dbmaster.gwt.module.tools.handler.SearchParameterConvertor;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.EntityConvertor;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.impl.presenter.jasper.ReportResourceBundle;
import com.sydeto.tools.model.OutputEngine;
import com.sydeto.tools.model.ToolConfig;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ToolConfigConvertor implements EntityConvertor<UIToolConfig, ToolConfig, Object>{
    
    public static final ToolConfigConvertor INSTANCE = new ToolConfigConvertor();
    
    private ToolConfigConvertor() {
    };    
    
    @Override
    public UIToolConfig toClient(UIToolConfig client, ToolConfig server, Object config) {
        // config must be a Locale; any other type throws ClassCastException here.
        Locale locale = (Locale)config;
        ClassLoader cl = ToolConfigConvertor.class.getClassLoader();
        
        client.setToolId(server.getId());
        client.setParentToolId(server.getParentId());
        client.setToolCaption(ReportResourceBundle.translateString(cl, locale, server.getTitle()));
        client.setToolDescription(ReportResourceBundle.translateString(cl, locale, server.getDescription()));
        client.setHelp(server.getHelpDescription());
        client.setVisible(server.isVisible());
        // Passes null for saved values; ToolAdhocConvertor calls this same method again with its
        // decoded parameters.
        SearchParameterConvertor.toClient(server,locale,client,null);
        
        client.setExportType(toClientExportTypeList(server.getOutput()));
        
        // The version is read only when a bundle is present, so tools without one leave the
        // client's version unset.
        if (server.getBundle()!=null){
            client.setVersion(server.getVersion().toString());
        }
       
        return client; 
    }

    @Override
    public ToolConfig toServer(UIToolConfig client, ToolConfig server, Object config) {
        throw new UnsupportedOperationException();
    }   

    public static int toClientExportType(OutputEngine e) {
        // Starts at 0 and folds in each of the engine's export types through EnumUtil.setBit,
        // after enumCast maps it to the client enum; an engine with no export types gives 0.
        int result = 0;
        
        for (ExportType et: (Set<ExportType>) (Set) e.getExportType()){
            result = EnumUtil.setBit(true,AbstractListEntityConvertor.enumCast(UIToolConfig.ExportType.class,et),result);
        }
        return result;
    }
    
    public static int[] toClientExportTypeList(List<OutputEngine> list) {
        // One entry per engine in list order, so index i belongs to the i-th engine.
        int[] result = new int[list.size()];
        int index =0; 
        for (OutputEngine e:list){
            result[index++] = toClientExportType(e);
        }
        return result;
    }
    
    
}
