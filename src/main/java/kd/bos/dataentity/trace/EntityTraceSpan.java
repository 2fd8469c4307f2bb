package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A timed span of the entity trace. Tags are kept only while tracing records in real time; closing
 * the span logs its name, duration and tags.
 */
public class EntityTraceSpan implements AutoCloseable {
	private final String type;
	private final String name;
	private final EntityTraceHint hint;
	private final boolean realtime;
	/**
	 * The clock starts when the span is created, so the duration runs from create to close.
	 */
	private final long start = System.nanoTime();
	private final Map<String, String> tags = new LinkedHashMap<>();

	EntityTraceSpan(String type, String name, EntityTraceHint hint, boolean realtime) {
		this.type = type;
		this.name = name;
		this.hint = hint;
		this.realtime = realtime;
	}

	public boolean isRealtime() {
		return realtime;
	}

	public void addTag(String key, String value) {
		// When not realtime, tags are dropped, so they cost nothing.
		if (realtime) {
			tags.put(key, value);
		}
	}

	/**
	 * A tag whose value is a text of the current language.
	 */
	public void addLocaleTag(String key, String value) {
		// The value is stored as given; nothing is translated.
		addTag(key, value);
	}

	Map<String, String> getTags() {
		return tags;
	}

	@Override
	public void close() {
		// Whether the span is realtime was fixed when it was created. Turning FINE on mid-span
		// logs nothing.
		if (realtime) {
			// Integer division, e.g. 2,500,000 ns gives 2500us.
			long micros = (System.nanoTime() - start) / 1000;
			// "(local)" marks only a hint that keeps out of APM; a null hint adds nothing.
			String chain = hint != null && !hint.isLinkAPM() ? " (local)" : "";
			EntityTracer.LOG.fine(type + "." + name + chain + " " + micros + "us " + tags);
		}
	}
}
