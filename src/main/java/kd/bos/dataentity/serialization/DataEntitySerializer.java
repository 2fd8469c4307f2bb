/*
 * Writes objects to JSON through a copy of the shared mapper from SerializationUtils, with its own
 * serializer for DynamicObject that follows the given option. For each entity, the serializer
 * walks the properties of its type in order and writes each value through the provider. A nested
 * entity reached that way, such as an entry row or a referenced record, comes back to this
 * serializer with the same option. After the values, the entity's state is added when the option
 * asks for it.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * JSON of data entities and of objects holding them. A data entity is written as an object of its
 * property values by name, with referenced records, entry rows and its state ("_state") as the
 * option says; other objects are written as SerializationUtils writes them.
 */
public class DataEntitySerializer {
	public static final String STATE_FIELD = "_state";

	public static String serializerToString(Object obj, DataEntitySerializerOption option) {
		// Copying keeps the serializer registered below off the shared mapper, so other users of
		// SerializationUtils still write entities field by field.
		ObjectMapper mapper = SerializationUtils.getMapper().copy();
		mapper.registerModule(new SimpleModule().addSerializer(DynamicObject.class, new EntitySerializer(option)));
		try {
			return mapper.writeValueAsString(obj);
		} catch (IOException e) {
			// Jackson's checked IOException leaves as an unchecked IllegalArgumentException that
			// keeps the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static class EntitySerializer extends JsonSerializer<DynamicObject> {
		private final DataEntitySerializerOption option;

		EntitySerializer(DataEntitySerializerOption option) {
			this.option = option;
		}

		@Override
		public void serialize(DynamicObject entity, JsonGenerator gen, SerializerProvider provider) throws IOException {
			gen.writeStartObject();
			for (IDataEntityProperty prop : entity.getDataEntityType().getProperties()) {
				// Since && binds tighter than ||, a property is skipped only when it is complex
				// and complex values are off, or a collection and collections are off; with the
				// default option, referenced records are left out and entry rows are written.
				if (prop instanceof DynamicComplexProperty && !option.isIncludeComplexProperty()
						|| prop instanceof DynamicCollectionProperty && !option.isIncludeCollectionProperty()) {
					continue;
				}
				gen.writeFieldName(prop.getName());
				// A null value is written as JSON null rather than left out, so every property
				// that is not skipped appears by name.
				provider.defaultSerializeValue(prop.getValueFast(entity), gen);
			}
			if (option.isIncludeDataEntityState()) {
				DataEntityState state = entity.getDataEntityState();
				gen.writeObjectFieldStart(STATE_FIELD);
				gen.writeBooleanField("fromDatabase", state.getFromDatabase());
				gen.writeBooleanField("splitPage", state.isSplitPage());
				// The dirty flags are written as the text their toString gives, not as JSON
				// values.
				gen.writeStringField("dirty", state.getLastDirty().toString());
				gen.writeEndObject();
			}
			gen.writeEndObject();
		}

		/**
		 * Data entities are written without a type field.
		 */
		@Override
		public void serializeWithType(DynamicObject entity, JsonGenerator gen, SerializerProvider provider,
				TypeSerializer typeSer) throws IOException {
			// Leaving out the type serializer means no "_Type" field is written for entities, even
			// though default typing would tag this "kd." class.
			serialize(entity, gen, provider);
		}
	}
}
