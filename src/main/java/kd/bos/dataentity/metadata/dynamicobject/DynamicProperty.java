package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property of a dynamic object type.
 */
public class DynamicProperty implements IDataEntityProperty {
	private String name;
	private LocaleString displayName;

	@Override
	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}
}
