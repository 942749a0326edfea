/*
 * Installs a user interface that drives the given event handler.
 */
package api;

public interface UIImplementation
{
	void set(IEventHandler handler) throws Exception;
}
