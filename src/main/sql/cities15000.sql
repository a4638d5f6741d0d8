-- cities15000.db in assets/databases/: the local database of the app's earlier versions, opened by
-- SQLiteAssetHelper as version 7 (app.ui.DatabaseHelper; read by LegacyMigration and
-- PhotoMigrationService). Built by build.sh in a directory that holds lookup.db.
-- As shipped, no city is visited and no photo waits: an old install's copy is the one with data.
-- game lists the cities of the old quiz (DatabaseHelper.isVisited).

CREATE TABLE cities (ID INTEGER PRIMARY KEY, CITY TEXT, COUNTRY TEXT, LAT TEXT, LONG TEXT, VISITED INTEGER DEFAULT 0, timestamp TEXT);
CREATE TABLE game (ID INTEGER);
CREATE TABLE PHOTOS (ID INTEGER PRIMARY KEY, DATA BLOB, CITY INTEGER, TIMESTAMP TEXT);

ATTACH 'lookup.db' AS lookup;
INSERT INTO cities (CITY, COUNTRY, LAT, LONG) SELECT CITY, COUNTRYCODE, LATITUDE, LONGITUDE FROM lookup.LOOKUP ORDER BY rowid;
DETACH lookup;

INSERT INTO game (ID) SELECT ID FROM cities
  WHERE CITY IN ('Paris', 'London', 'Rome', 'Berlin', 'Madrid', 'Tokyo', 'Cairo', 'Buenos Aires', 'Wellington');

-- SQLiteAssetHelper takes a copy whose version equals its own as up to date.
PRAGMA user_version = 7;
