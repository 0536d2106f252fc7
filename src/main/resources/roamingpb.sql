-- The phone book (roamingpb.dat), created empty when the file has no PhoneBook table; an update replaces it whole.
CREATE TABLE PhoneBook (SSID TEXT PRIMARY KEY, CustomerName TEXT, FullName TEXT, CountryName TEXT, RetailRate INTEGER, WepKey TEXT, RoamingPriority INTEGER, AuthType TEXT, CheckingPage TEXT, CheckingPageContent TEXT, UserAgent TEXT);
CREATE TABLE OptionalCheckingPage (SSID TEXT, CheckingPage TEXT, CheckingPageContent TEXT);
CREATE TABLE PbInfo (Key TEXT PRIMARY KEY, Value TEXT);
INSERT INTO PbInfo (Key, Value) VALUES ('Version', '0');
INSERT INTO PbInfo (Key, Value) VALUES ('CheckingPage', '');
INSERT INTO PbInfo (Key, Value) VALUES ('CheckingPageContent', '');
