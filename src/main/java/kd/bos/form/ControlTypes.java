package kd.bos.form;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON of controls and other metadata objects whose class is named by their type field, so the
 * object is read back as that class without the caller naming it.
 */
public class ControlTypes {

	public static String toJsonString(Object obj) {
		return SerializationUtils.toJsonString(obj);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json) {
		// The cast is unchecked: a wrong T fails only later, with a ClassCastException where the
		// caller uses the result.
		return (T) fromJsonStringToObj(json);
	}

	/**
	 * Reads the object of the class named in the root's type field.
	 */
	public static Object fromJsonStringToObj(String json) {
		ObjectMapper mapper = SerializationUtils.getMapper();
		try {
			JsonNode node = mapper.readTree(json);
			JsonNode type = node.get(SerializationUtils.TYPE_FIELD);
			if (type == null) {
				// Without a type field the class cannot be chosen, so reading fails rather than
				// guessing one.
				throw new IllegalArgumentException("no " + SerializationUtils.TYPE_FIELD + " in " + json);
			}
			// Class.forName with no loader uses the loader of this class, so a class it cannot see
			// fails with ClassNotFoundException.
			return mapper.treeToValue(node, Class.forName(type.asText()));
		} catch (IOException | ClassNotFoundException e) {
			// Parse errors and missing classes both surface as IllegalArgumentException, with the
			// cause kept.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
