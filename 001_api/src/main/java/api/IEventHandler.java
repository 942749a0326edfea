/*
 * Callbacks the tray UI invokes to open the browser or exit.
 */
package api;

public interface IEventHandler
{
	void startBrowser();

	void shutdown();
}
