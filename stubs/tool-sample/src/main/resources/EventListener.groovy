// Stand-in tool plug-in (not part of the program): a listener of the server's events
// (EventManagerBundleBinder binds it while the bundle runs); it logs each event it gets.
import io.dbmaster.event.EventListener

listener = { event -> logger.info("stub-tool-sample got event {}", event.type) } as EventListener
