-- Sample rows of the metadata tables, for the sample forms under metadata/ (no semicolons in comments).

INSERT INTO T_META_FORMDESIGN (FId, FNumber) VALUES ('0MOBILEDEMO01', 'demo_mobile');

INSERT INTO t_cts_telephoneformat (fid, fcountryid, fdigit, fsegment, fischeck) VALUES (1, 1000001, '11', '130-139,150,188', '1');
INSERT INTO t_cts_telephoneformat (fid, fcountryid, fdigit, fsegment, fischeck) VALUES (2, 1000002, '10', '201-205', '0');

-- Bill parameter of the supplier: its fuzzy-search setting, and the lookup columns as stored (read by BizBasedataEdit)
INSERT INTO t_bas_billparameter (fformid, fdata) VALUES ('bd_supplier', '{"fuzzySearch": {"searchFields": ["number", "name"], "pageSize": 5, "comboListFields": [{"id": "number", "caption": "编码", "width": 120}, {"id": "name", "caption": "名称", "width": 200}, {"id": "contact", "caption": "联系人", "width": 100}]}, "entryentity": [{"fieldid": "number", "fieldname": "编码", "fieldwidth": "150", "iscombolistshow": "true"}, {"fieldid": "name", "fieldname": "名称", "fieldwidth": "220", "iscombolistshow": "true"}]}');
