package kd.bos.cache;

/**
 * Settings of a cache region: how long an item lives, in seconds, and how many items it holds.
 */
public class CacheConfigInfo {
	/**
	 * LocalMemoryCache reads 0 or less as never expiring.
	 */
	private int timeout;
	/**
	 * LocalMemoryCache reads 0 or less as no limit on the item count.
	 */
	private int maxItemSize;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMaxItemSize() {
		return maxItemSize;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}
}
