-- Sample rows of the metadata tables, for the sample forms under metadata/ (no semicolons in comments).

INSERT INTO T_META_FORMDESIGN (FId, FNumber) VALUES ('0MOBILEDEMO01', 'demo_mobile');

INSERT INTO t_cts_telephoneformat (fid, fcountryid, fdigit, fsegment, fischeck) VALUES (1, 1000001, '11', '130-139,150,188', '1');
INSERT INTO t_cts_telephoneformat (fid, fcountryid, fdigit, fsegment, fischeck) VALUES (2, 1000002, '10', '201-205', '0');

-- Bill parameter of the supplier: its fuzzy-search setting, and the lookup columns as stored (read by BizBasedataEdit)
INSERT INTO t_bas_billparameter (fformid, fdata) VALUES ('bd_supplier', '{"fuzzySearch": {"searchFields": ["number", "name"], "pageSize": 5, "comboListFields": [{"id": "number", "caption": "编码", "width": 120}, {"id": "name", "caption": "名称", "width": 200}, {"id": "contact", "caption": "联系人", "width": 100}]}, "entryentity": [{"fieldid": "number", "fieldname": "编码", "fieldwidth": "150", "iscombolistshow": "true"}, {"fieldid": "name", "fieldname": "名称", "fieldwidth": "220", "iscombolistshow": "true"}]}');

-- Filter schemes of the demo bill's list: a preset one of user 1, and one of user 2 shared with user 1 (share record 501)
INSERT INTO t_bas_filterscheme (fid, fschemeid, fformid, fuserid, fscheme, fdescription, fisdefault, fisfixed, fisf7, fseq) VALUES ('101', '101', 'demo_bill', 1, 'W3siRmllbGROYW1lIjpbImJpbGxubyJdLCJDb21wYXJlIjpbIjU5Il0sIlZhbHVlIjpbIkIiXX1d', '单据编号 like B', '0', '1', '0', 101);
INSERT INTO t_bas_filterscheme_l (fid, flocaleid, fname) VALUES ('101', 'zh_CN', '预置方案');
INSERT INTO t_bas_filterscheme (fid, fschemeid, fformid, fuserid, fscheme, fdescription, fisdefault, fisfixed, fisf7, fseq) VALUES ('102', '102', 'demo_bill', 2, 'W3siRmllbGROYW1lIjpbImFtb3VudCJdLCJDb21wYXJlIjpbIjE3Il0sIlZhbHVlIjpbIjEwMDAiXX1d', '金额 > 1000', '0', '0', '0', 102);
INSERT INTO t_bas_filterscheme_l (fid, flocaleid, fname) VALUES ('102', 'zh_CN', '大额单据');
INSERT INTO t_bas_filterschemeshare (fid, fschemeid, fuserid) VALUES (501, '102', 1);

-- Script of the trip request's dynamic plugin (demo_city), plain JavaScript without semicolons: a tip when the bill no. changes, a log line when the page goes
INSERT INTO t_meta_pluginscript (fid, fclassname, fscriptcontext_tag, fmodifydate, fenginetype) VALUES ('601', 'kd.demo.TripRequestPlugin', '(function () {
	var view = null
	return {
		registerListener: function (e) {
			view = e.getSource()
		},
		propertyChanged: function (e) {
			if (e.getProperty().getName() == "billno")
				view.showTipNotification("Bill no. changed to " + e.getChangeSet()[0].getNewValue())
		},
		destory: function () {
			java.util.logging.Logger.getLogger("kd.demo.TripRequestPlugin").info("page " + view.getPageId() + " released")
		}
	}
})()', '2024-05-06 09:00:00', '0');
