package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * JSON of the platform's objects over Jackson. Objects are read and written field by field, and
 * an object of a platform class (a "kd." class that is no collection, map or enum) carries its
 * class name in the type field "_Type", so a property declared with a base type comes back as the
 * class it was written from. Where the type field is missing, the declared type is taken.
 */
public class SerializationUtils {
	public static final String TYPE_FIELD = "_Type";

	/**
	 * One mapper is shared by every caller. Anyone needing other settings must copy it, as
	 * DataEntitySerializer does, rather than change it.
	 */
	private static final ObjectMapper mapper = createMapper();

	private static ObjectMapper createMapper() {
		// Unknown JSON fields are ignored on read and empty objects are written as {}. With
		// USE_BASE_TYPE_AS_DEFAULT_IMPL, a missing "_Type" falls back to the declared type.
		ObjectMapper m = JsonMapper.builder()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
				.configure(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL, true)
				.build();
		// Only fields are mapped, whatever their visibility; getters and setters are not used, so
		// renaming a field renames its JSON key.
		m.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		// Null fields are left out of the JSON.
		m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		ObjectMapper.DefaultTypeResolverBuilder typer = new ObjectMapper.DefaultTypeResolverBuilder(
				ObjectMapper.DefaultTyping.NON_FINAL, LaissezFaireSubTypeValidator.instance) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean useForType(JavaType t) {
				Class<?> c = t.getRawClass();
				// String, numbers, collections, maps, arrays and enums stay plain JSON. Only "kd."
				// objects get a type field.
				return c.getName().startsWith("kd.") && !t.isContainerType() && !c.isEnum();
			}
		};
		// The class name goes into "_Type" inside the object itself, not into a wrapper.
		typer.init(JsonTypeInfo.Id.CLASS, null).inclusion(JsonTypeInfo.As.PROPERTY).typeProperty(TYPE_FIELD);
		m.setDefaultTyping(typer);
		return m;
	}

	public static ObjectMapper getMapper() {
		return mapper;
	}

	public static String toJsonString(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> cls) {
		try {
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<? super T> cls) {
		try {
			// Each element may carry its own "_Type" and come back as a subclass of cls.
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, cls));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The object's JSON, Base64-encoded.
	 */
	public static String serializeToBase64(Object obj) {
		// UTF-8 is used both here and in deserializeFromBase64, so text round-trips.
		return java.util.Base64.getEncoder().encodeToString(toJsonString(obj).getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * The object of Base64-encoded JSON (see serializeToBase64), as plain lists, maps and values.
	 */
	public static Object deserializeFromBase64(String base64) {
		// Object is not a "kd." class, so the type is not resolved. Any "_Type" stays an ordinary
		// map key.
		return fromJsonString(new String(java.util.Base64.getDecoder().decode(base64), java.nio.charset.StandardCharsets.UTF_8), Object.class);
	}
}
