package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * An exchange rate field. The scale a rate keeps may come from a field of the row or header
 * (its precision field, holding a whole number); else it is the field's scale.
 */
public class ExchangeRateProp extends DecimalProp {
	private String precisionField;

	/**
	 * The scale of the rate in the row: the value of the precision field, read from the row when
	 * it has that field, else from the model's header; the field's scale when there is none.
	 */
	public int getEnsureScale(IDataModel model, Object rowEntity) {
		// With no precision field the scale is always the field's own.
		if (precisionField != null) {
			Object precision = null;
			// The row's value wins over a header field of the same name.
			if (rowEntity instanceof DynamicObject && ((DynamicObject) rowEntity).containsProperty(precisionField)) {
				precision = ((DynamicObject) rowEntity).get(precisionField);
			} else if (model.getDataEntity().containsProperty(precisionField)) {
				precision = model.getDataEntity().get(precisionField);
			}
			// A null or non-numeric precision falls back to the field's scale. A value of 6.0
			// gives 6.
			if (precision instanceof Number) {
				return ((Number) precision).intValue();
			}
		}
		return getScale();
	}
}
