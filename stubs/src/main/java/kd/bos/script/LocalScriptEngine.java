// Stand-in for the platform's script engine: plugin scripts evaluated with Rhino.
package kd.bos.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

import kd.bos.form.plugin.IFormPlugin;
import kd.sdk.kingscript.lib.store.ScriptStore;

/**
 * Stand-in for the script engine: a plugin's script is plain JavaScript whose value (its last
 * expression) is an object of the plugin's event functions, named as the IFormPlugin methods, e.g.
 * ({ propertyChanged: function (e) { ... } }); it becomes an AbstractFormPlugin whose events without
 * a function do nothing. The view is the source of the registerListener event.
 */
public class LocalScriptEngine implements ScriptEngine {

	@Override
	public IFormPlugin createFormPlugin(ScriptStore store, String className) {
		if (store.exists(className) < 0) {
			return null;
		}
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			scope.put("plugin", scope, cx.evaluateString(scope, store.load(className).getScript(), className, 1, null));
			Object adapter = cx.evaluateString(scope,
					"new JavaAdapter(Packages.kd.bos.form.plugin.AbstractFormPlugin, plugin)", className, 1, null);
			return (IFormPlugin) ((Wrapper) adapter).unwrap();
		} finally {
			Context.exit();
		}
	}
}
