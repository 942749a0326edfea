/*
 * Reads a tools.xml entry from an OSGi bundle with XStream, checks each legacy tool entry, and
 * converts the tools that pass into ToolConfig objects with Parameter and OutputEngine lists.
 * Loading runs once, from the constructor: reload calls loadData, drops invalid tools while
 * building an id-to-parent map, checks parent references, then converts. Problems are recorded as
 * ToolWarning entries in one lazily created list that every add method shares. Load-time entries
 * are flagged as not runtime, so clearRuntimeWarnings removes only the runtime warnings added
 * later.
 */
package com.sydeto.tools.model.legacy;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.impl.presenter.DirectHtmlDataPresenter;
import com.sydeto.tools.impl.presenter.JasperDataPresenter;
import com.sydeto.tools.impl.provider.ScriptDataProvider;
import com.sydeto.tools.impl.provider.ScriptJasperDataProvider;
import com.sydeto.tools.model.OutputEngine;
import com.sydeto.tools.model.Parameter;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolWarning;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.enums.EnumSingleValueConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LegacyToolConfigBundleLoader {
    private final static Logger logger = LoggerFactory.getLogger(LegacyToolConfigBundleLoader.class);
    /**
     * One XStream instance, configured once, is shared by every loader; it is used only in
     * loadData.
     */
    private final static XStream xstream = createXStream();
    
    private final Bundle bundle;
    
    /**
     * Set once by the constructor and returned as is by getToolConfigList.
     */
    private List<ToolConfig> toolBundle;
    /**
     * Stays null until the first warning or error, which keeps loaders that have no problems from
     * allocating a list; getWarnings turns null into an empty list.
     */
    private List<ToolWarning> warnings;
    
    public LegacyToolConfigBundleLoader(Bundle bundle) {
        this.bundle = bundle;
        // Parsing and validation happen here, so warnings exist as soon as construction ends; an
        // IllegalArgumentException from validateParent propagates out of the constructor.
        this.toolBundle = reload();
    }

    private void addWarning(String tool, String message) {
        if (warnings == null) {
            warnings = new ArrayList<>(3);
        }
        // The runtime flag is false, so clearRuntimeWarnings keeps this entry.
        warnings.add(new ToolWarning(ToolWarning.Type.WARN, tool, message, false));
    }
    
    private void addError(String tool, String message) {
        if (warnings == null) {
            warnings = new ArrayList<>(3);
        }
        warnings.add(new ToolWarning(ToolWarning.Type.ERROR, tool , message, false));
    }
    
    public void addRuntimeWarning(String tool, String message) {
        if (warnings == null) {
            warnings = new ArrayList<>(3);
        }
        // The runtime flag is true, so the next clearRuntimeWarnings call removes this entry.
        warnings.add(new ToolWarning(ToolWarning.Type.WARN, tool, message, true));
    }

    public final void clearRuntimeWarnings() {
        if (warnings != null) {
            int j = 0;
            // Compacts in place while keeping order, e.g. [A load, B runtime, C load]: A stays at
            // 0, B is skipped, C moves to 1, j ends at 2 and the tail from 2 is cleared, leaving
            // [A, C].
            for (int i = 0; i < warnings.size(); i++) {
                if (!warnings.get(i).isRuntime()) {
                    warnings.set(j++, warnings.get(i));
                }
            }
            warnings.subList(j, warnings.size()).clear();
        }
    }
    
    public List<ToolWarning> getWarnings() {
        if (warnings == null) {
            return Collections.emptyList();
        } else {
            // This is a read-only view rather than a copy, so callers see warnings added after the
            // call.
            return Collections.unmodifiableList(warnings);
        }
    }
    
    private LegacyToolConfigBundle loadData() {
        ClassLoader classLoader = LegacyToolConfigBundleLoader.class.getClassLoader();
        ClassLoader storedCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        InputStream is = null;
        try {
            URL resource = bundle.getEntry("/tools.xml");
            // A bundle without tools.xml yields an empty tool list and no warning.
            if (resource==null){
                return emptySettings();
            }
            is = resource.openStream();
            // The ClassCastException in the catch covers an XML root that is some other allowed
            // type instead of the bundle class.
            Object reportSettings = xstream.fromXML(is);
            return (LegacyToolConfigBundle) reportSettings;
        } catch (IOException | XStreamException | ClassCastException e) {
            logger.warn("{}/{}: tools.xml file contains errors. Please correct",
                            bundle.getSymbolicName(), bundle.getBundleId(), e);
            // A null tool id marks the warning as belonging to the whole file rather than to one
            // tool.
            addWarning(null, "tools.xml file contains errors: "+e.getMessage());
            return emptySettings();
        } finally{
            IOUtils.closeQuietly(is);
            Thread.currentThread().setContextClassLoader(storedCL);
        }
    }

    private LegacyToolConfigBundle emptySettings() {
        LegacyToolConfigBundle reportSettings = new LegacyToolConfigBundle();
        reportSettings.setTools(Collections.<LegacyToolConfig>emptyList());
        return reportSettings;
    }

    private static XStream createXStream() {
        XStream xstream = new XStream();
        // XStream refuses to instantiate classes outside this list when reading the XML.
        xstream.allowTypes(new Class[] {LegacyToolConfigBundle.class, LegacyToolConfig.class, LegacyParameter.class,
                LegacyOutputEngine.class});

        xstream.alias("tools", LegacyToolConfigBundle.class);
        xstream.alias("tool", LegacyToolConfig.class);
        xstream.alias("parameter", LegacyParameter.class);
        xstream.alias("output", LegacyOutputEngine.class);

        xstream.useAttributeFor(LegacyToolConfig.class, "id");
        // In tools.xml the parentId field is read from the attribute named parent-tool.
        xstream.aliasAttribute(LegacyToolConfig.class, "parentId", "parent-tool");
        xstream.useAttributeFor(LegacyToolConfig.class, "title");
        xstream.useAttributeFor(LegacyToolConfig.class, "visible");
        xstream.useAttributeFor(LegacyToolConfig.class, "projectTypes");
       
        xstream.useAttributeFor(LegacyOutputEngine.class, "type");

        xstream.addImplicitCollection(LegacyToolConfig.class, "outputEngines");
        xstream.addImplicitCollection(LegacyToolConfigBundle.class, "tools");
        
        xstream.useAttributeFor(LegacyParameter.class, "name");
        xstream.useAttributeFor(LegacyParameter.class, "suggestion");
        xstream.useAttributeFor(LegacyParameter.class, "title");
        xstream.useAttributeFor(LegacyParameter.class, "type");
        xstream.useAttributeFor(LegacyParameter.class, "visible");
        
        xstream.useAttributeFor(LegacyParameter.class, "multiple");
        xstream.useAttributeFor(LegacyParameter.class, "required");
        xstream.useAttributeFor(LegacyParameter.class, "defaultValue");
        xstream.useAttributeFor(LegacyParameter.class, "disableSuggestionCache");
        
        xstream.useAttributeFor(LegacyParameter.class, "width");
        xstream.useAttributeFor(LegacyParameter.class, "height");

        xstream.useAttributeFor(LegacyOutputEngine.class, "script");
        xstream.useAttributeFor(LegacyOutputEngine.class, "layout");
        
        Class<CustomFieldConfig.Type> type = CustomFieldConfig.Type.class;
        // The lower-case converter applies only to the type field of LegacyParameter.
        xstream.registerLocalConverter((Class<?>) LegacyParameter.class, "type",
                new EnumConverter(type));

        return xstream;
    }

    // enum values are written in lower case in tools.xml
    private static final class EnumConverter extends EnumSingleValueConverter {
        private EnumConverter(Class<? extends Enum<?>> type) {
            super(type);
        }

        @Override
        public Object fromString(String str) {
            // Locale.ROOT keeps the upper-casing independent of the default locale, so for example
            // "string" always becomes "STRING".
            return super.fromString(str.toUpperCase(Locale.ROOT));
        }

        @Override
        public String toString(Object obj) {
            return super.toString(obj).toLowerCase();
        }
    }
    
    private List<ToolConfig> reload() {
        LegacyToolConfigBundle toolBundleXml = loadData();
        
        Map<String,String> parent = new HashMap<>();
        boolean hasParent = false;
        // An explicit iterator lets invalid tools be removed from the parsed list, so the
        // conversion loop below sees only tools that passed every check.
        Iterator<LegacyToolConfig> it = toolBundleXml.getTools().iterator();
        
        toolLoop: while (it.hasNext()) {
            LegacyToolConfig reportConfig = it.next();
            if (reportConfig.getOutput() == null) {
                logger.error("{}/{}: No output tag exists in tool {}", bundle.getSymbolicName(), bundle.getBundleId(), reportConfig.getId());
                // A tool without output engines is dropped with an error, because its export types
                // could not be checked.
                addError(reportConfig.getId(), "No output tag exists");
                it.remove();
                continue;
            }
            if (reportConfig.getParameters() == null) {
                reportConfig.setParameters(Collections.<LegacyParameter>emptyList());
            }
            for (LegacyParameter p : reportConfig.getParameters()) {
                // A suggestion is allowed only on STRING parameters; one offending parameter drops
                // the whole tool through the labelled continue.
                if (p.suggestion!=null && p.type!=CustomFieldConfig.Type.STRING) {
                    logger.error("{}/{}: Unsupported parameter type {} with suggestion in {}", bundle.getSymbolicName(), bundle.getBundleId(), p.type, reportConfig.getId());
                    addError(reportConfig.getId(), "Unsupported parameter type "+p.type+" with suggestion");
                    it.remove();
                    continue toolLoop;
                }
            }
            
            // Export types are unioned across all output engines, so HTML may come from any one of
            // them.
            Set<ExportType> types = EnumSet.noneOf(ExportType.class);
            for (LegacyOutputEngine e : reportConfig.getOutput()) {
                types.addAll(e.getExportType());
            }

            if (!types.contains(ExportType.HTML)){
                logger.error("{}/{}: Output tag with type html was not specified for tool {}", bundle.getSymbolicName(), bundle.getBundleId(), reportConfig.getId());
                addError(reportConfig.getId(), "Output tag with type html was not specified");
                it.remove();
                continue;
            }
            if(reportConfig.getParameters() == null) {
                reportConfig.setParameters(Collections.<LegacyParameter>emptyList());
            }
            // A missing visible attribute means the tool is visible.
            if(reportConfig.isVisible()==null) {
                reportConfig.setVisible(true);
            }
            
            String parentId = reportConfig.getParentId();
            // A tool naming itself as parent counts as a root, e.g. id a with parent-tool a is
            // stored as a with no parent.
            if (parentId==null || reportConfig.getId().equals(parentId)) {
                parentId = null;
            } else {
                hasParent = true;
            }
            
            // Root tools are entered too, with a null value, so validateParent can resolve
            // references that point at them; a repeated id overwrites the earlier entry.
            parent.put(reportConfig.getId(), parentId);
        }

        // When no tool has a real parent, no reference can be unknown or circular, so validation
        // is skipped.
        if (hasParent) {
            validateParent(parent);
        }
        
        List<ToolConfig> result = new ArrayList<ToolConfig>(toolBundleXml.getTools().size());
        for (LegacyToolConfig tool : toolBundleXml.getTools()) {
            // The raw parentId field is passed on here, not the value normalized above.
            ToolConfig newInstance = new ToolConfig(tool.id, tool.parentId, tool.title);
            newInstance.setDescription(tool.description);
            newInstance.setHelpDescription(tool.help);
            newInstance.setProjectTypes(tool.projectTypes);
            newInstance.setVisible(tool.visible);
            newInstance.setParameters(convertParameters(tool.parameters));
            newInstance.setOutput(convertOutputEngine(tool.outputEngines));
            newInstance.setBundle(bundle);
            result.add(newInstance);
        }
        return result;
    }

    // throws on circular or unknown parent references
    private void validateParent(Map<String, String> parent) {
        Map<String,String> result = new HashMap<>();
       
        Deque<String> stack = new ArrayDeque<String>();
        
        while (!parent.isEmpty()) {
            Iterator<Map.Entry<String, String>> iterator = parent.entrySet().iterator();
            Map.Entry<String, String> next = iterator.next();
            iterator.remove();
            if (next.getValue()==null) {
                result.put(next.getKey(), null);
                continue;
            }
            stack.addLast(next.getKey());
            String key  = next.getValue();
            while (true) {
                // A key already on the stack means the walk has come back to a tool in the current
                // chain.
                if (stack.contains(key)) {
                    throw new IllegalArgumentException("Circular reference found for "+stack);
                }
                // A key counts as known when it is still pending in parent or was resolved by an
                // earlier walk.
                if (result.containsKey(key) || parent.containsKey(key)) {
                    stack.add(key);
                    if (parent.containsKey(key)) {
                        // Removing the entry here stops the outer loop from walking this tool
                        // again.
                        key = parent.remove(key);
                    } else {
                        // A resolved tool maps to its chain top, or null if it is a root, so the
                        // walk jumps to the top and ends one step later.
                        key = result.get(key);
                    }
                    // The last tool pushed has no parent, so it is the top of the chain, and every
                    // other tool on the stack maps to it.
                    if (key==null) {
                        String prevKey = stack.removeLast();
                        result.put(prevKey, null);
                        while(!stack.isEmpty()) {
                            result.put(stack.removeLast(), prevKey);
                        }
                        break;
                    }
                } else {
                    // The key is neither pending nor resolved, so no tool in the bundle has that
                    // id.
                    throw new IllegalArgumentException("Unknow parent tool "+key+" for "+stack);
                }
            }
        }
    }

    private List<Parameter> convertParameters(List<LegacyParameter> src) {
        List<Parameter> list = new ArrayList<>(src.size());
        for (LegacyParameter p : src) {
            Parameter newInstance = new Parameter(p.name, p.type, p.title, p.defaultValue);
            // A missing visible attribute means the parameter is visible.
            newInstance.setVisible(p.visible==null? true : p.visible);
            newInstance.setRequired(p.required);
            newInstance.setMultiple(p.multiple);
            newInstance.setValues(p.values);
            newInstance.setWidth(p.width);
            newInstance.setHeight(p.height);
            newInstance.setSuggestion(p.suggestion);
            newInstance.setDisableSuggestionCache(p.disableSuggestionCache);
            newInstance.setSuggestionEditable(p.suggestionEditable);
            newInstance.setSuggestionForce(p.suggestionForce);
            list.add(newInstance);
        }
        return list;
    }

    private List<OutputEngine> convertOutputEngine(List<LegacyOutputEngine> src) {
        List<OutputEngine> list = new ArrayList<>(src.size());
        for (LegacyOutputEngine o : src) {
            OutputEngine newInstance = new OutputEngine();
            newInstance.setExportType(o.getExportType());
            // Without a layout, the script's output is shown as HTML directly, and only the
            // provider gets a config holding the script.
            if (o.getLayout() == null) {
                Map<String, Object> config = new HashMap<>();
                config.put("script", o.getScript());
                newInstance.setDataProvider(ScriptDataProvider.class.getName());
                newInstance.setDataProviderConfig(config);
                newInstance.setDataPresenter(DirectHtmlDataPresenter.class.getName());
            } else {
                // The jrxml check runs only when assertions are enabled; otherwise any layout
                // value takes this branch.
                assert o.getLayout().endsWith(".jrxml");
                Map<String, Object> config = new HashMap<>();
                config.put("script", o.getScript());
                // With a layout, the script feeds a Jasper provider and the layout path goes to a
                // separate presenter config.
                newInstance.setDataProvider(ScriptJasperDataProvider.class.getName());
                newInstance.setDataProviderConfig(config);
                
                config = new HashMap<>();
                config.put("layout", o.getLayout());
                newInstance.setDataPresenter(JasperDataPresenter.class.getName());
                newInstance.setDataPresenterConfig(config);
            }
            
            list.add(newInstance);
        }
        return list;
    }

    public List<ToolConfig> getToolConfigList() {
        // This returns the list built by reload, not a copy.
        return toolBundle;
    }

    public boolean isToolBundle() {
        // True when at least one tool survived validation; a missing or unreadable tools.xml gives
        // false.
        return !toolBundle.isEmpty();
    }
    
    public Bundle getBundle() {
        return bundle;
    }
}
