-- The e-comm pipeline's sample parties and their baseline, for the sample messages (email.xml,
-- chat.xml) of 2021-03-05: mariadb -uroot -h127.0.0.1 < 006_ecomm/src/main/config/sample/sample.sql
-- Parties and their contact points (comm type 1 e-mail, 2 chat) in sifs.
INSERT IGNORE INTO sifs.party_master (party_id, party_first_name, party_last_name, party_status, party_job_role_id) VALUES
    (6000001, 'Alice', 'Ames', 'active', 1),
    (6000002, 'Bob', 'Burns', 'active', 1),
    (6000003, 'Carol', 'Cruz', 'active', 1);
INSERT IGNORE INTO sifs.party_contact_point (party_id, comm_type_id, primary_contact_point) VALUES
    (6000001, 1, 'alice.ames@ecomm-test.example'), (6000001, 2, 'alice.ames'),
    (6000002, 1, 'bob.burns@ecomm-test.example'), (6000002, 2, 'bob.burns'),
    (6000003, 1, 'carol.cruz@ecomm-test.example'), (6000003, 2, 'carol.cruz');
-- The day before: the enterprise profile of every indicator of riskindicators.json (the daily run
-- scores a day against it; the anomaly indicators 111-115 count communications) and Alice's anger.
INSERT IGNORE INTO SIFS.ENTERPRISE_PROFILE (DATE, RISK_INDICATOR_ID, MEAN, STD) VALUES
    ('2021-03-04', 101, 0.1, 0.1), ('2021-03-04', 102, 0.1, 0.1), ('2021-03-04', 103, 0.1, 0.1),
    ('2021-03-04', 104, 0.1, 0.1), ('2021-03-04', 105, 0.1, 0.1), ('2021-03-04', 106, 0.1, 0.1),
    ('2021-03-04', 107, 0.1, 0.1), ('2021-03-04', 108, 0.1, 0.1), ('2021-03-04', 109, 0.1, 0.1),
    ('2021-03-04', 110, 0.1, 0.1), ('2021-03-04', 111, 0.5, 0.2), ('2021-03-04', 112, 0.5, 0.2),
    ('2021-03-04', 113, 0.5, 0.2), ('2021-03-04', 114, 0.5, 0.2), ('2021-03-04', 115, 0.5, 0.2);
INSERT IGNORE INTO SIFS.PARTY_PROFILE (PARTY_ID, DATE, RISK_INDICATOR_ID, MEAN, STD, SCORE) VALUES
    (6000001, '2021-03-04', 102, 0.1, 0.05, 0.1);
