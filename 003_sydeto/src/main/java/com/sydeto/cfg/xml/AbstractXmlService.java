/*
 * Reads and writes one object graph as XML in the config file with XStream, leaving subclasses to
 * set up the mapping in configureXStream. Each load or save builds a fresh XStream and passes it
 * through that hook, so reading and writing use the same mapping.
 */
package com.sydeto.cfg.xml;

import com.sydeto.cfg.AbstractConfigService;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
*  This class contain xstream operations
*/
public abstract class AbstractXmlService extends AbstractConfigService  {
    protected AbstractXmlService(File config){
        super(config);
    }

    protected Object loadData() throws IOException {
        // XStream's default permissions allow only standard types, so configureXStream allows the
        // mapped ones.
        XStream xstream = new XStream();
        configureXStream(xstream);

        ClassLoader classLoader = AbstractXmlService.class.getClassLoader();
        // Parsing runs with this class's loader as the thread context loader. The caller's loader
        // is kept here and put back in finally, even when reading fails.
        ClassLoader storedCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            try (FileInputStream fileInputStream = new FileInputStream(configFile)) {
                Object data = xstream.fromXML(fileInputStream);
                return data;
            }
        } finally {
            Thread.currentThread().setContextClassLoader(storedCL);
        }
    }

    protected abstract void configureXStream(XStream xstream);

    protected void saveData(Object data) throws IOException {
        XStream xstream = new XStream();
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(AnyTypePermission.ANY);
        configureXStream(xstream);
        // Opening the stream truncates the file first, so a failure inside toXML can leave it
        // partly written.
        try (FileOutputStream fileOutputStream = new FileOutputStream(configFile)) {
            xstream.toXML(data, fileOutputStream);
        }
    }
}
