package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of dynamic data entities, described by metadata.
 */
public class DynamicObjectType implements IDataEntityType {
	private String name;
	private LocaleString displayName;
	private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	@Override
	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}
}
