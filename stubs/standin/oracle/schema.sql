-- Stands in for the application owner's (IFSAPP) tables and views in the framework's Oracle
-- database that the framework reads. Run by OracleStandIn into schema IFSAPP of H2 (MODE=Oracle).
-- An LU's table <X>_TAB holds ROWKEY and ROWVERSION; its view <X> shows them as OBJID, OBJVERSION.

CREATE TABLE fnd_user_tab (
   identity      VARCHAR2(30)   NOT NULL PRIMARY KEY,
   description   VARCHAR2(2000),
   oracle_user   VARCHAR2(30),
   web_user      VARCHAR2(2000),
   active        VARCHAR2(5)    DEFAULT 'TRUE' NOT NULL,
   rowversion    NUMBER         DEFAULT 1 NOT NULL,
   rowkey        VARCHAR2(50)   DEFAULT RANDOM_UUID() NOT NULL);

CREATE VIEW fnd_user AS
   SELECT identity, description, oracle_user, web_user, active,
          rowkey objid, TO_CHAR(rowversion) objversion
   FROM fnd_user_tab;

CREATE TABLE language_code_tab (
   lang_code              VARCHAR2(5)   NOT NULL PRIMARY KEY,
   lang_code_rfc3066      VARCHAR2(20),
   description            VARCHAR2(50),
   status                 VARCHAR2(1)   DEFAULT 'A' NOT NULL,
   nls_language           VARCHAR2(30),
   nls_territory          VARCHAR2(30),
   derived_from_lang_code VARCHAR2(5),
   rowversion             NUMBER        DEFAULT 1 NOT NULL,
   rowkey                 VARCHAR2(50)  DEFAULT RANDOM_UUID() NOT NULL);

CREATE VIEW language_code AS
   SELECT lang_code, lang_code_rfc3066, description, status status_db, nls_language, nls_territory,
          derived_from_lang_code, rowkey objid, TO_CHAR(rowversion) objversion
   FROM language_code_tab;

-- Texts of the application: a context is a path (e.g. a message's), its attributes the program
-- texts in it, the translations per language read by LANGUAGE_SYS.LOOKUP.
CREATE TABLE language_context (
   context_id     NUMBER          NOT NULL PRIMARY KEY,
   name           VARCHAR2(200)   NOT NULL,
   type           VARCHAR2(30)    NOT NULL,
   main_type      VARCHAR2(10)    NOT NULL);

CREATE TABLE language_attribute (
   context_id     NUMBER          NOT NULL REFERENCES language_context,
   attribute      VARCHAR2(30)    NOT NULL,
   long_prog_text CLOB);

CREATE TABLE language_translation (
   context_id     NUMBER          NOT NULL REFERENCES language_context,
   attribute      VARCHAR2(30)    NOT NULL,
   lang_code      VARCHAR2(5)     NOT NULL,
   text           VARCHAR2(4000),
   PRIMARY KEY (context_id, attribute, lang_code));

-- Definitions of terms, per usage; default_usage = 1 marks a term's default.
CREATE TABLE term_usage_definition_tab (
   term_id        VARCHAR2(100)   NOT NULL,
   usage_id       VARCHAR2(100)   NOT NULL,
   basic_text     CLOB,
   default_usage  NUMBER(1)       DEFAULT 0 NOT NULL,
   PRIMARY KEY (term_id, usage_id));
