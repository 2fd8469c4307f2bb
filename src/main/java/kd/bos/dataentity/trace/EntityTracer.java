package kd.bos.dataentity.trace;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The entity trace: spans around plugin calls and control work, logged to java.util.logging
 * (logger "kd.bos.dataentity.trace") at FINE. Tracing records in real time while that level is on.
 */
public class EntityTracer {
	static final Logger LOG = Logger.getLogger("kd.bos.dataentity.trace");

	public static boolean isRealtime() {
		// This is checked at every create, so a logging level change takes effect with the next
		// span.
		return LOG.isLoggable(Level.FINE);
	}

	public static EntityTraceSpan create(String type, String name) {
		return create(type, name, null);
	}

	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
		return new EntityTraceSpan(type, name, hint, isRealtime());
	}

	/**
	 * Records an exception about to be thrown, with its tags, in a span of its own; the caller
	 * throws it.
	 */
	public static void throwException(String type, String name, EntityTraceHint hint, Throwable e,
			Map<String, Object> tags) {
		// Closing the span also logs its duration line.
		try (EntityTraceSpan span = create(type, name, hint)) {
			if (tags != null) {
				for (Map.Entry<String, Object> tag : tags.entrySet()) {
					span.addTag(tag.getKey(), String.valueOf(tag.getValue()));
				}
			}
			// The stack trace is logged only while realtime. Nothing is thrown here; the caller
			// must throw.
			if (span.isRealtime()) {
				LOG.log(Level.FINE, type + "." + name + " throws " + span.getTags(), e);
			}
		}
	}
}
