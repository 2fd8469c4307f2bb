package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates instances of types known by name or class; classes looked up by name are kept.
 */
public class TypesContainer {
	private static final Map<String, Class<?>> types = new ConcurrentHashMap<>();

	public static <T> T createInstance(String typeName) {
		return createInstance(getOrRegister(typeName));
	}

	/**
	 * The class with the name, loaded on the first call.
	 */
	public static Class<?> getOrRegister(String typeName) {
		// A name that fails to load is not cached, so every call tries it again and throws again.
		return types.computeIfAbsent(typeName, name -> {
			try {
				// Loads and initializes the class with this class's loader.
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("no class " + name, e);
			}
		});
	}

	/**
	 * A new instance of the class, made with its no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createInstance(Class<?> type) {
		try {
			// Needs a no-argument constructor. A missing or throwing constructor, or an abstract
			// class, ends in IllegalArgumentException. The cast is unchecked, so a wrong T shows
			// up as a ClassCastException at the caller.
			return (T) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create an instance of " + type.getName(), e);
		}
	}
}
