-- Stands in for the transit index served as /Transit/1.1/transit.db (built by TransitSite at server start).
-- One made-up city, centred near the app's default start position.
CREATE TABLE metroplexes (metroplex_id INTEGER, filename TEXT, lat REAL, lon REAL);
INSERT INTO metroplexes VALUES (1, 'rivercity', 38.2560, -85.7140);
