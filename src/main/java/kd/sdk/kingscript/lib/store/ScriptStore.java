package kd.sdk.kingscript.lib.store;

import java.util.List;

import kd.sdk.kingscript.lib.ScriptInfo;

/**
 * Where the script engine finds script modules by class name.
 */
public interface ScriptStore {

	/**
	 * The index of the first of the class names that is stored, or -1.
	 */
	int exists(String... classNames);

	/**
	 * The stored script of a class name with its version, or null.
	 */
	ScriptInfo load(String className);

	/**
	 * The class names of the stored script modules.
	 */
	List<String> listModuleTypes(String... moduleTypes);
}
