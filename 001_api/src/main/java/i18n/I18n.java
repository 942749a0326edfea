/*
 * Key names for messages and tray menu labels in the i18n resource bundle.
 */
package i18n;

public interface I18n
{
	String portUnavailable = "port.unavailable";
	String dllUnavailable = "dll.unavailable";
	String platformNotSupported = "platform.not.supported";
	
	String menuExit = "menu.exit";
	String menuOpen = "menu.open";
}
