-- Stands in for the application owner's (IFSAPP) security objects in the framework's Oracle
-- database: roles of users, activities granted to roles (permission sets) with their filters,
-- system privileges of roles, user properties and the registered client logons. Bodies and
-- functions over them are in SecurityCalls. Run by OracleStandIn after seed.sql.

CREATE TABLE fnd_user_role_runtime (
   identity       VARCHAR2(30)    NOT NULL,
   role           VARCHAR2(30)    NOT NULL,
   PRIMARY KEY (identity, role));

CREATE TABLE activity_grant (
   role           VARCHAR2(30)    NOT NULL,
   activity_name  VARCHAR2(100)   NOT NULL,
   PRIMARY KEY (role, activity_name));

-- A filter of a granted activity; granted_filter_type_db is STANDARD_FILTER or PERMISSION_SET_FILTER.
CREATE TABLE activity_grant_filter (
   permission_set_id      VARCHAR2(30)   NOT NULL,
   activity_name          VARCHAR2(100)  NOT NULL,
   filter_id              VARCHAR2(100)  NOT NULL,
   granted_filter_type_db VARCHAR2(30)   NOT NULL,
   PRIMARY KEY (permission_set_id, activity_name, filter_id));

-- where_stmt is SQL on the entity's view, &0 standing for its alias.
CREATE TABLE permission_set_filter_tab (
   filter_id      VARCHAR2(100)   NOT NULL PRIMARY KEY,
   name           VARCHAR2(100)   NOT NULL,
   where_stmt     CLOB,
   entity_id      VARCHAR2(100)   NOT NULL);

-- Read by App_Message_Processing_API.Get_User_System_Privileges__ and
-- Current_Oracle_User_SYS.My_System_Privileges__ (the privileges of the session's FND user).
CREATE TABLE system_privilege_grant (
   role           VARCHAR2(30)    NOT NULL,
   privilege      VARCHAR2(100)   NOT NULL,
   PRIMARY KEY (role, privilege));

-- Read by the PL/SQL gateway's SecuritySupervisor: the objects (T view or package, P method,
-- R presentation object) each FND user may use through the gateway.
CREATE TABLE plsql_gateway_grant (
   fnd_user       VARCHAR2(30)    NOT NULL,
   object_type    VARCHAR2(1)     NOT NULL,
   object_name    VARCHAR2(100)   NOT NULL,
   PRIMARY KEY (fnd_user, object_type, object_name));

-- Read by Fnd_User_Property_API.Get_Value(identity, name).
CREATE TABLE fnd_user_property_tab (
   identity       VARCHAR2(30)    NOT NULL,
   name           VARCHAR2(100)   NOT NULL,
   property_value VARCHAR2(2000),
   PRIMARY KEY (identity, name));

-- Written by Fnd_Client_Logon_API.New__, removed by Fnd_Client_Logon_API.Remove_Session.
CREATE TABLE fnd_client_logon_tab (
   session_id      VARCHAR2(100)  NOT NULL PRIMARY KEY,
   node            VARCHAR2(100)  NOT NULL,
   directory_id    VARCHAR2(100),
   os_user         VARCHAR2(100),
   machine         VARCHAR2(100),
   program         VARCHAR2(200),
   user_agent      VARCHAR2(500),
   session_created VARCHAR2(30),
   rowversion      NUMBER         DEFAULT 1 NOT NULL,
   rowkey          VARCHAR2(50)   DEFAULT RANDOM_UUID() NOT NULL);

CREATE VIEW fnd_client_logon AS
   SELECT session_id, node, directory_id, os_user, machine, program, user_agent, session_created,
          rowkey objid, TO_CHAR(rowversion) objversion
   FROM fnd_client_logon_tab;

CREATE SCHEMA IF NOT EXISTS app_message_processing_api;
CREATE ALIAS app_message_processing_api.get_user_system_privileges__ FOR 'standin.oracle.SecurityCalls.userSystemPrivileges';
CREATE SCHEMA IF NOT EXISTS fnd_user_property_api;
CREATE ALIAS fnd_user_property_api.get_value FOR 'standin.oracle.SecurityCalls.userProperty';

-- ALAIN may list users (only active ones) and has the DEBUGGER privilege; the application
-- owner may impersonate users and logs on only through the directory.
INSERT INTO fnd_user_role_runtime (identity, role) VALUES
   ('ALAIN',  'USER_VIEWER'),
   ('ALAIN',  'DEVELOPER'),
   ('IFSAPP', 'FND_ADMIN');

INSERT INTO activity_grant (role, activity_name) VALUES
   ('USER_VIEWER', 'UserList'),
   ('FND_ADMIN',   'UserAdmin');

INSERT INTO activity_grant_filter (permission_set_id, activity_name, filter_id, granted_filter_type_db) VALUES
   ('USER_VIEWER', 'UserList', 'ACTIVE_USERS', 'PERMISSION_SET_FILTER');

INSERT INTO permission_set_filter_tab (filter_id, name, where_stmt, entity_id) VALUES
   ('ACTIVE_USERS', 'ActiveUsers', '&0.ACTIVE = ''TRUE''', 'FndUser');

INSERT INTO system_privilege_grant (role, privilege) VALUES
   ('DEVELOPER', 'DEBUGGER'),
   ('FND_ADMIN', 'DEBUGGER'),
   ('FND_ADMIN', 'IMPERSONATE USER');

INSERT INTO fnd_user_property_tab (identity, name, property_value) VALUES
   ('IFSAPP', 'ALLOW_DB_AUTHENTICATION', 'NO');
