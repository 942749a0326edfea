import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public class Runner
{
	public static void main(String[] args) throws ReflectiveOperationException, IllegalArgumentException, MalformedURLException
	{
		// Get the System Classloader
		URLClassLoader cl = (URLClassLoader) Runner.class.getClassLoader();

		// Get the protected URLClassLoader.addURL method
		Method method = java.net.URLClassLoader.class.getDeclaredMethod("addURL", new Class[]
		{ URL.class });
		method.setAccessible(true);
		// load jar file
		File lib = new File("lib");
		if (lib.exists() && lib.isDirectory())
		{

			System.out.println("Loading " + Arrays.toString(lib.list()));
			for (File file : lib.listFiles())
			{
				method.invoke(cl, file.toURI().toURL());
			}
		}

		// XRunner is loaded by name after the jars are added, so its library imports resolve.
		method = cl.loadClass("XRunner").getMethod("main", new Class[] { String[].class });
		method.setAccessible(true);
		method.invoke(cl, new Object[] { args });
	}
}
