/*
 * Drives the filter-scheme proxy of a list view against the base database and checks what it does
 * through the client: the grid methods it invokes, the notifications it shows, the forms it opens
 * and the schemes stored afterwards. Each test starts from the two seeded schemes and one share
 * row, so schemes and shares added by an earlier test never leak into the next one.
 */
package kd.bos.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.Views;
import kd.bos.list.query.SchemeQuery;
import kd.bos.mvc.form.FormView;

/**
 * The filter schemes of the sample list of the demo bill (preset scheme 101 of user 1, scheme
 * 102 of user 2 shared with user 1).
 */
public class FilterSchemeUIProxyTest {
	/**
	 * Both are replaced before each test, and again by the test that reopens the list as a lookup.
	 */
	private FormView view;
	private FilterSchemeUIProxy proxy;

	@BeforeEach
	public void open() {
		Views.login();
		// Removes schemes saved by earlier tests, their localized rows first, keeping only the
		// seeded 101 and 102.
		DB.update(DBRoute.base, "DELETE FROM t_bas_filterscheme_l WHERE fid NOT IN ('101', '102')", null);
		DB.update(DBRoute.base, "DELETE FROM t_bas_filterscheme WHERE fid NOT IN ('101', '102')", null);
		// The share table is emptied and refilled with row 501 alone, which gives scheme 102 to
		// user 1; the listing then marks 102 as shared, and any share such as 502 added by a test
		// is gone.
		DB.update(DBRoute.base, "DELETE FROM t_bas_filterschemeshare", null);
		DB.update(DBRoute.base, "INSERT INTO t_bas_filterschemeshare (fid, fschemeid, fuserid) VALUES (501, '102', 1)", null);
		Map<String, Object> open = new HashMap<>();
		open.put("type", "list");
		open.put("billFormId", "demo_bill");
		open.put("formId", "demo_billlist");
		open.put("app", "demo");
		view = Views.open(open);
		// Taken from the view, so the proxy's client calls queue on this view's actions.
		proxy = view.getService(FilterSchemeUIProxy.class);
	}

	/** The argument of the filter grid's client method among the view's actions. */
	@SuppressWarnings("unchecked")
	private Object invoked(String methodName) {
		// Returns the first argument of the first queued call whose methodname matches; an
		// AssertionError stands for no such call.
		for (List<Object> p : Views.actions(view, "InvokeControlMethod")) {
			Map<String, Object> call = (Map<String, Object>) p.get(0);
			if (methodName.equals(call.get("methodname"))) {
				return ((List<Object>) call.get("args")).get(0);
			}
		}
		throw new AssertionError(methodName + " not invoked");
	}

	/** The notification the view shows (content only). */
	private String notification() {
		return (String) Views.action(view, "ShowNotificationMsg").get("content");
	}

	/**
	 * A null id asks for a new scheme; with an id the save targets that scheme. The single row
	 * filters amount with the compare code and value as given, and the first test asserts the
	 * description built from it.
	 */
	private static Map<String, Object> scheme(String name, Object id) {
		Map<String, Object> scheme = new HashMap<>();
		scheme.put("schemeName", name);
		if (id != null) {
			scheme.put("id", id);
		}
		Map<String, List<Object>> row = new HashMap<>();
		row.put("FieldName", Collections.singletonList("amount"));
		row.put("Compare", Collections.singletonList("39"));
		row.put("Value", Collections.singletonList("10"));
		scheme.put("scheme", new ArrayList<>(Collections.singletonList(row)));
		return scheme;
	}

