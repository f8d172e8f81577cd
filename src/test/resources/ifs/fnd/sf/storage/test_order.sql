-- The application's tables and views behind TestOrder (run on the Oracle stand-in).
DROP VIEW IF EXISTS test_order_line;
DROP VIEW IF EXISTS test_order;
DROP VIEW IF EXISTS test_customer;
DROP TABLE IF EXISTS test_order_line_tab;
DROP TABLE IF EXISTS test_order_tab;
DROP TABLE IF EXISTS test_customer_tab;

CREATE TABLE test_customer_tab (
   customer_no VARCHAR2(10) NOT NULL PRIMARY KEY,
   name        VARCHAR2(100),
   rowversion  NUMBER DEFAULT 1 NOT NULL,
   rowkey      VARCHAR2(50) DEFAULT RANDOM_UUID() NOT NULL);
CREATE TABLE test_order_tab (
   order_no    VARCHAR2(10) NOT NULL PRIMARY KEY,
   customer_no VARCHAR2(10),
   order_date  DATE,
   rowversion  NUMBER DEFAULT 1 NOT NULL,
   rowkey      VARCHAR2(50) DEFAULT RANDOM_UUID() NOT NULL);
CREATE TABLE test_order_line_tab (
   order_no    VARCHAR2(10) NOT NULL,
   line_no     NUMBER NOT NULL,
   item        VARCHAR2(100),
   rowversion  NUMBER DEFAULT 1 NOT NULL,
   rowkey      VARCHAR2(50) DEFAULT RANDOM_UUID() NOT NULL,
   PRIMARY KEY (order_no, line_no));

CREATE VIEW test_customer AS SELECT customer_no, name, rowkey objid, TO_CHAR(rowversion) objversion FROM test_customer_tab;
CREATE VIEW test_order AS SELECT order_no, customer_no, order_date, rowkey objid, TO_CHAR(rowversion) objversion FROM test_order_tab;
CREATE VIEW test_order_line AS SELECT order_no, line_no, item, rowkey objid, TO_CHAR(rowversion) objversion FROM test_order_line_tab;

INSERT INTO test_customer_tab (customer_no, name) VALUES ('C1', 'Ferrari'), ('C2', 'McLaren');
INSERT INTO test_order_tab (order_no, customer_no, order_date) VALUES
   ('O1', 'C1', TIMESTAMP '2024-03-01 10:00:00'),
   ('O2', 'C2', TIMESTAMP '2024-03-15 12:30:00'),
   ('O3', 'C9', TIMESTAMP '2024-04-02 08:00:00');
INSERT INTO test_order_line_tab (order_no, line_no, item) VALUES
   ('O1', 1, 'Wheel'), ('O1', 2, 'Brake'), ('O2', 1, 'Engine');
