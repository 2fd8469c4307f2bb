-- Sample rows of the metadata tables, for the sample forms under metadata/ (no semicolons in comments).

INSERT INTO T_META_FORMDESIGN (FId, FNumber) VALUES ('0MOBILEDEMO01', 'demo_mobile');

INSERT INTO t_cts_telephoneformat (fid, fcountryid, fdigit, fsegment, fischeck) VALUES (1, 1000001, '11', '130-139,150,188', '1');
INSERT INTO t_cts_telephoneformat (fid, fcountryid, fdigit, fsegment, fischeck) VALUES (2, 1000002, '10', '201-205', '0');
