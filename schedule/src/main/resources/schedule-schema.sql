-- Tables of the schedule module (MariaDB). Quartz's own tables come from
-- org/quartz/impl/jdbcjobstore/tables_mysql_innodb.sql in the Quartz jar.
CREATE TABLE IF NOT EXISTS dw_schedule (
    schedule_id VARCHAR(64) NOT NULL,
    tenantsid VARCHAR(64) NOT NULL,
    enable_status VARCHAR(1),
    is_hot BOOLEAN,
    PRIMARY KEY (schedule_id, tenantsid)
);
CREATE TABLE IF NOT EXISTS dw_schedule_contact (
    schedule_id VARCHAR(64) NOT NULL,
    tenantsid VARCHAR(64) NOT NULL,
    contact VARCHAR(255),
    PRIMARY KEY (schedule_id, tenantsid)
);
CREATE TABLE IF NOT EXISTS dw_schedule_time (
    schedule_id VARCHAR(64) NOT NULL,
    tenantsid VARCHAR(64) NOT NULL,
    cron_expression VARCHAR(255),
    PRIMARY KEY (schedule_id, tenantsid)
);
CREATE TABLE IF NOT EXISTS dw_schedule_time_rrule (
    schedule_id VARCHAR(64) NOT NULL,
    tenantsid VARCHAR(64) NOT NULL,
    rrule VARCHAR(255),
    PRIMARY KEY (schedule_id, tenantsid)
);
CREATE TABLE IF NOT EXISTS dw_schedule_record (
    execute_id VARCHAR(64) NOT NULL,
    schedule_id VARCHAR(64),
    tenantsid VARCHAR(64) NOT NULL,
    execute_state VARCHAR(32),
    end_time DATETIME,
    PRIMARY KEY (execute_id, tenantsid)
);
