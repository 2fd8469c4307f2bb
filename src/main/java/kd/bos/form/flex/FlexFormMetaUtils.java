package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.CreateFlexMetaArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Control;
import kd.bos.form.field.AssistantFlexEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataFlexEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

/**
 * The flex panel of a flex field, made from the properties of its flex entity type: the client meta and the
 * controls, one field per flex property, keyed "$$&lt;flex field key&gt;__&lt;flex field&gt;".
 * <p>
 * Client meta: {"type": "flexpanel", "key", "items": [{"type": "fieldset", "key", "items": [field, ...]}]}, each
 * field {"type": "field", "id", "caption", "mi", "item": editor} with the editor {"type" (the property's filter
 * control type), "mi"} and, for basedata, "entity", "displayProp", "editSearchProp", "showFrequent".
 */
public class FlexFormMetaUtils {

	/** Whether a flex property must be filled in: a basedata or field property marked so. */
	public static boolean isMustInput(IDataEntityProperty prop) {
		// Basedata is tested first because it carries its own must-input flag; anything neither
		// basedata nor a field property counts as optional.
		return prop instanceof BasedataProp ? ((BasedataProp) prop).isMustInput()
				: prop instanceof FieldProp && ((FieldProp) prop).isMustInput();
	}

	public static Map<String, Object> getClientFormMeta(CreateFlexMetaArgs args) {
		List<Map<String, Object>> fields = new ArrayList<>();
		// One field per property, in the flex type's order.
		for (IDataEntityProperty prop : flexEntityType(args).getOrderProperties()) {
			boolean mustInput = isMustInput(prop);
			Map<String, Object> editor = new HashMap<>();
			// Every flex property must implement IFieldHandle, or this cast throws.
			editor.put("type", ((IFieldHandle) prop).getFilterControlType());
			editor.put("mi", mustInput);
			if (prop instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) prop;
				editor.put("entity", basedataProp.getBaseEntityId());
				editor.put("displayProp", basedataProp.getDisplayProp());
				editor.put("editSearchProp", basedataProp.getEditSearchProp());
				// Looked up per basedata property; see isShowFrequent.
				editor.put("showFrequent", isShowFrequent(args, prop.getName()));
			}
			Map<String, Object> field = new HashMap<>();
			field.put("type", "field");
			field.put("id", prop.getName());
			field.put("caption", prop.getDisplayName());
			// The must-input flag goes on both the field and its editor.
			field.put("mi", mustInput);
			field.put("item", editor);
			fields.add(field);
		}
		Map<String, Object> fieldset = new HashMap<>();
		fieldset.put("type", "fieldset");
		// Fieldset key is the flex key plus "_fieldset", e.g. "flex1" gives "flex1_fieldset".
		fieldset.put("key", args.getFlexKey() + "_fieldset");
		fieldset.put("items", fields);
		List<Map<String, Object>> items = new ArrayList<>();
		items.add(fieldset);
		Map<String, Object> meta = new HashMap<>();
		meta.put("type", "flexpanel");
		meta.put("key", args.getFlexKey());
		meta.put("items", items);
		return meta;
	}

	/**
	 * The controls of the flex panel: an AssistantFlexEdit, BasedataFlexEdit or TextEdit per flex property, with
	 * no view or model yet.
	 */
	public static List<Control> getFlexControl(CreateFlexMetaArgs args) {
		List<Control> controls = new ArrayList<>();
		// Same properties in the same order as getClientFormMeta, so each control matches a field
		// id of the meta.
		for (IDataEntityProperty prop : flexEntityType(args).getOrderProperties()) {
			FieldEdit control;
			if (prop instanceof BasedataProp) {
				// Only properties that pass the BasedataProp test reach the AssistantProp check.
				BasedataEdit edit = prop instanceof AssistantProp ? new AssistantFlexEdit() : new BasedataFlexEdit();
				edit.setShowFrequent(isShowFrequent(args, prop.getName()));
				control = edit;
			} else {
				// Every non-basedata property gets a plain text control, whatever its filter
				// control type.
				control = new TextEdit();
			}
			// Control key and field key are both the property name, the same id the client meta
			// uses.
			control.setKey(prop.getName());
			control.setFieldKey(prop.getName());
			control.setDisplayName(prop.getDisplayName());
			controls.add(control);
		}
		return controls;
	}

	/**
	 * Resolves the flex entity type from the form, flex key, flex type and chosen flex properties.
	 */
	private static FlexEntityType flexEntityType(CreateFlexMetaArgs args) {
		return FlexEntityMetaUtils.getBasedataPropFlexEntityType(args.getFormId(), args.getFlexKey(),
				args.getFlexTypeId(), args.getFlexPropertyIds());
	}

	/**
	 * Whether the picker of the property shows frequently used data: its flex property is among the show-frequent
	 * ones.
	 */
	private static boolean isShowFrequent(CreateFlexMetaArgs args, String propName) {
		// An empty set returns before any flex property lookup.
		if (args.getShowFrequentIds().isEmpty()) {
			return false;
		}
		// Keeps the part after the first "__", e.g. "$$flex__f1" gives "f1". With no "__", indexOf
		// gives -1 and the substring starts at index 1.
		String flexField = propName.substring(propName.indexOf("__") + 2);
		// The flex field names a flex property; that property's id is matched against the
		// show-frequent ids.
		return args.getShowFrequentIds().contains(FlexEntityMetaUtils.getFlexProperty(flexField).getId());
	}
}
