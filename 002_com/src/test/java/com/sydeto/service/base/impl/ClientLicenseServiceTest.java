/*
 * Points the data-directory property at a fresh temporary folder, then constructs the service. A
 * license file is optionally written into that folder first. The After method restores the
 * property's previous value, or removes it, so other tests see the original setting.
 */
package com.sydeto.service.base.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydeto.util.DataDirHelper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Without a valid licence the edition allows 2 users and 2 connections.
 */
public class ClientLicenseServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the test instance is created, before service() changes the property.
     */
    private final String dataDir = System.getProperty(DataDirHelper.DATA_DIR);

    @After
    public void restore() {
        if (dataDir == null) {
            System.clearProperty(DataDirHelper.DATA_DIR);
        } else {
            System.setProperty(DataDirHelper.DATA_DIR, dataDir);
        }
    }

    private ClientLicenseService service() throws Exception {
        System.setProperty(DataDirHelper.DATA_DIR, folder.getRoot().getPath());
        return new ClientLicenseService(new URL("http://localhost/license"));
    }

    @Test
    public void noLicenseFile() throws Exception {
        ClientLicenseService service = service();
        assertEquals(2, service.getLicensedUser());
        assertEquals(2, service.getLicensedConnection());
        assertTrue(service.getLicenseList().isEmpty());
    }

    @Test
    public void unreadableLicenseKeepsTheLimits() throws Exception {
        // The file is written under the name dbmaster.license in the data directory, in ISO-8859-1
        // key=value form. The license value carries no valid signature, so the default limits of 2
        // users and 2 connections remain and no license is listed.
        Files.write(new File(folder.getRoot(), "dbmaster.license").toPath(),
                "licensee=Someone\nlicense=not-a-signed-license\n".getBytes(StandardCharsets.ISO_8859_1));
        ClientLicenseService service = service();
        assertEquals(2, service.getLicensedUser());
        assertEquals(2, service.getLicensedConnection());
        assertTrue(service.getLicenseList().isEmpty());
    }
}
