package kd.bos.permission.model.perm.req.field;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.FieldControlRules;

/**
 * A request to resolve a user's field rules for each of some records: the records, the rules, the
 * entity's main org field, and its permission dimension with the field that holds that dimension.
 */
public class FieldControlRules2RuleReq {
	/**
	 * Stored as passed; later changes to the collection or the rules show in the request.
	 */
	private final DynamicObjectCollection dataEntities;
	private final FieldControlRules fieldControlRules;
	private final String mainOrg;
	private final String dimension;
	private final String dataDimensionField;

	/**
	 * The last three arguments are all strings: the main org field, the dimension, then the field
	 * holding that dimension. Swapped ones still compile, so keep the order.
	 */
	public FieldControlRules2RuleReq(DynamicObjectCollection dataEntities, FieldControlRules fieldControlRules,
			String mainOrg, String dimension, String dataDimensionField) {
		this.dataEntities = dataEntities;
		this.fieldControlRules = fieldControlRules;
		this.mainOrg = mainOrg;
		this.dimension = dimension;
		this.dataDimensionField = dataDimensionField;
	}

	public DynamicObjectCollection getDataEntities() {
		return dataEntities;
	}

	public FieldControlRules getFieldControlRules() {
		return fieldControlRules;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public String getDimension() {
		return dimension;
	}

	public String getDataDimensionField() {
		return dataDimensionField;
	}
}
