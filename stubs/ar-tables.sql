-- Stand-in for the AR server's database: the two tables that WSFilters reads, with only the
-- columns its query uses. The server creates and fills them; this file is for tries and CI.
CREATE TABLE IF NOT EXISTS filter (
    filterid INTEGER PRIMARY KEY,
    name VARCHAR(254) NOT NULL,
    overlaygroup VARCHAR(255),
    overlayprop INTEGER
);
CREATE TABLE IF NOT EXISTS filter_set (
    filterid INTEGER NOT NULL,
    assignshort VARCHAR(255),
    assignlong TEXT
);
