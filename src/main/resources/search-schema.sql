-- The schema that SearchHSQLDB fills and PostgresQuery searches; runs on PostgreSQL and HSQLDB.
-- Columns are in the order SearchHSQLDB inserts them. Positions count from 0 within a tier,
-- times are in ms, -1 marks a missing parent tier or referred annotation.
CREATE SCHEMA search;
CREATE TABLE search.tiers (
	tier_id INTEGER PRIMARY KEY,
	tier_name VARCHAR(1024),
	tier_type VARCHAR(1024),
	default_locale VARCHAR(255),
	participant VARCHAR(1024),
	n_annotations INTEGER,
	ref_tier_id INTEGER,
	file_type INTEGER,
	node_id VARCHAR(255)
);
CREATE TABLE search.annotations (
	ann_id INTEGER PRIMARY KEY,
	annotation VARCHAR(2603),
	ann_position INTEGER,
	begin_time BIGINT,
	end_time BIGINT,
	ref_ann_id INTEGER,
	aligned BOOLEAN,
	ann_tier_id INTEGER
);
CREATE INDEX search_annotations_tier ON search.annotations (ann_tier_id, ann_position);
