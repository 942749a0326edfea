/*
 * Drives ToolLoggerImpl for run 42 and checks both of its outputs: a LogToolEvent posted on a
 * Guava EventBus for each message, and a log file that LogBuilder.openReader reads back. The setup
 * points the data directory at a temporary folder, binds a ToolService proxy that answers every
 * call with one ToolHistory, and statically injects InjectorUtil so the logging code can reach its
 * collaborators. A StopToolEvent for the run closes the file, so a later message is still posted
 * but no longer written.
 */
package com.sydeto.tools.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydeto.tools.api.ToolLogEntry;
import com.sydeto.tools.api.ToolLogEntry.Severity;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.impl.event.LogToolEvent;
import com.sydeto.tools.impl.event.StopToolEvent;
import com.sydeto.tools.impl.log.LogBuilder;
import com.sydeto.tools.impl.log.LogReader;
import com.sydeto.tools.model.ToolHistory;
import com.sydeto.util.DataDirHelper;
import com.sydeto.util.InjectorUtil;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolLogTest {

    @Rule
    public TemporaryFolder dataDir = new TemporaryFolder();

    /**
     * The data-dir property is global to the JVM, so clearing it keeps later tests from using this
     * test's temporary folder.
     */
    @After
    public void resetDataDir() {
        System.clearProperty(DataDirHelper.DATA_DIR);
    }

    @Test
    public void runLogIsPostedAndReadBackFromItsFile() throws Exception {
        System.setProperty(DataDirHelper.DATA_DIR, dataDir.getRoot().getPath());
        // The instance initializer of the anonymous subclass sets the id field to 42, the same run
        // id that the logger and the stop event use.
        final ToolHistory history = new ToolHistory() {
            {
                id = 42;
            }
        };
        history.setToolId("disk-report");
        // Every ToolService method returns the same history, so any lookup resolves to run 42 of
        // tool disk-report.
        final ToolService toolService = (ToolService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ToolService.class }, (proxy, method, args) -> history);
        Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ToolService.class).toInstance(toolService);
                // Fills the static injector in InjectorUtil, which the test later asks for the
                // LogBuilder.
                requestStaticInjection(InjectorUtil.class);
            }
        });
        EventBus bus = new EventBus();
        final List<LogToolEvent> posted = new ArrayList<>();
        // Records each LogToolEvent in posting order so the count and the indexes can be checked.
        bus.register(new Object() {
            @Subscribe
            public void onLog(LogToolEvent e) {
                posted.add(e);
            }
        });

        ToolLoggerImpl logger = new ToolLoggerImpl(bus, 42);
        logger.info("Scanning {} servers", 3);
        // The exception after the one placeholder argument does not fill a placeholder; it is
        // appended to the message as a stack trace, which the second entry shows.
        logger.error("Server {} is down", "db1", new IllegalStateException("timeout"));
        bus.post(new StopToolEvent(42));
        logger.warn("after stop");

        // Three events: info, error, and the warn after the stop, which is still posted.
        assertEquals(3, posted.size());
        // The second posted event carries index 2.
        assertEquals(2, posted.get(1).getIndex());
        LogReader reader = InjectorUtil.getInstance(LogBuilder.class).openReader(42);
        try {
            ToolLogEntry first = reader.nextElement();
            assertEquals(Severity.INFO, first.getSeverity());
            assertEquals("Scanning 3 servers", first.getMessage());
            ToolLogEntry second = reader.nextElement();
            assertEquals(Severity.ERROR, second.getSeverity());
            assertTrue(second.getMessage().startsWith("Server db1 is down\njava.lang.IllegalStateException: timeout"));
            // the file was closed by the stop event, later messages are only posted
            assertFalse(reader.hasMoreElements());
        } finally {
            reader.close();
        }
    }
}
