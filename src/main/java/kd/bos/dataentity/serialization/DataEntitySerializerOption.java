package kd.bos.dataentity.serialization;

/**
 * What the JSON of a data entity takes in besides its plain values: referenced records (complex
 * properties, off by default), entry rows (collection properties, on) and the entity state (on).
 */
public class DataEntitySerializerOption {
	/**
	 * By default a referenced record is not written, while entry rows and state are; each setter
	 * changes only this option.
	 */
	private boolean includeComplexProperty;
	private boolean includeCollectionProperty = true;
	private boolean includeDataEntityState = true;

	public boolean isIncludeComplexProperty() {
		return includeComplexProperty;
	}

	public void setIncludeComplexProperty(boolean includeComplexProperty) {
		this.includeComplexProperty = includeComplexProperty;
	}

	public boolean isIncludeCollectionProperty() {
		return includeCollectionProperty;
	}

	public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
		this.includeCollectionProperty = includeCollectionProperty;
	}

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean includeDataEntityState) {
		this.includeDataEntityState = includeDataEntityState;
	}
}
