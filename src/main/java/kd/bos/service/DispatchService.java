package kd.bos.service;

/**
 * Calls a named service of an app on the server that hosts the app.
 */
public interface DispatchService {

	/**
	 * Calls methodName of the service serviceName, created by the factory class factoryName, with
	 * the given arguments and returns its result.
	 */
	Object invoke(String factoryName, String serviceName, String methodName, Object... paras);
}
