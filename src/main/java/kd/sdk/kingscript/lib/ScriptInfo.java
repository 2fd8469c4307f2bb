package kd.sdk.kingscript.lib;

/**
 * A script's source text and its version.
 */
public class ScriptInfo {
	/**
	 * Both fields are final; a ScriptInfo never changes after it is built.
	 */
	private final String script;
	private final String version;

	public ScriptInfo(String script, String version) {
		this.script = script;
		this.version = version;
	}

	public String getScript() {
		return script;
	}

	public String getVersion() {
		return version;
	}
}
