package kd.bos.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.service.ServiceFactory;

/**
 * Flex values: the flex properties a basedata record uses, and saving flex panel data as flex value records
 * through the flex server (IFlexDataService).
 * <p>
 * A basedata entity names its flex property field (BasedataEntityType.getFlexProperty); that field holds the
 * ids of the flex properties the record uses, as text separated by commas ("101,102").
 */
public class FlexService {

	/**
	 * The ids of the flex properties the basedata record uses, from its flex property field; empty when the
	 * record, the field or its value is missing.
	 */
	public static List<Long> getBaseUseFlexProperties(String entityNumber, Object pk, String flexPropertyKey) {
		// A null pk or a blank field key returns an empty list before any metadata or cache lookup
		// is made.
		if (pk == null || StringUtils.isBlank(flexPropertyKey)) {
			return new ArrayList<>();
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// Only one pk is asked for, so the loop returns on the first record. When the record is
		// not found, the method falls through to the empty list below.
		for (DynamicObject record : BusinessDataReader.loadFromCache(new Object[] { pk }, type, false).values()) {
			return parseIds(record, flexPropertyKey);
		}
		return new ArrayList<>();
	}

	/**
	 * The ids of the flex properties each basedata record uses, by the key given for it (a primary key or the
	 * record itself); null keys are left out.
	 */
	public static Map<Object, List<Long>> getFlexProperties(String entityNumber, Object[] pks) {
		BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
		Map<Object, Object> keys = new LinkedHashMap<>();
		for (Object pk : pks) {
			if (pk != null) {
				// A DynamicObject is keyed by its pk value, but the result keeps the object as
				// given. Two arguments with the same key collapse into one entry, keyed by the
				// later argument.
				keys.put(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk, pk);
			}
		}
		Map<Object, List<Long>> used = new LinkedHashMap<>();
		if (keys.isEmpty()) {
			return used;
		}
		Map<String, DynamicObject> records = new LinkedHashMap<>();
		for (DynamicObject record : BusinessDataReader.loadFromCache(keys.keySet().toArray(), type, false).values()) {
			// Records are matched by the text of the key, so a key given as a String "5" still
			// finds a record whose pk is the Long 5.
			records.put(String.valueOf(record.getPkValue()), record);
		}
		for (Map.Entry<Object, Object> key : keys.entrySet()) {
			DynamicObject record = records.get(String.valueOf(key.getKey()));
			// Every non-null key gets an entry. A record that is not found, or an entity with no
			// flex property field, gives an empty list.
			used.put(key.getValue(), record == null || StringUtils.isBlank(type.getFlexProperty()) ? new ArrayList<>()
					: parseIds(record, type.getFlexProperty()));
		}
		return used;
	}

	/**
	 * Saves the flex value of the flex panel data and gives the id of the record holding it: an existing record
	 * with the same value, or a new one. The record is kept in the local cache of its entity, so it can be read by
	 * id at once.
	 */
	public static Long saveFlexData(MainEntityType entityType, FlexEntireData data) {
		String dataEntity = dataEntityNumber(entityType);
		String value = SerializationUtils.toJsonString(data.getFlexValue());
		// The server reuses a record only when its value equals this JSON text.
		long id = service().saveFlexValue(dataEntity, value);
		// The id is set on the caller's data before caching, so that data carries the id even if a
		// later step fails.
		data.setId(id);
		DynamicObjectType recordType = EntityMetadataCache.getRefEntityType(dataEntity);
		DynamicObject record = (DynamicObject) recordType.createInstance();
		// The cached record holds only the primary key and "value"; its other properties keep
		// their defaults.
		record.set(recordType.getPrimaryKey(), id);
		record.set("value", value);
		new DataEntityCacheManager(recordType).put(new DynamicObject[] { record });
		return id;
	}

	/**
	 * Saves the flex value of the flex panel data of the type and gives the id of the record holding it.
	 */
	public static Object save(FlexEntityType entityType, DynamicObject data) {
		FlexEntireData flexData = new FlexEntireData();
		flexData.setFlexData(entityType, data);
		return saveFlexData(entityType, flexData);
	}

	/**
	 * Saves each flex value of the type, setting the id of the record holding it.
	 */
	public static void batchSaveFlexData(FlexEntityType entityType, List<FlexEntireData> datas) {
		for (FlexEntireData data : datas) {
			saveFlexData(entityType, data);
		}
	}

	/**
	 * Adds one reference to the flex value record of each flex panel data of the type.
	 */
	public static void addRefrenceCount(FlexEntityType entityType, DynamicObject[] datas) {
		// Throws KDBizException for a type that is not a flex entity type.
		String dataEntity = dataEntityNumber(entityType);
		Object[] ids = new Object[datas.length];
		for (int i = 0; i < datas.length; i++) {
			FlexEntireData data = new FlexEntireData();
			data.setFlexData(entityType, datas[i]);
			// Each flex value needs one server call. A value with no record gets one created here,
			// before its reference is added. The ids follow the order of datas.
			ids[i] = service().saveFlexValue(dataEntity, SerializationUtils.toJsonString(data.getFlexValue()));
		}
		service().addReferenceCount(dataEntity, ids);
	}

	private static String dataEntityNumber(MainEntityType entityType) {
		if (!(entityType instanceof FlexEntityType)) {
			throw new KDBizException(BosErrorCode.bOS, String.format(
					ResManager.loadKDString("%s不是弹性域实体类型。", "FlexService_0", "bos-flex"), entityType.getName()));
		}
		return FlexEntityMetaUtils.getFlexType(((FlexEntityType) entityType).getFlexTypeId()).getDataEntityNumber();
	}

	private static List<Long> parseIds(DynamicObject record, String flexPropertyKey) {
		List<Long> ids = new ArrayList<>();
		String text = record.getString(flexPropertyKey);
		if (text != null) {
			// For example, "101, ,102" gives [101, 102]: blank parts are skipped and spaces
			// trimmed. A part that is not a number throws NumberFormatException.
			for (String id : text.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(Long.valueOf(id.trim()));
				}
			}
		}
		return ids;
	}

	private static IFlexDataService service() {
		// The service is looked up again on every call.
		return ServiceFactory.getService(IFlexDataService.class);
	}
}
