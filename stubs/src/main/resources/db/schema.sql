-- Stand-in for the platform: the platform's own tables the print module reads (design metadata, dev-portal clouds and apps, users, orgs).

-- Form design metadata (forms, and old print templates with fmodeltype 'PrintModel'); fdata is the design JSON ({"items":[...]}).
CREATE TABLE t_meta_formdesign (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmodeltype VARCHAR(50),
    fentityid VARCHAR(36),
    fbizappid VARCHAR(36),
    fisv VARCHAR(100),
    fmodifierid VARCHAR(36),
    fbasedatafield VARCHAR(36),
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdata CLOB
);

CREATE TABLE t_meta_formdesign_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36),
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Entity design metadata; a form and its entity share id and number.
CREATE TABLE t_meta_entitydesign (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmodeltype VARCHAR(50),
    fbizappid VARCHAR(36),
    fisv VARCHAR(100),
    fdata CLOB
);

CREATE TABLE t_meta_bizcloud (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fsequence INT
);

CREATE TABLE t_meta_bizcloud_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36),
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

CREATE TABLE t_meta_bizapp (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    ftype VARCHAR(10),
    findustry VARCHAR(100),
    fbizcloudid VARCHAR(36),
    fsequence INT,
    fvisible CHAR(1),
    fmasterid VARCHAR(36)
);

CREATE TABLE t_meta_bizapp_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid VARCHAR(36),
    flocaleid VARCHAR(10),
    fname VARCHAR(255)
);

-- Which app and business unit a form belongs to.
CREATE TABLE t_meta_bizunitrelform (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fformid VARCHAR(36),
    fbizappid VARCHAR(36),
    fbizunitid VARCHAR(36)
);

CREATE TABLE t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255)
);

CREATE TABLE t_org_org (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255)
);
