-- Schema of database sifs (MariaDB 10.11): the tables read and written by the dashboard services
-- (008, SQL bundle dashboardSQL), by 014's inline SQL and by the trade jobs (016, 017, 019).
-- Every statement can be re-applied: CREATE ... IF NOT EXISTS and INSERT IGNORE only.
--   mariadb -uroot -h127.0.0.1 < db/schema.sql
-- Column notes: ids the database hands out are AUTO_INCREMENT primary keys (read back by the code
-- as generated key column 1); alert_id is chosen by the caller; JSON documents are LONGTEXT (read
-- and written by the code as CLOBs); timestamps are DATETIME(6); names are compared with the
-- default case-insensitive collation.

CREATE DATABASE IF NOT EXISTS sifs;
USE sifs;

-- ---------------------------------------------------------------------------------------------
-- Master data
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS alert_type_master (
    alert_type_id          BIGINT       NOT NULL AUTO_INCREMENT,
    alert_type_name        VARCHAR(255) NOT NULL,
    alert_type_description VARCHAR(1000),
    PRIMARY KEY (alert_type_id),
    UNIQUE KEY uk_alert_type_name (alert_type_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alert_source_master (
    alert_source_id          BIGINT       NOT NULL AUTO_INCREMENT,
    alert_source_name        VARCHAR(255) NOT NULL,
    alert_source_description VARCHAR(1000),
    PRIMARY KEY (alert_source_id),
    UNIQUE KEY uk_alert_source_name (alert_source_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS risk_evidence_type_master (
    risk_evidence_type_id   BIGINT       NOT NULL AUTO_INCREMENT,
    risk_evidence_type_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (risk_evidence_type_id),
    UNIQUE KEY uk_risk_evidence_type_name (risk_evidence_type_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS comm_type_master (
    comm_type_id BIGINT      NOT NULL AUTO_INCREMENT,
    comm_type    VARCHAR(64) NOT NULL,
    PRIMARY KEY (comm_type_id),
    UNIQUE KEY uk_comm_type (comm_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS party_job_role_master (
    party_job_role_id   BIGINT       NOT NULL AUTO_INCREMENT,
    party_job_role_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (party_job_role_id),
    UNIQUE KEY uk_party_job_role_name (party_job_role_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS entity_type_master (
    entity_type_id   BIGINT       NOT NULL AUTO_INCREMENT,
    entity_type_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (entity_type_id),
    UNIQUE KEY uk_entity_type_name (entity_type_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS entity_rel_type_master (
    entity_rel_type_id   BIGINT       NOT NULL AUTO_INCREMENT,
    entity_rel_type_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (entity_rel_type_id),
    UNIQUE KEY uk_entity_rel_type_name (entity_rel_type_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- feature_tags: a JSON object per feature, served as is by /alltags of the alert service.
CREATE TABLE IF NOT EXISTS feature_master (
    feature_id   BIGINT       NOT NULL AUTO_INCREMENT,
    feature_name VARCHAR(255) NOT NULL,
    feature_tags LONGTEXT,
    PRIMARY KEY (feature_id),
    UNIQUE KEY uk_feature_name (feature_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tag_master (
    tag_id   BIGINT       NOT NULL AUTO_INCREMENT,
    tag_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (tag_id),
    UNIQUE KEY uk_tag_name (tag_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ticker_master (
    ticker             VARCHAR(64)  NOT NULL,
    asset_class        VARCHAR(255),
    ticker_description VARCHAR(1000),
    PRIMARY KEY (ticker)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Parties
-- ---------------------------------------------------------------------------------------------

-- party_status 'active' marks a party the jobs and the licence count consider. time_in_role is
-- computed from role_start_date.
CREATE TABLE IF NOT EXISTS party_master (
    party_id            BIGINT       NOT NULL,
    employee_id         VARCHAR(64),
    trader_id           VARCHAR(64),
    party_first_name    VARCHAR(255),
    party_last_name     VARCHAR(255),
    party_position      VARCHAR(255),
    party_division      VARCHAR(255),
    supervisor_party_id BIGINT,
    party_status        VARCHAR(32)  NOT NULL DEFAULT 'active',
    party_job_role_id   BIGINT,
    street              VARCHAR(255),
    city                VARCHAR(255),
    state               VARCHAR(255),
    country             VARCHAR(255),
    zip                 VARCHAR(32),
    desk_no             BIGINT,
    risk_rating         DOUBLE       NOT NULL DEFAULT 0,
    role_start_date     DATE,
    active_flag         CHAR(1)      NOT NULL DEFAULT 'Y',  -- 'N' once 013 removes the party
    PRIMARY KEY (party_id),
    KEY ix_party_master_employee_id (employee_id),
    KEY ix_party_master_trader_id (trader_id),
    KEY ix_party_master_status (party_status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS party_contact_point (
    party_id                BIGINT       NOT NULL,
    comm_type_id            BIGINT       NOT NULL,
    primary_contact_point   VARCHAR(255) NOT NULL,
    alternate_contact_point VARCHAR(255),
    PRIMARY KEY (party_id, comm_type_id),
    KEY ix_party_contact_primary (primary_contact_point),
    KEY ix_party_contact_alternate (alternate_contact_point)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One row per party and day (emotion scores and negative sentiment of the day's communications).
CREATE TABLE IF NOT EXISTS party_behavior_profile (
    party_id                 BIGINT NOT NULL,
    date                     DATE   NOT NULL,
    anger_score              DOUBLE,
    sad_score                DOUBLE,
    disgust_score            DOUBLE,
    fear_score               DOUBLE,
    joy_score                DOUBLE,
    negative_sentiment_score DOUBLE,
    communication_count      BIGINT,
    PRIMARY KEY (party_id, date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- One row per party, day and risk indicator (anomaly score with the party's mean and deviation).
CREATE TABLE IF NOT EXISTS party_profile (
    party_id            BIGINT NOT NULL,
    date                DATE   NOT NULL,
    risk_indicator_id   BIGINT NOT NULL,
    mean                DOUBLE,
    std                 DOUBLE,
    score               DOUBLE,
    communication_count BIGINT,
    PRIMARY KEY (party_id, date, risk_indicator_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS party_profit (
    party_profit_id BIGINT      NOT NULL AUTO_INCREMENT,
    party_id        BIGINT      NOT NULL,
    profit          DOUBLE      NOT NULL,
    date_time       DATETIME(6) NOT NULL,
    PRIMARY KEY (party_profit_id),
    KEY ix_party_profit_party (party_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS complaint (
    complaint_id BIGINT      NOT NULL AUTO_INCREMENT,
    party_id     BIGINT      NOT NULL,
    date_time    DATETIME(6) NOT NULL,
    description  TEXT,
    PRIMARY KEY (complaint_id),
    KEY ix_complaint_party (party_id),
    KEY ix_complaint_date_time (date_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Party removal (013, SQL bundle rtfSQL) deletes a party's rows here and in party_contact_point,
-- party_behavior_profile and party_profile, and anonymises its party_master row.
-- One row per extended attribute of a party.
CREATE TABLE IF NOT EXISTS party_ext_attr (
    party_id   BIGINT       NOT NULL,
    attr_name  VARCHAR(255) NOT NULL,
    attr_value VARCHAR(4000),
    PRIMARY KEY (party_id, attr_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A party's risk score over time.
CREATE TABLE IF NOT EXISTS party_risk_score (
    party_id   BIGINT      NOT NULL,
    date_time  DATETIME(6) NOT NULL,
    risk_score DOUBLE,
    PRIMARY KEY (party_id, date_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Alerts
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS alert (
    alert_id              BIGINT       NOT NULL,
    alert_type            VARCHAR(255) NOT NULL,
    alert_source_id       BIGINT       NOT NULL,
    alert_created_ts      DATETIME(6),
    alert_start_date      DATE,
    alert_end_date        DATE,
    alert_score           DOUBLE,
    alert_status          VARCHAR(64)  NOT NULL,
    risk_model_id         BIGINT,
    assigned_party_id     BIGINT,
    alert_action_status   VARCHAR(255),
    alert_action_comments TEXT,
    alert_action_ts       DATETIME(6),
    PRIMARY KEY (alert_id),
    KEY ix_alert_type_status (alert_type, alert_status),
    KEY ix_alert_end_date (alert_end_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- party_role: 'primary' or 'participant'.
CREATE TABLE IF NOT EXISTS alert_involved_party_rel (
    alert_id   BIGINT      NOT NULL,
    party_id   BIGINT      NOT NULL,
    party_role VARCHAR(64),
    PRIMARY KEY (alert_id, party_id),
    KEY ix_alert_party_party (party_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alert_ticker_rel (
    alert_id BIGINT      NOT NULL,
    ticker   VARCHAR(64) NOT NULL,
    PRIMARY KEY (alert_id, ticker),
    KEY ix_alert_ticker_ticker (ticker)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS alert_evidence_rel (
    alert_id         BIGINT NOT NULL,
    risk_evidence_id BIGINT NOT NULL,
    PRIMARY KEY (alert_id, risk_evidence_id),
    KEY ix_alert_evidence_evidence (risk_evidence_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- No unique key: a score is added per alert update.
CREATE TABLE IF NOT EXISTS alert_risk_indicator_score (
    alert_id          BIGINT      NOT NULL,
    risk_indicator_id BIGINT      NOT NULL,
    date_time         DATETIME(6) NOT NULL,
    score             DOUBLE,
    KEY ix_alert_ri_score (alert_id, risk_indicator_id, date_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Risk evidences
-- ---------------------------------------------------------------------------------------------

-- The column order is relied on: a job reads "select *" by position (0 id, 1 risk indicator id,
-- 2 score, 3 date_time, 5 party_id, 7 communication_id, 8 trade_side).
-- model_lookup_code is the risk model's lookup code; risk_indicator_lookup_code is the
-- "<model lookup code>:<risk indicator id>" key the trade inference job filters on.
CREATE TABLE IF NOT EXISTS risk_evidence (
    risk_evidence_id           BIGINT       NOT NULL AUTO_INCREMENT,
    risk_indicator_id          BIGINT       NOT NULL,
    risk_score                 DOUBLE,
    date_time                  DATETIME(6)  NOT NULL,
    risk_evidence_type_id      BIGINT       NOT NULL,
    party_id                   BIGINT,
    description                TEXT,
    communication_id           VARCHAR(255),
    trade_side                 VARCHAR(32),
    model_lookup_code          VARCHAR(255),
    risk_indicator_lookup_code VARCHAR(300) AS (CONCAT(model_lookup_code, ':', risk_indicator_id)) VIRTUAL,
    PRIMARY KEY (risk_evidence_id),
    KEY ix_risk_evidence_date_ri (date_time, risk_indicator_id),
    KEY ix_risk_evidence_party (party_id),
    KEY ix_risk_evidence_comm (communication_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS evidence_involved_party_rel (
    risk_evidence_id BIGINT NOT NULL,
    party_id         BIGINT NOT NULL,
    party_role       VARCHAR(64),
    PRIMARY KEY (risk_evidence_id, party_id),
    KEY ix_evidence_party_party (party_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS evidence_ticker_rel (
    risk_evidence_id BIGINT      NOT NULL,
    ticker           VARCHAR(64) NOT NULL,
    PRIMARY KEY (risk_evidence_id, ticker),
    KEY ix_evidence_ticker_ticker (ticker)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Communications
-- ---------------------------------------------------------------------------------------------

-- source_reference_id: the archive's global communication id.
CREATE TABLE IF NOT EXISTS comm_mapping (
    communication_id    VARCHAR(255) NOT NULL,
    comm_type_id        BIGINT       NOT NULL,
    source_reference_id VARCHAR(255),
    comm_date_time      DATETIME(6),
    PRIMARY KEY (communication_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- entity_reference_id: the party an entity of type 'people' stands for, if known.
CREATE TABLE IF NOT EXISTS comm_entities (
    entity_id           BIGINT       NOT NULL AUTO_INCREMENT,
    entity_reference_id BIGINT,
    entity_type_id      BIGINT       NOT NULL,
    entity_name         VARCHAR(255) NOT NULL,
    PRIMARY KEY (entity_id),
    KEY ix_comm_entities_name_type (entity_name, entity_type_id),
    KEY ix_comm_entities_reference (entity_reference_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS comm_entity_rel (
    communication_id   VARCHAR(255) NOT NULL,
    source_entity_id   BIGINT       NOT NULL,
    target_entity_id   BIGINT       NOT NULL,
    entity_rel_type_id BIGINT       NOT NULL,
    PRIMARY KEY (communication_id, source_entity_id, target_entity_id, entity_rel_type_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS comm_features (
    communication_id VARCHAR(255) NOT NULL,
    features         LONGTEXT,
    PRIMARY KEY (communication_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Review lock and annotations of a communication: review_status 0 locked, 1 unlocked;
-- entity_json {"annotations":[...]}.
CREATE TABLE IF NOT EXISTS communication_edit (
    communication_id VARCHAR(255) NOT NULL,
    reviewer_id      VARCHAR(255),
    review_status    BIGINT,
    entity_json      LONGTEXT,
    last_updated_ts  DATETIME(6),
    PRIMARY KEY (communication_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Notes kept on a communication (023 Q_GET_ALL_NOTES; object_id is the communication id,
-- is_deleted '0' or '1').
CREATE TABLE IF NOT EXISTS notes (
    note_id        BIGINT       NOT NULL AUTO_INCREMENT,
    object_id      VARCHAR(255) NOT NULL,
    object_type_id BIGINT,
    note_title     VARCHAR(255),
    note_content   TEXT,
    has_attachment BOOLEAN      NOT NULL DEFAULT FALSE,
    attachment     LONGBLOB,
    created_ts     DATETIME(6),
    reference      VARCHAR(255),
    author_id      VARCHAR(255),
    author_name    VARCHAR(255),
    is_deleted     CHAR(1)      NOT NULL DEFAULT '0',
    PRIMARY KEY (note_id),
    KEY ix_notes_object (object_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- E-comm policies (007, SQL bundle ecommDISQL)
-- ---------------------------------------------------------------------------------------------

-- policy_json: the policy document as posted ({"policy":{...}}); policy_category is its
-- "policytype"; policy_status 1 active, 0 deactivated.
CREATE TABLE IF NOT EXISTS policy (
    policy_id          BIGINT        NOT NULL AUTO_INCREMENT,
    policy_code        VARCHAR(255)  NOT NULL,
    policy_name        VARCHAR(255),
    policy_json        LONGTEXT      NOT NULL,
    policy_category    VARCHAR(255),
    policy_subcategory VARCHAR(255),
    policy_description VARCHAR(1000),
    policy_status      INT           NOT NULL DEFAULT 1,
    created_ts         DATETIME(6),
    PRIMARY KEY (policy_id),
    UNIQUE KEY uk_policy_code (policy_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The job roles (party_job_role_master) a policy applies to.
CREATE TABLE IF NOT EXISTS policy_job_role_rel (
    policy_id         BIGINT NOT NULL,
    party_job_role_id BIGINT NOT NULL,
    PRIMARY KEY (policy_id, party_job_role_id),
    KEY ix_policy_job_role_rel_role (party_job_role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Trade data (written by the trade jobs, read by the trade views of the dashboard)
-- ---------------------------------------------------------------------------------------------

-- No unique keys on the tables the jobs append to with Spark, so a re-run day cannot fail them.
CREATE TABLE IF NOT EXISTS trade_evidence (
    trade_evidence_id  VARCHAR(64) NOT NULL,
    type               VARCHAR(64),
    ticker             VARCHAR(64),
    date_time          DATETIME(6) NOT NULL,
    trader_id          VARCHAR(64),
    trade_volume       DOUBLE,
    trade_price        DOUBLE,
    counter_party_name VARCHAR(255),
    buy_volume         DOUBLE,
    buy_price          DOUBLE,
    buy_ccy            VARCHAR(16),
    sell_volume        DOUBLE,
    sell_price         DOUBLE,
    sell_ccy           VARCHAR(16),
    KEY ix_trade_evidence_id (trade_evidence_id),
    KEY ix_trade_evidence_date_time (date_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS evidence_trade_rel (
    risk_evidence_id  BIGINT      NOT NULL,
    trade_evidence_id VARCHAR(64) NOT NULL,
    type              VARCHAR(64),
    date_time         DATETIME(6) NOT NULL,
    KEY ix_evidence_trade_rel_risk (risk_evidence_id),
    KEY ix_evidence_trade_rel_trade (trade_evidence_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS intra_day_trade_summary (
    date_time DATETIME(6) NOT NULL,
    ticker    VARCHAR(64),
    volume    DOUBLE,
    price     DOUBLE,
    mid_point DOUBLE,
    high      DOUBLE,
    low       DOUBLE,
    open      DOUBLE,
    close     DOUBLE,
    KEY ix_intra_day_ticker_date_time (ticker, date_time),
    KEY ix_intra_day_date_time (date_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS fx_transaction (
    transaction_id        VARCHAR(64) NOT NULL,
    linked_order_id       VARCHAR(64),
    trade_date            DATE,
    time_executed         VARCHAR(32),
    value_date            VARCHAR(32),
    product_type          VARCHAR(64),
    dealer_code           VARCHAR(64),
    portfolio_code        VARCHAR(64),
    counterparty_code     VARCHAR(64),
    counterparty_name     VARCHAR(255),
    counterparty_location VARCHAR(255),
    channel               VARCHAR(64),
    broker                VARCHAR(64),
    buy_ccy               VARCHAR(16),
    sell_ccy              VARCHAR(16),
    deal_rate             DOUBLE,
    buy_ccy_amount        DOUBLE,
    sell_ccy_amount       DOUBLE,
    transaction_status    VARCHAR(64),
    trader_id             VARCHAR(64),
    ticker                VARCHAR(64),
    KEY ix_fx_transaction_id (transaction_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Seed rows: the names the services and jobs look up
-- ---------------------------------------------------------------------------------------------

-- Alert source 1 is also the id used when a source name is unknown; the trade jobs send 'SIFS'.
INSERT IGNORE INTO alert_source_master (alert_source_id, alert_source_name, alert_source_description) VALUES
    (1, 'SIFS', 'Alerts raised by the surveillance analytics jobs');

-- Types the dashboard compares against; alerts of other types (risk model names) are listed too.
INSERT IGNORE INTO alert_type_master (alert_type_id, alert_type_name, alert_type_description) VALUES
    (1, 'spoofing', 'Spoofing'),
    (2, 'pump and dump', 'Pump and dump'),
    (3, 'Off-Market', 'Off-market trading');

-- Evidence type names as the jobs send them (matched exactly in code).
INSERT IGNORE INTO risk_evidence_type_master (risk_evidence_type_id, risk_evidence_type_name) VALUES
    (1, 'Trade'),
    (2, 'E-mail'),
    (3, 'Chat'),
    (4, 'Voice'),
    (5, 'Emotion'),    -- the e-comm pipeline's (006) behavior indicators
    (6, 'Sentiment'),
    (7, 'Anomaly');    -- 006's per-party anomaly indicators

-- Communication and contact point types.
INSERT IGNORE INTO comm_type_master (comm_type_id, comm_type) VALUES
    (1, 'E-MAIL'),
    (2, 'CHAT'),
    (3, 'VOICE'),
    (4, 'PHONE'),
    (5, 'IPADDRESS'),
    (6, 'LOGINNAME');

INSERT IGNORE INTO entity_type_master (entity_type_id, entity_type_name) VALUES
    (1, 'people'),
    (2, 'organization'),
    (3, 'location'),
    (4, 'ticker');

INSERT IGNORE INTO entity_rel_type_master (entity_rel_type_id, entity_rel_type_name) VALUES
    (1, 'mentions');

INSERT IGNORE INTO party_job_role_master (party_job_role_id, party_job_role_name) VALUES
    (1, 'Trader'),
    (2, 'Supervisor');

-- ---------------------------------------------------------------------------------------------
-- Database SIFS (upper case): the tables the e-comm pipeline (006) reads and writes through the
-- Phoenix and HBase stand-ins (stubs/phoenix): Phoenix table SIFS.X and HBase table SIFS:X are
-- the table X here, HBase family "0" qualifiers its columns. Communications are written as text
-- (row key COMMUNICATIONID); the feature columns hold the features' JSON.
-- ---------------------------------------------------------------------------------------------

CREATE DATABASE IF NOT EXISTS SIFS;

CREATE TABLE IF NOT EXISTS SIFS.COMMUNICATION (
    COMMUNICATIONID       VARCHAR(64) NOT NULL,
    COMMTYPE              VARCHAR(32),
    COMMCHANNEL           VARCHAR(32),
    SOURCECOMMID          VARCHAR(255),
    COMMSTARTTIME         VARCHAR(32),
    COMMENDTIME           VARCHAR(32),
    COMMSUBJECT           TEXT,
    INITIATORCONTACT      VARCHAR(255),
    INITIATORID           VARCHAR(64),
    INITIATORNAME         VARCHAR(255),
    PARTICIPANTSCONTACT   TEXT,
    PARTICIPANTSID        TEXT,
    PARTICIPANTSNAME      TEXT,
    METAFEATURES          LONGTEXT,
    QUEUES                TEXT,
    PREPROCESSINGFEATURE  LONGTEXT,
    OUTOFOFFICE           VARCHAR(8),
    ENTITYFEATURE         LONGTEXT,
    CONCEPTFEATURE        LONGTEXT,
    EMOTIONFEATURE        LONGTEXT,
    CLASSIFICATIONFEATURE LONGTEXT,
    LANGUAGEFEATURE       LONGTEXT,
    RULEFEATURE           LONGTEXT,
    ATTACHMENT            LONGTEXT,
    TAGS                  LONGTEXT,
    PRIMARY KEY (COMMUNICATIONID),
    KEY IX_COMMUNICATION_STARTTIME (COMMSTARTTIME)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Who mentions what in a communication (initiator -> entity, 'mentions').
CREATE TABLE IF NOT EXISTS SIFS.COMM_ENTITY_REL (
    COMMUNICATIONID    VARCHAR(64)  NOT NULL,
    ENTITYRELATIONTYPE VARCHAR(64)  NOT NULL,
    SOURCEENTITY       VARCHAR(255) NOT NULL,
    SOURCEENTITYTYPE   VARCHAR(64),
    TARGETENTITY       VARCHAR(255) NOT NULL,
    TARGETENTITYTYPE   VARCHAR(64)  NOT NULL,
    PRIMARY KEY (COMMUNICATIONID, ENTITYRELATIONTYPE, SOURCEENTITY, TARGETENTITY, TARGETENTITYTYPE)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A party's emotions per day (the day's highest emotion scores, lowest negative sentiment).
CREATE TABLE IF NOT EXISTS SIFS.PARTY_BEHAVIOR_PROFILE (
    PARTY_ID                 BIGINT NOT NULL,
    DATE                     DATE   NOT NULL,
    ANGER_SCORE              DOUBLE,
    SAD_SCORE                DOUBLE,
    DISGUST_SCORE            DOUBLE,
    FEAR_SCORE               DOUBLE,
    JOY_SCORE                DOUBLE,
    NEGATIVE_SENTIMENT_SCORE DOUBLE,
    COMMUNICATION_COUNT      BIGINT,
    PRIMARY KEY (PARTY_ID, DATE)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A party's score per day and risk indicator; MEAN and STD once the profile of that day is computed.
CREATE TABLE IF NOT EXISTS SIFS.PARTY_PROFILE (
    PARTY_ID            BIGINT NOT NULL,
    DATE                DATE   NOT NULL,
    RISK_INDICATOR_ID   BIGINT NOT NULL,
    MEAN                DOUBLE,
    STD                 DOUBLE,
    SCORE               DOUBLE,
    COMMUNICATION_COUNT BIGINT,
    PRIMARY KEY (PARTY_ID, DATE, RISK_INDICATOR_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The whole enterprise's mean and deviation per day and risk indicator.
CREATE TABLE IF NOT EXISTS SIFS.ENTERPRISE_PROFILE (
    DATE                DATE   NOT NULL,
    RISK_INDICATOR_ID   BIGINT NOT NULL,
    MEAN                DOUBLE,
    STD                 DOUBLE,
    COMMUNICATION_COUNT BIGINT,
    PRIMARY KEY (DATE, RISK_INDICATOR_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
