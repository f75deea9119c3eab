-- Run by the Oracle driver stand-in when it creates a database: the tables the
-- com.zenrador.test.database mains query.
CREATE TABLE IF NOT EXISTS AP_PARAM (
  PAR_NAME VARCHAR2(100) PRIMARY KEY,
  PAR_VALUE VARCHAR2(1000),
  DESCRIPTION VARCHAR2(1000)
);
MERGE INTO AP_PARAM KEY (PAR_NAME) VALUES ('DB_STUB', 'H2', 'Database behind the Oracle driver stand-in');
MERGE INTO AP_PARAM KEY (PAR_NAME) VALUES ('DATE_FORMAT', 'dd/MM/yyyy', 'Date format');
CREATE OR REPLACE VIEW ALL_USERS AS SELECT USER_NAME AS USERNAME FROM INFORMATION_SCHEMA.USERS;
