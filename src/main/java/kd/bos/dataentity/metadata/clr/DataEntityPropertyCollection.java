package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of a data entity type in their order, also found by name.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private static final long serialVersionUID = 1L;

	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty prop : this) {
			// A case-insensitive linear scan. Of two names differing only in case, the first hides
			// the second.
			if (prop.getName().equalsIgnoreCase(name)) {
				return prop;
			}
		}
		return null;
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
