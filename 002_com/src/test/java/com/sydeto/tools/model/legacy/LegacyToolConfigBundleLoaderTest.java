/*
 * Feeds LegacyToolConfigBundleLoader an OSGi Bundle proxy that serves a tools.xml test resource,
 * then checks the ToolConfig it builds. The checks cover id, visibility, project types, parameter
 * flags and typed defaults, and the data presenter chosen for each export type. A tool the loader
 * rejects is left out of the list and reported as a warning, and a bundle without tools.xml is not
 * a tool bundle.
 */
package com.sydeto.tools.model.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.impl.presenter.DirectHtmlDataPresenter;
import com.sydeto.tools.impl.presenter.JasperDataPresenter;
import com.sydeto.tools.model.Parameter;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolWarning;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class LegacyToolConfigBundleLoaderTest {

    /**
     * Answers only two methods: getEntry gives the URL for "/tools.xml" and null for any other
     * path, and getBundleId gives 7. Every other Bundle method returns null.
     */
    private static Bundle bundle(final URL toolsXml) {
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getEntry":
                        return "/tools.xml".equals(args[0]) ? toolsXml : null;
                    case "getBundleId":
                        return 7L;
                    default:
                        return null;
                    }
                });
    }

    @Test
    public void toolsXmlGivesToolsWithTypedParametersAndEngines() {
        LegacyToolConfigBundleLoader loader = new LegacyToolConfigBundleLoader(
                bundle(getClass().getResource("tools.xml")));

        List<ToolConfig> tools = loader.getToolConfigList();
        assertEquals(1, tools.size());
        ToolConfig tool = tools.get(0);
        assertEquals("disk-report", tool.getId());
        assertTrue(tool.isVisible());
        assertTrue(tool.hasProjectType("Inventory"));
        assertFalse(tool.hasProjectType("model"));

        Parameter server = tool.getParameters().get(0);
        assertTrue(server.isRequired());
        assertEquals("servers", server.getSuggestion());
        // The default of the second parameter comes back already converted to a Long, not kept as
        // text.
        assertEquals(7L, tool.getParameters().get(1).getDefaultValue());

        // The presenter is chosen per export type: DirectHtmlDataPresenter for HTML and
        // JasperDataPresenter for PDF. The XLSX engine also carries its presenter config, here the
        // layout file name.
        assertEquals(DirectHtmlDataPresenter.class.getName(), tool.getEngine(ExportType.HTML).getDataPresenter());
        assertEquals(JasperDataPresenter.class.getName(), tool.getEngine(ExportType.PDF).getDataPresenter());
        assertEquals("disk.jrxml", tool.getEngine(ExportType.XSLX).getDataPresenterConfig().get("layout"));

        // the tool without an html output is dropped with an error
        List<ToolWarning> warnings = loader.getWarnings();
        assertEquals(1, warnings.size());
        assertEquals("no-html", warnings.get(0).getTool());
        assertEquals(ToolWarning.Type.ERROR, warnings.get(0).getType());
    }

    @Test
    public void bundleWithoutToolsXmlIsNoToolBundle() {
        // With getEntry returning null for every path, the loader finds no tools.xml.
        assertFalse(new LegacyToolConfigBundleLoader(bundle(null)).isToolBundle());
    }
}
