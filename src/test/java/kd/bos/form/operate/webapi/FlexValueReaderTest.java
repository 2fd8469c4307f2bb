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
	private BasedataProp goods;
	private FlexProp goodsaux;
	private FlexEntityType flexType;
	private FlexValueReader reader;

	@BeforeEach
	void open() {
		Views.login();
		IDataModel model = Views.open("demo_bill").getModel();
		goods = (BasedataProp) model.getProperty("goods");
		goodsaux = (FlexProp) model.getProperty("goodsaux");
		// the flex properties of the goods T-shirt (3001): color and note
		flexType = FlexEntityMetaUtils.getBasedataPropFlexEntityType("demo_bill", "goodsaux", goodsaux.getFlexTypeId(),
				FlexService.getBaseUseFlexProperties("bd_material", 3001L, "flexproperties"));
		reader = new FlexValueReader(new ApiPropConvertContext(model));
	}

	private static Map<String, Object> flexValue(String searchKey, String color, String note) {
		Map<String, Object> value = new HashMap<>();
		value.put("f0001", Collections.singletonMap(searchKey, color));
		value.put("f0002", note);
		return value;
	}

	private Object read(Map<String, Object> value) {
		return reader.getFlexValue(goods, goodsaux, flexType, value, 3001L);
	}

	private String refused(Map<String, Object> value) {
		return assertThrows(KDBizException.class, () -> read(value)).getMessage();
	}

	@Test
	void flexValueBecomesTheIdOfItsStoredRecordAnInvalidOneIsRefused() {
		assertEquals("{\"id\":1}", read(flexValue("number", "RED", "gift wrap")).toString());
		assertEquals("{\"id\":2}", read(flexValue("id", "2002", null)).toString());
		assertEquals(null, read(new HashMap<>()));
		assertEquals("弹性域属性“商品辅助属性.颜色”找不到启用的数据：PINK", refused(flexValue("number", "PINK", null)));
	}

	@Test
	void disabledAndAmbiguousColorsAreRefused() {
		assertEquals("弹性域属性“商品辅助属性.颜色”找不到启用的数据：GREEN", refused(flexValue("number", "GREEN", null)));
		assertEquals("弹性域属性“商品辅助属性.颜色”数据不存在：2003", refused(flexValue("id", "2003", null)));
		assertEquals("弹性域属性“商品辅助属性.颜色”, 根据name=Blue找到多条记录", refused(flexValue("name", "Blue", null)));
	}

	@Test
	void batchReadCachesIdsAndErrorsForTheSingleRead() {
		Map<String, Map<Object, DynamicObject>> colors = new HashMap<>();
		QFilter[] enabled = { new QFilter("enable", "!=", "0") };
		reader.getBaseValues(colors, "bd_color", "number", enabled);
		Set<FlexValueCacheKey> keys = new LinkedHashSet<>();
		keys.add(FlexValueCacheKey.create(goods, goodsaux, flexType, flexValue("number", "RED", "gift wrap"), 3001L));
		keys.add(FlexValueCacheKey.create(goods, goodsaux, flexType, flexValue("number", "GREEN", null), 3001L));
		reader.getFlexValues(colors, keys);
		assertEquals("{\"id\":1}", read(flexValue("number", "RED", "gift wrap")).toString());
		assertEquals("弹性域属性[颜色]找不到启用的数据：[GREEN]", refused(flexValue("number", "GREEN", null)));

		KDBizException twice = assertThrows(KDBizException.class,
				() -> reader.getBaseValues(new HashMap<>(), "bd_color", "name", enabled));
		assertEquals("弹性域属性name=Blue找到多条记录", twice.getMessage());
	}
}
