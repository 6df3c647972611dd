-- [engines] in-app messages, SMS stand-in, notice history, order cost, supply price lists
CREATE TABLE IF NOT EXISTS s_user_message (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  corp_no_ varchar(10) NOT NULL,
  user_code_ varchar(30) NOT NULL,
  subject_ varchar(200) DEFAULT NULL,
  content_ text,
  sender_ varchar(30) DEFAULT NULL,
  read_ tinyint(1) NOT NULL DEFAULT 0,
  create_time_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_user (corp_no_, user_code_)
);
CREATE TABLE IF NOT EXISTS s_sms_send (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  corp_no_ varchar(10) DEFAULT NULL,
  mobile_ varchar(30) NOT NULL,
  template_ varchar(60) DEFAULT NULL,
  text_ varchar(500) DEFAULT NULL,
  create_time_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_)
);
CREATE TABLE IF NOT EXISTS s_notify_history (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  corp_no_ varchar(10) DEFAULT NULL,
  sender_ varchar(30) DEFAULT NULL,
  user_code_ varchar(30) DEFAULT NULL,
  mobile_ varchar(30) DEFAULT NULL,
  content_ varchar(500) DEFAULT NULL,
  create_time_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_)
);
CREATE TABLE IF NOT EXISTS OrdCost (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  OrdNo_ varchar(20) NOT NULL,
  OrdIt_ int NOT NULL,
  PartCode_ varchar(30) DEFAULT NULL,
  Num_ decimal(18,4) DEFAULT 0,
  MatAmount_ decimal(18,4) DEFAULT 0,
  LabAmount_ decimal(18,4) DEFAULT 0,
  MakeAmount_ decimal(18,4) DEFAULT 0,
  CostAmount_ decimal(18,4) DEFAULT 0,
  CostUP_ decimal(18,6) DEFAULT 0,
  StdAmount_ decimal(18,4) DEFAULT 0,
  SaleUP_ decimal(18,6) DEFAULT 0,
  SaleAmount_ decimal(18,4) DEFAULT 0,
  ProfitRate_ decimal(18,4) DEFAULT 0,
  ProfitAmount_ decimal(18,4) DEFAULT 0,
  Remark_ varchar(200) DEFAULT NULL,
  AppUser_ varchar(30) DEFAULT NULL,
  AppDate_ datetime DEFAULT NULL,
  UpdateUser_ varchar(30) DEFAULT NULL,
  UpdateDate_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  UNIQUE KEY uk_ord (CorpNo_, OrdNo_, OrdIt_)
);
CREATE TABLE IF NOT EXISTS PartSupplyH (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  TBNo_ varchar(20) NOT NULL,
  TB_ varchar(2) NOT NULL DEFAULT 'CD',
  TBDate_ date DEFAULT NULL,
  SupCode_ varchar(30) DEFAULT NULL,
  TaxRate_ decimal(8,4) DEFAULT 0,
  Status_ int DEFAULT 0,
  Remark_ varchar(200) DEFAULT NULL,
  AppUser_ varchar(30) DEFAULT NULL,
  AppDate_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  UNIQUE KEY uk_tbno (CorpNo_, TBNo_)
);
CREATE TABLE IF NOT EXISTS PartSupplyB (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  TBNo_ varchar(20) NOT NULL,
  It_ int NOT NULL,
  PartCode_ varchar(30) NOT NULL,
  ProcCode_ varchar(30) DEFAULT NULL,
  OriUP_ decimal(18,6) DEFAULT 0,
  Remark_ varchar(200) DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_part (CorpNo_, PartCode_)
);
