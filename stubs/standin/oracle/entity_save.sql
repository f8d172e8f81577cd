-- Stands in for what saving entities needs in the application owner's (IFSAPP) schema, besides
-- each LU's <LU>_TAB and view (conventions in EntitySaveCalls.java). Run after schema.sql.

CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR 'standin.oracle.EntitySaveCalls.emptyBlob';
CREATE ALIAS IF NOT EXISTS EMPTY_CLOB FOR 'standin.oracle.EntitySaveCalls.emptyClob';

-- The values of each enumeration (IID) package in order: the client value (as the language shows
-- it) and the database value. Column <X> of <LU>_TAB holds one when the package is <LU>_<X>_API.
CREATE TABLE iid_value_tab (
   package_name  VARCHAR2(30)    NOT NULL,
   position      NUMBER          NOT NULL,
   client_value  VARCHAR2(200)   NOT NULL,
   db_value      VARCHAR2(200)   NOT NULL,
   PRIMARY KEY (package_name, position));

-- A row makes that procedure (New__, Modify__, Remove__, Lock__) of that package return the text as INFO.
CREATE TABLE plsql_info_tab (
   package_name  VARCHAR2(30)    NOT NULL,
   method_name   VARCHAR2(30)    NOT NULL,
   info          VARCHAR2(2000)  NOT NULL,
   PRIMARY KEY (package_name, method_name));

INSERT INTO iid_value_tab (package_name, position, client_value, db_value) VALUES
   ('LANGUAGE_CODE_STATUS_API', 1, 'Active',  'A'),
   ('LANGUAGE_CODE_STATUS_API', 2, 'Passive', 'P');
