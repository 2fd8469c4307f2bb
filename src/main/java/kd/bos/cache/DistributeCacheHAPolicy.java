package kd.bos.cache;

/**
 * How a client of the distributed cache meets a failed node: whether it switches to the standby
 * node, and whether it then goes on without the cache instead of failing.
 */
public class DistributeCacheHAPolicy {
	private final boolean failover;
	private final boolean ignoreError;

	/**
	 * Neither switches to the standby node nor goes on without the cache.
	 */
	public DistributeCacheHAPolicy() {
		this(false, false);
	}

	public DistributeCacheHAPolicy(boolean failover, boolean ignoreError) {
		this.failover = failover;
		this.ignoreError = ignoreError;
	}

	public boolean isFailover() {
		return failover;
	}

	public boolean isIgnoreError() {
		return ignoreError;
	}
}
