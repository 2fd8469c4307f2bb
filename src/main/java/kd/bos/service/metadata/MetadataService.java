package kd.bos.service.metadata;

import java.util.List;

/**
 * The metadata service: runtime metadata of forms and entities as JSON strings.
 */
public interface MetadataService {

	String loadFormConfig(String formId);

	String getRuntimeMetadataVersion(String formId);

	void removeCache(String formId);

	/**
	 * One kind of a form's runtime metadata (a RuntimeMetaType value) under a key, or null.
	 */
	String loadFormRuntimeMeta(String formId, int runtimeMetaType, String key);

	/**
	 * The form's metadata as the client gets it.
	 */
	String loadClientFormMeta(String formId);

	String loadFormPluginScriptMeta(String formId, String key);

	String loadEntityOperationMeta(String entityId, String operationKey);

	/**
	 * One JSON string per element of the list.
	 */
	List<String> loadEntityAllOperationMeta(String entityId);
}
