package kd.bos.thread;

/**
 * Marks the current thread as managed by the platform between start() and end().
 */
public class ManagedThreadFeature {
	private static final ThreadLocal<Boolean> managed = new ThreadLocal<>();

	private Boolean before;

	/**
	 * @param flag not used here
	 */
	public ManagedThreadFeature(boolean flag) {
	}

	public static boolean isManaged() {
		return Boolean.TRUE.equals(managed.get());
	}

	public void start() {
		// The prior value is kept so end() restores it; start and end must run on the same thread.
		before = managed.get();
		managed.set(Boolean.TRUE);
	}

	public void end() {
		// With no prior value the entry is removed rather than set to null, so nothing stays in
		// the thread.
		if (before == null) {
			managed.remove();
		} else {
			managed.set(before);
		}
	}
}
