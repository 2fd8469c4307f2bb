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

CREATE TABLE IF NOT EXISTS t_bas_billparameter (
    fformid VARCHAR(100) NOT NULL PRIMARY KEY,
    fdata TEXT
);

CREATE TABLE IF NOT EXISTS t_bas_userlistoption (
    fuserid BIGINT NOT NULL,
    fformid VARCHAR(100) NOT NULL,
    fdata TEXT,
    PRIMARY KEY (fuserid, fformid)
);

-- Shared links of records (kd.bos.share.ShareUrlService)
CREATE TABLE IF NOT EXISTS t_bas_shareurl (
    fshareid VARCHAR(100) NOT NULL PRIMARY KEY,
    fformid VARCHAR(100),
    fpkid VARCHAR(100)
);

-- Stored parameters by owner key, with their parameter form and values as JSON (kd.bos.param.ParameterReader)
CREATE TABLE IF NOT EXISTS t_bas_parameter (
    fkey VARCHAR(300) NOT NULL PRIMARY KEY,
    fparamformid VARCHAR(100) NOT NULL,
    fdata TEXT
);

-- Settings of users by key (kd.bos.userconfig.UserConfigQuery and the model)
CREATE TABLE IF NOT EXISTS t_bas_usersetting (
    fuserid BIGINT NOT NULL,
    fkey VARCHAR(255) NOT NULL,
    fsetting TEXT,
    PRIMARY KEY (fuserid, fkey)
);

-- Name versions of basedata records (kd.bos.entity.nameversion.NameVersionService)
CREATE TABLE IF NOT EXISTS t_bas_nameversion (
    fentity VARCHAR(100) NOT NULL,
    fdataid VARCHAR(100) NOT NULL,
    fname VARCHAR(255) NOT NULL,
    fstartdate TIMESTAMP NOT NULL,
    fenddate TIMESTAMP,
    PRIMARY KEY (fentity, fdataid, fstartdate)
);

CREATE TABLE IF NOT EXISTS T_META_FORMDESIGN (
    FId VARCHAR(36) NOT NULL PRIMARY KEY,
    FNumber VARCHAR(100) NOT NULL
);

-- Telephone number formats of countries (kd.bos.form.field.ORMUtil.getCountryAndAreaCode)
CREATE TABLE IF NOT EXISTS t_cts_telephoneformat (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcountryid BIGINT NOT NULL,
    fdigit VARCHAR(20),
    fsegment VARCHAR(500),
    fischeck CHAR(1)
);

-- Filter schemes of users by form, with their rows Base64-serialized (kd.bos.list.query.SchemeQuery, SchemeWriter, kd.bos.mvc.list.FilterModel)
CREATE TABLE IF NOT EXISTS t_bas_filterscheme (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fschemeid VARCHAR(36),
    fformid VARCHAR(100) NOT NULL,
    fuserid BIGINT NOT NULL,
    fscheme TEXT,
    fdescription VARCHAR(255),
    fisdefault CHAR(1) DEFAULT '0' NOT NULL,
    fisfixed CHAR(1) DEFAULT '0' NOT NULL,
    fisf7 CHAR(1) DEFAULT '0' NOT NULL,
    fseq BIGINT NOT NULL
);

-- Names of filter schemes by language
CREATE TABLE IF NOT EXISTS t_bas_filterscheme_l (
    fid VARCHAR(36) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(100),
    PRIMARY KEY (fid, flocaleid)
);

-- Share records of filter schemes (by the scheme id column) and the users each is shared with
CREATE TABLE IF NOT EXISTS t_bas_filterschemeshare (
    fid BIGINT NOT NULL,
    fschemeid VARCHAR(36) NOT NULL,
    fuserid BIGINT NOT NULL,
    PRIMARY KEY (fid, fuserid)
);
