-- The traders of the sample day as parties (the jobs map trader ids to party ids through
-- party_master): mariadb -uroot -h127.0.0.1 sifs < 018_riskindicators/src/test/resources/tradeday/parties.sql
INSERT IGNORE INTO party_master (party_id, employee_id, trader_id, party_first_name, party_last_name, party_status) VALUES
    (700101, 'E700101', 'T100', 'Avery', 'Stone', 'active'),
    (700102, 'E700102', 'T200', 'Blake', 'Rivers', 'active'),
    (700103, 'E700103', 'T300', 'Casey', 'Marsh', 'active');
