-- Stand-in: the other applications' tables (purchase orders, attachments) that the contract module's SQL reads.
CREATE TABLE t_pm_purorderbill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillno VARCHAR(100),
    fsettlecurrencyid BIGINT,
    fexchangerate DECIMAL(23,10),
    fbillstatus VARCHAR(10)
);
CREATE TABLE t_pm_purorderbillentry (
    fid BIGINT,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    famountandtax DECIMAL(23,10)
);
CREATE TABLE t_pm_purorderbillentry_r (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fsrcbillid BIGINT,
    fsrcbillentity VARCHAR(100)
);
CREATE TABLE t_bas_attachment (
    finterid VARCHAR(100),
    fbilltype VARCHAR(100)
);
