-- The contract module's own tables (only the columns its SQL uses).
CREATE TABLE t_conm_purcontract (
    fid BIGINT NOT NULL PRIMARY KEY,
    fvalidstatus VARCHAR(10),
    fattchmentcount INT
);
CREATE TABLE t_conm_purcontract_f (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsettlecurrencyid BIGINT,
    fexchangerate DECIMAL(23,10),
    forderallamount DECIMAL(23,10)
);
CREATE TABLE t_conm_purcontractentry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    frownum VARCHAR(50)
);
CREATE TABLE t_conm_purcontractentry_r (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fpayablepriceqty DECIMAL(23,10),
    fpayablebaseqty DECIMAL(23,10),
    fpayableamount DECIMAL(23,10)
);
CREATE TABLE t_conm_purcontractaentry (
    fid BIGINT
);
CREATE TABLE t_conm_xpurcontract (
    fid BIGINT NOT NULL PRIMARY KEY,
    fvalidstatus VARCHAR(10)
);
CREATE TABLE t_conm_xpurcontractentry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    frownum VARCHAR(50)
);
CREATE TABLE t_conm_salcontract (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillstatus VARCHAR(10)
);
CREATE TABLE t_conm_salcontractentry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    frownum VARCHAR(50)
);
CREATE TABLE t_conm_salcontractentry_r (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fjoinpriceqty DECIMAL(23,10),
    fjoinpricebaseqty DECIMAL(23,10),
    faramount DECIMAL(23,10)
);
