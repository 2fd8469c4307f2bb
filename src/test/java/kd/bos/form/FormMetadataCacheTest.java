/*
 * Checks the form metadata cache against the sample bill "demo_bill". Each test runs with a
 * request context set and the bill's local cache entry removed by login, and logout clears the
 * context and the system properties that some tests turn on. The tests cover loading of config,
 * controls, rules, list and filter metadata and operations, and the errors for unknown or null
 * form ids. They also cover the gray-upgrade and guest-whitelist switches, reloading of an
 * outdated cached config, and the ids of the entity type tree.
 */
package kd.bos.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.container.FormRoot;
import kd.bos.form.operate.FormOperate;

class FormMetadataCacheTest {

	@BeforeEach
	void login() {
		RequestContext rc = new RequestContext();
		rc.setUserId("1001");
		rc.setAccountId("acct1");
		RequestContext.set(rc);
		// Dropping the cached entry makes each test load demo_bill afresh, so a config planted by
		// staleCachedConfigIsReloaded cannot leak into another test.
		FormMetadataCache.removeLocalCache("demo_bill");
	}

	@AfterEach
	void logout() {
		RequestContext.set(null);
		// Both properties are set only by single tests; clearing them here keeps the next test on
		// the default behaviour even when an assertion failed midway.
		System.clearProperty("security.meta.guestwhitelist");
		System.clearProperty("bos.grayupgrade");
	}

	@Test
	void loadsEachKindOfFormMetadata() {
		// Mixed case "Demo_Bill" must resolve to the same form as "demo_bill".
		assertEquals("demo", FormMetadataCache.getFormConfig("Demo_Bill").getAppId());
		FormRoot root = FormMetadataCache.getRootControl("demo_bill");
		assertEquals("entryentity", root.getItems().get(4).getKey());
		assertEquals("billno", FormMetadataCache.getControl("demo_bill", "billno").getKey());

		Map<String, List<AbstractRule>> rules = FormMetadataCache.getAllEntityRules("demo_bill");
		assertEquals(2, rules.get("demo_bill").size());
		assertEquals("qty > 0", rules.get("entryentity").get(0).getPreCondition());
		assertTrue(FormMetadataCache.getAllKFlowRules("demo_bill").isEmpty());

		// The list metadata is a map whose "columns" entry is a list; the sample list has two
		// columns, while the mobile list metadata is empty and no list form config exists.
		assertEquals(2, ((List<?>) FormMetadataCache.getListMeta("demo_bill").get("columns")).size());
		assertTrue(FormMetadataCache.getFilterMeta("demo_bill").containsKey("commonFilter"));
		assertTrue(FormMetadataCache.getMobListMeta("demo_bill").isEmpty());
		assertNull(FormMetadataCache.getListFormConfig("demo_bill"));
		assertTrue(FormMetadataCache.getFormPluginScripts("demo_bill", "demo_plugin").contains("B-001"));
	}

	@Test
	void operationsFallBackToTheirKey() {
		// The operation keys are given in another case than the metadata uses; "Save" is expected
		// to carry its default-language name and "Close" its type.
		FormOperate save = (FormOperate) FormMetadataCache.getFormOperation("demo_bill", "Save");
		assertEquals("保存", save.getName().getDefaultItem());
		FormOperate close = (FormOperate) FormMetadataCache.getFormOperation("demo_bill", "Close");
		assertEquals("close", close.getType());

		assertTrue(FormMetadataCache.getFormOperationApi("demo_bill", "audit") instanceof DefaultOperate);
		assertEquals("audit", FormMetadataCache.getFormOperationApi("demo_bill", "audit").getOperationNumber());
		// An unknown operation key is refused with IllegalArgumentException rather than answered
		// with a default API.
		assertThrows(IllegalArgumentException.class, () -> FormMetadataCache.getFormOperationApi("demo_bill", "nosuchop"));
	}

	@Test
	void missingFormIsMetaNotFound() {
		KDException e = assertThrows(KDException.class, () -> FormMetadataCache.getFormConfig("nosuch_form"));
		assertEquals(BosErrorCode.metaNotFound.getCode(), e.getErrorCode().getCode());
		assertThrows(KDException.class, () -> FormMetadataCache.getRootControl("nosuch_form"));
		// A null id fails with IllegalArgumentException, not with the metaNotFound error of an
		// unknown id.
		assertThrows(IllegalArgumentException.class, () -> FormMetadataCache.getFormConfig(null));
	}

	@Test
	void grayUpgradeTakesTheAppIdOfTheGrayRecord() {
		// The gray record only counts once bos.grayupgrade is true, so the first lookup still
		// fails and the second returns its fmainappid.
		DB.update(DBRoute.meta, "insert into t_meta_graymeta (fnumber, fmainappid) values (?, ?)",
				new Object[] { "gray_form", "grayapp" });
		assertThrows(KDException.class, () -> FormMetadataCache.getFormAppId("gray_form"));
		System.setProperty("bos.grayupgrade", "true");
		assertEquals("grayapp", FormMetadataCache.getFormAppId("gray_form"));
		assertThrows(KDException.class, () -> FormMetadataCache.getFormAppId("nosuch_form"));
	}

	@Test
	void guestNeedsTheWhiteList() {
		// User id "-1" makes the request a guest, who may read form metadata only for ids on the
		// whitelist.
		RequestContext.get().setUserId("-1");
		assertThrows(KDBizException.class, () -> FormMetadataCache.getFormConfig("demo_bill"));
		// The entry after ", " keeps its leading space, so it does not match and the form stays
		// refused; without the space the form loads.
		System.setProperty("security.meta.guestwhitelist", "other, demo_bill");
		assertThrows(KDBizException.class, () -> FormMetadataCache.getFormConfig("demo_bill"));
		System.setProperty("security.meta.guestwhitelist", "other,demo_bill");
		assertEquals("demo", FormMetadataCache.getFormConfig("demo_bill").getAppId());
	}

	@Test
	void staleCachedConfigIsReloaded() {
		// Plants a config of version "1" in the local cache; getFormConfig is expected to replace
		// it with the stored version "2" and appId "demo".
		FormMetadataLocalCache.putFormConfig("demo_bill",
				"{\"_Type\":\"kd.bos.form.FormConfig\",\"appId\":\"old\",\"version\":\"1\"}");
		FormConfig config = FormMetadataCache.getFormConfig("demo_bill");
		assertEquals("2", config.getVersion());
		assertEquals("demo", config.getAppId());
	}

	@Test
	void entityTypeTreeIdsArePropertyPaths() {
		EntityType type = EntityMetadataCache.getDataEntityType("demo_bill");
		TreeNode root = FormMetadataCache.getEntityTypeTree(type);
		assertEquals("演示单据", root.getText());
		TreeNode customer = child(root, "customer");
		assertEquals("客户", customer.getText());
		assertEquals("编码", child(customer, "customer.number").getText());
		assertEquals("编码", child(child(root, "supplier"), "supplier.number").getText());
		// The path id resolves through EntityTypeUtil back to the very property object of the
		// customer's basedata type.
		assertSame(((BasedataProp) type.findProperty("customer")).getComplexType().getProperty("number"),
				EntityTypeUtil.getDataEntityProperty(child(customer, "customer.number").getId(), type, false));
		assertEquals("数量", child(child(root, "entryentity"), "qty").getText());
	}

	/**
	 * Returns the child with the given id; a missing child fails the test with
	 * NoSuchElementException from get().
	 */
	private static TreeNode child(TreeNode node, String id) {
		return node.getChildren().stream().filter(c -> id.equals(c.getId())).findFirst().get();
	}
}
