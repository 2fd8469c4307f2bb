package kd.bos.dataentity;

/**
 * Creates instances of types known by name.
 */
public class TypesContainer {

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String typeName) {
		try {
			return (T) Class.forName(typeName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create an instance of " + typeName, e);
		}
	}
}
