// Stand-in for the metadata server (files from the classpath folder metadata/).
package kd.bos.service.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.RuntimeMetaType;

/**
 * Stand-in for the metadata server: serves the metadata files of the classpath folder
 * "metadata/", one folder per form or entity:
 * "Config.json" (the form config, whose "version" is the runtime version; "" when missing), "Form.json" (the root
 * control), "&lt;kind&gt;.json" or "&lt;kind&gt;.&lt;key&gt;.json" for the other runtime kinds
 * (RuntimeMetaType names, e.g. "List.Filter.json", "Rule._formrules.json"), "Operations.json" (an array of
 * operations), "ClientForm.json" (the form as the client gets it) and "PluginScript.&lt;key&gt;.js". A control asked for by key comes out of Form.json
 * unless a file of its own exists. Files read are kept until removeCache.
 */
public class LocalMetadataService implements MetadataService {
	private static final String ROOT = "metadata/";
	private static final String NONE = "";
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, String> files = new ConcurrentHashMap<>();

	@Override
	public String loadFormConfig(String formId) {
		String config = read(formId, "Config.json");
		return config == null ? "" : config;
	}

	@Override
	public String getRuntimeMetadataVersion(String formId) {
		String config = loadFormConfig(formId);
		return config.isEmpty() ? "" : tree(config).path("version").asText("");
	}

	@Override
	public void removeCache(String formId) {
		files.keySet().removeIf(path -> path.startsWith(ROOT + formId.toLowerCase() + "/"));
	}

	@Override
	public String loadFormRuntimeMeta(String formId, int runtimeMetaType, String key) {
		String kind = null;
		for (RuntimeMetaType type : RuntimeMetaType.values()) {
			if (type.getValue() == runtimeMetaType) {
				kind = type.name();
			}
		}
		boolean ownKey = key == null || key.equalsIgnoreCase(formId);
		String meta = read(formId, ownKey ? kind + ".json" : kind + "." + key + ".json");
		if (meta == null && RuntimeMetaType.Control.name().equals(kind)) {
			String form = read(formId, "Form.json");
			JsonNode control = form == null ? null : findControl(tree(form), key);
			return control == null ? null : control.toString();
		}
		return meta;
	}

	@Override
	public String loadClientFormMeta(String formId) {
		return read(formId, "ClientForm.json");
	}

	@Override
	public String loadFormPluginScriptMeta(String formId, String key) {
		return read(formId, "PluginScript." + key + ".js");
	}

	@Override
	public String loadEntityOperationMeta(String entityId, String operationKey) {
		for (String op : loadEntityAllOperationMeta(entityId)) {
			if (operationKey.equalsIgnoreCase(tree(op).path("key").asText())) {
				return op;
			}
		}
		return null;
	}

	@Override
	public List<String> loadEntityAllOperationMeta(String entityId) {
		List<String> ops = new ArrayList<>();
		String all = read(entityId, "Operations.json");
		if (all != null) {
			for (JsonNode op : tree(all)) {
				ops.add(op.toString());
			}
		}
		return ops;
	}

	private JsonNode findControl(JsonNode node, String key) {
		if (key.equalsIgnoreCase(node.path("key").asText())) {
			return node;
		}
		for (JsonNode item : node.path("items")) {
			JsonNode found = findControl(item, key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private JsonNode tree(String json) {
		try {
			return mapper.readTree(json);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String read(String id, String file) {
		String path = ROOT + id.toLowerCase() + "/" + file;
		String text = files.computeIfAbsent(path, p -> {
			try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(p)) {
				if (in == null) {
					return NONE;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return text.isEmpty() ? null : text;
	}
}
