package kd.bos.dataentity.entity;

/**
 * An object whose settings are filled in one batch: beginInit before the settings are set,
 * endInit once they all are, so the object finishes its setup only then.
 */
public interface ISupportInitialize {
	/**
	 * Called before any setting is made; endInit finishes the setup.
	 */
	void beginInit();

	void endInit();

	/**
	 * Whether the object has finished its setup.
	 */
	boolean isInitialized();
}
