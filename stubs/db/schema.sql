-- Stand-in schema for the host platform's database: the tables the project's SQL reads.
CREATE TABLE IF NOT EXISTS t_bas_filepathmapping (FPATH VARCHAR(2000) PRIMARY KEY, FFILEID VARCHAR(2000));
