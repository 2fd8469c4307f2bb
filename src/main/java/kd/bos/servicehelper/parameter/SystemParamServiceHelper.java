package kd.bos.servicehelper.parameter;

import kd.bos.param.ParameterReader;

/**
 * Reads the platform's parameters (see kd.bos.param.ParameterReader).
 */
public class SystemParamServiceHelper {

	/**
	 * The value of the public parameter with the name (a JSON object comes as a map), or null when none is stored.
	 */
	public static Object loadPublicParameterFromCache(String name) {
		// Reads from the map of all public parameters; a name that is not stored gives null.
		return ParameterReader.getPublicParameterValues().get(name);
	}
}
