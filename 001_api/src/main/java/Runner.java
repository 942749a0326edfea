import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Runner
{
	public static void main(String[] args) throws ReflectiveOperationException, IllegalArgumentException, MalformedURLException
	{
		// The launcher's own location and the lib/ jars go into a class loader of their own, whose
		// parent is above the system class loader, so XRunner and the jars it imports load together.
		List<URL> urls = new ArrayList<URL>();
		urls.add(Runner.class.getProtectionDomain().getCodeSource().getLocation());
		// load jar file
		File lib = new File("lib");
		if (lib.exists() && lib.isDirectory())
		{

			System.out.println("Loading " + Arrays.toString(lib.list()));
			for (File file : lib.listFiles())
			{
				urls.add(file.toURI().toURL());
			}
		}
		URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), Runner.class.getClassLoader().getParent());
		Thread.currentThread().setContextClassLoader(cl);

		// XRunner is loaded by name after the jars are added, so its library imports resolve.
		Method method = cl.loadClass("XRunner").getMethod("main", new Class[] { String[].class });
		method.setAccessible(true);
		method.invoke(cl, new Object[] { args });
	}
}
