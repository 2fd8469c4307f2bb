-- Tables that the platform's SQL reads, run by kd.bos.db.DB when the database is first opened (no semicolons in comments).

CREATE TABLE IF NOT EXISTS t_meta_pluginscript (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fclassname VARCHAR(255) NOT NULL,
    fscriptcontext_tag TEXT,
    fmodifydate TIMESTAMP,
    fenginetype CHAR(1)
);

CREATE TABLE IF NOT EXISTS T_MMP_MESSAGEEXT (
    FNUMBER VARCHAR(100) NOT NULL PRIMARY KEY,
    FSOLUTION VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_meta_graymeta (
    fnumber VARCHAR(100) NOT NULL PRIMARY KEY,
    fmainappid VARCHAR(100)
);
