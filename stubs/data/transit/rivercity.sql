-- Stands in for one city's transit data served as /Transit/1.1/rivercity.db (built by TransitSite at server start).
-- All made up: two bus routes through the app's default start position, each way every 30 minutes, every day;
-- stop 112 (Maple St & Oak Ave) is served by both, so a stop lists routes by next departure.
CREATE TABLE agency (agency_name TEXT);
INSERT INTO agency VALUES ('River City Transit');

CREATE TABLE calendar (service_id INTEGER, monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER,
                       friday INTEGER, saturday INTEGER, sunday INTEGER, start_date TEXT, end_date TEXT);
INSERT INTO calendar VALUES (1, 1, 1, 1, 1, 1, 1, 1, '2000-01-01', '2099-12-31');

CREATE TABLE routes (route_id INTEGER, route_short_name TEXT, route_long_name TEXT);
INSERT INTO routes VALUES (10, '10', 'Maple Street'), (20, '20', 'Oak Avenue Crosstown');

-- stop_direction: the bearing buses travel at that stop
CREATE TABLE stops (stop_id INTEGER, stop_name TEXT, stop_lat REAL, stop_lon REAL, stop_direction REAL);
INSERT INTO stops VALUES
  (101, 'Maple St & 10th St',     38.2560, -85.7200,  90),
  (102, 'Maple St & Oak Ave',     38.2560, -85.7145,  90),
  (103, 'Maple St & Cedar Ln',    38.2560, -85.7090,  90),
  (111, 'Maple St & Cedar Ln',    38.2562, -85.7090, 270),
  (112, 'Maple St & Oak Ave',     38.2562, -85.7142, 270),
  (113, 'Maple St & 10th St',     38.2562, -85.7200, 270),
  (201, 'Oak Ave & Elm St',       38.2545, -85.7141,   0),
  (203, 'Oak Ave & Hospital Dr',  38.2630, -85.7141,   0),
  (211, 'Oak Ave & Hospital Dr',  38.2630, -85.7139, 180),
  (212, 'Oak Ave & Maple St',     38.2564, -85.7139, 180),
  (213, 'Oak Ave & Elm St',       38.2545, -85.7139, 180);

CREATE TABLE trips (trip_id INTEGER, route_id INTEGER, service_id INTEGER, trip_headsign TEXT);
CREATE TABLE stop_times (trip_id INTEGER, stop_id INTEGER, stop_sequence INTEGER, arrival_time TEXT, departure_time TEXT);

-- each route and direction: its stops in order, with minutes from the trip's first stop
CREATE TEMP TABLE patterns (route_id INTEGER, dir INTEGER, headsign TEXT, stop_id INTEGER, seq INTEGER, minutes INTEGER);
INSERT INTO patterns VALUES
  (10, 0, 'Cedar Lane',    101, 1, 0), (10, 0, 'Cedar Lane',    102, 2, 5), (10, 0, 'Cedar Lane',    103, 3, 10),
  (10, 1, '10th Street',   111, 1, 0), (10, 1, '10th Street',   112, 2, 5), (10, 1, '10th Street',   113, 3, 10),
  (20, 0, 'Hospital',      201, 1, 0), (20, 0, 'Hospital',      112, 2, 3), (20, 0, 'Hospital',      203, 3, 9),
  (20, 1, 'Elm Street',    211, 1, 0), (20, 1, 'Elm Street',    212, 2, 6), (20, 1, 'Elm Street',    213, 3, 9);

-- trip k of a route and direction leaves its first stop at 05:00 + 30k minutes (k = 0..37, the last at 23:30)
CREATE TEMP TABLE starts AS
  WITH RECURSIVE s(k) AS (SELECT 0 UNION ALL SELECT k + 1 FROM s WHERE k < 37)
  SELECT k, 300 + 30 * k AS minute FROM s;

INSERT INTO trips
  SELECT DISTINCT route_id * 1000 + dir * 100 + k, route_id, 1, headsign FROM patterns, starts;
INSERT INTO stop_times
  SELECT route_id * 1000 + dir * 100 + k, stop_id, seq,
         printf('%02d:%02d:00', (minute + minutes) / 60, (minute + minutes) % 60),
         printf('%02d:%02d:00', (minute + minutes) / 60, (minute + minutes) % 60)
  FROM patterns, starts;
