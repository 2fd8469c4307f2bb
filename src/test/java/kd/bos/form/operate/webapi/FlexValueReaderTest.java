/*
 * Checks how FlexValueReader turns an imported flex value of the goods field's auxiliary property
 * into the id of a stored flex record. A value maps keys such as f0001 to a lookup by number, id
 * or name, and f0002 to plain text. A single read looks up its records itself. A batch first loads
 * base records into a shared map with getBaseValues or getAssistBaseValues, then getFlexValues
 * stores ids and errors that later single reads of the same value return. The bill's org limits
 * which sizes may be used.
 */
package kd.bos.form.operate.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.form.Views;
import kd.bos.orm.query.QFilter;

class FlexValueReaderTest {
	/**
	 * The goods basedata field, rebuilt from the model before each test.
	 */
	private BasedataProp goods;
	private FlexProp goodsaux;
	/**
	 * Flex type built from the flex properties of the current goods; the org test rebuilds it for
	 * the cap.
	 */
	private FlexEntityType flexType;
	/**
	 * Reader bound to the model's context; tests replace it to start without earlier results.
	 */
	private FlexValueReader reader;
	private IDataModel model;
	/**
	 * The goods whose flex properties apply to each read.
	 */
	private long goodsId = 3001L;

	@BeforeEach
	void open() {
		Views.login();
		model = Views.open("demo_bill").getModel();
		goods = (BasedataProp) model.getProperty("goods");
		goodsaux = (FlexProp) model.getProperty("goodsaux");
		// the flex properties of the goods T-shirt (3001): color and note
		flexType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("demo_bill", "goodsaux", goodsaux.getFlexTypeId(),
				FlexService.getBaseUseFlexProperties("bd_material", 3001L, "flexproperties"));
		reader = new FlexValueReader(new ApiPropConvertContext(model));
	}

	private static Map<String, Object> flexValue(String searchKey, String color, String note) {
		Map<String, Object> value = new HashMap<>();
		// f0001 is the colour, looked up by the given key; f0002 is a plain note.
		value.put("f0001", Collections.singletonMap(searchKey, color));
		value.put("f0002", note);
		return value;
	}

	private Object read(Map<String, Object> value) {
		// Reads one value for the current goods; a result prints as JSON holding the record id.
		return reader.getFlexValue(goods, goodsaux, flexType, value, goodsId);
	}

	private String refused(Map<String, Object> value) {
		// Returns the message of the KDBizException that the read must throw.
		return assertThrows(KDBizException.class, () -> read(value)).getMessage();
	}

	@Test
	void flexValueBecomesTheIdOfItsStoredRecordAnInvalidOneIsRefused() {
		// RED with a note resolves to flex record 1, and colour 2002 alone to record 2.
		assertEquals("{\"id\":1}", read(flexValue("number", "RED", "gift wrap")).toString());
		assertEquals("{\"id\":2}", read(flexValue("id", "2002", null)).toString());
		// An empty value gives null, not an error.
		assertEquals(null, read(new HashMap<>()));
		assertEquals("弹性域属性“商品辅助属性.颜色”找不到启用的数据：PINK", refused(flexValue("number", "PINK", null)));
	}

	@Test
	void disabledAndAmbiguousColorsAreRefused() {
		// GREEN is refused by number as not enabled, and by id 2003 as not existing.
		assertEquals("弹性域属性“商品辅助属性.颜色”找不到启用的数据：GREEN", refused(flexValue("number", "GREEN", null)));
		assertEquals("弹性域属性“商品辅助属性.颜色”数据不存在：2003", refused(flexValue("id", "2003", null)));
		// Two colours are named Blue, so the lookup by name is refused.
		assertEquals("弹性域属性“商品辅助属性.颜色”, 根据name=Blue找到多条记录", refused(flexValue("name", "Blue", null)));
	}

