package ui;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Error dialogs of the launcher; without a display the message goes to standard error.
 */
public class UI
{
	public static void messageException(String message)
	{
		if (GraphicsEnvironment.isHeadless())
		{
			System.err.println(message);
			return;
		}
		JOptionPane.showMessageDialog(null, message, null, JOptionPane.ERROR_MESSAGE);
	}
}
