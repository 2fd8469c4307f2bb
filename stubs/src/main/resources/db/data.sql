-- Sample rows of the metadata tables, for the sample forms under metadata/ (no semicolons in comments).

INSERT INTO T_META_FORMDESIGN (FId, FNumber) VALUES ('0MOBILEDEMO01', 'demo_mobile');
