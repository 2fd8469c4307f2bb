package kd.bos.mvc.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * The page cache of one page: its values live in a process-wide map keyed by page id, so every
 * PageCache of the same page id sees the same values.
 */
public class PageCache implements IPageCache {
	/**
	 * Values outlive PageCache instances: only clear drops a page.
	 */
	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

	private final String pageId;

	public PageCache(String pageId) {
		this.pageId = pageId;
	}

	private Map<String, String> values() {
		// The page's map is created on first write only.
		return PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
	}

	@Override
	public String get(String key) {
		// Reads and removes never create a map for an unknown page.
		Map<String, String> values = PAGES.get(pageId);
		return values == null ? null : values.get(key);
	}

	/**
	 * A null value removes the key.
	 */
	@Override
	public void put(String key, String value) {
		// ConcurrentHashMap rejects null values, so null removes the key instead.
		if (value == null) {
			remove(key);
		} else {
			values().put(key, value);
		}
	}

	@Override
	public void put(Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void remove(String key) {
		Map<String, String> values = PAGES.get(pageId);
		if (values != null) {
			values.remove(key);
		}
	}

	/**
	 * Drops every value of the page, when the page is released.
	 */
	public void clear() {
		// A later put on the same page id starts a new empty map.
		PAGES.remove(pageId);
	}
}
