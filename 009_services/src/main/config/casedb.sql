-- Database of the case-management server (MariaDB 10.11), database casedb: the reference tables
-- that 009's RegisterSIFS seeds through the stored procedures its fci_db_sp* keys name, and the
-- two tables its statements fci_db_sql_cap and fci_db_sql_fat fill for the context it registered.
-- Also the user RegisterSIFS connects as. Every statement can be re-applied.
--   mariadb -uroot -h127.0.0.1 < 009_services/src/main/config/casedb.sql

CREATE DATABASE IF NOT EXISTS casedb;
USE casedb;

-- The result properties an assessment message (005) carries.
CREATE TABLE IF NOT EXISTS case_property_type (
    property_type VARCHAR(100) NOT NULL,
    display_name  VARCHAR(255) NOT NULL,
    complex_value BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (property_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The assessment values and the lowest score of each (the ranges RegisterSIFS registers).
CREATE TABLE IF NOT EXISTS assessment_value (
    assessment_value VARCHAR(50)  NOT NULL,
    display_name     VARCHAR(255) NOT NULL,
    min_score        INT          NOT NULL,
    PRIMARY KEY (assessment_value)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The event types an assessment message names.
CREATE TABLE IF NOT EXISTS event_type (
    event_type   VARCHAR(100) NOT NULL,
    display_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (event_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- fci_db_sql_cap: the case properties of a context.
CREATE TABLE IF NOT EXISTS context_case_property (
    context_id    BIGINT       NOT NULL,
    property_type VARCHAR(100) NOT NULL,
    display_name  VARCHAR(255) NOT NULL,
    PRIMARY KEY (context_id, property_type),
    CONSTRAINT fk_context_case_property FOREIGN KEY (property_type) REFERENCES case_property_type (property_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- fci_db_sql_fat: the assessment values of a context.
CREATE TABLE IF NOT EXISTS context_assessment_type (
    context_id       BIGINT      NOT NULL,
    assessment_value VARCHAR(50) NOT NULL,
    min_score        INT         NOT NULL,
    PRIMARY KEY (context_id, assessment_value),
    CONSTRAINT fk_context_assessment_type FOREIGN KEY (assessment_value) REFERENCES assessment_value (assessment_value)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DELIMITER //

CREATE OR REPLACE PROCEDURE seed_case_property_types()
BEGIN
    INSERT INTO case_property_type (property_type, display_name, complex_value) VALUES
        ('cf.caseprop.party_nm', 'Main party', FALSE),
        ('cf.caseprop.reason', 'Reason alerted', TRUE),
        ('cf.caseprop.source', 'Alert source', FALSE),
        ('cf.caseprop.emp_inv', 'Employee involved', FALSE),
        ('systemKey', 'System key', FALSE),
        ('ExternalAlertId', 'Alert id', FALSE),
        ('caseSearchFlag', 'Case search', FALSE)
    ON DUPLICATE KEY UPDATE display_name = VALUES(display_name), complex_value = VALUES(complex_value);
END //

CREATE OR REPLACE PROCEDURE seed_assessment_values()
BEGIN
    INSERT INTO assessment_value (assessment_value, display_name, min_score) VALUES
        ('very_high', 'Very High Alert', 951),
        ('high', 'High Alert', 701),
        ('medium', 'Medium Alert', 451),
        ('low', 'Low Alert', 0)
    ON DUPLICATE KEY UPDATE display_name = VALUES(display_name), min_score = VALUES(min_score);
END //

CREATE OR REPLACE PROCEDURE seed_event_types()
BEGIN
    INSERT INTO event_type (event_type, display_name) VALUES ('sifs_alert', 'Surveillance alert')
    ON DUPLICATE KEY UPDATE display_name = VALUES(display_name);
END //

DELIMITER ;

CREATE USER IF NOT EXISTS 'caseserver'@'%' IDENTIFIED BY 'caseserver-secret';
GRANT SELECT, INSERT, UPDATE, DELETE, EXECUTE ON casedb.* TO 'caseserver'@'%';
