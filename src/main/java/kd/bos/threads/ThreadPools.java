package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the platform's named thread pools. Their threads are daemons, so an idle pool does not
 * keep the JVM alive.
 */
public class ThreadPools {

	public static ExecutorService newExecutorService(String name, int size) {
		// The counter is per pool, so threads are named "io-1", "io-2" and so on; size must be
		// positive.
		AtomicInteger count = new AtomicInteger();
		return Executors.newFixedThreadPool(size, r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}
}
