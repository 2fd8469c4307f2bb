package kd.bos.script;

import kd.bos.form.plugin.IFormPlugin;
import kd.sdk.kingscript.lib.store.ScriptStore;

/**
 * The script engine, reached through ServiceFactory: runs the scripts of dynamic (script) plugins.
 */
public interface ScriptEngine {

	/**
	 * The plugin that the script of the class name, found in the store, defines; null when the store
	 * has no script of that name.
	 */
	IFormPlugin createFormPlugin(ScriptStore store, String className);
}
