// Stand-in for the remote call of an app's service on the app's server: runs the service in this JVM.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Calls services named in the classpath file dispatch/services.properties (service name = class);
 * a service class is made with its no-argument constructor, and its public method of that name
 * taking as many arguments is called. The factory the caller names is not needed: the file names the
 * class.
 */
public class LocalDispatchService implements DispatchService {
	private static final String FILE = "dispatch/services.properties";

	@Override
	public Object invoke(String factoryName, String serviceName, String methodName, Object... paras) {
		String className = services().getProperty(serviceName);
		if (className == null) {
			throw new KDException(BosErrorCode.bOS, "no service " + serviceName + " in " + FILE);
		}
		try {
			Class<?> type = Class.forName(className);
			int count = paras == null ? 0 : paras.length;
			for (Method method : type.getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == count) {
					return method.invoke(type.getDeclaredConstructor().newInstance(), paras);
				}
			}
			throw new KDException(BosErrorCode.bOS, "no method " + methodName + " of service " + serviceName);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause, BosErrorCode.bOS, cause.toString());
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.bOS, e.toString());
		}
	}

	private static Properties services() {
		Properties props = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(FILE)) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return props;
	}
}
