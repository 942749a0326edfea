/*
 * Loads the i18n.i18n bundle for the default locale on first call, then reuses it.
 */
package i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceFactory
{
	static ResourceBundle instance = null;

	public static ResourceBundle instance()
	{
		if (instance == null)
		{
			instance = ResourceBundle.getBundle("i18n.i18n", Locale.getDefault());
		}
		return instance;
	}
}
