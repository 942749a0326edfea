/*
 * Tests PropertyService on a config.ini that is written fresh into a temporary folder before each
 * test. The tests cover reading values, defaults and prefixed groups, and saving changes while
 * keeping comments, blank lines and order. They also check that a failed save is reported, and
 * that no save is tried when the value is unchanged.
 */
package com.sydeto.cfg.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * config.ini as PropertyService reads and writes it.
 */
public class PropertyServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File ini;

    @Before
    public void writeIni() throws Exception {
        ini = tmp.newFile("config.ini");
        // The file is written as ISO-8859-1 with both comment markers # and !, a blank line and
        // spaces around one '=', so the save test can check that these survive.
        FileUtils.writeStringToFile(ini, "# repository\n"
                + "connection.engine=hsql\n"
                + "connection.url = jdbc:hsqldb:hsql://localhost:9001/db\n"
                + "\n"
                + "! mail\n"
                + "mail.smtp.sender=a@b.c\n"
                + "mail.host=smtp.example.org\n", StandardCharsets.ISO_8859_1);
    }

    private String text() throws Exception {
        return FileUtils.readFileToString(ini, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readsValuesAndPrefixes() {
        PropertyService config = new PropertyService(ini.getPath());
        assertEquals("jdbc:hsqldb:hsql://localhost:9001/db", config.getProperty("connection.url"));
        assertEquals("20", config.getProperty("connection.pool.size", "20"));
        // true strips the prefix from the keys, so "mail.host" becomes "host"; false keeps the
        // full keys.
        assertEquals(Map.of("smtp.sender", "a@b.c", "host", "smtp.example.org"), config.getProperties("mail.", true));
        assertEquals(Map.of("connection.engine", "hsql", "connection.url", "jdbc:hsqldb:hsql://localhost:9001/db"),
                config.getProperties("connection.", false));
        // Without a default, reading a missing key must throw IllegalArgumentException.
        try {
            config.getProperty("connection.user");
            fail("missing property read");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void savesChangesKeepingCommentsAndOrder() throws Exception {
        PropertyService config = new PropertyService(ini.getPath());
        config.setProperty("mail.host", "mail.example.org");
        // The value holds non-ASCII letters and the characters =, : and \, all of which the save
        // must escape.
        config.setProperty("welcome.text", "Grüße = hello: \\ x");
        // null removes the key, so its line disappears from the file.
        config.setProperty("connection.engine", null);

        assertEquals("# repository\n"
                + "connection.url = jdbc:hsqldb:hsql://localhost:9001/db\n"
                + "\n"
                + "! mail\n"
                + "mail.smtp.sender=a@b.c\n"
                + "mail.host=mail.example.org\n"
                + "welcome.text=Gr\\u00FC\\u00DFe \\= hello\\: \\\\ x\n", text());

        PropertyService reread = new PropertyService(ini.getPath());
        // Reading the file back undoes the escaping.
        assertEquals("Grüße = hello: \\ x", reread.getProperty("welcome.text"));
        assertEquals("mail.example.org", reread.getProperty("mail.host"));
        assertNull(reread.getProperty("connection.engine", null));
    }

    @Test
    public void savesOnlyWhenAValueChanges() throws Exception {
        PropertyService config = new PropertyService(ini.getPath());
        // a directory in place of the file makes every save fail
        ini.delete();
        ini.mkdir();
        // Setting the value already stored tries no save, so no error is raised yet.
        config.setProperty("connection.engine", "hsql");
        try {
            config.setProperty("connection.engine", "sqlserver");
            fail("failed save not reported");
        } catch (RuntimeException expected) {
        }
    }
}
