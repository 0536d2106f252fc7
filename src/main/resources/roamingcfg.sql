-- The SDK's configuration (roamingcfg.dat), created with these defaults when the file has no Config table.
CREATE TABLE Config (Key TEXT PRIMARY KEY, Value TEXT);
INSERT INTO Config (Key, Value) VALUES ('LogLevel', 'DEBUG');
INSERT INTO Config (Key, Value) VALUES ('LoginTimeout', '60');
INSERT INTO Config (Key, Value) VALUES ('CheckInternetTimeout', '20');
INSERT INTO Config (Key, Value) VALUES ('HTTPExceptionRetryTimes', '3');
INSERT INTO Config (Key, Value) VALUES ('CustomerName', '');
INSERT INTO Config (Key, Value) VALUES ('UpgradeURL', '');
INSERT INTO Config (Key, Value) VALUES ('QoSEnabled', 'false');
INSERT INTO Config (Key, Value) VALUES ('QoSURL', '');
INSERT INTO Config (Key, Value) VALUES ('CheckingPage', '');
INSERT INTO Config (Key, Value) VALUES ('CheckingPageContent', '');
