-- The application's table and view behind TestDocument (run on the Oracle stand-in).
DROP VIEW IF EXISTS test_document;
DROP TABLE IF EXISTS test_document_tab;

CREATE TABLE test_document_tab (
   doc_no      VARCHAR2(10) NOT NULL PRIMARY KEY,
   title       VARCHAR2(100) DEFAULT 'Untitled',
   note        CLOB,
   image       BLOB,
   rowversion  NUMBER DEFAULT 1 NOT NULL,
   rowkey      VARCHAR2(50) DEFAULT RANDOM_UUID() NOT NULL);
CREATE VIEW test_document AS SELECT doc_no, title, note, image, rowkey objid, TO_CHAR(rowversion) objversion FROM test_document_tab;
