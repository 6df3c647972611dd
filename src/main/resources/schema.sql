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
-- [engines] sign-off: schemes set up a corp and document type, their steps, proxies, and the sign-offs
CREATE TABLE IF NOT EXISTS wf_scheme (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  TB_ varchar(4) NOT NULL,
  It_ int NOT NULL DEFAULT 1,
  SchemeClass_ varchar(60) DEFAULT '',
  Condition_ varchar(100) DEFAULT '',
  Remark_ varchar(200) DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_tb (CorpNo_, TB_)
);
CREATE TABLE IF NOT EXISTS wf_scheme_step (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  SchemeUID_ bigint NOT NULL,
  It_ int NOT NULL,
  RuleClass_ varchar(60) NOT NULL,
  Value_ varchar(200) DEFAULT '',
  Type_ int NOT NULL DEFAULT 1,
  PRIMARY KEY (UID_),
  KEY idx_scheme (CorpNo_, SchemeUID_)
);
CREATE TABLE IF NOT EXISTS wf_proxy (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  UserCode_ varchar(30) NOT NULL,
  ProxyUser_ varchar(30) NOT NULL,
  DateFrom_ datetime DEFAULT NULL,
  DateTo_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_user (CorpNo_, UserCode_)
);
CREATE TABLE IF NOT EXISTS wf_flowh (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  TB_ varchar(4) DEFAULT NULL,
  TBNo_ varchar(30) NOT NULL,
  Subject_ varchar(1000) DEFAULT NULL,
  Remark_ varchar(500) DEFAULT NULL,
  FlowClass_ varchar(60) DEFAULT NULL,
  Status_ int NOT NULL DEFAULT 0,
  IsERP_ tinyint(1) NOT NULL DEFAULT 0,
  SynchroStatus_ int NOT NULL DEFAULT 0,
  AppUser_ varchar(30) DEFAULT NULL,
  AppDate_ datetime DEFAULT NULL,
  UpdateUser_ varchar(30) DEFAULT NULL,
  UpdateDate_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_tbno (CorpNo_, TBNo_)
);
CREATE TABLE IF NOT EXISTS wf_flowb (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  HUID_ bigint NOT NULL,
  TBNo_ varchar(30) NOT NULL,
  It_ int NOT NULL,
  FlowUser_ varchar(30) DEFAULT NULL,
  Code_ varchar(30) DEFAULT NULL,
  Type_ int NOT NULL DEFAULT 1,
  Status_ int NOT NULL DEFAULT 0,
  IsSubCheck_ tinyint(1) NOT NULL DEFAULT 0,
  CheckUser_ varchar(30) DEFAULT NULL,
  ProxyUser_ varchar(30) DEFAULT NULL,
  CheckRemark_ varchar(500) DEFAULT NULL,
  CheckTime_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_huid (CorpNo_, HUID_),
  KEY idx_tbno (CorpNo_, TBNo_)
);
