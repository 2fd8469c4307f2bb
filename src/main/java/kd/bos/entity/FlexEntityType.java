package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * The entity type of a flex panel: the primary key and one property per flex property of a flex type, each
 * named "$$&lt;flex field key&gt;__&lt;flex field&gt;" (built by FlexEntityMetaUtils).
 */
public class FlexEntityType extends MainEntityType {
	private int flexTypeId;

	public int getFlexTypeId() {
		return flexTypeId;
	}

	/**
	 * The properties of the flex properties (basedata, assistant data and text), in panel order; the primary key
	 * and the reference id properties are left out.
	 */
	public List<IDataEntityProperty> getOrderProperties() {
		List<IDataEntityProperty> ordered = new ArrayList<>();
		for (IDataEntityProperty prop : getProperties()) {
			// Only basedata and text properties pass, in property order. The primary key and every
			// other property type are dropped.
			if (prop instanceof BasedataProp || prop instanceof TextProp) {
				ordered.add(prop);
			}
		}
		return ordered;
	}
}
