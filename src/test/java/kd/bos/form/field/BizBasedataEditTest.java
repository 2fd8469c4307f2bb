package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.param.ShowColumn;
import kd.bos.form.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * J14: the sample bill's supplier, a master-type basedata whose lookup settings come from its bill
 * parameter (t_bas_billparameter).
 */
public class BizBasedataEditTest {
	private FormView view;

	@BeforeEach
	public void open() {
		Views.login();
		view = Views.open("demo_bill");
		view.getActionResult();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void lookUpTakesTheBillParameterAndShowsTheMaster() {
		BizBasedataEdit supplier = (BizBasedataEdit) view.getControl("supplier");
		supplier.getLookUpList(Arrays.<Object>asList("k", "Acme"));
		Map<String, Object> data = (Map<String, Object>) ((List<Object>) Views.action(view, "InvokeControlMethod")
				.get("args")).get(0);
		List<String> columns = new ArrayList<>();
		for (ShowColumn c : (List<ShowColumn>) data.get("columns")) {
			columns.add(c.getId() + ":" + c.getCaption() + ":" + c.getWidth() + ":" + c.isVisible());
		}
		assertEquals(Arrays.asList("id:内码:0.0:false", "masterid.number:编码:120.0:true", "masterid.name:名称:200.0:true",
				"contact:联系人:100.0:true"), columns);
		assertEquals(5, data.get("size"));
		assertEquals(Arrays.asList(Arrays.asList(2001L, "S001", "Acme Parts", "Ann Lee", 2001L),
				Arrays.asList(2003L, "S001", "Acme Parts", "Cy Wu", 2003L)), data.get("data"));

		supplier.getLookUpList(Arrays.<Object>asList("k", "Delta"));
		data = (Map<String, Object>) ((List<Object>) Views.action(view, "InvokeControlMethod").get("args")).get(0);
		assertEquals(Arrays.asList(Arrays.asList(2002L, "S002", "Delta Metals", "Bo Chen", 2002L)), data.get("data"));
	}

	@Test
	public void theListAndTheValueGoThroughTheMaster() {
		BizBasedataEdit supplier = (BizBasedataEdit) view.getControl("supplier");
		supplier.click();
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bd_supplier", shown.get("billFormId"));
		ListShowParameter list = (ListShowParameter) view.getView((String) shown.get("pageId")).getFormShowParameter();
		assertNull(list.getCustomParam("useOrg"));

		supplier.setItemByNumber("S001-E");
		view.updateView("supplier");
		assertArrayEquals(new Object[] { "S001", "Acme Parts", null, null, null },
				(Object[]) Views.actions(view, "setFieldProperty").get(0).get(2));
	}
}
