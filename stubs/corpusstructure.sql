-- Stand-in for the archive's corpus-structure library: the schema its CorpusStructureDBImpl reads.
-- nodes: one row per archive node. type 16 marks media files, parent is null for a root.
-- readers: the users with read access to a node, 'everybody' grants it to all.
CREATE SCHEMA IF NOT EXISTS corpusstructure;
CREATE TABLE IF NOT EXISTS corpusstructure.nodes (
	id VARCHAR(64) PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	format VARCHAR(64),
	type INTEGER NOT NULL,
	url VARCHAR(1024),
	parent VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS corpusstructure.readers (
	node_id VARCHAR(64) NOT NULL,
	user_name VARCHAR(64) NOT NULL,
	PRIMARY KEY (node_id, user_name)
);
