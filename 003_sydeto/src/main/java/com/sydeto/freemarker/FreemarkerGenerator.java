package com.sydeto.freemarker;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper generator for create text from template (freemarker).
 */
public class FreemarkerGenerator {

    /**
     * Created lazily without synchronization. The instance holds no state besides its logger.
     */
    private static FreemarkerGenerator instance;
    private final Logger logger = LoggerFactory.getLogger(FreemarkerGenerator.class);

    private FreemarkerGenerator() {

    }

    public static FreemarkerGenerator instance() {
        if (instance == null) {
            instance = new FreemarkerGenerator();
        }
        return instance;
    }

    /**
     * Generate text from template. Template file place under package of base class with templateFromBaseClass path name.
     *
     * @param model              map which store result dataset - use by Freemarker template.
     * @param baseClazz          base class whose package obtain template. It is need for find template in class path.
     * @param templateFromBaseClass
     *                           name of template.
     * @return text result.
     * @throws RuntimeException
     *          if template not found, syntax error or something else
     */
    public String execute(Map<String, Object> model, Class<?> baseClazz, String templateFromBaseClass) {

        // A new Configuration on every call, so the template is loaded and parsed on every call.
        final Configuration cfg = new Configuration();

        // The empty prefix resolves template names relative to the package of baseClazz.
        cfg.setClassForTemplateLoading(baseClazz, "");
        try {
            Template tpl = cfg.getTemplate(templateFromBaseClass);

            // Mutates the caller's map by adding or replacing the "statics" key, which exposes
            // static members of classes to the template.
            model.put("statics", BeansWrapper.getDefaultInstance().getStaticModels());
            // The 5 KB figure is only the initial buffer size, and output may grow beyond it.
            final StringWriter output = new StringWriter(5 * 1024);
            tpl.process(model, output);
            output.close();
            return output.toString();
        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException(e);
        }

    }
}
