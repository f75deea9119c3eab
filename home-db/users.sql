-- Run once by the Oracle driver stand-in when it creates the home's database (oracle.stub.init):
-- the user admin (password admin) with every right on the monitor
INSERT INTO APP_USER (USER_ID, USER_NAME, PASSWORD, STATUS) VALUES ('1', 'admin', 'admin', '1');
INSERT INTO APP_USER_RIGHT (USER_ID, MODULE_NAME, RIGHT_CODE) VALUES ('1', 'mnuThreadProcessor', 'SIUD');
