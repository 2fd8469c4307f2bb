/*
 * Checks how FormShowParameter is built from the client's open map and how it behaves afterwards.
 * The form type picks the subclass, a bill or a list, and pkId and Status set the operation
 * status. A share flag resolves to a stored bill through the cache and the share table, and a JSON
 * round trip keeps the parameter. Views.login sets the request context before each test and logout
 * clears it.
 */
package kd.bos.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;

class FormShowParameterTest {

	@BeforeEach
	void login() {
		Views.login();
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
	}

	@Test
	void opensABillFromTheClientsMap() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("caption", "Bill 1");
		// Its value is URL-encoded JSON; the test expects its "origin" entry, like the unknown key
		// "color", to become a custom parameter.
		open.put("customParams", "%7B%22origin%22%3A%22menu%22%7D");
		open.put("color", "red");
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(open);
		assertTrue(parameter instanceof BillShowParameter);
		// Without a pkId a bill opens as a new one.
		assertSame(OperationStatus.ADDNEW, parameter.getStatus());
		assertEquals("Bill 1", parameter.getCaption());
		assertEquals("menu", parameter.getCustomParam("origin"));
		assertEquals("red", parameter.getCustomParam("color"));

		FormView view = (FormView) parameter.createView();
		assertTrue(view instanceof BillView);
		view.initialize(parameter);
		view.loadData();
		// The control is found under a key given in another case.
		assertEquals("customer", view.getControl("Customer").getKey());
		assertEquals(0, ((Number) Views.actions(view, "setFieldProperty").stream()
				.filter(p -> "amount".equals(p.get(0))).findFirst().get().get(2)).intValue());

		Map<String, Object> config = parameter.createClientConfig(new HashMap<>());
		assertEquals("demo_bill", config.get("formId"));
		assertEquals(parameter.getPageId(), config.get("pageId"));
	}

	@Test
	void pkIdOpensTheStoredBillForEditOrView() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		open.put("pkId", "1");
		// Views.open gets a copy, leaving open with just formId and pkId before Status is added
		// below.
		FormView view = Views.open(new HashMap<>(open));
		// A stored pkId opens the bill for editing unless Status asks for another status, here
		// VIEW.
		assertSame(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
		assertEquals("DB-0001", view.getModel().getValue("billno"));
		open.put("Status", String.valueOf(OperationStatus.VIEW.getValue()));
		assertSame(OperationStatus.VIEW, FormShowParameter.createFormShowParameter(open).getStatus());
	}

	@Test
	void shareLinkOpensTheSharedBillForView() {
		// The cache maps "demo_billfsp1", the form id followed by the flag, to the share id, and
		// the share table maps that id to pkId "1"; together they turn the flag into a view of
		// bill 1.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("cachedata", new DistributeCacheHAPolicy(true, true))
				.put("flag", "demo_billfsp1", "fspshare1");
		DB.update(DBRoute.base, "insert into t_bas_shareurl (fshareid, fformid, fpkid) values (?, ?, ?)",
				new Object[] { "fspshare1", "demo_bill", "1" });
		try {
			Map<String, Object> open = new HashMap<>();
			open.put("formId", "demo_bill");
			open.put("flag", "fsp1");
			FormShowParameter parameter = FormShowParameter.createFormShowParameter(open);
			assertEquals("1", ((BillShowParameter) parameter).getPkId());
			assertSame(OperationStatus.VIEW, parameter.getStatus());
		} finally {
			// The share row is removed even when an assertion fails, so other tests see the table
			// as before.
			DB.update(DBRoute.base, "delete from t_bas_shareurl where fshareid = ?", new Object[] { "fspshare1" });
		}
	}

	@Test
	void listKeepsTheLinkQueryKeyIntervalsOfTheClientsMap() {
		Map<String, Object> open = new HashMap<>();
		open.put("type", "list");
		open.put("billFormId", "demo_bill");
		// Each interval is a two-element list of ints; the parameter is expected to read it into a
		// LinkQueryPkId with Long start and end, here 1 to 3.
		open.put("linkQueryPkIdIntervals", Arrays.asList(Arrays.asList(1, 3)));
		LinkQueryPkId interval = ((ListShowParameter) FormShowParameter.createFormShowParameter(open))
				.getLinkQueryPkIdCollection().get(0);
		assertEquals(Long.valueOf(1), interval.getStartPkId());
		assertEquals(Long.valueOf(3), interval.getEndPkId());
	}

	@Test
	void mainConsoleWaitsFiveMinutesForCalls() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pc_main_console");
		// The main console gets 5 * 60 * 1000 = 300000 ms for calls.
		assertEquals(5 * 60 * 1000, parameter.getInvokeTimeout());
	}

	@Test
	void jsonRoundTripKeepsTheParameter() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "demo_bill");
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(open);
		parameter.setCustomParam("origin", "menu");
		parameter.setCloseCallBack(new CloseCallBack("demo.Plugin", "pick"));
		String pageId = parameter.getPageId();
		// The JSON keeps the concrete class, so the copy is again a BillShowParameter with the
		// same page id, custom parameter and close callback, and its form config loads again.
		FormShowParameter copy = FormShowParameter.fromJsonString(FormShowParameter.toJsonString(parameter));
		assertTrue(copy instanceof BillShowParameter);
		assertEquals(pageId, copy.getPageId());
		assertEquals("menu", copy.getCustomParam("origin"));
		assertEquals("pick", copy.getCloseCallBack().getActionId());
		assertEquals("demo", copy.getFormConfig().getAppId());
	}

	@Test
	void unknownOrMissingFormIdIsRefused() {
		Map<String, Object> open = new HashMap<>();
		open.put("formId", "nosuch_form");
		KDException e = assertThrows(KDException.class, () -> FormShowParameter.createFormShowParameter(open));
		assertEquals(BosErrorCode.metaNotFound.getCode(), e.getErrorCode().getCode());
		// An empty map has no form id at all, which is reported as variableNotFound rather than
		// metaNotFound.
		e = assertThrows(KDException.class, () -> FormShowParameter.createFormShowParameter(new HashMap<>()));
		assertEquals(BosErrorCode.variableNotFound.getCode(), e.getErrorCode().getCode());
	}
}
