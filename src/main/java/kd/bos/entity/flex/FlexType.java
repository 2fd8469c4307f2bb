package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A flex type (metadata): the kind of flex field it defines, the entity its value records are stored as, the
 * class of its basedata service (blank for the default one) and its flex properties, in panel order.
 */
public class FlexType {
	/**
	 * The key of this type in the cached flex type map.
	 */
	private int id;
	private String number;
	private LocaleString name;
	private String dataEntityNumber;
	private String basedataService;
	/**
	 * Starts empty, not null. Its order is the panel order that the flex entity type follows.
	 */
	private List<FlexProperty> properties = new ArrayList<>();

	public int getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public LocaleString getName() {
		return name;
	}

	/**
	 * The entity whose records hold this type's flex values ("id" and the JSON "value").
	 */
	public String getDataEntityNumber() {
		return dataEntityNumber;
	}

	/**
	 * Class name of the type's IFlexBasedataService; blank for the default service.
	 */
	public String getBasedataService() {
		return basedataService;
	}

	public List<FlexProperty> getProperties() {
		return properties;
	}
}
