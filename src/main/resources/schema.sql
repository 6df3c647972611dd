-- [db] queue messages (cn.cerc.db.queue: MessageGroup, SimpleGroup, SqlmqContainer)
-- status_: -1 held (group not started), 0 waiting, 1 running, 2 done, 3 failed, 4 cancelled
CREATE TABLE IF NOT EXISTS s_queue_message (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    msg_id_ varchar(40) NOT NULL,
    topic_ varchar(100) NOT NULL,
    corp_no_ varchar(30) NOT NULL DEFAULT '',
    user_code_ varchar(30) NOT NULL DEFAULT '',
    data_ longtext,
    group_code_ varchar(40) DEFAULT NULL,
    project_ varchar(200) DEFAULT NULL,
    step_ int NOT NULL DEFAULT 0,
    status_ int NOT NULL DEFAULT 0,
    times_ int NOT NULL DEFAULT 0,
    message_ text,
    create_time_ datetime NOT NULL,
    update_time_ datetime NOT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_msg_id (msg_id_),
    KEY ix_status_topic (status_, topic_),
    KEY ix_group (group_code_, step_),
    KEY ix_project (project_)
);
-- [db] documents and files standing in for MongoDB (cn.cerc.db.mongo)
CREATE TABLE IF NOT EXISTS s_mongo_document (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    collection_ varchar(100) NOT NULL,
    data_ longtext NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_collection (collection_)
);
CREATE TABLE IF NOT EXISTS s_mongo_file (
    name_ varchar(500) NOT NULL,
    content_ longblob NOT NULL,
    create_time_ datetime NOT NULL,
    PRIMARY KEY (name_)
-- [start] sign-in: corps, users (password as SHA-256 hex) and the permission keys granted to them
CREATE TABLE IF NOT EXISTS sys_corp (
    CorpNo_ varchar(10) NOT NULL,
    ShortName_ varchar(50) NOT NULL DEFAULT '',
    Name_ varchar(100) NOT NULL DEFAULT '',
    PRIMARY KEY (CorpNo_)
);
CREATE TABLE IF NOT EXISTS sys_user (
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    Password_ varchar(64) NOT NULL DEFAULT '',
    SuperUser_ tinyint NOT NULL DEFAULT 0,
    Enabled_ tinyint NOT NULL DEFAULT 1,
    PRIMARY KEY (CorpNo_, Code_)
);
CREATE TABLE IF NOT EXISTS sys_user_grant (
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(30) NOT NULL,
    Permission_ varchar(80) NOT NULL,
    Operators_ varchar(200) NOT NULL DEFAULT '*',
    PRIMARY KEY (CorpNo_, UserCode_, Permission_)
-- [infra] options, document numbers, export files
CREATE TABLE IF NOT EXISTS s_corp_option (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, Code_ varchar(60) NOT NULL, Value_ varchar(255) DEFAULT NULL, AttachedValue_ varchar(255) DEFAULT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_corp_option (CorpNo_, Code_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_user_option (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, UserCode_ varchar(30) NOT NULL, Code_ varchar(60) NOT NULL, Value_ varchar(255) DEFAULT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_user_option (CorpNo_, UserCode_, Code_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_tbno_counter (CorpNo_ varchar(10) NOT NULL, TB_ varchar(5) NOT NULL, Date_ varchar(8) NOT NULL, Value_ bigint NOT NULL, PRIMARY KEY (CorpNo_, TB_, Date_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_tb_options (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, TB_ varchar(5) NOT NULL, WorkFlowEnabled_ tinyint(1) NOT NULL DEFAULT 0, AllowDraftPrint_ tinyint(1) NOT NULL DEFAULT 1, PRIMARY KEY (UID_), UNIQUE KEY uk_s_tb_options (CorpNo_, TB_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_user_cus (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, UserCode_ varchar(30) NOT NULL, CusCode_ varchar(30) NOT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_user_cus (CorpNo_, UserCode_, CusCode_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_shopping (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, UserCode_ varchar(30) NOT NULL, TB_ varchar(5) NOT NULL, TBNo_ varchar(30) NOT NULL, Num_ int NOT NULL DEFAULT 0, UpdateDate_ datetime DEFAULT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_shopping (CorpNo_, UserCode_, TB_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_menu_sample (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL DEFAULT '', Code_ varchar(60) NOT NULL, Data_ mediumtext, PRIMARY KEY (UID_), UNIQUE KEY uk_s_menu_sample (CorpNo_, Code_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_corp_group (UID_ bigint NOT NULL AUTO_INCREMENT, GroupCorpNo_ varchar(10) NOT NULL, CorpNo_ varchar(10) NOT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_corp_group (CorpNo_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_import_file (UID_ bigint NOT NULL AUTO_INCREMENT, FileId_ varchar(40) NOT NULL, CorpNo_ varchar(10) NOT NULL, MenuCode_ varchar(60) NOT NULL, FileName_ varchar(200) DEFAULT NULL, UserCode_ varchar(30) DEFAULT NULL, Total_ int NOT NULL DEFAULT 0, Succeed_ int NOT NULL DEFAULT 0, Cleared_ tinyint(1) NOT NULL DEFAULT 0, CreateTime_ datetime DEFAULT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_import_file (FileId_), KEY ix_s_import_file (CorpNo_, MenuCode_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_import_file_detail (UID_ bigint NOT NULL AUTO_INCREMENT, FileId_ varchar(40) NOT NULL, It_ int NOT NULL, Result_ tinyint(1) NOT NULL DEFAULT 0, DataUID_ int NOT NULL DEFAULT 0, Message_ varchar(500) DEFAULT NULL, Data_ text, PRIMARY KEY (UID_), KEY ix_s_import_file_detail (FileId_, It_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_export_file (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, UserCode_ varchar(30) NOT NULL, FuncCode_ varchar(100) DEFAULT NULL, FileName_ varchar(200) DEFAULT NULL, ObjectKey_ varchar(300) NOT NULL, Status_ int NOT NULL DEFAULT 0, Message_ varchar(500) DEFAULT NULL, CreateTime_ datetime DEFAULT NULL, FinishTime_ datetime DEFAULT NULL, PRIMARY KEY (UID_), KEY ix_s_export_file (CorpNo_, UserCode_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_authorize_token (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, UserCode_ varchar(30) NOT NULL, MachineCode_ varchar(60) NOT NULL, Computer_ varchar(60) DEFAULT NULL, Permissions_ varchar(100) DEFAULT NULL, Remark_ varchar(200) DEFAULT NULL, Token_ varchar(60) NOT NULL, CreateTime_ datetime DEFAULT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_t_authorize_token (Token_), KEY ix_t_authorize_token (UserCode_, MachineCode_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_corp_link (UID_ bigint NOT NULL AUTO_INCREMENT, CusCode_ varchar(10) NOT NULL, SupCode_ varchar(10) NOT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_corp_link (CusCode_, SupCode_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_qrcode (UID_ bigint NOT NULL AUTO_INCREMENT, Code_ varchar(30) NOT NULL, CorpNo_ varchar(10) NOT NULL, Class_ varchar(60) DEFAULT NULL, Name_ varchar(100) DEFAULT NULL, Data_ text, IsLong_ tinyint(1) NOT NULL DEFAULT 0, CreateTime_ datetime DEFAULT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_qrcode (Code_)) DEFAULT CHARSET=utf8mb4;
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
