-- The print module's own tables (templates, their language rows, library templates and groups,
-- print resources, template management rows, print fonts). This is the module's schema, not a stand-in.

CREATE TABLE t_svc_printmeta (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fmasterid VARCHAR(36),
    fnumber VARCHAR(200),
    fname VARCHAR(255),
    fbillformid VARCHAR(100),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fbizappid VARCHAR(36),
    ftpltype VARCHAR(10),
    ftype VARCHAR(10),
    fstatus VARCHAR(10),
    fenable VARCHAR(10),
    fversion VARCHAR(20),
    fstplid VARCHAR(36),
    fdata CLOB,
    fisv VARCHAR(100),
    fbiztype VARCHAR(10),
    forgid BIGINT,
    fmodify_v VARCHAR(30)
);

CREATE TABLE t_svc_printmeta_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36),
    flocaleid VARCHAR(10),
    fname VARCHAR(255),
    fdata CLOB
);

CREATE TABLE t_svc_printtpl (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fdata CLOB,
    fstatus VARCHAR(10),
    fenable VARCHAR(10),
    fbiztype VARCHAR(10),
    fgroupid BIGINT,
    fpaperdirection VARCHAR(10),
    fisv VARCHAR(100),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fversion VARCHAR(20),
    fmodify_v VARCHAR(30)
);

CREATE TABLE t_svc_printtpl_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36),
    flocaleid VARCHAR(10),
    fname VARCHAR(255),
    fdata CLOB,
    fpicture VARCHAR(100),
    fpic_width INT,
    fpic_height INT
);

CREATE TABLE t_svc_printtpl_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fcreatetime TIMESTAMP
);

CREATE TABLE t_svc_printresource (
    fid BIGINT NOT NULL PRIMARY KEY,
    filename VARCHAR(255),
    filetype VARCHAR(20),
    ftype VARCHAR(10),
    filesize BIGINT,
    fprinttplid VARCHAR(36),
    fpowerscope VARCHAR(10),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    furl VARCHAR(500),
    fdata BLOB
);

CREATE TABLE t_bas_printtplinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprinttplid VARCHAR(36),
    fbillformid VARCHAR(100),
    ftype VARCHAR(10),
    fenable CHAR(1),
    fisdefault CHAR(1),
    fcreateorgid BIGINT
);

CREATE TABLE t_svc_prtfont (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    falias VARCHAR(255),
    fsource VARCHAR(10),
    frcid BIGINT,
    ftenantid VARCHAR(50),
    fbillstatus VARCHAR(10),
    fordernum INT,
    fcreatetime TIMESTAMP
);

-- Template numbers are unique: a clashing number surfaces as a duplicate key (the upgrade renames it with "(old)").
CREATE UNIQUE INDEX uk_svc_printmeta_number ON t_svc_printmeta (fnumber);
