/*
 * Converts a tool's parameter definitions into client-side SearchParameter descriptors and stores
 * them on a UIToolConfig. For each parameter it translates the label and any string defaults
 * through a class loader and locale, copies typed defaults, list values and suggestion and size
 * flags, and applies a value from paramsMap when one is given. Visible and hidden parameters go
 * into separate arrays. Labels of parameters whose supplied value was rejected are collected into
 * one comma-separated string.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolConfig;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.search.client.model.SearchParameter;
import com.sydeto.tools.impl.presenter.jasper.ReportResourceBundle;
import com.sydeto.tools.model.Parameter;
import com.sydeto.tools.model.ToolConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchParameterConvertor {

    public static void toClient(ToolConfig tool,Locale locale, UIToolConfig config, Map<String,Object> paramsMap) {
        List<SearchParameter> parameters = new ArrayList<>();
        List<SearchParameter> hiddenParameters = new ArrayList<>();
        StringBuilder invalidParameters = new StringBuilder();
        ClassLoader cl;
        // Tools without a bundle use this class's own loader to look up translations; bundled
        // tools use their own loader, so their resources are found.
        if (tool.getBundle() == null) {
            cl = SearchParameterConvertor.class.getClassLoader();
        } else {
            cl = tool.getToolClassLoader();
        }
        // The double cast turns the raw parameter list into List<Parameter> without a type check.
        for (Parameter src : (List<Parameter>) (List) tool.getParameters()) {
            SearchParameter tgt = new SearchParameter();
            tgt.setFieldId(src.getName());
            tgt.setFieldLabel(ReportResourceBundle.translateString(cl,locale,src.getTitle()));
            tgt.setType(AbstractListEntityConvertor.enumCast(UICustomFieldConfig.UICustomType.class, src.getType()));
            if (src.isMultiple()) {
                Object[] multiValues = src.getDefaultValues();
                // Only these four array types are recognised. A null default or one of any other
                // type leaves the multi-value fields unset, and only String entries are
                // translated.
                if (multiValues instanceof String[]){
                    tgt.setMultiStrings(ReportResourceBundle.translateStringArray(cl, locale, (String[])multiValues) );
                } else if (multiValues instanceof Long[]) {
                    tgt.setMultiIntegers((Long[])multiValues);
                } else if (multiValues instanceof Double[]) {
                    tgt.setMultiFloats((Double[])multiValues);
                } else if (multiValues instanceof Date[]) {
                    tgt.setMultiDates((Date[])multiValues);
                }
            } else {
                // Same rule for a single default: String, Long, Double, Boolean or Date are
                // copied, and anything else, including null, is ignored.
                Object defaultValue = src.getDefaultValue();
                if (defaultValue instanceof String){
                    tgt.setDefaultString(ReportResourceBundle.translateString(cl, locale, (String)defaultValue) );
                }else if (defaultValue instanceof Long){
                    tgt.setDefaultInteger((Long) defaultValue);
                } else if (defaultValue instanceof Double){
                    tgt.setDefaultFraction((Double) defaultValue);
                } else if (defaultValue instanceof Boolean) {
                    tgt.setDefaultBoolean((Boolean) defaultValue);
                } else if (defaultValue instanceof Date) {
                    tgt.setDefaultDate((Date) defaultValue);
                }
            }
            
            // List values are handled whatever isMultiple says, and again only String entries are
            // translated.
            Object[] listValues = src.getListValues();
            if (listValues instanceof String[]) {
                 tgt.setDefaultStrings(ReportResourceBundle.translateStringArray(cl, locale, (String[])listValues) );
            } else if (listValues instanceof Long[]) {
                 tgt.setDefaultIntegers( (Long[])listValues);
            } else if (listValues instanceof Double[]) {
                 tgt.setDefaultFloats((Double[])listValues);
            } else if (listValues instanceof Date[]) {
                 tgt.setDefaultDates((Date[])listValues);
            }
            tgt.setSuggestion(src.getSuggestion());
            tgt.setDisableSuggestionCache(src.isDisableSuggestionCache());
            tgt.setSuggestionEditable(src.isSuggestionEditable());
            tgt.setSuggestionForce(src.isSuggestionForce());
            tgt.setRequired(src.isRequired());
            tgt.setMultiple(src.isMultiple());
            tgt.setWidth(src.getWidth());
            tgt.setHeight(src.getHeight());
            // A null map or a missing key leaves the value unset. A present key whose value the
            // descriptor rejects is recorded by its translated label, not by its name.
            if (paramsMap!=null && paramsMap.containsKey(src.getName())){
                Object value = paramsMap.get(src.getName());
                if (tgt.isAcceptableValue(value)) {
                    tgt.setValue(value);
                } else {
                    // Each label is prefixed with a comma and the first one is stripped below; for
                    // example, labels A and B build ",A,B", which becomes "A,B".
                    invalidParameters.append(',');
                    invalidParameters.append(tgt.getFieldLabel());
                }
            }
            if (src.isVisible()){
                parameters.add(tgt);
            } else {
                hiddenParameters.add(tgt);
            }
        }
        config.setParameters(parameters.toArray(new SearchParameter[parameters.size()]));
        config.setHiddenParameters(hiddenParameters.toArray(new SearchParameter[hiddenParameters.size()]));
        // Null rather than an empty string when no supplied value was rejected.
        config.setInvalidParameters(invalidParameters.length()>0?invalidParameters.substring(1):null);
    }
}