	@Test
	void batchReadCachesIdsAndErrorsForTheSingleRead() {
		Map<String, Map<Object, DynamicObject>> colors = new HashMap<>();
		// Only enabled colours are loaded into the map.
		QFilter[] enabled = { new QFilter("enable", "!=", "0") };
		reader.getBaseValues(colors, "bd_color", "number", enabled);
		Set<FlexValueCacheKey> keys = new LinkedHashSet<>();
		keys.add(FlexValueCacheKey.create(goods, goodsaux, flexType, flexValue("number", "RED", "gift wrap"), 3001L));
		keys.add(FlexValueCacheKey.create(goods, goodsaux, flexType, flexValue("number", "GREEN", null), 3001L));
		// Resolves both keys at once and keeps RED's id and GREEN's error, so the single read of
		// GREEN below gets the batch message with brackets.
		reader.getFlexValues(colors, keys);
		assertEquals("{\"id\":1}", read(flexValue("number", "RED", "gift wrap")).toString());
		assertEquals("弹性域属性[颜色]找不到启用的数据：[GREEN]", refused(flexValue("number", "GREEN", null)));

		// Loading colours by name meets the two Blue records and throws at once.
		KDBizException twice = assertThrows(KDBizException.class,
				() -> reader.getBaseValues(new HashMap<>(), "bd_color", "name", enabled));
		assertEquals("弹性域属性name=Blue找到多条记录", twice.getMessage());
	}

	@Test
	void theBillsMainOrgLimitsTheSizesToWhatItMayUse() {
		// the flex properties of the cap (3003): color and size
		goodsId = 3003L;
		// Rebuilt because the cap's flex properties are colour and size.
		flexType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("demo_bill", "goodsaux", goodsaux.getFlexTypeId(),
				FlexService.getBaseUseFlexProperties("bd_material", 3003L, "flexproperties"));
		Map<String, Object> medium = sized("M");
		Map<String, Object> large = sized("L");
		// the head office may use its own M, not L of West Branch
		model.setValue("org", 100L);
		// Org 100 resolves its own M to flex record 3.
		assertEquals("{\"id\":3}", read(medium).toString());
		assertEquals("弹性域属性“商品辅助属性.尺码”找不到启用的数据：L", refused(large));

		// East Branch may use M that its superior shares, read alone or in a batch, which keeps L's error for the
		// single read
		model.setValue("org", 101L);
		// A new reader per org and per mode starts without the ids or errors kept earlier.
		reader = new FlexValueReader(new ApiPropConvertContext(model));
		assertEquals("{\"id\":3}", read(medium).toString());
		reader = new FlexValueReader(new ApiPropConvertContext(model));
		Map<String, Map<Object, DynamicObject>> records = new HashMap<>();
		// No filter here, so every colour is loaded.
		reader.getBaseValues(records, "bd_color", "number", new QFilter[0]);
		// Sizes are loaded from bos_assistantdata_detail under 601, keyed by number.
		reader.getAssistBaseValues(records, "bos_assistantdata_detail", "number", "601", new QFilter[0]);
		Set<FlexValueCacheKey> keys = new LinkedHashSet<>();
		keys.add(FlexValueCacheKey.create(goods, goodsaux, flexType, medium, goodsId));
		keys.add(FlexValueCacheKey.create(goods, goodsaux, flexType, large, goodsId));
		reader.getFlexValues(records, keys);
		assertEquals("{\"id\":3}", read(medium).toString());
		// L's error kept from the batch is returned, naming only the property.
		assertEquals("弹性域属性“尺码”找不到启用的数据：L", refused(large));
	}

	/** A blue flex value of the size of the number. */
	private static Map<String, Object> sized(String size) {
		// Builds a BLUE colour under f0001 and the size number under f0003.
		Map<String, Object> value = new HashMap<>();
		value.put("f0001", Collections.singletonMap("number", "BLUE"));
		value.put("f0003", Collections.singletonMap("number", size));
		return value;
	}
}
