/*
 * Looks up a service interface's implementation with ServiceLoader once, then returns that same
 * cached instance on every later call.
 */
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the implementation of a remote service interface with java.util.ServiceLoader.
 */
public class ServiceFactory {
	private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		return (T) services.computeIfAbsent(type, t -> {
			Iterator<T> it = ServiceLoader.load(type).iterator();
			if (!it.hasNext()) {
				// The exception leaves no map entry, so a later call searches again.
				throw new IllegalStateException("no implementation of " + type.getName());
			}
			// With several registered implementations, the first the loader yields is kept.
			return it.next();
		});
	}
}
