package kd.bos.form.operate.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Converts the Web-API values of one field of an import into the values the model takes: the value of every row
 * is first parsed (beginParseValue, then endParseValue once for all rows), then set on each row (execSetValue).
 */
public abstract class ApiPropConverter {
	/** The row parsed last. */
	protected RowMapper rowMapper;
	/**
	 * Both stay null until setProp and setContext are called, so set them before the first
	 * beginParseValue.
	 */
	private IDataEntityProperty prop;
	private ApiPropConvertContext context;

	public IDataEntityProperty getProp() {
		return prop;
	}

	/**
	 * One converter serves one field, so every row it parses and sets shares this property.
	 */
	public void setProp(IDataEntityProperty prop) {
		this.prop = prop;
	}

	public ApiPropConvertContext getContext() {
		return context;
	}

	public void setContext(ApiPropConvertContext context) {
		this.context = context;
	}

	/**
	 * The place of this converter in the order the converters of an import run in (ascending).
	 */
	public abstract int getConvertSeq();

	/**
	 * Takes the value of the field in a row before any value is set.
	 */
	public void beginParseValue(RowMapper rowMapper, Object value) {
	}

	/**
	 * Called once after every row's value was taken.
	 */
	public void endParseValue() {
	}

	/**
	 * Sets the field of the row (the header or an entry row) from the row's source value.
	 */
	protected abstract void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object srcVal);
}