	@SuppressWarnings("unchecked")
	private List<String> listed() {
		// Draining the queued actions and then reloading makes the next loadSchemeList the fresh
		// one; a scheme whose share flag is TRUE reads as its name plus " (shared)".
		view.getActionResult();
		view.loadData();
		List<String> names = new ArrayList<>();
		for (Map<String, Object> scheme : (List<Map<String, Object>>) invoked("loadSchemeList")) {
			names.add(scheme.get("name") + (Boolean.TRUE.equals(scheme.get("share")) ? " (shared)" : ""));
		}
		return names;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void savedSchemeIsListedMadeDefaultSharedAndDeleted() {
		// Before any save: the preset scheme 101, then scheme 102 shared by user 2.
		assertEquals(Arrays.asList("预置方案", "大额单据 (shared)"), listed());

		// No id, so a new scheme is added; it is listed after the preset one and before the shared
		// one.
		proxy.saveScheme(scheme("我的方案", null), null, null);
		Map<String, Object> added = (Map<String, Object>) invoked("addScheme");
		String id = (String) added.get("id");
		assertEquals("金额 >= 10", added.get("description"));
		assertEquals(Arrays.asList("预置方案", "我的方案", "大额单据 (shared)"), listed());

		// The flag reaches both the client and the stored scheme.
		proxy.setDefaultScheme(id, true);
		assertEquals(true, invoked("setDefaultScheme"));
		assertTrue(new SchemeQuery().getScheme(id).isDefault());

		// Sharing opens the share form with the scheme id, external user type "1" and a close
		// callback id shaped shareScheme$<scheme id>$<bill form id>.
		proxy.shareScheme(id);
		Map<String, Object> shown = Views.action(view, "showForm");
		assertEquals("bos_share_filterscheme", shown.get("formId"));
		FormView share = (FormView) view.getView((String) shown.get("pageId"));
		assertEquals(id, share.getFormShowParameter().getCustomParam("schemeid"));
		assertEquals("1", share.getFormShowParameter().getCustomParam("externalUserType"));
		assertEquals("shareScheme$" + id + "$demo_bill", share.getFormShowParameter().getCloseCallBack().getActionId());

		// once the share form kept its record, the update opens that record
		DB.update(DBRoute.base, "INSERT INTO t_bas_filterschemeshare (fid, fschemeid, fuserid) VALUES (502, ?, 2)",
				new Object[] { id });
		proxy.updateShareScheme(id);
		share = (FormView) view.getView((String) Views.action(view, "showForm").get("pageId"));
		// The share form is opened on the stored share row, whose key comes back as a Long.
		assertEquals(502L, ((kd.bos.base.BaseShowParameter) share.getFormShowParameter()).getPkId());

		// Deleting an own scheme removes the stored row too, and the listing is back to the seeded
		// two.
		proxy.deleteScheme(id);
		assertEquals(id, invoked("deleteScheme"));
		assertNull(new SchemeQuery().getScheme(id));
		assertEquals(Arrays.asList("预置方案", "大额单据 (shared)"), listed());
	}

	@Test
	public void missingPresetDuplicateAndForeignSchemesAreRefused() {
		// An unknown id makes setDefaultScheme and saveScheme throw, while the refusals below only
		// show a notification.
		KDBizException e = assertThrows(KDBizException.class, () -> proxy.setDefaultScheme("999", true));
		assertEquals("方案已不存在，请刷新页面。", e.getMessage());
		assertThrows(KDBizException.class, () -> proxy.saveScheme(scheme("x", "999"), null, null));

		// The preset scheme is refused for default, delete and share, each with its own message,
		// and its default flag stays false.
		proxy.setDefaultScheme("101", true);
		assertEquals("预置方案不能修改。", notification());
		assertFalse(new SchemeQuery().getScheme("101").isDefault());
		proxy.deleteScheme("101");
		assertEquals("预置方案不能删除。", notification());
		proxy.shareScheme("101");
		assertEquals("预置方案不能共享。", notification());

		// Name checks: a name already in use, a name of one space (counted as blank) and 101
		// characters, one over the limit of 100.
		proxy.saveScheme(scheme("预置方案", null), null, null);
		assertEquals("方案名称\"预置方案\"已存在，请更换名称。", notification());
		proxy.saveScheme(scheme(" ", null), null, null);
		assertEquals("“方案名称”不能为空，请检查。", notification());
		proxy.saveScheme(scheme(String.join("", Collections.nCopies(101, "x")), null), null, null);
		assertEquals("“方案名称”过长，请控制在100个字符以内。", notification());

		// another user's scheme, shared with this one, may not be changed, shared or saved over
		proxy.saveScheme(scheme("大额单据", "102"), null, null);
		assertEquals("无方案权限，不允许操作。", notification());
		proxy.shareScheme("102");
		assertEquals("无方案权限，不允许操作。", notification());
		// An unknown id is not thrown here as it is by setDefaultScheme; delete answers with the
		// no-permission notice.
		proxy.deleteScheme("999");
		assertEquals("无方案权限，不允许操作。", notification());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void savingOverASchemeUpdatesItOrCopiesItUnderANewName() {
		// Saving again with the same name and the scheme's id updates it in place, and the
		// callback gets the saved scheme's id.
		proxy.saveScheme(scheme("甲", null), null, null);
		String id = (String) ((Map<String, Object>) invoked("addScheme")).get("id");
		List<Object> done = new ArrayList<>();
		proxy.saveScheme(scheme("甲", id), data -> done.add(data.getFilterScheme().getId()), null);
		assertEquals(id, ((Map<String, Object>) invoked("updateScheme")).get("id"));
		assertEquals(Collections.singletonList(id), done);

		// a new name makes a copy; a shared or preset scheme is never saved over either
		proxy.saveScheme(scheme("乙", id), null, null);
		// The added scheme gets an id of its own, and the stored one keeps its name.
		assertNotNull(((Map<String, Object>) invoked("addScheme")).get("id"));
		// Refused through the duplicate-name check.
		proxy.saveScheme(scheme("预置方案", "101"), null, null);
		assertEquals("方案名称\"预置方案\"已存在，请更换名称。", notification());
		// The preset scheme first, then the user's two schemes, then the shared one.
		assertEquals(Arrays.asList("预置方案", "甲", "乙", "大额单据 (shared)"), listed());

		// a verifier that finds the rows wrong puts none, and nothing is saved
		Map<String, Object> rejected = scheme("丙", null);
		// The verifier clears the rows of the map that was passed in; the empty action list shows
		// no grid method was sent.
		proxy.saveScheme(rejected, null, verified -> rejected.put("scheme", null));
		assertTrue(Views.actions(view, "InvokeControlMethod").isEmpty());
	}

	@Test
	public void deletingASharedSchemeRemovesOnlyTheUsersShare() {
		// User 1 only holds a share of 102, so deleting it tells the client to drop it but keeps
		// the stored scheme.
		proxy.deleteScheme("102");
		assertEquals("102", invoked("deleteScheme"));
		assertNotNull(new SchemeQuery().getScheme("102"));
		// The preset scheme is stored as fixed.
		FilterScheme preset = new SchemeQuery().getScheme("101");
		assertTrue(preset.isFixed());

		// A static check that reads the current request's user: true for user 1, false once the
		// context's user is set to 2.
		assertTrue(FilterSchemeUIProxy.isNeedShareScheme());
		RequestContext.get().setUserId("2");
		assertFalse(FilterSchemeUIProxy.isNeedShareScheme());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void f7SchemesAreSharedFromTheF7ListAndLongDescriptionsAreCut() {
		// The f7 flag makes this an F7 scheme; a value of 300 nines makes the built description
		// longer than 255 characters, and it comes back cut to exactly 255.
		Map<String, Object> f7 = scheme("F7方案", null);
		f7.put("f7", true);
		((Map<String, List<Object>>) ((List<Object>) f7.get("scheme")).get(0)).put("Value",
				Collections.singletonList(String.join("", Collections.nCopies(300, "9"))));
		proxy.saveScheme(f7, null, null);
		Map<String, Object> added = (Map<String, Object>) invoked("addScheme");
		String id = (String) added.get("id");
		assertEquals(255, ((String) added.get("description")).length());

		proxy.setF7DefaultScheme(id, true);
		assertEquals(true, invoked("setDefaultScheme"));
		// not shared yet: the update shares it, checked against the F7 list it is in
		proxy.updateF7ShareScheme(id);
		// updateF7ShareScheme opens the share form for it, while the plain updateShareScheme on
		// the same F7 scheme is refused.
		assertEquals("bos_share_filterscheme", Views.action(view, "showForm").get("formId"));
		proxy.updateShareScheme(id);
		assertEquals("无方案权限，不允许操作。", notification());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anF7ListRefusesAnF7SchemeNameTwiceAndDeletesItsOwnF7Scheme() {
		// Reopened as a lookup list with no app; neither seeded scheme is listed there.
		Map<String, Object> open = new HashMap<>();
		open.put("type", "list");
		open.put("billFormId", "demo_bill");
		open.put("formId", "demo_billlist");
		open.put("lookUp", true);
		view = Views.open(open);
		proxy = view.getService(FilterSchemeUIProxy.class);
		assertEquals(Collections.emptyList(), listed());

		Map<String, Object> f7 = scheme("F7方案", null);
		f7.put("f7", true);
		proxy.saveScheme(f7, null, null);
		String id = (String) ((Map<String, Object>) invoked("addScheme")).get("id");
		// Without an id the second save is a new scheme again, refused because the F7 name is
		// taken, so only one F7 scheme is listed.
		f7.remove("id");
		proxy.saveScheme(f7, null, null);
		assertEquals("方案名称\"F7方案\"已存在，请更换名称。", notification());
		assertEquals(Collections.singletonList("F7方案"), listed());

		// Deleting the user's own F7 scheme removes it from storage as well.
		proxy.deleteScheme(id);
		assertEquals(id, invoked("deleteScheme"));
		assertNull(new SchemeQuery().getScheme(id));
	}
}
