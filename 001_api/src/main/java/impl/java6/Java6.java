/*
 * Adds a system tray icon whose popup menu has an open-browser item and an exit item, each calling
 * back into the IEventHandler given to set. The labels come from the i18n bundle under menu.open
 * and menu.exit, and the image comes from ui/icon.png on the class path.
 */
package impl.java6;

import api.IEventHandler;
import api.UIImplementation;

import i18n.I18n;
import i18n.ResourceFactory;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Java6 implements UIImplementation
{
	IEventHandler handler;
	TrayIcon trayIcon;
	SystemTray tray;
	/**
	 * The icon is removed before handler.shutdown because XRunner's shutdown exits the JVM, after
	 * which nothing else runs.
	 */
	private void onShutdown(){
		tray.remove(trayIcon);
		handler.shutdown();
	}
	private void onStartBrowser(){
		handler.startBrowser();
	}
	@Override
	public void set(IEventHandler handler) throws Exception{
		// When the tray is unsupported, nothing is set up, handler stays null, and the menu
		// listeners that would read it are never created.
		if (SystemTray.isSupported())
		{
			this.handler = handler; 
			tray = SystemTray.getSystemTray();

			Image image = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("ui/icon.png"));
	        ActionListener shutdown = new ActionListener()
	        {
	            @Override
	            public void actionPerformed(ActionEvent e)
	            {
	                onShutdown();
	            }
	        };
	        ActionListener startBrowser = new ActionListener()
	        {
	            @Override
	            public void actionPerformed(ActionEvent e)
	            {
	                onStartBrowser();
	            }
	        };
	        PopupMenu popup = new PopupMenu();
	        MenuItem startBrowserItem = new MenuItem(ResourceFactory.instance().getString(I18n.menuOpen));
	        startBrowserItem.addActionListener(startBrowser);
	        popup.add(startBrowserItem);
	        MenuItem defaultItem = new MenuItem(ResourceFactory.instance().getString(I18n.menuExit));
	        defaultItem.addActionListener(shutdown);
	        popup.add(defaultItem);
			trayIcon = new TrayIcon(image, null, popup);

	        trayIcon.setImageAutoSize(true);

			// A failure to add the icon is printed and not rethrown, so the caller carries on
			// without a tray.
			try
			{
				tray.add(trayIcon);
			}
			catch (AWTException e)
			{
				System.err.println("TrayIcon could not be added.");
				e.printStackTrace();
			}
		}
	}
}
