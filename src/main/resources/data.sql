-- one corp and its super user (password admin123)
INSERT IGNORE INTO sys_corp (CorpNo_, ShortName_, Name_) VALUES ('100001', '示范公司', '示范贸易有限公司');
INSERT IGNORE INTO sys_user (CorpNo_, Code_, Name_, Password_, SuperUser_, Enabled_) VALUES ('100001', 'admin', '系统管理员', SHA2('admin123', 256), 1, 1);
-- the users of the sign-in table as the staff list (UserInfo) that names approvers and kanban users
INSERT INTO UserInfo (CorpNo_, Code_, Name_, SuperUser_, Enabled_) SELECT u.CorpNo_, u.Code_, u.Name_, u.SuperUser_, u.Enabled_ FROM sys_user u WHERE NOT EXISTS (SELECT 1 FROM UserInfo i WHERE i.CorpNo_=u.CorpNo_ AND i.Code_=u.Code_);
-- the seeded corp's books (general ledger, and the cash, AP and AR accounts) opened in the month its
-- database is made (corp options that the other module's options page sets): opening balances and ledgers start there
INSERT IGNORE INTO s_corp_option (CorpNo_, Code_, Value_) VALUES ('100001', 'AccGeneralInitYearMonth', DATE_FORMAT(CURDATE(), '%Y%m'));
INSERT IGNORE INTO s_corp_option (CorpNo_, Code_, Value_) VALUES ('100001', 'AccInitYearMonth', DATE_FORMAT(CURDATE(), '%Y%m'));
