-- documents and files standing in for MongoDB (cn.cerc.db.mongo)
CREATE TABLE IF NOT EXISTS s_mongo_document (UID_ bigint NOT NULL AUTO_INCREMENT, collection_ varchar(100) NOT NULL, data_ longtext NOT NULL, PRIMARY KEY (UID_), KEY ix_collection (collection_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_mongo_file (name_ varchar(500) NOT NULL, content_ longblob NOT NULL, create_time_ datetime NOT NULL, PRIMARY KEY (name_)) DEFAULT CHARSET=utf8mb4;
-- sign-in: corps, users (password as SHA-256 hex) and the permission keys granted to them
CREATE TABLE IF NOT EXISTS sys_corp (CorpNo_ varchar(10) NOT NULL, ShortName_ varchar(50) NOT NULL DEFAULT '', Name_ varchar(100) NOT NULL DEFAULT '', PRIMARY KEY (CorpNo_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_user (CorpNo_ varchar(10) NOT NULL, Code_ varchar(30) NOT NULL, Name_ varchar(50) NOT NULL DEFAULT '', Password_ varchar(64) NOT NULL DEFAULT '', SuperUser_ tinyint NOT NULL DEFAULT 0, Enabled_ tinyint NOT NULL DEFAULT 1, PRIMARY KEY (CorpNo_, Code_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_user_grant (CorpNo_ varchar(10) NOT NULL, UserCode_ varchar(30) NOT NULL, Permission_ varchar(80) NOT NULL, Operators_ varchar(200) NOT NULL DEFAULT '*', PRIMARY KEY (CorpNo_, UserCode_, Permission_)) DEFAULT CHARSET=utf8mb4;
-- queue messages of cn.cerc.mis.queue (status_: 0 waiting, 1 running, 2 done, 3 failed)
CREATE TABLE IF NOT EXISTS s_mis_queue (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    msg_id_ varchar(40) NOT NULL,
    topic_ varchar(80) NOT NULL,
    corp_no_ varchar(10) NOT NULL DEFAULT '',
    user_code_ varchar(30) NOT NULL DEFAULT '',
    body_ longtext,
    group_code_ varchar(100) NOT NULL DEFAULT '',
    step_ int NOT NULL DEFAULT 0,
    status_ int NOT NULL DEFAULT 0,
    message_ varchar(1000) NOT NULL DEFAULT '',
    create_time_ datetime,
    update_time_ datetime,
    PRIMARY KEY (UID_),
    UNIQUE KEY msg_id_ (msg_id_),
    KEY status_ (status_)
);
-- options, document numbers, export files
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
-- in-app messages, SMS stand-in, notice history, order cost, supply price lists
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
-- grid columns each user shows, exports and prints (GridColumnsManager)
CREATE TABLE IF NOT EXISTS p_grid_column (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, UserCode_ varchar(30) NOT NULL, Page_ varchar(80) NOT NULL, Field_ varchar(60) NOT NULL, Title_ varchar(100) NOT NULL DEFAULT '', Width_ int NOT NULL DEFAULT 0, It_ int NOT NULL DEFAULT 0, Visible_ tinyint(1) NOT NULL DEFAULT 1, Export_ tinyint(1) NOT NULL DEFAULT 1, Print_ tinyint(1) NOT NULL DEFAULT 1, PRIMARY KEY (UID_), UNIQUE KEY uk_p_grid_column (CorpNo_, UserCode_, Page_, Field_)) DEFAULT CHARSET=utf8mb4;
-- sign-off: schemes set up a corp and document type, their steps, proxies, and the sign-offs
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
  Data_ mediumtext,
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
-- entity tables: columns are the entity fields plus the columns the raw SQL uses on the same table
CREATE TABLE IF NOT EXISTS arcash_applyb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Amount_ decimal(18,4), ARNo_ varchar(30), BankAccount_ varchar(50), BankName_ varchar(80), BankNo_ varchar(30), CRIt_ int, CRNo_ varchar(30), SrcNo_ varchar(30), Subject_ varchar(255), ARStatus_ int, SrcTB_ varchar(50), Final_ bit(1), APStatus_ int, APNo_ varchar(30), DueDate_ datetime);
CREATE TABLE IF NOT EXISTS arcash_applyh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Amount_ decimal(18,4), OriAmount_ decimal(18,4), Currency_ varchar(50), ExRate_ decimal(18,4), Final_ bit(1), Status_ int, Subject_ varchar(255), DueDate_ datetime, IsBE_ bit(1), ObjCode_ varchar(30), ObjName_ varchar(80), ObjType_ int, Remark_ varchar(255), SalesCode_ varchar(30), TBDate_ datetime, TB_ varchar(50), CardNo_ varchar(30), UpdateDate_ datetime, UpdateUser_ varchar(50), ARNo_ varchar(30), ARStatus_ int, AppUser_ varchar(50), CardName_ varchar(80), SalesArea_ varchar(50));
CREATE TABLE IF NOT EXISTS t_change_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), obj_code_ varchar(30), update_user_ varchar(50), final_ bit(1), status_ int, tb_ varchar(50), tb_date_ datetime);
CREATE TABLE IF NOT EXISTS t_fast_register (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), FastCusCode_ varchar(30), Status_ int, Amount_ decimal(18,4), Remark_ varchar(255), TBDate_ datetime, CardNo_ varchar(30), CreateType_ int, CusCode_ varchar(30), RANo_ varchar(30), RBNo_ varchar(30), HandlingFee_ decimal(18,4), TB_ varchar(50));
CREATE TABLE IF NOT EXISTS t_invoice_applyb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Subject_ varchar(255), Tax_ decimal(18,4), Amount_ decimal(18,4), Final_ bit(1), Remark_ varchar(255), CPNo_ varchar(30), SrcNo_ varchar(30), CPIt_ int, SupSrcNo_ varchar(30), Desc_ varchar(255), SrcIt_ int, CRIt_ int, CRNo_ varchar(30), Num_ decimal(18,4), OriUP_ decimal(18,4), PartCode_ varchar(30), Spec_ varchar(80), SrcTB_ varchar(50), SupSrcIt_ int, Unit_ varchar(50), InvoiceType_ int, IVAmount_ decimal(18,4), APStatus_ int, IVNo_ varchar(30), TaxAmount_ decimal(18,4), APNo_ varchar(30));
CREATE TABLE IF NOT EXISTS t_invoice_applyh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Amount_ decimal(18,4), Tax_ decimal(18,4), Final_ bit(1), Status_ int, ApplyStatus_ int, ObjCode_ varchar(30), Remark_ varchar(255), TBDate_ datetime, TaxRate_ decimal(18,4), IVNo_ varchar(30), InvoiceNo_ varchar(30), ManageNo_ varchar(30), TB_ varchar(50), AppUser_ varchar(50), UpdateDate_ datetime, UpdateUser_ varchar(50));
CREATE TABLE IF NOT EXISTS t_invoice_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Num_ decimal(18,4), Subject_ varchar(255), Amount_ decimal(18,4), OriUP_ decimal(18,4), Tax_ decimal(18,4), Unit_ varchar(50), CRIt_ int, CRNo_ varchar(30), Desc_ varchar(255), PartCode_ varchar(30), Remark_ varchar(255), Spec_ varchar(80), SrcNo_ varchar(30), Type_ int, SrcIt_ int, Final_ bit(1), SrcTB_ varchar(50), Tag1_ varchar(50), Tag2_ varchar(50), Tag3_ varchar(50), IVIt_ int, IVNo_ varchar(30), IVAmount_ decimal(18,4), IVNum_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_invoice_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Amount_ decimal(18,4), Tax_ decimal(18,4), TaxRate_ decimal(18,4), Status_ int, TBDate_ datetime, Final_ bit(1), ObjCode_ varchar(30), ObjName_ varchar(80), TB_ varchar(50), InvoiceNo_ varchar(30), ManageNo_ varchar(30), Remark_ varchar(255), IFNo_ varchar(30), InvoiceType_ int, IsRed_ bit(1), UpdateDate_ datetime, UpdateUser_ varchar(50), AppUser_ varchar(50), AppDate_ datetime, UpdateName_ varchar(80), AppName_ varchar(80), TaxNo_ varchar(30), CorpName_ varchar(80));
CREATE TABLE IF NOT EXISTS t_invoice_month_amount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), YM_ varchar(50), ObjCode_ varchar(30), obj_code_ varchar(30), tb_ varchar(50), add_amount_ decimal(18,4), end_amount_ decimal(18,4), finish_amount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS paidproject (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), IsDefault_ bit(1), Offset_ bit(1), EnableAP_ bit(1), EnableAR_ bit(1), Group_ varchar(50), It_ int, Remark_ varchar(255), System_ bit(1));
CREATE TABLE IF NOT EXISTS t_psi_adjust_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), it_ int, src_no_ varchar(30), amount_ decimal(18,4), remark_ varchar(255), part_code_ varchar(30), final_ bit(1), src_it_ int, subject_ varchar(255), APNo_ varchar(30), APStatus_ int, ARNo_ varchar(30), ARStatus_ int, IVAmount_ decimal(18,4), SrcNo_ varchar(30), acc_code_ varchar(30), version_ int);
CREATE TABLE IF NOT EXISTS t_psi_adjust_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), status_ int, tb_ varchar(50), amount_ decimal(18,4), final_ bit(1), tb_date_ datetime, remark_ varchar(255), tax_ decimal(18,4), to_cost_ bit(1), update_time_ datetime, update_user_ varchar(50), currency_ varchar(50), manage_no_ varchar(30), create_user_ varchar(50), obj_code_ varchar(30), obj_name_ varchar(80), sales_code_ varchar(30), sales_name_ varchar(80));
CREATE TABLE IF NOT EXISTS t_qf_conversion_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), tb_no_ varchar(30));
CREATE TABLE IF NOT EXISTS APCashB (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, TradeStatus_ int, TradeInfo_ varchar(50), TradeTime_ datetime, BankTradeNo_ varchar(30), Amount_ decimal(18,4), BillAmount_ decimal(18,4), BillStatus_ int, BankNo_ varchar(30), AccCode_ varchar(30), ObjCode_ varchar(30), AccName_ varchar(80), ObjName_ varchar(80), DrCr_ varchar(50), SrcNo_ varchar(30), Subject_ varchar(255), CPIt_ int, BillNumber_ decimal(18,4), SrcTB_ varchar(50), UpdateKey_ varchar(50), PFNo_ varchar(30), PFIt_ int, CPNo_ varchar(30), DANo_ varchar(30), ManageNo_ varchar(30), IsBill_ bit(1), Num_ decimal(18,4), Price_ decimal(18,4), OriAmount_ decimal(18,4), WareSpec_ varchar(80), Unit_ varchar(50), ClassCode_ varchar(30), SpareNum_ decimal(18,4), PartCode_ varchar(30), Desc_ varchar(255), Spec_ varchar(80), OriUP_ decimal(18,4), Remark_ varchar(255), PurNo_ varchar(30), PurIt_ int, Unit1_ varchar(50), BoxOriUP_ decimal(18,4), BoxOriAmount_ decimal(18,4), Rate1_ varchar(50), Num1_ decimal(18,4));
CREATE TABLE IF NOT EXISTS APCashB_Detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int);
CREATE TABLE IF NOT EXISTS APCashH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), TBDate_ datetime, BankName_ varchar(80), Currency_ varchar(50), ExRate_ decimal(18,4), BillNo_ varchar(30), ObjCode_ varchar(30), Amount_ decimal(18,4), OriAmount_ decimal(18,4), RemainAmount_ decimal(18,4), ToAccNo_ varchar(30), Offset_ bit(1), PayType_ int, Status_ int, Subject_ varchar(255), ToAcc_ int, AppUser_ varchar(50), ToBill_ int, BE_ bit(1), ABNo_ varchar(30), Final_ bit(1), TB_ varchar(50), ObjName_ varchar(80), CashCode_ varchar(30), AccCode_ varchar(30), SalesCode_ varchar(30), AppDate_ datetime, Source_ varchar(50), DueDate_ datetime, OffsetStatus_ int, ObjType_ int, UpdateUser_ varchar(50), UpdateDate_ datetime, UpdateKey_ varchar(50), SupAccountBank_ varchar(50), SupAccountNo_ varchar(30), SupPayeeName_ varchar(80), Remark_ varchar(255), lock_ varchar(50), SyncStatus_ int, CostCorpNo_ varchar(10), TOriAmount_ decimal(18,4), ManageNo_ varchar(30), DeptCode_ varchar(30), SupCode_ varchar(30), AddAmount_ decimal(18,4), ReduceAmount_ decimal(18,4), BillAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS ARCashB (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Amount_ decimal(18,4), BillAmount_ decimal(18,4), SrcNo_ varchar(30), BillStatus_ int, Subject_ varchar(255), HandlingFee_ decimal(18,4), UpdateKey_ varchar(50), AccCode_ varchar(30), ObjCode_ varchar(30), DrCr_ varchar(50), SrcTB_ varchar(50), CRIt_ int, ManageNo_ varchar(30), RFNo_ varchar(30), RFIt_ int, CRNo_ varchar(30), AccName_ varchar(80), ObjName_ varchar(80), OriAmount_ decimal(18,4), SpareNum_ decimal(18,4), Unit_ varchar(50), OrdNo_ varchar(30), PartCode_ varchar(30), Desc_ varchar(255), Spec_ varchar(80), Num_ decimal(18,4), OriUP_ decimal(18,4), Remark_ varchar(255), Rate1_ varchar(50), Num1_ decimal(18,4), BoxOriUP_ decimal(18,4), BoxOriAmount_ decimal(18,4), AdjustNo_ varchar(30), Unit1_ varchar(50));
CREATE TABLE IF NOT EXISTS ARCashH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), TBDate_ datetime, ObjCode_ varchar(30), Amount_ decimal(18,4), OriAmount_ decimal(18,4), RemainAmount_ decimal(18,4), Currency_ varchar(50), BankName_ varchar(80), Offset_ bit(1), BE_ bit(1), ExRate_ decimal(18,4), ToAccNo_ varchar(30), BillNo_ varchar(30), CardNo_ varchar(30), Status_ int, Subject_ varchar(255), ToAcc_ int, ToBill_ int, BCNo_ varchar(30), LockOffset_ varchar(50), Final_ bit(1), TB_ varchar(50), ObjName_ varchar(80), UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), AppDate_ datetime, Source_ varchar(50), AccCode_ varchar(30), OffsetStatus_ int, IsBE_ bit(1), ManageNo_ varchar(30), ODNo_ varchar(30), BillNumber_ decimal(18,4), DueDate_ datetime, Remark_ varchar(255), SalesCode_ varchar(30), ObjType_ int, UpdateKey_ varchar(50), CashCode_ varchar(30), PrintUser_ varchar(50), CorpName_ varchar(80), Contact_ varchar(50), Address_ varchar(255), Tel1_ varchar(50), WFFlow_ varchar(50), lock_ varchar(50), SyncStatus_ int, CusCode_ varchar(30), TOriAmount_ decimal(18,4), PayType_ int, Profit_ varchar(50), CashAmount_ decimal(18,4), BankAmount_ decimal(18,4), FastAmount_ decimal(18,4), PayRemark_ varchar(255), FastCorpNo_ varchar(10), Tax_ decimal(18,4), DeptCode_ varchar(30), CRNo_ varchar(30), AddAmount_ decimal(18,4), ReduceAmount_ decimal(18,4), BillAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_bank_api_logs (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), biz_no_ varchar(30), command_ varchar(50), platform_ int, query_biz_no_ varchar(30), remark_ varchar(255), request_ varchar(255), response_ varchar(255), status_ varchar(50), status_desc_ varchar(255));
CREATE TABLE IF NOT EXISTS t_bank_exchange_adjust (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ int, BankCode_ varchar(30), AccCode_ varchar(30), AdjustAmount_ decimal(18,4), ManageNo_ varchar(30), Remark_ varchar(255), Subject_ varchar(255), Final_ bit(1));
CREATE TABLE IF NOT EXISTS BankAmount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(50), BankCode_ varchar(30), EndAmount_ decimal(18,4), InAmount_ decimal(18,4), InitAmount_ decimal(18,4), OutAmount_ decimal(18,4), InitExRate_ decimal(18,4), LocalInitAmount_ decimal(18,4), EndExRate_ decimal(18,4), LocalEndAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS APDeptB (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, BillStatus_ int, OriAmount_ decimal(18,4), BankFee_ bit(1), Subject_ varchar(255), Remark_ varchar(255), AccCode_ varchar(30), ObjCode_ varchar(30), AccName_ varchar(80), ObjName_ varchar(80), DrCr_ varchar(50), UpdateKey_ varchar(50), Final_ bit(1));
CREATE TABLE IF NOT EXISTS APDeptH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), ExRate_ decimal(18,4), ToAcc_ int, BankName_ varchar(80), TBDate_ datetime, ToAccNo_ varchar(30), DeptCode_ varchar(30), ToBill_ int, OriAmount_ decimal(18,4), ManageNo_ varchar(30), IsArAPOffset_ bit(1), Status_ int, TB_ varchar(50), CardNo_ varchar(30), DueDate_ datetime, SalesCode_ varchar(30), Currency_ varchar(50), Final_ bit(1), AccCode_ varchar(30), Remark_ varchar(255), UpdateUser_ varchar(50), IsBE_ bit(1), UpdateDate_ datetime, AppUser_ varchar(50), AppDate_ datetime, lock_ varchar(50), CashCode_ varchar(30), CashCodeInName_ varchar(80), ItemCode_ varchar(30), UpdateKey_ varchar(50), IsAgencyFund_ bit(1), IsCreateAcc_ bit(1), ODNo_ varchar(30), ExpectedDate_ datetime, Description_ varchar(255), Reply_ varchar(50), ObjType_ int, ObjCode_ varchar(30), BillNo_ varchar(30), SyncStatus_ int, Amount_ decimal(18,4), AddAmount_ decimal(18,4), ReduceAmount_ decimal(18,4), Subject_ varchar(255), SupCode_ varchar(30), CusCode_ varchar(30));
CREATE TABLE IF NOT EXISTS t_office_cost_collect (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), desc_ varchar(255), spec_ varchar(80), amount_ decimal(18,4), cost_up_ decimal(18,4), num_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_office_cost_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tbno_ varchar(30), it_ int, tb_date_ datetime, amount_ decimal(18,4), cost_amount_ decimal(18,4), cost_stock_ decimal(18,4), costup_ decimal(18,4), lastup_ decimal(18,4), desc_ varchar(255), spec_ varchar(80), inup_ decimal(18,4), num_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_office_init_cost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), desc_ varchar(255), spec_ varchar(80), inup_ decimal(18,4), stock_ decimal(18,4), tb_date_ datetime);
CREATE TABLE IF NOT EXISTS t_office_supply_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Num_ decimal(18,4), Final_ bit(1), ClassCode_ varchar(30), CWCode_ varchar(30), WareCode_ varchar(30), Price_ decimal(18,4), OriAmount_ decimal(18,4), Unit_ varchar(50), WareSpec_ varchar(80), BUNo_ varchar(30), FCNo_ varchar(30), BUIt_ int, FCIt_ int, InNum_ decimal(18,4), Remark_ varchar(255));
CREATE TABLE IF NOT EXISTS t_office_supply_class (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), WareName_ varchar(80), ClassCode_ varchar(30), UseNum_ decimal(18,4), Stock_ decimal(18,4), CWCode_ varchar(30), ClassName_ varchar(80), Disable_ bit(1), IsSerialNumber_ bit(1), IsVisible_ bit(1), It_ int, Remark_ varchar(255), Unit_ varchar(50), MaxCode_ varchar(30));
CREATE TABLE IF NOT EXISTS t_office_supply_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Status_ int, Final_ bit(1), TOriAmount_ decimal(18,4), DeptCode_ varchar(30), HCode_ varchar(30), TBDate_ datetime, Type_ int, TransferCode_ varchar(30), TB_ varchar(50), SupName_ varchar(80), PayType_ int, Remark_ varchar(255), SupCode_ varchar(30), ToBill_ int, UpdateDate_ datetime, UpdateUser_ varchar(50), BillNo_ varchar(30), ToAcc_ int, TransferDept_ varchar(50), AppUser_ varchar(50), ToAccNo_ varchar(30));
CREATE TABLE IF NOT EXISTS t_office_supply_info (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), WareCode_ varchar(30), CWCode_ varchar(30), Stock_ decimal(18,4), DeptCode_ varchar(30), HCode_ varchar(30), OutDate_ datetime, Price_ decimal(18,4), WareSpec_ varchar(80), InDate_ datetime, Remark_ varchar(255), ClassCode_ varchar(30), ScrapDate_ datetime, Unit_ varchar(50));
CREATE TABLE IF NOT EXISTS t_office_supply_inventory (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Num_ decimal(18,4), BUNum_ decimal(18,4), Price_ decimal(18,4), CWCode_ varchar(30), IsSerialNumber_ bit(1), Unit_ varchar(50), AUHCode_ varchar(30), BUHCode_ varchar(30), Remark_ varchar(255), WareSpec_ varchar(80), AUDate_ datetime, AUNo_ varchar(30), BUDate_ datetime, BUNo_ varchar(30), ClassName_ varchar(80), SupCode_ varchar(30), SupName_ varchar(80), WareName_ varchar(80), IsVisible_ bit(1));
CREATE TABLE IF NOT EXISTS t_charge_permission (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), UserCode_ varchar(30), ExpenseCode_ varchar(30), Code_ varchar(30), DeptCode_ varchar(30), DeptName_ varchar(80), Status_ int);
CREATE TABLE IF NOT EXISTS t_charge_type (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), IsVisible_ bit(1), Remark_ varchar(255), IsSpecialType_ bit(1), Used_ int, AppName_ varchar(80), AppUser_ varchar(50), DeptCode_ varchar(30), DeptName_ varchar(80), Status_ int, UpdateName_ varchar(80), UpdateUser_ varchar(50), UserCode_ varchar(30));
CREATE TABLE IF NOT EXISTS t_actual_cost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), charge_cost_ decimal(18,4), cost_amount_ decimal(18,4), other_cost_ decimal(18,4), part_cost_ decimal(18,4), work_cost_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_produce_proc_cost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), proc_code_ varchar(30), labor_cost_ decimal(18,4), make_cost_ decimal(18,4), other_cost_ decimal(18,4), labor_cost_rate_ decimal(18,4));
CREATE TABLE IF NOT EXISTS ware_afb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Price_ decimal(18,4), OriAmount_ decimal(18,4), Num_ decimal(18,4), AssetType_ int, ClassCode_ varchar(30), DCIt_ int, DCNo_ varchar(30), DeprecationMethod_ int, InDate_ datetime, IsBill_ bit(1), Remark_ varchar(255), Unit_ varchar(50), WareCode_ varchar(30), WareSpec_ varchar(80), TotalDeprecationMonth_ decimal(18,4), WareName_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_afh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), ToAcc_ int, TOriAmount_ decimal(18,4), DeptCode_ varchar(30), Final_ bit(1), Status_ int, SupCode_ varchar(30), TBDate_ datetime, TB_ varchar(50), ToAccNo_ varchar(30), ToBill_ int, Type_ int, UserCode_ varchar(30), BillNo_ varchar(30), UpdateUser_ varchar(50), AppUser_ varchar(50), Remark_ varchar(255), UpdateDate_ datetime, SupName_ varchar(80), TypeName_ varchar(80), DeptName_ varchar(80), CorpName_ varchar(80), PrintUser_ varchar(50), UserName_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_ajb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Final_ bit(1), ClassCode_ varchar(30), WareCode_ varchar(30), WareSpec_ varchar(80), AssetNo_ varchar(30), Unit_ varchar(50), Remark_ varchar(255), Num_ decimal(18,4), Price_ decimal(18,4), OriAmount_ decimal(18,4), BDNo_ varchar(30), BDIt_ int, WareName_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_ajh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), GoalDeptCode_ varchar(30), OldDeptCode_ varchar(30), TBDate_ datetime, TOriAmount_ decimal(18,4), UserCode_ varchar(30), Final_ bit(1), Status_ int, Remark_ varchar(255), TB_ varchar(50), Type_ int, UpdateUser_ varchar(50), AppUser_ varchar(50), UserName_ varchar(80), DeptName_ varchar(80), CorpName_ varchar(80), UpdateDate_ datetime);
CREATE TABLE IF NOT EXISTS ware_bfb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, AssetNo_ varchar(30), AssetType_ int, Num_ decimal(18,4), WareCode_ varchar(30), ClassCode_ varchar(30), CleanCost_ decimal(18,4), CleanInc_ decimal(18,4), DeprecationMethod_ int, Final_ bit(1), OriAmount_ decimal(18,4), Price_ decimal(18,4), Remark_ varchar(255), Tax_ decimal(18,4), Unit_ varchar(50), WareSpec_ varchar(80), WareName_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_bfh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Status_ int, TBDate_ datetime, DisposalMode_ int, ToAcc_ int, Final_ bit(1), TCleanCost_ decimal(18,4), TCleanInc_ decimal(18,4), UserCode_ varchar(30), DeptCode_ varchar(30), TNetValue_ decimal(18,4), TOriAmount_ decimal(18,4), TaxRate_ decimal(18,4), Tax_ decimal(18,4), ToAccNo_ varchar(30), CusCode_ varchar(30), Remark_ varchar(255), TB_ varchar(50), Type_ int, UpdateUser_ varchar(50), AppUser_ varchar(50), UpdateName_ varchar(80), DeptName_ varchar(80), UserName_ varchar(80), CorpName_ varchar(80), SalesName_ varchar(80), GoalDeptCode_ varchar(30));
CREATE TABLE IF NOT EXISTS ware_basic (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), WareCode_ varchar(30), Stock_ decimal(18,4), VoidNum_ decimal(18,4), UseNum_ decimal(18,4), ClassCode_ varchar(30), Unit_ varchar(50), WareName_ varchar(80), WareSpec_ varchar(80), MaxWareCode_ varchar(30));
CREATE TABLE IF NOT EXISTS ware_bdb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, AJIt_ int, AJNo_ varchar(30), ClassCode_ varchar(30), WareCode_ varchar(30), WareSpec_ varchar(80), Unit_ varchar(50), Num_ decimal(18,4), Price_ decimal(18,4), OriAmount_ decimal(18,4), Remark_ varchar(255), AssetNo_ varchar(30));
CREATE TABLE IF NOT EXISTS ware_check (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), AccessEquip_ varchar(50), ActionTime_ datetime, Action_ int, AssetNo_ varchar(30), AssetType_ int, Between_ varchar(50), BuyDeprecationTotal_ decimal(18,4), CheckDate_ datetime, ClassName_ varchar(80), CrAccCode_ varchar(30), DeprecationChange_ decimal(18,4), DeprecationMethod_ int, DeprecationMonth_ decimal(18,4), DeptCode_ varchar(30), DocumentStaff_ varchar(50), DrAccCode_ varchar(30), EconomicUse_ varchar(50), FAAccCode_ varchar(30), InDate_ datetime, Location_ varchar(50), NetSalvage_ decimal(18,4), Num_ decimal(18,4), OriginalChange_ decimal(18,4), OriginalDeprecationAmount_ decimal(18,4), OriginalValue_ decimal(18,4), Price_ decimal(18,4), ProducerArea_ varchar(50), Producer_ varchar(50), Rate_ decimal(18,4), ReadyDecChange_ decimal(18,4), ReadyDec_ decimal(18,4), Remark_ varchar(255), SupCode_ varchar(30), Supplier_ varchar(50), TotalDeprecationMonth_ decimal(18,4), Unit_ varchar(50), UseStatus_ int, Verify_ varchar(50), WareName_ varchar(80), WareSpec_ varchar(80), WorkUnit_ varchar(50), Year_ varchar(50));
CREATE TABLE IF NOT EXISTS ware_class (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, WareName_ varchar(80), ClassName_ varchar(80), FAAccCode_ varchar(30), CrAccCode_ varchar(30), DrAccCode_ varchar(30), MrAccCode_ varchar(30), ClassCode_ varchar(30), AccessEquip_ varchar(50), AssetType_ int, DefaultManageDept_ varchar(50), DeprecationMethod_ int, Disable_ bit(1), DocumentStaff_ varchar(50), EconomicUse_ varchar(50), Location_ varchar(50), OriginalDecrease_ decimal(18,4), OriginalDeprecationAmount_ decimal(18,4), ProducerArea_ varchar(50), Producer_ varchar(50), Rate_ decimal(18,4), Remark_ varchar(255), SalvageValuePercent_ decimal(18,4), ServiceLife_ int, Supplier_ varchar(50), Unit_ varchar(50), Verify_ varchar(50), WorkUnit_ varchar(50), Code_ varchar(30), MaxCode_ varchar(30), AppDate_ datetime);
CREATE TABLE IF NOT EXISTS ware_dcb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, AFNum_ decimal(18,4), Finish_ int, Num_ decimal(18,4), Price_ decimal(18,4), OriAmount_ decimal(18,4), FBIt_ int, FBNo_ varchar(30), AssetType_ int, ClassCode_ varchar(30), DeprecationMethod_ int, FinishRemark_ varchar(255), Remark_ varchar(255), Unit_ varchar(50), WareCode_ varchar(30), WareSpec_ varchar(80), Final_ bit(1), WareName_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_dch (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), TOriAmount_ decimal(18,4), SupCode_ varchar(30), DeptCode_ varchar(30), Final_ bit(1), Status_ int, TBDate_ datetime, TB_ varchar(50), Type_ int, UserCode_ varchar(30));
CREATE TABLE IF NOT EXISTS ware_fbb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, ClassCode_ varchar(30), Final_ bit(1), Num_ decimal(18,4), OriAmount_ decimal(18,4), Price_ decimal(18,4), Remark_ varchar(255), WareSpec_ varchar(80), AssetType_ int, DeprecationMethod_ int, Unit_ varchar(50), InNum_ decimal(18,4), WareCode_ varchar(30), Finish_ bit(1), FinishRemark_ varchar(255), MaxWareCode_ varchar(30), WareName_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_fbh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Status_ int, TBDate_ datetime, UserCode_ varchar(30), Final_ bit(1), DeptCode_ varchar(30), TOriAmount_ decimal(18,4), AppUser_ varchar(50), Remark_ varchar(255), Type_ int, UpdateDate_ datetime, UpdateUser_ varchar(50), TB_ varchar(50), SupName_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_info (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), AssetNo_ varchar(30), OriginalValue_ decimal(18,4), DeptCode_ varchar(30), UseStatus_ int, CustodyDeptCode_ varchar(30), NetSalvage_ decimal(18,4), UserCode_ varchar(30), SalvageValue_ decimal(18,4), DeprecationAmount_ decimal(18,4), IncMethod_ varchar(50), OutTBNo_ varchar(30), ToAccNo_ varchar(30), AccessEquip_ varchar(50), ChangeDate_ datetime, DocumentStaff_ varchar(50), EconomicUse_ varchar(50), Location_ varchar(50), ProducerArea_ varchar(50), Producer_ varchar(50), Remark_ varchar(255), ScrapDate_ datetime, ScrapTBIt_ int, ScrapTBNo_ varchar(30), Supplier_ varchar(50), TotalDeprecationMonth_ int, Verify_ varchar(50), WorkUnit_ varchar(50), AssetType_ int, DeprecationMonth_ int, InDate_ datetime, InTBNo_ varchar(30), OriginalDec_ decimal(18,4), OriginalInc_ varchar(50), OutTBIt_ int, RePayTBNo_ varchar(30), ValueIncMonth_ decimal(18,4), CheckDate_ datetime, ClassCode_ varchar(30), DeprecationMethod_ int, Num_ decimal(18,4), OriginalDeprecationAmount_ decimal(18,4), Price_ decimal(18,4), Rate_ decimal(18,4), RePayDate_ datetime, RePayTBIt_ int, Unit_ varchar(50), WareCode_ varchar(30), WareSpec_ varchar(80), OutDate_ datetime, MaxAssetNo_ varchar(30));
CREATE TABLE IF NOT EXISTS ware_month_to_acc (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YearMonth_ varchar(50), ToAcc_ int, Amount_ decimal(18,4), AppDate_ datetime, AppUser_ varchar(50), ClassCode_ varchar(30), CrAccCode_ varchar(30), DeptCode_ varchar(30), DrAccCode_ varchar(30), Source_ int, UpdateDate_ datetime, UpdateUser_ varchar(50));
CREATE TABLE IF NOT EXISTS ware_pzb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), it_ int, after_value_ varchar(50), asset_no_ varchar(30), before_value_ varchar(50), final_ bit(1), class_code_ varchar(30), remark_ varchar(255), unit_ varchar(50), ware_code_ varchar(30), ware_spec_ varchar(80), change_method_ varchar(50), class_name_ varchar(80), tb_date_ datetime, user_code_ varchar(30), ware_name_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_pzh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), status_ int, tb_date_ datetime, change_method_ int, dept_code_ varchar(30), change_period_final_ bit(1), final_ bit(1), t_ori_amount_ decimal(18,4), to_acc_ int, to_acc_no_ varchar(30), user_code_ varchar(30), remark_ varchar(255), tb_ varchar(50), app_user_ varchar(50), class_name_ varchar(80), unit_ varchar(50), update_user_ varchar(50), ware_name_ varchar(80), ware_spec_ varchar(80));
CREATE TABLE IF NOT EXISTS ware_share_total (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), AssetNo_ varchar(30), Amount_ decimal(18,4), FinishYM_ varchar(50), Finish_ int, Month_ int, BuyDate_ datetime, CountAmount_ decimal(18,4), ShareMonth_ varchar(50), ShareDate_ datetime, StartShare_ varchar(50), It_ int, Source_ varchar(50), Type_ int, AppDate_ datetime, AppUser_ varchar(50));
CREATE TABLE IF NOT EXISTS t_cost_cal_center (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), it_ int, cw_code_ varchar(30), type_ bit(1), confirm_time_ datetime, num_ decimal(18,4), obj_code_ varchar(30), ori_up_ decimal(18,4), part_code_ varchar(30), tb_ varchar(50), tb_date_ datetime, to_cost_ bit(1));
CREATE TABLE IF NOT EXISTS t_cost_total (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), part_code_ varchar(30), cost_amount_ decimal(18,4), cost_stock_ decimal(18,4), costup_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_tb_cost_total (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), tb_ varchar(50), cost_amount_ decimal(18,4), cost_num_ decimal(18,4), to_acc_ int, acc_no_ varchar(30));
CREATE TABLE IF NOT EXISTS ac_business (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), module_code_ varchar(30), enable_ bit(1), enable_ym_ int, module_name_ varchar(80), order_ int);
CREATE TABLE IF NOT EXISTS ac_general_init (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(50), AccCode_ varchar(30), ObjCode_ varchar(30), Amount_ decimal(18,4), DrCr_ bit(1), BankObjCode_ varchar(30), CusObjCode_ varchar(30), DeptObjCode_ varchar(30), HrObjCode_ varchar(30), ItemObjCode_ varchar(30), SupObjCode_ varchar(30), Final_ bit(1), Remark_ varchar(255), AccName_ varchar(80), Children_ varchar(50), ObjName_ varchar(80));
CREATE TABLE IF NOT EXISTS AC_Init (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(50), AccCode_ varchar(30), Final_ bit(1), Amount_ decimal(18,4), Remark_ varchar(255));
CREATE TABLE IF NOT EXISTS ac_receivable_offset (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), class1_ varchar(50), class2_ varchar(50), class3_ varchar(50), ag_code_ varchar(30), bc_code_ varchar(30));
CREATE TABLE IF NOT EXISTS ac_source_data (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), source_class_ varchar(50), tb_no_ varchar(30), data_ varchar(50), tb_ varchar(50), acc_no_ varchar(30), state_ int, subject_ varchar(255), tb_date_ datetime, tb_state_ varchar(50), amount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS ac_succession (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), acc_code_ varchar(30), class1_ varchar(50), class2_ varchar(50), class3_ varchar(50), acc_name_ varchar(80));
CREATE TABLE IF NOT EXISTS ac_template (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), source_class_ varchar(50), acc_code_ varchar(30), cash_code_ varchar(30), item_code_ varchar(30), obj_code_ varchar(30), cr_amount_ varchar(50), dr_amount_ varchar(50), fixed_detail_ bit(1), subject_ varchar(255), temp_group_ varchar(50), transfer_detail_ bit(1), it_ int);
CREATE TABLE IF NOT EXISTS ac_tran_draft (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), source_class_ varchar(50), tb_no_ varchar(30), it_ int, acc_code_ varchar(30), cr_amount_ decimal(18,4), dr_amount_ decimal(18,4), item_code_ varchar(30), obj_code_ varchar(30), cash_code_ varchar(30), subject_ varchar(255), fixed_detail_ bit(1), acc_name_ varchar(80), cash_name_ varchar(80), item_name_ varchar(80), num_ decimal(18,4), obj_name_ varchar(80), temp_group_ decimal(18,4));
CREATE TABLE IF NOT EXISTS ac_type (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), title_ varchar(50), transfer_mode_ int, acc_code_ varchar(30), acc_name_ varchar(80), cash_code_ varchar(30), cash_name_ varchar(80), it_ int, item_code_ varchar(30), item_name_ varchar(80), obj_code_ varchar(30), obj_name_ varchar(80), temp_group_ decimal(18,4));
CREATE TABLE IF NOT EXISTS AC_TranB (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Pit_ int, AccCode_ varchar(30), Name_ varchar(80), Remark_ varchar(255), DrAmount_ decimal(18,4), CrAmount_ decimal(18,4), DrCr_ varchar(50), Desc_ varchar(255), Amount_ decimal(18,4), AccPageFormat_ varchar(50), AssistControl_ varchar(50), ObjName_ varchar(80), ObjCode_ varchar(30), ItemName_ varchar(80), ItemCode_ varchar(30), CashName_ varchar(80), CashCode_ varchar(30), UpdateKey_ varchar(50), Final_ bit(1), Children_ varchar(50), SrcNo_ varchar(30));
CREATE TABLE IF NOT EXISTS AC_TranH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), BusNo_ varchar(30), TBDate_ datetime, LeftTBNo_ varchar(30), Status_ int, BankName_ varchar(80), DeptCode_ varchar(30), OriAmount_ decimal(18,4), It_ int, Final_ bit(1), Desc_ varchar(255), TB_ varchar(50), Remark_ varchar(255), UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), AppDate_ datetime, AccType_ int, TypeName_ varchar(80), CorpName_ varchar(80), UpdateKey_ varchar(50), DrAmount_ decimal(18,4), CrAmount_ decimal(18,4), isRed_ bit(1), PrintUser_ varchar(50), ExRate_ decimal(18,4), number_ decimal(18,4));
CREATE TABLE IF NOT EXISTS ac_accounting_cash_amount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), ym_ varchar(50), acc_code_ varchar(30), end_amount_ decimal(18,4), parent_code_ varchar(30), init_amount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS ac_accounting_item (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), name_ varchar(80), remark_ varchar(255), used_ int);
CREATE TABLE IF NOT EXISTS ac_accounting_obj (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), name_ varchar(80), remark_ varchar(255), used_ int, obj_type_ int, obj_type_name_ varchar(80));
CREATE TABLE IF NOT EXISTS ac_accounting_amount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), code_ varchar(30), acc_code_ varchar(30), InitAmount_ decimal(18,4), DrAmount_ decimal(18,4), CrAmount_ decimal(18,4), DrAmount2_ decimal(18,4), CrAmount2_ decimal(18,4), EndAmount_ decimal(18,4), name_ varchar(80));
CREATE TABLE IF NOT EXISTS ac_accounting_obj_amount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), acc_code_ varchar(30), end_amount_ decimal(18,4), init_amount_ decimal(18,4), ym_ varchar(50), InitAmount_ decimal(18,4), DrAmount_ decimal(18,4), CrAmount_ decimal(18,4), DrAmount2_ decimal(18,4), CrAmount2_ decimal(18,4), EndAmount_ decimal(18,4), name_ varchar(80));
CREATE TABLE IF NOT EXISTS AccType2 (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), DrCr_ bit(1), AssistControl_ bit(1), ObjType_ int, Children_ int, PName_ varchar(80), Type_ int, PCode_ varchar(30), AccPageFormat_ varchar(50), BankCalculate_ bit(1), CusCalculate_ bit(1), DeptCalculate_ bit(1), HrCalculate_ bit(1), ItemCalculate_ bit(1), Level_ int, ObjCode_ varchar(30), SupCalculate_ bit(1), AccAttribute_ varchar(50), AccCode_ varchar(30), InitAmount_ decimal(18,4), AccName_ varchar(80), Amount_ decimal(18,4), Class1_ varchar(50), Class2_ varchar(50), Class3_ varchar(50), ObjName_ varchar(80));
CREATE TABLE IF NOT EXISTS ACLockedSet (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(50), Locked_ bit(1), GaccLocked_ varchar(50), AcLocked_ varchar(50), CostWarning_ decimal(18,4), UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), AppDate_ datetime);
CREATE TABLE IF NOT EXISTS ac_preset_factor (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), preset_name_ varchar(80), factor_bank_ bit(1), factor_car_ bit(1), factor_charge_type_ bit(1), factor_class_ bit(1), factor_cost_ bit(1), factor_cus_ bit(1), factor_dept_ bit(1), factor_payee_ bit(1), factor_receive_ bit(1), factor_sup_ bit(1), factor_sup_group_ bit(1), factor_tb_ bit(1), preset_code_ varchar(30));
CREATE TABLE IF NOT EXISTS ac_preset_target (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), preset_code_ varchar(30), cost_value_ int, acc_code_ varchar(30), bank_value_ varchar(50), class1_value_ varchar(50), class2_value_ varchar(50), class3_value_ varchar(50), cus_value_ varchar(50), dept_value_ varchar(50), item_code_ varchar(30), obj_code_ varchar(30), preset_name_ varchar(80), receive_value_ varchar(50), sup_value_ varchar(50), tb_value_ varchar(50), car_value_ int, charge_type_value_ varchar(50), payee_value_ varchar(50), sup_group_value_ varchar(50));
CREATE TABLE IF NOT EXISTS s_advert_content_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), advert_no_ varchar(30), it_ int, sort_ int, content_ varchar(255), media_nature_ int, pic_ varchar(50), summary_ varchar(255), video_ varchar(50));
CREATE TABLE IF NOT EXISTS s_advert_content_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), advert_no_ varchar(30), advert_name_ varchar(80), remark_ varchar(255), status_ int, summary_ varchar(255), type_ int, device_no_ varchar(30), play_interval_ int, system_ bit(1), create_name_ varchar(80), create_user_ varchar(50), old_advert_name_ varchar(80), update_name_ varchar(80), update_user_ varchar(50));
CREATE TABLE IF NOT EXISTS s_advert_device (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), device_no_ varchar(30), advert_no_ varchar(30), bind_token_ varchar(50), status_ int, device_name_ varchar(80), location_ varchar(50), last_boot_time_ datetime, remark_ varchar(255), scale_ decimal(18,4));
CREATE TABLE IF NOT EXISTS s_custom_field (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Enable_ bit(1), TCode_ varchar(30));
CREATE TABLE IF NOT EXISTS dept (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), CalType_ int, ObjCode_ varchar(30), Remark_ varchar(255), ShortName_ varchar(80));
CREATE TABLE IF NOT EXISTS OurInfo (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Original_ int, Tel_ varchar(50), PayShortName_ varchar(80));
CREATE TABLE IF NOT EXISTS reportmsg (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Data_ varchar(50));
CREATE TABLE IF NOT EXISTS UserInfo (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), DeptCode_ varchar(30), PersonCode_ varchar(30), Mobile_ varchar(50), SuperUser_ bit(1));
CREATE TABLE IF NOT EXISTS ac_cp_init (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), code_ varchar(30), amount_ decimal(18,4), final_ bit(1), remark_ varchar(255), sup_code_ varchar(30));
CREATE TABLE IF NOT EXISTS ac_cp_per_init (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), final_ bit(1), amount_ decimal(18,4), per_code_ varchar(30), remark_ varchar(255), sup_code_ varchar(30));
CREATE TABLE IF NOT EXISTS cpbillb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Amount_ decimal(18,4), SrcNo_ varchar(30), SrcTB_ varchar(50), AddAmount_ decimal(18,4), ReduceAmount_ decimal(18,4), APStatus_ int, TaxAmount_ decimal(18,4), BillAmount_ decimal(18,4), NotAmount_ decimal(18,4), OriginalAmount_ decimal(18,4), ManageNo_ varchar(30), Subject_ varchar(255), Final_ bit(1), TBName_ varchar(80), IncAmount_ decimal(18,4), CostAmount_ decimal(18,4), SrcIt_ int, Remark_ varchar(255), BankAccount_ varchar(50), BankNo_ varchar(30), BankName_ varchar(80), IVAmount_ decimal(18,4), IVNo_ varchar(30), APNo_ varchar(30), Desc_ varchar(255), Spec_ varchar(80), Num_ decimal(18,4), OriUP_ decimal(18,4), OriAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS cpbillh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, SupCode_ varchar(30), Currency_ varchar(50), TBDate_ datetime, CpBillType_ varchar(50), Status_ int, AppUser_ varchar(50), Amount_ decimal(18,4), BillAmount_ decimal(18,4), NotAmount_ decimal(18,4), CreateType_ int, Desc_ varchar(255), Num_ decimal(18,4), OriUP_ decimal(18,4), PartCode_ varchar(30), Spec_ varchar(80), Unit_ varchar(50), DueDate_ datetime, ManageNo_ varchar(30), Remark_ varchar(255), PrintTimes_ datetime, InvoiceStatus_ int, InvoiceNo_ varchar(30), CpBillTypeName_ varchar(80), UpdateUser_ varchar(50), UpdateName_ varchar(80), AppName_ varchar(80), SupName_ varchar(80), ChangeVersion_ varchar(50), Version_ int, UpdateDate_ datetime, IVAmount_ decimal(18,4), AppDate_ datetime, ObjCode_ varchar(30), OriAmount_ decimal(18,4), TOriAmount_ decimal(18,4), Final_ bit(1));
CREATE TABLE IF NOT EXISTS ac_cr_init (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), cus_code_ varchar(30), final_ bit(1), amount_ decimal(18,4), remark_ varchar(255), Code_ varchar(30));
CREATE TABLE IF NOT EXISTS t_arap_offsetb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Amount_ decimal(18,4), final_ bit(1), corp_no_ varchar(10), cr_it_ int, cr_no_ varchar(30), in_no_ varchar(30), out_no_ varchar(30), remark_ varchar(255), subject_ varchar(255), tb_no_ varchar(30), version_ int);
CREATE TABLE IF NOT EXISTS t_arap_offseth (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), amount_ decimal(18,4), tb_ varchar(50), tb_date_ datetime, status_ int, final_ bit(1), to_acc_ int, to_acc_no_ varchar(30), offset_type_ int, obj_code_ varchar(30), offset_code_ varchar(30), update_time_ datetime, update_user_ varchar(50), CRAmount_ decimal(18,4), create_user_ varchar(50), obj_name_ varchar(80), offset_name_ varchar(80));
CREATE TABLE IF NOT EXISTS ARAPamount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(50), ObjCode_ varchar(30), TB_ varchar(50), Currency_ varchar(50), EndAmount_ decimal(18,4), InitAmount_ decimal(18,4), DrAmount_ decimal(18,4), CrAmount_ decimal(18,4), Remark_ varchar(255), AddAmount_ decimal(18,4), AddCrCpAmount_ decimal(18,4), BackCrCpAmount_ decimal(18,4), BackAmount_ decimal(18,4), ActualAmount_ decimal(18,4), AdjAmount_ decimal(18,4), TaxAmount_ decimal(18,4), BillAmount_ decimal(18,4), IVAmount_ decimal(18,4), Amount_ decimal(18,4), SalesCode_ varchar(30), CashAmount_ decimal(18,4), BankAmount_ decimal(18,4), BillNo_ varchar(30), Tax_ decimal(18,4), PayType_ int, AppUser_ varchar(50), UpdateUser_ varchar(50), FastCorpNo_ varchar(10), CusCode_ varchar(30), TBNo_ varchar(30), Offset_ varchar(50), It_ int, BillStatus_ int, OriAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS crbillb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Amount_ decimal(18,4), SrcTB_ varchar(50), AddAmount_ decimal(18,4), ObjCode_ varchar(30), ReduceAmount_ decimal(18,4), SrcNo_ varchar(30), TaxAmount_ decimal(18,4), ARStatus_ int, BillAmount_ decimal(18,4), NotAmount_ decimal(18,4), IVAmount_ decimal(18,4), Final_ bit(1), Subject_ varchar(255), ManageNo_ varchar(30), TBName_ varchar(80), Remark_ varchar(255), SrcIt_ int, IVNo_ varchar(30), ARNo_ varchar(30), FlowUser_ varchar(50), HUID_ varchar(50), BankAccount_ varchar(50), BankNo_ varchar(30), BankName_ varchar(80), SalesArea_ varchar(50), ObjName_ varchar(80), CardName_ varchar(80), CardNo_ varchar(30), SalesCode_ varchar(30), AppUser_ varchar(50), UpdateUser_ varchar(50));
CREATE TABLE IF NOT EXISTS crbillh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), CusCode_ varchar(30), Currency_ varchar(50), TBDate_ datetime, Status_ int, AppUser_ varchar(50), CrBillType_ varchar(50), Amount_ decimal(18,4), BillAmount_ decimal(18,4), NotAmount_ decimal(18,4), CreateType_ int, DueDate_ datetime, ManageNo_ varchar(30), Remark_ varchar(255), PrintTimes_ datetime, InvoiceStatus_ int, InvoiceNo_ varchar(30), CrBillTypeName_ varchar(80), CusName_ varchar(80), UpdateUser_ varchar(50), UpdateName_ varchar(80), AppName_ varchar(80), ChangeVersion_ varchar(50), Version_ int, UpdateDate_ datetime, IVAmount_ decimal(18,4), Tag1_ varchar(50), Tag2_ varchar(50), Tag3_ varchar(50), Final_ bit(1), ObjCode_ varchar(30), ObjName_ varchar(80), SalesCode_ varchar(30), OriAmount_ decimal(18,4), BankName_ varchar(80), AppDate_ datetime, Subject_ varchar(255), BillNo_ varchar(30));
CREATE TABLE IF NOT EXISTS cr_change_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), it_ int, change_field_ varchar(50), final_ bit(1), new_value_ varchar(50), old_value_ varchar(50), subject_ varchar(255));
CREATE TABLE IF NOT EXISTS cr_change_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), final_ bit(1), remark_ varchar(255), src_it_ int, src_no_ varchar(30), src_tb_ varchar(50), status_ int, tb_ varchar(50), tb_date_ datetime, type_ int);
CREATE TABLE IF NOT EXISTS t_crbill_type (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), type_code_ varchar(30), enable_init_ bit(1), default_ bit(1), type_name_ varchar(80), system_ bit(1), remark_ varchar(255), MaxCode_ varchar(30));
CREATE TABLE IF NOT EXISTS t_cus_ar_bill (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), cus_code_ varchar(30), reply_status_ int, child_corp_no_ varchar(10), init_amount_ decimal(18,4), business_sign_ varchar(50), reply_amount_ decimal(18,4), reply_msg_ varchar(50), reply_type_ int, send_date_ datetime, sign_ varchar(50), in_amount_ decimal(18,4), out_amount_ decimal(18,4), acc_sign_ varchar(50), remark2_ varchar(255), remark3_ varchar(255), remark_ varchar(255), review_user_ varchar(50), CorpName_ varchar(80), total_amount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_price_adjust_notice (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), create_user_ varchar(50), price_change_type_ int, status_ int, remark_ varchar(255));
CREATE TABLE IF NOT EXISTS apcash_applyb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, SrcNo_ varchar(30), APNo_ varchar(30), Amount_ decimal(18,4), CPIt_ int, CPNo_ varchar(30), SrcTB_ varchar(50), APStatus_ int, Subject_ varchar(255), BankAccount_ varchar(50), BankName_ varchar(80), BankNo_ varchar(30), Final_ bit(1), ManageNo_ varchar(30), Remark_ varchar(255));
CREATE TABLE IF NOT EXISTS apcash_applyh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Amount_ decimal(18,4), OriAmount_ decimal(18,4), Status_ int, SupAccountNo_ varchar(30), Final_ bit(1), SupAccountBank_ varchar(50), SupPayeeName_ varchar(80), Currency_ varchar(50), ExRate_ decimal(18,4), ObjCode_ varchar(30), PayType_ int, Remark_ varchar(255), Subject_ varchar(255), DueDate_ datetime, ObjName_ varchar(80), SalesCode_ varchar(30), TBDate_ datetime, AppUser_ varchar(50), TB_ varchar(50), UpdateDate_ datetime, UpdateUser_ varchar(50), AppDate_ datetime);
CREATE TABLE IF NOT EXISTS ac_bank_init (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), bank_name_ varchar(80), final_ bit(1), amount_ decimal(18,4), remark_ varchar(255), EndAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_ar_bill (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_number_ varchar(50), process_mode_ int, drawer_ varchar(50), process_amount_ decimal(18,4), amount_ decimal(18,4), cost_ decimal(18,4), endorser_ varchar(50), interest_ decimal(18,4), bill_type_ int, exchange_rate_ decimal(18,4), settle_code_ varchar(30), acc_no_ varchar(30), ar_no_ varchar(30), process_date_ datetime, receive_date_ datetime, remark_ varchar(255), subject_ varchar(255), begin_date_ datetime, drawee_ varchar(50), endorser_amount_ decimal(18,4), expire_date_ datetime, settle_ varchar(50), cost_code_ varchar(30), interest_code_ varchar(30), brokerage_ varchar(50), currency_ varchar(50), endorsee_ varchar(50), ap_no_ varchar(30));
CREATE TABLE IF NOT EXISTS t_bank_config_info (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Name_ varchar(80), ConfigClass_ varchar(50), ConfigContent_ varchar(255));
CREATE TABLE IF NOT EXISTS scmbank (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), AccCode_ varchar(30), AccountName_ varchar(80), AccountNo_ varchar(30), Currency_ varchar(50), ObjCode_ varchar(30), IsDefault_ bit(1), AccountBank_ varchar(50));
CREATE TABLE IF NOT EXISTS currencyh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), NewRate_ decimal(18,4), Point_ int, Disable_ bit(1), Name_ varchar(80), Remark_ varchar(255), Default_ bit(1), AppUser_ varchar(50), UpdateUser_ varchar(50));
CREATE TABLE IF NOT EXISTS t_charge_reimbursed_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Amount_ decimal(18,4), ExpenseCode_ varchar(30), Subject_ varchar(255), TaxAmount_ decimal(18,4), Final_ bit(1), Remark_ varchar(255), APNo_ varchar(30), KPNo_ varchar(30), VoucherNo_ varchar(30), OriAmount_ decimal(18,4), Num_ decimal(18,4), DeptCodeName_ varchar(80), DeptCode_ varchar(30), ExpenseName_ varchar(80), HCode_ varchar(30), ReceiveDeptName_ varchar(80), ReceiveDept_ varchar(50), ReceiveHCode_ varchar(30), ReceiveName_ varchar(80), WorkerName_ varchar(80));
CREATE TABLE IF NOT EXISTS t_charge_reimbursed_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Amount_ decimal(18,4), TaxAmount_ decimal(18,4), ReceiveDept_ varchar(50), ReceiveHCode_ varchar(30), TaxRate_ decimal(18,4), DeptCode_ varchar(30), HCode_ varchar(30), PayType_ int, Status_ int, AutoGenerate_ bit(1), ManageNo_ varchar(30), SupCode_ varchar(30), Final_ bit(1), Remark_ varchar(255), SupName_ varchar(80), TBDate_ datetime, UpdateDate_ datetime, UpdateUser_ varchar(50), PayDate_ datetime, TB_ varchar(50), AppUser_ varchar(50));
CREATE TABLE IF NOT EXISTS t_stock_cost_adjust (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), part_code_ varchar(30), cw_code_ varchar(30), amount_ decimal(18,4), remark_ varchar(255));
CREATE TABLE IF NOT EXISTS t_stock_cost_total (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Ym_ varchar(50), Amount_ decimal(18,4), Stock_ decimal(18,4), Inup_ decimal(18,4), Adjust_amount_ decimal(18,4), Amount_AE_ decimal(18,4), Amount_AL_ decimal(18,4), Cw_code_ varchar(30), Init_amount_ decimal(18,4), Init_inup_ decimal(18,4), Init_stock_ decimal(18,4), Num_AE_ decimal(18,4), Num_AL_ decimal(18,4), Part_code_ varchar(30), WAP_ decimal(18,4), Acc_no_ varchar(30), Amount_AB_ decimal(18,4), Amount_AD_ decimal(18,4), Amount_AG_ decimal(18,4), Amount_AI_ decimal(18,4), Amount_AM_ decimal(18,4), Amount_AO_ decimal(18,4), Amount_BA_ decimal(18,4), Amount_BC_ decimal(18,4), Amount_BE_ decimal(18,4), Amount_BG_ decimal(18,4), Amount_BI_ decimal(18,4), Amount_BO_ decimal(18,4), Amount_BR_ decimal(18,4), Num_AB_ decimal(18,4), Num_AD_ decimal(18,4), Num_AG_ decimal(18,4), Num_AI_ decimal(18,4), Num_AM_ decimal(18,4), Num_AO_ decimal(18,4), Num_BA_ decimal(18,4), Num_BC_ decimal(18,4), Num_BE_ decimal(18,4), Num_BG_ decimal(18,4), Num_BI_ decimal(18,4), Num_BO_ decimal(18,4), Num_BR_ decimal(18,4), To_acc_ int);
CREATE TABLE IF NOT EXISTS cusinfo (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), ShortName_ varchar(80), Name_ varchar(80), Currency_ varchar(50), SalesMode_ int, ObjType_ varchar(50), SalesCode_ varchar(30), TaxRate_ decimal(18,4), ObjCode_ varchar(30), ArDay_ int, Mobile_ varchar(50), MonthDay_ int, Contact_ varchar(50), EntrustCode_ varchar(30), SalesArea_ varchar(50), TaxNo_ varchar(30), VineCorp_ varchar(10), Disable_ bit(1), Final_ bit(1), sub_corp_no_ varchar(10), AccCode_ varchar(30), Tel1_ varchar(50), Address_ varchar(255), Remark_ varchar(255), CusType_ int, ARAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_cusinfo_wallet_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), src_no_ varchar(30), it_ int, amount_ decimal(18,4), tb_date_ datetime);
CREATE TABLE IF NOT EXISTS t_cusinfo_wallet (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Amount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_customer_complaint_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), create_user_ varchar(50), status_ int, cause_ varchar(50), lot_no_ varchar(30), part_code_ varchar(30), remark_ varchar(255));
CREATE TABLE IF NOT EXISTS objecttype (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80));
CREATE TABLE IF NOT EXISTS vipcard (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), CusCode_ varchar(30), SalesCode_ varchar(30), SalesName_ varchar(80), AppUser_ varchar(50), UpdateUser_ varchar(50), AccCode_ varchar(30), AccName_ varchar(80), DeptCode_ varchar(30), Status_ int, TBNo_ varchar(30));
CREATE TABLE IF NOT EXISTS t_ecn_change_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), part_code_ varchar(30), app_user_ varchar(50), change_bom_ bit(1), change_need_ bit(1), status_ int, update_user_ varchar(50));
CREATE TABLE IF NOT EXISTS t_make_list_b_secondary (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), it_ int, part_code_ varchar(30));
CREATE TABLE IF NOT EXISTS t_production_work_order (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), create_user_ varchar(50), status_ int, cus_code_ varchar(30), receive_date_ datetime, remark_ varchar(255), tb_date_ datetime);
CREATE TABLE IF NOT EXISTS t_address_book (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), code_ varchar(30));
CREATE TABLE IF NOT EXISTS OrdB (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Final_ bit(1), MKFinish_ varchar(50), MakeNum_ decimal(18,4), CostUP_ decimal(18,4), Subject_ varchar(255), Amount_ decimal(18,4), HandlingFee_ decimal(18,4), ODNo_ varchar(30), OrdNo_ varchar(30), OriAmount_ decimal(18,4), Finish_ bit(1), CusCode_ varchar(30), InNum_ decimal(18,4), PartCode_ varchar(30));
CREATE TABLE IF NOT EXISTS OrdH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Status_ int, TBDate_ datetime, UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), DueDate_ datetime, ObjType_ int, Offset_ varchar(50), Currency_ varchar(50), ObjCode_ varchar(30), ObjName_ varchar(80), CardNo_ varchar(30), BankName_ varchar(80), SalesCode_ varchar(30), OriAmount_ decimal(18,4), Final_ bit(1), AccCode_ varchar(30), Remark_ varchar(255), IsBE_ bit(1), Subject_ varchar(255), AppDate_ datetime, ManageNo_ varchar(30), OutDate_ datetime, Amount_ decimal(18,4), CusCode_ varchar(30), DeptCode_ varchar(30));
CREATE TABLE IF NOT EXISTS ware_share_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), AssetNo_ varchar(30), YearMonth_ varchar(50), Amount_ decimal(18,4), CrAccCode_ varchar(30), DeptCode_ varchar(30), DrAccCode_ varchar(30), FAAccCode_ varchar(30), Trans_ bit(1), AccNo_ varchar(30), Name_ varchar(80), STuid_ int, Status_ int);
CREATE TABLE IF NOT EXISTS BOMH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), AppUser_ varchar(50), Status_ int, CusCode_ varchar(30), ManageNo_ varchar(30), Remark_ varchar(255), TBDate_ datetime, Final_ bit(1));
CREATE TABLE IF NOT EXISTS BOML1 (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), AssNum_ decimal(18,4), BaseNum_ decimal(18,4), FixedLoss_ varchar(50), LoseRate_ decimal(18,4), PartCode_ varchar(30), ProcCode_ varchar(30), Remark_ varchar(255));
CREATE TABLE IF NOT EXISTS BOML2 (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30));
CREATE TABLE IF NOT EXISTS t_bom_process (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), MakeUP_ decimal(18,4), ProcUP_ decimal(18,4));
CREATE TABLE IF NOT EXISTS BOMB (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), TBNo_ varchar(30));
CREATE TABLE IF NOT EXISTS t_dept_user_permission (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), LinkDeptCode_ varchar(30));
CREATE TABLE IF NOT EXISTS part_cus (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), CusCode_ varchar(30), PartCode_ varchar(30), CusCorpNo_ varchar(10), CusPart_ varchar(50));
CREATE TABLE IF NOT EXISTS PartInfo (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Desc_ varchar(255), Spec_ varchar(80), Unit_ varchar(50), SupCode_ varchar(30), Classify_ int, InUP_ decimal(18,4), BomLevel_ int, OverScale_ decimal(18,4), Class1_ varchar(50), Class2_ varchar(50), Class3_ varchar(50), CostUP_ decimal(18,4), Brand_ varchar(50), EnDesc_ varchar(255), EnSpec_ varchar(80), Volume_ varchar(50), PartSource_ varchar(50));
CREATE TABLE IF NOT EXISTS phr (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80), DeptCode_ varchar(30), AccountBank_ varchar(50), AccountNo_ varchar(30), Mobile_ varchar(50), ObjCode_ varchar(30), Position_ varchar(50), EntryDate_ date, WorkStatus_ int);
CREATE TABLE IF NOT EXISTS PurB (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Num_ decimal(18,4), InNum_ decimal(18,4), Amount_ decimal(18,4), Subject_ varchar(255), PartCode_ varchar(30), Desc_ varchar(255), Spec_ varchar(80), OriUP_ decimal(18,4), OriAmount_ decimal(18,4), PurNo_ varchar(30), DANo_ varchar(30), Finish_ bit(1));
CREATE TABLE IF NOT EXISTS PurH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Amount_ decimal(18,4), Currency_ varchar(50), ManageNo_ varchar(30), PrintTimes_ datetime, Remark_ varchar(255), SupCode_ varchar(30), TBDate_ datetime, Status_ int, UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), TB_ varchar(50), RecCode_ varchar(30), Final_ bit(1), BankName_ varchar(80), TOriAmount_ decimal(18,4), ReceiveDate_ datetime, ObjCode_ varchar(30));
CREATE TABLE IF NOT EXISTS t_pur_receipt_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), status_ int, create_user_ varchar(50), remark_ varchar(255), sup_code_ varchar(30), tb_date_ datetime, update_user_ varchar(50));
CREATE TABLE IF NOT EXISTS TranA2B (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, BillNo_ varchar(30), ToBill_ int, CWCode_ varchar(30), Num_ decimal(18,4), OriUP_ decimal(18,4), PartCode_ varchar(30), SpareNum_ decimal(18,4), SupBCNo_ varchar(30), Bill_ bit(1), Desc_ varchar(255), Spec_ varchar(80), Unit_ varchar(50), OriAmount_ decimal(18,4), Remark_ varchar(255), PurNo_ varchar(30), PurIt_ int, BoxOriAmount_ decimal(18,4), BoxOriUP_ decimal(18,4), Num1_ decimal(18,4), Rate1_ varchar(50));
CREATE TABLE IF NOT EXISTS TranA2H (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), RDCode_ varchar(30), ToAcc_ int, ToBill_ int, ExRate_ decimal(18,4), SupCode_ varchar(30), TBDate_ datetime, TB_ varchar(50), TaxRate_ decimal(18,4), BillNo_ varchar(30), ToAccNo_ varchar(30), Status_ int, UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), PayType_ int, TOriAmount_ decimal(18,4), Final_ bit(1), Remark_ varchar(255), BoxAmount_ decimal(18,4), CashAmount_ decimal(18,4), Tax_ decimal(18,4), SupBCNo_ varchar(30), BankName_ varchar(80), OriAmount_ decimal(18,4), ManageNo_ varchar(30), Currency_ varchar(50));
CREATE TABLE IF NOT EXISTS TranB2B (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Num_ decimal(18,4), OriUP_ decimal(18,4), PartCode_ varchar(30), BillStatus_ int, CWCode_ varchar(30), SpareNum_ decimal(18,4), Desc_ varchar(255), ManageNo_ varchar(30), Spec_ varchar(80), Unit_ varchar(50), Remark_ varchar(255), BoxOriAmount_ decimal(18,4), OriAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS TranB2H (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), ToAcc_ int, ToAccNo_ varchar(30), ToBill_ int, CusCode_ varchar(30), ExRate_ decimal(18,4), SalesCode_ varchar(30), TBDate_ datetime, TB_ varchar(50), Status_ int, UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), Final_ bit(1), PayType_ int, TOriAmount_ decimal(18,4), CashAmount_ decimal(18,4), BankAmount_ decimal(18,4), BankName_ varchar(80), FastAmount_ decimal(18,4), FastCorpNo_ varchar(10), Profit_ varchar(50), Remark_ varchar(255), PayRemark_ varchar(255), BillNo_ varchar(30), WHCode_ varchar(30), Amount_ decimal(18,4), Tax_ decimal(18,4), CardNo_ varchar(30), Currency_ varchar(50), BoxAmount_ decimal(18,4), Jifen_ varchar(50), TallyAmount_ decimal(18,4), ManageNo_ varchar(30));
CREATE TABLE IF NOT EXISTS t_salary_dept_acc (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), dr_acc_code_ varchar(30));
CREATE TABLE IF NOT EXISTS t_per_sup_info (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), per_code_ varchar(30), per_name_ varchar(80), sup_code_ varchar(30));
CREATE TABLE IF NOT EXISTS supinfo (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), ShortName_ varchar(80), Name_ varchar(80), Currency_ varchar(50), SupAccountBank_ varchar(50), SupAccountNo_ varchar(30), TaxRate_ decimal(18,4), VineCorp_ varchar(10), ObjCode_ varchar(30), SalesCode_ varchar(30), ApDay_ int, ObjType_ int, PayDays_ int, Mobile_ varchar(50), Disable_ bit(1), Contact_ varchar(50), Address_ varchar(255), AccCode_ varchar(30), Tel1_ varchar(50), Remark_ varchar(255));
CREATE TABLE IF NOT EXISTS t_receive_dispatch (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(30), Name_ varchar(80));
CREATE TABLE IF NOT EXISTS t_stock_offset_account (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), rd_code_ varchar(30), dept_code_ varchar(30), acc_code_ varchar(30));
CREATE TABLE IF NOT EXISTS StockNum (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(50), PartCode_ varchar(30), Stock_ decimal(18,4), InitStock_ decimal(18,4));
CREATE TABLE IF NOT EXISTS TranEOH (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), create_user_ varchar(50), status_ int);
CREATE TABLE IF NOT EXISTS TranB1B (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Desc_ varchar(255), ManageNo_ varchar(30), Num_ decimal(18,4), OriUP_ decimal(18,4), PartCode_ varchar(30), Spec_ varchar(80), Unit_ varchar(50), BillStatus_ int, CWCode_ varchar(30), SpareNum_ decimal(18,4), OrdNo_ varchar(30), OrdIt_ int, Amount_ decimal(18,4), HandlingFee_ decimal(18,4), Subject_ varchar(255), OriAmount_ decimal(18,4), Remark_ varchar(255), BoxOriAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS TranB1H (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), RDCode_ varchar(30), ToAcc_ int, CusCode_ varchar(30), ExRate_ decimal(18,4), SalesCode_ varchar(30), TBDate_ datetime, TB_ varchar(50), ToAccNo_ varchar(30), ToBill_ int, Status_ int, PayType_ int, TOriAmount_ decimal(18,4), CashAmount_ decimal(18,4), BankName_ varchar(80), BankAmount_ decimal(18,4), FastCorpNo_ varchar(10), FastAmount_ decimal(18,4), Profit_ varchar(50), BillNo_ varchar(30), Final_ bit(1), Remark_ varchar(255), PayRemark_ varchar(255), WHCode_ varchar(30), Amount_ decimal(18,4), Tax_ decimal(18,4), BoxAmount_ decimal(18,4), ManageNo_ varchar(30), Currency_ varchar(50));
CREATE TABLE IF NOT EXISTS TranB3H (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), Status_ int, TBDate_ datetime, UpdateUser_ varchar(50), UpdateDate_ datetime, AppUser_ varchar(50), TB_ varchar(50));
CREATE TABLE IF NOT EXISTS TranC2B (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, CWCode_ varchar(30), Num_ decimal(18,4), OriUP_ decimal(18,4), PartCode_ varchar(30), Final_ bit(1), OrdNo_ varchar(30), Desc_ varchar(255), Spec_ varchar(80), Unit_ varchar(50), OriAmount_ decimal(18,4), OrdIt_ int);
CREATE TABLE IF NOT EXISTS TranC2H (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), ToAccNo_ varchar(30), ToAcc_ int, DeptCode_ varchar(30), ExRate_ decimal(18,4), TBDate_ datetime, TB_ varchar(50), AppUser_ varchar(50), Status_ int, RDCode_ varchar(30), ToBill_ int, UpdateUser_ varchar(50), UpdateDate_ datetime, AccType_ int, It_ int, Final_ bit(1), TOriAmount_ decimal(18,4), Remark_ varchar(255), BillNo_ varchar(30), CashAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS TranD2B (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, Type_ bit(1), Num_ decimal(18,4), OriUP_ decimal(18,4), PartCode_ varchar(30), OriAmount_ decimal(18,4), TB_ varchar(50));
CREATE TABLE IF NOT EXISTS TranD2H (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), DeptCode_ varchar(30), TBDate_ datetime, TB_ varchar(50), ToAcc_ int, WHCode0_ varchar(30), WHCode1_ varchar(30), ToAccNo_ varchar(30), Status_ int);
CREATE TABLE IF NOT EXISTS t_init_cost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), part_code_ varchar(30), tb_date_ datetime, charge_oriup_ decimal(18,4), other_oriup_ decimal(18,4), work_oriup_ decimal(18,4), amount_ decimal(18,4), part_oriup_ decimal(18,4), stock_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_project_cost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(50), charge_cost_ decimal(18,4), charge_ratio_ decimal(18,4), cost_amount_ decimal(18,4), other_cost_ decimal(18,4), other_ratio_ decimal(18,4), part_cost_ decimal(18,4), part_ratio_ decimal(18,4), work_cost_ decimal(18,4), work_ratio_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_shift_cost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), it_ int, amount_ decimal(18,4), cost_amount_ decimal(18,4), cost_stock_ decimal(18,4), costup_ decimal(18,4), cw_code_ varchar(30), inup_ decimal(18,4), lastup_ decimal(18,4), num_ decimal(18,4), obj_code_ varchar(30), part_code_ varchar(30), tb_ varchar(50), tb_date_ datetime, type_ bit(1), sales_code_ varchar(30));
CREATE TABLE IF NOT EXISTS t_history_log (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), user_code_ varchar(30), level_ int, type_ int, log_ text, create_time_ datetime);
CREATE TABLE IF NOT EXISTS wareclass (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), ClassCode_ varchar(10), It_ int, ClassName_ varchar(20), WareName_ varchar(50), Unit_ varchar(4), Stock_ decimal(18,4), UseNum_ decimal(18,4), Disable_ bit(1), Remark_ varchar(100), UpdateUser_ varchar(10), UpdateDate_ datetime, AppUser_ varchar(10), AppDate_ datetime);
CREATE TABLE IF NOT EXISTS wareh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TB_ varchar(4), TBNo_ varchar(20), TBDate_ datetime, SupName_ varchar(80), DeptCode_ varchar(30), SalesName_ varchar(20), Type_ int, Remark_ varchar(100), Status_ int, Final_ bit(1), TOriAmount_ decimal(18,4), UpdateUser_ varchar(10), UpdateDate_ datetime, AppUser_ varchar(10), AppDate_ datetime);
CREATE TABLE IF NOT EXISTS t_profit_statement (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), RowNo_ int, It_ int, Name_ varchar(20), Formula_ varchar(255), Display_ bit(1), Remark_ varchar(200), AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime, Level_ int);
CREATE TABLE IF NOT EXISTS t_cash_flow_amount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(10), Code_ varchar(10), Amount_ decimal(18,4), Remark_ varchar(200));
CREATE TABLE IF NOT EXISTS AC_Amount2 (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(10), ParentCode_ varchar(30), AccCode_ varchar(30), InitAmount_ decimal(18,4), DrAmount_ decimal(18,4), CrAmount_ decimal(18,4), ProfitAmount_ decimal(18,4), EndAmount_ decimal(18,4), UpdateUser_ varchar(10), UpdateDate_ datetime, UpdateKey_ varchar(38), InitAmount1_ decimal(18,4), DrAmount1_ decimal(18,4), CrAmount1_ decimal(18,4), EndAmount1_ decimal(18,4), InitAmount2_ decimal(18,4), DrAmount2_ decimal(18,4), CrAmount2_ decimal(18,4), EndAmount2_ decimal(18,4), InitAmount3_ decimal(18,4), DrAmount3_ decimal(18,4), CrAmount3_ decimal(18,4), EndAmount3_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_assets_liabilities_formula (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), RowNo_ int, It_ int, AccName_ varchar(20), Type_ int, Formula_ varchar(255), Display_ bit(1), Remark_ varchar(200), AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime, Level_ int);
CREATE TABLE IF NOT EXISTS ware_class_record (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(20), ClassName_ varchar(20), CrAccCode_ varchar(30), DrAccCode_ varchar(30), FAAccCode_ varchar(30), MrAccCode_ varchar(30), Remark_ varchar(100), UpdateUser_ varchar(10), UpdateDate_ datetime, AppUser_ varchar(10), AppDate_ datetime, MaxCode_ varchar(30));
CREATE TABLE IF NOT EXISTS todaytotal (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBDate_ datetime, It_ int, ObjType_ int, ObjCode_ varchar(28), Subject_ varchar(50), BCAmount_ decimal(18,4), BEAmount_ decimal(18,4), AGAmount_ decimal(18,4), ARAmount_ decimal(18,4), ABAmount_ decimal(18,4), BGAmount_ decimal(18,4), APAmount_ decimal(18,4), FYAmount_ decimal(18,4), BAAmount_ decimal(18,4), ADAmount_ decimal(18,4), RAAmount_ decimal(18,4), RBAmount_ decimal(18,4), PAAmount_ decimal(18,4), PBAmount_ decimal(18,4), BorrowAmount_ decimal(18,4), Remark_ varchar(100), AppUser_ varchar(10), AppDate_ datetime, UpdateKey_ varchar(38), AAAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_change_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(20), it_ int, change_field_ varchar(20), old_value_ varchar(100), new_value_ varchar(100), reason_ varchar(100));
CREATE TABLE IF NOT EXISTS t_cash_flow (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(10), RowNo_ int, It_ int, Name_ varchar(10), CollectBranch_ int, CashFormula_ varchar(50), Remark_ varchar(200), AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime, Level_ int, EndAmount_ decimal(18,4), InitAmount_ decimal(18,4));
CREATE TABLE IF NOT EXISTS t_cpbill_type (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), type_code_ varchar(10), type_name_ varchar(30), default_ bit(1), enable_init_ bit(1), system_ bit(1), remark_ varchar(100), update_user_ varchar(10), update_time_ datetime, created_user_ varchar(10), created_time_ datetime, version_ int, MaxCode_ varchar(30));
CREATE TABLE IF NOT EXISTS cp_change_h (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_ varchar(4), tb_no_ varchar(20), tb_date_ datetime, type_ int, src_tb_ varchar(4), src_no_ varchar(20), src_it_ int, status_ int, final_ bit(1), remark_ varchar(100), update_user_ varchar(10), update_time_ datetime, created_user_ varchar(10), created_time_ datetime, version_ int, bank_name_ varchar(80), create_name_ varchar(80), update_name_ varchar(80));
CREATE TABLE IF NOT EXISTS cp_change_b (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(20), it_ int, change_field_ varchar(50), new_value_ varchar(100), old_value_ varchar(100), final_ bit(1), subject_ varchar(100), change_field_name_ varchar(80));
CREATE TABLE IF NOT EXISTS t_stock_part_init (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ int, tb_no_ varchar(20), it_ int, part_code_ varchar(18), make_num_ decimal(18,4), ba_code_ varchar(18), init_num_ decimal(18,4), init_amount_ decimal(18,4), total_num_ decimal(18,4), update_user_ varchar(10), update_time_ datetime, created_user_ varchar(10), created_time_ datetime, version_ int);
CREATE TABLE IF NOT EXISTS t_stock_process_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ int, tb_no_ varchar(20), it_ int, ord_no_ varchar(20), ord_it_ int, proc_code_ varchar(10), part_code_ varchar(18), dept_code_ varchar(10), cal_type_ int, num_ decimal(18,4), proc_price_ decimal(18,4), share_num_ decimal(18,4), labor_cost_ decimal(18,4), make_cost_ decimal(18,4), other_cost_ decimal(18,4), update_user_ varchar(10), update_time_ datetime, created_user_ varchar(10), created_time_ datetime, version_ int);
CREATE TABLE IF NOT EXISTS t_stock_cost_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(10), tb_ varchar(4), tb_no_ varchar(20), it_ int, type_ bit(1), obj_code_ varchar(30), sales_code_ varchar(10), part_code_ varchar(18), cw_code_ varchar(10), num_ decimal(18,4), out_amount_ decimal(18,4), cost_inup_ decimal(18,4), cost_amount_ decimal(18,4), create_user_ varchar(10), create_time_ datetime);
CREATE TABLE IF NOT EXISTS t_stock_part_total (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(11), dept_code_ varchar(28), init_material_cost_ decimal(18,4), init_labor_cost_ decimal(18,4), init_make_cost_ decimal(18,4), init_other_cost_ decimal(18,4), in_material_cost_ decimal(18,4), in_labor_cost_ decimal(18,4), in_make_cost_ decimal(18,4), in_other_cost_ decimal(18,4), out_material_cost_ decimal(18,4), out_labor_cost_ decimal(18,4), out_make_cost_ decimal(18,4), out_other_cost_ decimal(18,4), end_material_cost_ decimal(18,4), end_labor_cost_ decimal(18,4), end_make_cost_ decimal(18,4), end_other_cost_ decimal(18,4), created_user_ varchar(10), created_time_ datetime, version_ int);
CREATE TABLE IF NOT EXISTS ProductCost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ int, BomLevel_ int, PartCode_ varchar(18), MaterialUP_ decimal(18,4), LaborUP_ decimal(18,4), MakeUP_ decimal(18,4), OtherUP_ decimal(18,4), TotalUP_ decimal(18,4), IsCal_ int, CalType_ int, ErrorLevel_ bit(1), UpdateUser_ varchar(10), UpdateDate_ datetime, AppUser_ varchar(10), AppDate_ datetime);
CREATE TABLE IF NOT EXISTS t_stock_part_adjust (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ int, tb_no_ varchar(20), it_ int, part_code_ varchar(18), ba_code_ varchar(18), amount_ decimal(18,4), remark_ varchar(200), update_user_ varchar(10), update_time_ datetime, created_user_ varchar(10), created_time_ datetime, version_ int, BADesc_ varchar(255), BASpec_ varchar(80), BAUnit_ int, Desc_ varchar(255), Spec_ varchar(80), Unit_ varchar(50));
CREATE TABLE IF NOT EXISTS t_stock_process_total (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ int, dept_code_ varchar(10), cal_type_ int, total_num_ decimal(18,4), labor_cost_ decimal(18,4), make_cost_ decimal(18,4), other_cost_ decimal(18,4), labor_cost_rate_ decimal(18,4), make_cost_rate_ decimal(18,4), other_cost_rate_ decimal(18,4), update_user_ varchar(10), update_time_ datetime, created_user_ varchar(10), created_time_ datetime, version_ int);
CREATE TABLE IF NOT EXISTS t_stock_init_cost (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(10), part_code_ varchar(18), cw_code_ varchar(10), stock_ decimal(18,4), material_cost_ decimal(18,4), labor_cost_ decimal(18,4), make_cost_ decimal(18,4), other_cost_ decimal(18,4), amount_ decimal(18,4), created_user_ varchar(10), created_time_ datetime, update_user_ varchar(10), update_time_ datetime);
CREATE TABLE IF NOT EXISTS t_product_cost_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(10), part_code_ varchar(18), material_code_ varchar(18), bom_level_ int, proc_code_ varchar(10), grade_ int, num_ decimal(18,4), material_cost_ decimal(18,4), labor_cost_ decimal(18,4), make_cost_ decimal(18,4), other_cost_ decimal(18,4), total_cost_ decimal(18,4), material_proc_code_ varchar(10), material_remark_ varchar(100), create_user_ varchar(10), create_time_ datetime, version_ int);
CREATE TABLE IF NOT EXISTS t_stock_acc_total (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ int, tb_no_ varchar(20), it_ int, part_code_ varchar(18), num_ decimal(18,4), amount_ decimal(18,4), work_amount_ decimal(18,4), make_amount_ decimal(18,4), to_acc_ int, ac_no_ varchar(20), update_user_ varchar(10), update_time_ datetime, created_user_ varchar(10), created_time_ datetime, version_ int, type_ int, inup_ decimal(18,4), stock_ decimal(18,4), WAP_ varchar(50));
CREATE TABLE IF NOT EXISTS t_stock_part_detail (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(10), dept_code_ varchar(28), tb_no_ varchar(20), it_ int, part_code_ varchar(18), init_material_cost_ decimal(18,4), init_labor_cost_ decimal(18,4), init_make_cost_ decimal(18,4), init_other_cost_ decimal(18,4), in_material_cost_ decimal(18,4), in_labor_cost_ decimal(18,4), in_make_cost_ decimal(18,4), in_other_cost_ decimal(18,4), out_material_cost_ decimal(18,4), out_labor_cost_ decimal(18,4), out_make_cost_ decimal(18,4), out_other_cost_ decimal(18,4), end_material_cost_ decimal(18,4), end_labor_cost_ decimal(18,4), end_make_cost_ decimal(18,4), end_other_cost_ decimal(18,4), finish_ int, make_num_ decimal(18,4), in_num_ decimal(18,4), standard_cost_ decimal(18,4), created_user_ varchar(10), created_time_ datetime, version_ int, BADesc_ varchar(255), BASpec_ varchar(80), BAUnit_ int, Desc_ varchar(255), Spec_ varchar(80), Unit_ varchar(50), ba_code_ varchar(30));
CREATE TABLE IF NOT EXISTS t_bank_adjust_b (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ varchar(10),
    tb_no_ varchar(30),
    it_ int,
    final_ bit(1),
    new_value_ varchar(50),
    old_value_ varchar(50),
    subject_ varchar(255),
    change_field_ varchar(50)
);
CREATE TABLE IF NOT EXISTS t_bank_adjust_h (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ varchar(10),
    tb_no_ varchar(30),
    status_ int,
    final_ bit(1),
    tb_ varchar(50),
    remark_ varchar(255),
    bank_name_ varchar(80),
    tb_date_ date,
    update_time_ datetime,
    update_user_ varchar(50),
    src_it_ int,
    src_no_ varchar(30),
    src_tb_ varchar(50),
    type_ int
);
CREATE TABLE IF NOT EXISTS bm_change_b (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ varchar(10),
    tb_no_ varchar(30),
    it_ int,
    final_ bit(1),
    new_value_ varchar(50),
    old_value_ varchar(50),
    subject_ varchar(255),
    change_field_ varchar(50)
);
CREATE TABLE IF NOT EXISTS bm_change_h (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ varchar(10),
    tb_no_ varchar(30),
    status_ int,
    final_ bit(1),
    tb_ varchar(50),
    remark_ varchar(255),
    tb_date_ date,
    update_time_ datetime,
    update_user_ varchar(50),
    src_it_ int,
    src_no_ varchar(30),
    src_tb_ varchar(50),
    type_ int
);
-- links filing the stored files under keys for a user or a document
CREATE TABLE IF NOT EXISTS s_file_link (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  corp_no_ varchar(10) NOT NULL,
  file_id_ varchar(200) NOT NULL,
  owner_ varchar(60) DEFAULT NULL,
  key1_ varchar(60) DEFAULT NULL,
  key2_ varchar(60) DEFAULT NULL,
  data0_ varchar(200) DEFAULT NULL,
  data1_ varchar(200) DEFAULT NULL,
  data2_ varchar(200) DEFAULT NULL,
  data3_ varchar(500) DEFAULT NULL,
  create_user_ varchar(30) DEFAULT NULL,
  create_time_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_file (corp_no_, file_id_),
  KEY idx_owner (corp_no_, owner_)
);
-- documents waiting to be sent to a corp's own ERP system
CREATE TABLE IF NOT EXISTS s_erp_sync (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  corp_no_ varchar(10) NOT NULL,
  table_ varchar(60) NOT NULL,
  tb_no_ varchar(30) DEFAULT NULL,
  data_ mediumtext,
  status_ int NOT NULL DEFAULT 0,
  create_user_ varchar(30) DEFAULT NULL,
  create_time_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_status (corp_no_, status_)
);
-- object types of customers and suppliers, codes nested by prefix
CREATE TABLE IF NOT EXISTS objtype (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  Code_ varchar(30) NOT NULL,
  Name_ varchar(80) DEFAULT NULL,
  ShortName_ varchar(80) DEFAULT NULL,
  Remark_ varchar(200) DEFAULT NULL,
  PRIMARY KEY (UID_),
  UNIQUE KEY uk_code (CorpNo_, Code_)
);
-- drop-ship queue of online orders and their heads, read by the trade task AutoCheckTranOCShipDeadLine
CREATE TABLE IF NOT EXISTS tradequeue (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  TBNo_ varchar(30) NOT NULL,
  ProxyType_ int NOT NULL DEFAULT 0,
  Status_ int NOT NULL DEFAULT 0,
  Remark_ varchar(200) DEFAULT NULL,
  AppDate_ datetime DEFAULT NULL,
  PRIMARY KEY (UID_),
  KEY idx_status (Status_, ProxyType_)
);
CREATE TABLE IF NOT EXISTS TranOCH (
  UID_ bigint NOT NULL AUTO_INCREMENT,
  CorpNo_ varchar(10) NOT NULL,
  TBNo_ varchar(30) NOT NULL,
  TBDate_ date DEFAULT NULL,
  CusCode_ varchar(30) DEFAULT NULL,
  ProxyCusCode_ varchar(30) DEFAULT NULL,
  ShipDeadLine_ datetime DEFAULT NULL,
  Status_ int NOT NULL DEFAULT 0,
  Remark_ varchar(200) DEFAULT NULL,
  PRIMARY KEY (UID_),
  UNIQUE KEY uk_tbno (CorpNo_, TBNo_)
);
-- trade and production cost total: the corp column as the cost SQL names it, and the columns it reads
ALTER TABLE t_stock_cost_total ADD COLUMN IF NOT EXISTS corp_no_ varchar(10);
ALTER TABLE t_stock_cost_total ADD COLUMN IF NOT EXISTS num_AH_ decimal(18,4);
ALTER TABLE t_stock_cost_total ADD COLUMN IF NOT EXISTS amount_AH_ decimal(18,4);
ALTER TABLE t_stock_cost_total ADD COLUMN IF NOT EXISTS cost_amount_BG_ decimal(18,4);
ALTER TABLE t_stock_cost_total ADD COLUMN IF NOT EXISTS cost_amount_AG_ decimal(18,4);
ALTER TABLE t_stock_cost_total ADD COLUMN IF NOT EXISTS cost_amount_AI_ decimal(18,4);
-- voucher source rows are keyed by their source class and source number
ALTER TABLE ac_source_data ADD COLUMN IF NOT EXISTS src_no_ varchar(30);
-- fixed assets: issue documents (ware_bdh), asset logs, plan logs, report and disposal records read by the asset reports
CREATE TABLE IF NOT EXISTS ware_bdh (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TB_ varchar(10), TBNo_ varchar(30), TBDate_ datetime, DeptCode_ varchar(30), UserCode_ varchar(30), Type_ int DEFAULT 0, Status_ int DEFAULT 0, Final_ bit(1) DEFAULT 0, TOriAmount_ decimal(18,4) DEFAULT 0, Remark_ varchar(255), SalesName_ varchar(80), AppUser_ varchar(50), AppDate_ datetime, UpdateUser_ varchar(50), UpdateDate_ datetime, UNIQUE KEY uk_ware_bdh (CorpNo_, TBNo_));
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS AssetType_ int, ADD COLUMN IF NOT EXISTS DeprecationMethod_ int, ADD COLUMN IF NOT EXISTS Final_ bit(1) DEFAULT 0, ADD COLUMN IF NOT EXISTS FBNo_ varchar(30), ADD COLUMN IF NOT EXISTS FBIt_ int, ADD COLUMN IF NOT EXISTS TBDate_ datetime;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS InTBIt_ int;
CREATE TABLE IF NOT EXISTS ware_info_logs (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), DeptCode_ varchar(30), UserCode_ varchar(30), AssetNo_ varchar(30), Action_ int, ActionTime_ datetime, TB_ varchar(10), TBNo_ varchar(30), It_ int, Remark_ varchar(255), IncMethod_ varchar(50), KEY idx_ware_info_logs (CorpNo_, AssetNo_));
CREATE TABLE IF NOT EXISTS ware_plan_logs (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TB_ varchar(10), TBNo_ varchar(30), It_ int, WareCode_ varchar(30), OldNum_ decimal(18,4), NewNum_ decimal(18,4), Content_ varchar(255), UpdateUser_ varchar(50), UpdateDate_ datetime);
CREATE TABLE IF NOT EXISTS ware_report_record (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), AssetNo_ varchar(30), Code_ varchar(20), ClassName_ varchar(50), ReadyInc_ decimal(18,4), AmountInc_ decimal(18,4), AmountDec_ decimal(18,4), AmountYear_ decimal(18,4), EndDecrease_ decimal(18,4), OriginalChange_ decimal(18,4), OriginalDec_ decimal(18,4), ReadyDecChange_ decimal(18,4), BuyDeprecationTotal_ decimal(18,4), DeprecationChange_ decimal(18,4));
CREATE TABLE IF NOT EXISTS ware_change_record (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), AssetNo_ varchar(30), Action_ int, ActionNum_ decimal(18,4), ActionTime_ datetime, HandleExpense_ decimal(18,4), SalvageIn_ decimal(18,4), Remark_ varchar(255));
ALTER TABLE ware_class_record ADD COLUMN IF NOT EXISTS Used_ int DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS SalesName_ varchar(80);
ALTER TABLE ware_ajh ADD COLUMN IF NOT EXISTS SalesName_ varchar(80);
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS SalesName_ varchar(80);
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS SalesName_ varchar(80);
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS Remark_ varchar(255);
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS BuyNum_ decimal(18,4) DEFAULT 0;
-- accounting tables and columns
CREATE TABLE IF NOT EXISTS bookkeeping (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), BookNo_ varchar(30), TBDate_ datetime, Mobile_ varchar(30), Name_ varchar(80), Content_ varchar(255), Amount_ decimal(18,4), GiveAmount_ decimal(18,4), Integral_ decimal(18,4), IntegralAmount_ decimal(18,4), PayType_ int, Status_ int, Remark_ varchar(255), AppUser_ varchar(30), AppDate_ datetime, UpdateUser_ varchar(30), UpdateDate_ datetime);
CREATE TABLE IF NOT EXISTS InitSystem (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), It_ int, Code_ varchar(30), Name_ varchar(80), InitMenu_ varchar(80), Final_ bit(1), Remark_ varchar(255), UpdateUser_ varchar(30), UpdateDate_ datetime);
CREATE TABLE IF NOT EXISTS p_payee_register (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), payee_no_ varchar(30), payee_name_ varchar(80), payee_value_ varchar(255), sup_group_value_ varchar(255));
CREATE TABLE IF NOT EXISTS mall_points (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), mobile_ varchar(30), name_ varchar(80), balance_ decimal(18,4), remark_ varchar(255));
ALTER TABLE AC_Amount2 ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30);
ALTER TABLE AC_Amount2 ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE AC_Amount2 ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS parent_code_ varchar(30);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS profit_amount_ decimal(18,4);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS update_user_ varchar(30);
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS update_time_ datetime;
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS update_key_ varchar(40);
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS parent_code_ varchar(30);
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4);
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4);
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS profit_amount_ decimal(18,4);
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS update_user_ varchar(30);
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS update_time_ datetime;
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS update_key_ varchar(40);
ALTER TABLE ac_accounting_cash_amount ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4);
ALTER TABLE ac_accounting_cash_amount ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4);
ALTER TABLE ac_accounting_cash_amount ADD COLUMN IF NOT EXISTS update_user_ varchar(30);
ALTER TABLE ac_accounting_cash_amount ADD COLUMN IF NOT EXISTS update_time_ datetime;
ALTER TABLE ac_accounting_cash_amount ADD COLUMN IF NOT EXISTS update_key_ varchar(40);
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS Enable_ bit(1) DEFAULT 1;
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS PLAcc_ bit(1);
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS COSub_ bit(1);
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS BuiltSub_ bit(1);
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS Remark_ varchar(255);
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS AppUser_ varchar(30);
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30);
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE AccType2 ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40);
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS AccNo_ varchar(30);
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS TaxRate_ decimal(18,4);
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS TaxRate_ decimal(18,4);
ALTER TABLE AccType2 DROP COLUMN IF EXISTS InitAmount_;
ALTER TABLE ac_type ADD COLUMN IF NOT EXISTS source_class_ varchar(80);
ALTER TABLE ac_type ADD COLUMN IF NOT EXISTS group_ varchar(50);
ALTER TABLE APDeptH MODIFY COLUMN TBDate_ date;
ALTER TABLE APDeptH MODIFY COLUMN DueDate_ date;
ALTER TABLE ac_accounting_obj_amount DROP COLUMN IF EXISTS name_;
ALTER TABLE ac_accounting_amount DROP COLUMN IF EXISTS name_;
ALTER TABLE t_charge_reimbursed_h ADD COLUMN IF NOT EXISTS BankName_ varchar(80);
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4);
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4);
-- columns the BOM level repair and the order cost read (products of a BOM, quantity and price of an order line)
ALTER TABLE BOMH ADD COLUMN IF NOT EXISTS Final_ bit(1) DEFAULT 0;
ALTER TABLE BOMB ADD COLUMN IF NOT EXISTS PartCode_ varchar(30);
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS PartCode_ varchar(30);
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Num_ decimal(18,4);
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,6);
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Remark_ varchar(200);
-- sign-off columns the engine writes, on the sign-off tables however they were first made; the approval data of bills signed elsewhere; staff list columns
ALTER TABLE wf_flowh ADD COLUMN IF NOT EXISTS Subject_ varchar(1000) DEFAULT NULL;
ALTER TABLE wf_flowh ADD COLUMN IF NOT EXISTS Remark_ varchar(500) DEFAULT NULL;
ALTER TABLE wf_flowh ADD COLUMN IF NOT EXISTS FlowClass_ varchar(60) DEFAULT NULL;
ALTER TABLE wf_flowh ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE wf_flowh ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;
ALTER TABLE wf_flowh ADD COLUMN IF NOT EXISTS Data_ longtext DEFAULT NULL;
ALTER TABLE wf_flowb ADD COLUMN IF NOT EXISTS Code_ varchar(30) DEFAULT NULL;
ALTER TABLE wf_flowb ADD COLUMN IF NOT EXISTS ProxyUser_ varchar(30) DEFAULT NULL;
ALTER TABLE UserInfo ADD COLUMN IF NOT EXISTS Code_ varchar(30) DEFAULT NULL;
ALTER TABLE UserInfo ADD COLUMN IF NOT EXISTS Name_ varchar(50) DEFAULT NULL;
ALTER TABLE UserInfo ADD COLUMN IF NOT EXISTS Enabled_ int NOT NULL DEFAULT 1;
-- company address book: contact groups and contacts (Type_ 0 staff, 1 customer, 2 supplier, 3 member, 4 by hand)
CREATE TABLE IF NOT EXISTS s_phone_group (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, Group_ int NOT NULL, ParentGroup_ int NOT NULL DEFAULT 0, Name_ varchar(50) NOT NULL DEFAULT '', Remark_ varchar(200) DEFAULT NULL, UpdateUser_ varchar(30) DEFAULT NULL, UpdateDate_ datetime DEFAULT NULL, PRIMARY KEY (UID_), UNIQUE KEY uk_s_phone_group (CorpNo_, Group_));
CREATE TABLE IF NOT EXISTS s_phone_info (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, Code_ varchar(30) NOT NULL, Contact_ varchar(50) NOT NULL DEFAULT '', Group_ int NOT NULL DEFAULT 0, Type_ int NOT NULL DEFAULT 4, SourceID_ varchar(30) DEFAULT '', CorpName_ varchar(100) DEFAULT NULL, Address_ varchar(200) DEFAULT NULL, ContactCorp_ varchar(30) DEFAULT NULL, Sex_ varchar(10) DEFAULT NULL, BirthDay_ varchar(10) DEFAULT NULL, Remark_ varchar(200) DEFAULT NULL, UpdateUser_ varchar(30) DEFAULT NULL, UpdateDate_ datetime DEFAULT NULL, PRIMARY KEY (UID_), KEY ix_s_phone_info (CorpNo_, Code_));
-- documents whose sign-off the my module's workflows read: production daily reports (OP) and credit limit applications (CA)
CREATE TABLE IF NOT EXISTS ProDayH (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, TB_ varchar(4) DEFAULT 'OP', TBNo_ varchar(30) NOT NULL, TBDate_ datetime DEFAULT NULL, Status_ int NOT NULL DEFAULT 0, AppUser_ varchar(30) DEFAULT NULL, AppDate_ datetime DEFAULT NULL, Remark_ varchar(255) DEFAULT NULL, UpdateUser_ varchar(30) DEFAULT NULL, UpdateDate_ datetime DEFAULT NULL, PRIMARY KEY (UID_), KEY ix_ProDayH (CorpNo_, TBNo_));
CREATE TABLE IF NOT EXISTS creditlimit_applyh (UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, TBNo_ varchar(30) NOT NULL, TBDate_ datetime DEFAULT NULL, CusCode_ varchar(30) DEFAULT NULL, SalesCode_ varchar(30) DEFAULT NULL, Amount_ decimal(18,4) DEFAULT 0, Status_ int NOT NULL DEFAULT 0, AppUser_ varchar(30) DEFAULT NULL, AppDate_ datetime DEFAULT NULL, Remark_ varchar(255) DEFAULT NULL, UpdateUser_ varchar(30) DEFAULT NULL, UpdateDate_ datetime DEFAULT NULL, PRIMARY KEY (UID_), KEY ix_creditlimit_applyh (CorpNo_, TBNo_));
-- columns the sign-offs read and write on the documents they take back (status, maker, last change)
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0;
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0;
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL;
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL;
ALTER TABLE PurH ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS AllowAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS ARAmount_ decimal(18,4) DEFAULT 0;
-- transport quotations signed off by WorkFlowTQ; change columns of the price notices signed off by WorkFlowPN
CREATE TABLE IF NOT EXISTS p_transport_quote_h (UID_ bigint NOT NULL AUTO_INCREMENT, corp_no_ varchar(10) NOT NULL, tb_no_ varchar(30) NOT NULL, code_ varchar(30) DEFAULT NULL, cus_code_ varchar(30) DEFAULT NULL, line_name_ varchar(100) DEFAULT NULL, depart_ varchar(100) DEFAULT NULL, destination_ varchar(100) DEFAULT NULL, type_goods_ varchar(50) DEFAULT NULL, send_name_ varchar(50) DEFAULT NULL, send_phone_ varchar(30) DEFAULT NULL, receive_name_ varchar(50) DEFAULT NULL, receive_phone_ varchar(30) DEFAULT NULL, cargo_oriup_ decimal(18,4) DEFAULT 0, arrangecar_oriup_ decimal(18,4) DEFAULT 0, oil_cargo_oriup_ decimal(18,4) DEFAULT 0, oil_arrangecar_oriup_ decimal(18,4) DEFAULT 0, start_time_ date DEFAULT NULL, end_time_ date DEFAULT NULL, status_ int NOT NULL DEFAULT 0, remark_ varchar(255) DEFAULT NULL, AppUser_ varchar(30) DEFAULT NULL, create_user_ varchar(30) DEFAULT NULL, create_time_ datetime DEFAULT NULL, update_user_ varchar(30) DEFAULT NULL, update_time_ datetime DEFAULT NULL, PRIMARY KEY (UID_), KEY ix_p_transport_quote_h (corp_no_, tb_no_));
ALTER TABLE t_price_adjust_notice ADD COLUMN IF NOT EXISTS update_user_ varchar(30) DEFAULT NULL;
ALTER TABLE t_price_adjust_notice ADD COLUMN IF NOT EXISTS update_time_ datetime DEFAULT NULL;
ALTER TABLE t_price_adjust_notice ADD COLUMN IF NOT EXISTS tb_no_ varchar(30) DEFAULT NULL;
-- drivers' expense reimbursements signed off by WorkFlowBX (tb_status_ 7 in sign-off, 2 passed, 3 refused)
CREATE TABLE IF NOT EXISTS p_reimburse_h (UID_ bigint NOT NULL AUTO_INCREMENT, corp_no_ varchar(10) NOT NULL, tb_no_ varchar(30) NOT NULL, tb_date_ date DEFAULT NULL, tb_status_ int NOT NULL DEFAULT 0, status_ int NOT NULL DEFAULT 0, reimburse_type_ varchar(30) DEFAULT NULL, payment_method_ int NOT NULL DEFAULT 0, pay_to_type_ int NOT NULL DEFAULT 0, pay_to_code_ varchar(30) DEFAULT NULL, pay_to_code_0 varchar(30) DEFAULT NULL, pay_to_code_1 varchar(30) DEFAULT NULL, pay_to_name_ varchar(50) DEFAULT NULL, ori_amount_ decimal(18,4) DEFAULT 0, remark_ varchar(255) DEFAULT NULL, create_user_ varchar(30) DEFAULT NULL, create_time_ datetime DEFAULT NULL, update_user_ varchar(30) DEFAULT NULL, update_time_ datetime DEFAULT NULL, PRIMARY KEY (UID_), KEY ix_p_reimburse_h (corp_no_, tb_no_));
-- columns the ECN change sign-off reads
ALTER TABLE t_ecn_change_h ADD COLUMN IF NOT EXISTS tb_no_ varchar(30) DEFAULT NULL;
ALTER TABLE t_ecn_change_h ADD COLUMN IF NOT EXISTS create_user_ varchar(30) DEFAULT NULL;
ALTER TABLE t_ecn_change_h ADD COLUMN IF NOT EXISTS manage_no_ varchar(30) DEFAULT NULL;
ALTER TABLE t_ecn_change_h ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL;
ALTER TABLE t_ecn_change_h ADD COLUMN IF NOT EXISTS update_time_ datetime DEFAULT NULL;
-- asset columns as the asset code writes them (maker of an asset file, finish state, unposted depreciation, depreciation month yyyyMM, voucher of a month's summary)
ALTER TABLE ware_class ADD COLUMN IF NOT EXISTS AppUser_ varchar(10);
ALTER TABLE ware_fbb MODIFY COLUMN Finish_ int DEFAULT 0;
ALTER TABLE ware_share_detail MODIFY COLUMN Status_ int DEFAULT 0;
ALTER TABLE ware_share_total MODIFY COLUMN ShareDate_ varchar(10);
ALTER TABLE ware_fbb ALTER COLUMN InNum_ SET DEFAULT 0;
ALTER TABLE ware_dcb ALTER COLUMN AFNum_ SET DEFAULT 0;
-- which departments see which office-item classes (classes not IsVisible_), and the vehicles office items are issued to (plate car_num_, vehicle code car_no_, fleet)
CREATE TABLE IF NOT EXISTS t_office_supply_permission (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), DeptCode_ varchar(30), ClassCode_ varchar(30), UpdateUser_ varchar(30), UpdateDate_ datetime, AppUser_ varchar(30), AppDate_ datetime, KEY IX_class (CorpNo_, ClassCode_)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS p_car_registration (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), car_num_ varchar(30), car_no_ varchar(30), fleet_num_ varchar(30), KEY IX_car (corp_no_, car_num_)) DEFAULT CHARSET=utf8mb4;
-- expense documents (APDeptH) carry their date and due date as days (yyyy-MM-dd, as TAppTranFY.modify checks them)
ALTER TABLE APDeptH MODIFY COLUMN TBDate_ date, MODIFY COLUMN DueDate_ date;
-- payees registered for bank payments (id card by name and card), order review settings shown with purchase lines, waybills and cargo orders checked before a waybill goes into an AP statement
CREATE TABLE IF NOT EXISTS t_reviewod (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), ManageNo_ varchar(30), ConfigBZGY_ varchar(255), ConfigTDYQ_ varchar(255));
CREATE TABLE IF NOT EXISTS p_arrange_car (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), tb_no_ varchar(30), cargo_no_ varchar(30), delivery_status_ int DEFAULT 0, bill_cr_no_ varchar(30), bill_cp_no_ varchar(30), ar_status_ int DEFAULT 0, is_receipt_ int DEFAULT 0);
CREATE TABLE IF NOT EXISTS p_cargo_order (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), cargo_no_ varchar(30));
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) DEFAULT 0;
ALTER TABLE t_office_supply_b ALTER COLUMN InNum_ SET DEFAULT 0;
ALTER TABLE t_office_supply_info ALTER COLUMN Stock_ SET DEFAULT 0;
ALTER TABLE t_office_supply_class ALTER COLUMN Stock_ SET DEFAULT 0;
ALTER TABLE t_office_supply_class ALTER COLUMN UseNum_ SET DEFAULT 0;
-- tables of the cash module, and of the bank stand-in (standin.bank.BankStandIn)
CREATE TABLE IF NOT EXISTS currencyb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), Code_ varchar(10), It_ int, Rate_ decimal(18,6), EffectDate_ date, KEY IX_code (CorpNo_, Code_, EffectDate_));
CREATE TABLE IF NOT EXISTS UserAccredit (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), UserCode_ varchar(30), ObjType_ varchar(30));
ALTER TABLE t_arap_offseth ADD COLUMN IF NOT EXISTS remark_ varchar(255);
ALTER TABLE t_bank_api_logs MODIFY COLUMN biz_no_ varchar(64), MODIFY COLUMN query_biz_no_ varchar(64), MODIFY COLUMN request_ text, MODIFY COLUMN response_ text;
CREATE TABLE IF NOT EXISTS standin_bank_account (ac_no_ varchar(40) NOT NULL PRIMARY KEY, balance_ decimal(18,2));
CREATE TABLE IF NOT EXISTS standin_bank_transfer (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, bank_ varchar(10), biz_no_ varchar(64), payer_ varchar(40), payee_ varchar(40), payee_name_ varchar(80), amount_ decimal(18,2), remark_ varchar(255), code_ varchar(10), message_ varchar(255), time_ datetime, KEY IX_biz (bank_, biz_no_));
ALTER TABLE t_invoice_h MODIFY COLUMN Amount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN Tax_ decimal(18,4) DEFAULT 0, MODIFY COLUMN TaxRate_ decimal(18,4) DEFAULT 0;
ALTER TABLE t_arap_offseth MODIFY COLUMN status_ int DEFAULT 0, MODIFY COLUMN tb_date_ date;
ALTER TABLE t_arap_offsetb DROP COLUMN IF EXISTS CorpNo_, DROP COLUMN IF EXISTS TBNo_, CHANGE COLUMN IF EXISTS It_ it_ int, CHANGE COLUMN IF EXISTS Amount_ amount_ decimal(18,4);
-- receivable balances by customer type (ObjTypeAmountBook, carryForwardObjType); customer statement build columns; sales adjustment rate columns; the salespeople of a customer, entrusted customers, customers of child corps; advance receipts offset against statements; delivery notes and cargo orders of the logistics edition; order review data
CREATE TABLE IF NOT EXISTS objtypeamount (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), YM_ varchar(6), ObjType_ varchar(50), Currency_ varchar(50), InitAmount_ decimal(18,4) DEFAULT 0, AddAmount_ decimal(18,4) DEFAULT 0, BackAmount_ decimal(18,4) DEFAULT 0, ActualAmount_ decimal(18,4) DEFAULT 0, AdjAmount_ decimal(18,4) DEFAULT 0, BillAmount_ decimal(18,4) DEFAULT 0, EndAmount_ decimal(18,4) DEFAULT 0);
ALTER TABLE t_cus_ar_bill ADD COLUMN IF NOT EXISTS create_time_ datetime DEFAULT NULL;
ALTER TABLE t_cus_ar_bill ADD COLUMN IF NOT EXISTS create_user_ varchar(30) DEFAULT NULL;
ALTER TABLE t_cus_ar_bill ADD COLUMN IF NOT EXISTS expire_amount_ decimal(18,4) DEFAULT 0;
ALTER TABLE t_cus_ar_bill ADD COLUMN IF NOT EXISTS not_expire_amount_ decimal(18,4) DEFAULT 0;
ALTER TABLE t_psi_adjust_h ADD COLUMN IF NOT EXISTS tax_rate_ decimal(18,4) DEFAULT 0;
ALTER TABLE t_psi_adjust_h ADD COLUMN IF NOT EXISTS ex_rate_ decimal(18,4) DEFAULT 1;
CREATE TABLE IF NOT EXISTS CusSales (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), CusCode_ varchar(30), SalesCode_ varchar(30), Level_ int DEFAULT 1, Source_ int DEFAULT 0);
ALTER TABLE CusSales ADD COLUMN IF NOT EXISTS Source_ int DEFAULT 0;
CREATE TABLE IF NOT EXISTS entrust_cus_info (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), code_ varchar(30), sales_code_ varchar(30));
CREATE TABLE IF NOT EXISTS contrast_cus (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), net_corp_no_ varchar(10), cus_code_ varchar(30), net_cus_code_ varchar(30));
CREATE TABLE IF NOT EXISTS t_cash_advanceb (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, CRNo_ varchar(30), CRIt_ int, ARStatus_ int DEFAULT 0, Final_ bit(1) DEFAULT 0, Amount_ decimal(18,4) DEFAULT 0);
ALTER TABLE crbillh ALTER COLUMN Status_ SET DEFAULT 0;
ALTER TABLE crbillh ALTER COLUMN Final_ SET DEFAULT 0;
ALTER TABLE crbillb ALTER COLUMN ARStatus_ SET DEFAULT 0;
ALTER TABLE crbillb ALTER COLUMN Final_ SET DEFAULT 0;
ALTER TABLE crbillb ALTER COLUMN IVAmount_ SET DEFAULT 0;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL;
ALTER TABLE cr_change_h ADD COLUMN IF NOT EXISTS update_user_ varchar(50) DEFAULT NULL;
ALTER TABLE cr_change_h ADD COLUMN IF NOT EXISTS update_time_ datetime DEFAULT NULL;
-- new AP documents start unconfirmed (Status_ 0, Final_ 0) and built by hand (CreateType_ 0)
ALTER TABLE cpbillh MODIFY COLUMN Status_ int DEFAULT 0, MODIFY COLUMN CreateType_ int DEFAULT 0, MODIFY COLUMN Final_ bit(1) DEFAULT 0;
ALTER TABLE cpbillb MODIFY COLUMN Final_ bit(1) DEFAULT 0;
ALTER TABLE APCashH MODIFY COLUMN Status_ int DEFAULT 0, MODIFY COLUMN Final_ bit(1) DEFAULT 0;
ALTER TABLE apcash_applyh MODIFY COLUMN Status_ int DEFAULT 0, MODIFY COLUMN Final_ bit(1) DEFAULT 0;
ALTER TABLE apcash_applyb MODIFY COLUMN Final_ bit(1) DEFAULT 0;
ALTER TABLE t_invoice_h MODIFY COLUMN Status_ int DEFAULT 0, MODIFY COLUMN Final_ bit(1) DEFAULT 0;
ALTER TABLE t_invoice_b MODIFY COLUMN Final_ bit(1) DEFAULT 0;
ALTER TABLE ac_cp_init MODIFY COLUMN final_ bit(1) DEFAULT 0;
-- columns the AP code reads that databases made from earlier table forms lack
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Disable_ bit(1) DEFAULT 0;
ALTER TABLE t_invoice_h ADD COLUMN IF NOT EXISTS CorpName_ varchar(80);
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS IsDefault_ bit(1) DEFAULT 0;
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS ObjCode_ varchar(30);
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS corp_no_ varchar(10);
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS obj_code_ varchar(30);
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS add_amount_ decimal(18,4);
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS finish_amount_ decimal(18,4);
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4);
ALTER TABLE t_invoice_month_amount CHANGE COLUMN IF EXISTS YM_ ym_ varchar(50);
ALTER TABLE apcash_applyb MODIFY COLUMN APStatus_ int DEFAULT 0;
ALTER TABLE cpbillb MODIFY COLUMN APStatus_ int DEFAULT 0;
-- pay remarks on purchase receipts and payment slips, read by the supplier statement detail
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS PayRemark_ varchar(255), ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) DEFAULT 0;
ALTER TABLE APCashH ADD COLUMN IF NOT EXISTS PayRemark_ varchar(255);
-- amounts of AP documents start at 0 (the queries compare and add them)
ALTER TABLE cpbillh MODIFY COLUMN IF EXISTS Amount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS BillAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS NotAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS Num_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS IVAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS TOriAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE cpbillb MODIFY COLUMN IF EXISTS Amount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS AddAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS ReduceAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS TaxAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS BillAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS NotAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriginalAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS IncAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS CostAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS IVAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS Num_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE APCashH MODIFY COLUMN IF EXISTS Amount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS RemainAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS TOriAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS AddAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS ReduceAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS BillAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE APCashB MODIFY COLUMN IF EXISTS Amount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS BillAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS Num_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS Price_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS SpareNum_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS BoxOriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS BoxOriAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS Num1_ decimal(18,4) DEFAULT 0;
ALTER TABLE apcash_applyh MODIFY COLUMN IF EXISTS Amount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE apcash_applyb MODIFY COLUMN IF EXISTS Amount_ decimal(18,4) DEFAULT 0;
ALTER TABLE t_invoice_b MODIFY COLUMN IF EXISTS Num_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS Amount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS OriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS Tax_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS IVAmount_ decimal(18,4) DEFAULT 0, MODIFY COLUMN IF EXISTS IVNum_ decimal(18,4) DEFAULT 0;
-- columns the supplier detail, analysis and payment voucher read on receipts, completions, office items and orders; the pinyin and ERP codes of suppliers and customers the summaries search by; the adjustment a receipt or completion line carries (on the line, not the head), as the invoice and supplier details read it
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Unit1_ varchar(10), ADD COLUMN IF NOT EXISTS IsBill_ bit(1) DEFAULT 0;
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS SpareNum_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255);
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS RecCode_ varchar(30);
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30);
ALTER TABLE t_office_supply_b ADD COLUMN IF NOT EXISTS IsBill_ bit(1) DEFAULT 0;
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS Remark_ varchar(255);
ALTER TABLE t_cash_flow MODIFY COLUMN Name_ varchar(80);
ALTER TABLE t_cash_flow MODIFY COLUMN CashFormula_ varchar(255);
ALTER TABLE t_profit_statement MODIFY COLUMN Name_ varchar(80);
ALTER TABLE t_assets_liabilities_formula MODIFY COLUMN AccName_ varchar(80);
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS PYCode_ varchar(80);
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS PYCode_ varchar(80), ADD COLUMN IF NOT EXISTS ERPCode_ varchar(30);
ALTER TABLE TranA2H DROP COLUMN IF EXISTS AdjustNo_;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS AdjustNo_ varchar(30);
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS AdjustNo_ varchar(30);

-- the moving cost rows keep when their document was confirmed, as the cost change query reads them
ALTER TABLE t_shift_cost ADD COLUMN IF NOT EXISTS confirm_time_ datetime;
-- lines of the stock transfers (AH) the monthly cost run reads, the warehouses of their heads; lines of the production daily reports (OP) the labour cost shares read, with the department, work type and time of their heads
CREATE TABLE IF NOT EXISTS TranB3B (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), TBNo_ varchar(30), It_ int, PartCode_ varchar(30), Num_ decimal(18,4) DEFAULT 0, OriUP_ decimal(18,6) DEFAULT 0, SrcCWCode_ varchar(30), TarCWCode_ varchar(30), KEY ix_TranB3B (CorpNo_, TBNo_, It_));
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS SrcWHCode_ varchar(30), ADD COLUMN IF NOT EXISTS TarWHCode_ varchar(30);
CREATE TABLE IF NOT EXISTS ProDayB (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10) NOT NULL, TBNo_ varchar(30) NOT NULL, It_ int, OrdNo_ varchar(30), OrdIt_ int, ProcCode_ varchar(30), PartCode_ varchar(30), OutNum_ decimal(18,4) DEFAULT 0, OriUP_ decimal(18,6) DEFAULT 0, KEY ix_ProDayB (CorpNo_, TBNo_, It_));
ALTER TABLE ProDayH ADD COLUMN IF NOT EXISTS DeptCode_ varchar(30), ADD COLUMN IF NOT EXISTS WorkType_ int DEFAULT 0, ADD COLUMN IF NOT EXISTS WorkTime_ decimal(18,4) DEFAULT 0;
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS Status_ int;
ALTER TABLE TranB3H ADD COLUMN IF NOT EXISTS TBDate_ datetime;
ALTER TABLE TranC2B ADD COLUMN IF NOT EXISTS Final_ bit(1);
ALTER TABLE OrdB ADD COLUMN IF NOT EXISTS Final_ bit(1), ADD COLUMN IF NOT EXISTS MKFinish_ varchar(50), ADD COLUMN IF NOT EXISTS MakeNum_ decimal(18,4), ADD COLUMN IF NOT EXISTS CusCode_ varchar(30), ADD COLUMN IF NOT EXISTS InNum_ decimal(18,4);
-- a user's mobile number, where the drop-ship task sends the salesperson its SMS
ALTER TABLE sys_user ADD COLUMN IF NOT EXISTS Mobile_ varchar(30);
-- prices and kinds of a part start at 0, as the cost calculations read them
ALTER TABLE PartInfo MODIFY COLUMN InUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN Classify_ int DEFAULT 0, MODIFY COLUMN BomLevel_ int DEFAULT 0;
-- quantities and prices of document lines start at 0, as the moving cost sources read them
ALTER TABLE TranA2B MODIFY COLUMN Num_ decimal(18,4) DEFAULT 0, MODIFY COLUMN OriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN SpareNum_ decimal(18,4) DEFAULT 0;
ALTER TABLE TranB1B MODIFY COLUMN Num_ decimal(18,4) DEFAULT 0, MODIFY COLUMN OriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN SpareNum_ decimal(18,4) DEFAULT 0;
ALTER TABLE TranB2B MODIFY COLUMN Num_ decimal(18,4) DEFAULT 0, MODIFY COLUMN OriUP_ decimal(18,4) DEFAULT 0, MODIFY COLUMN SpareNum_ decimal(18,4) DEFAULT 0;
-- customer changes of a receivable statement by version (FrmTranCRBill.QFConversionInfo), the documents each moved and how each step ran; price columns of sale and purchase lines read by the linked customer goods check; the price level of a customer
CREATE TABLE IF NOT EXISTS t_qf_conversion (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), tb_no_ varchar(30), change_version_ int, tb_date_ date, target_no_ varchar(30), cus_code_ varchar(30), target_cus_code_ varchar(30), reason_ varchar(255), create_user_ varchar(30), create_time_ datetime, update_user_ varchar(30), update_time_ datetime);
CREATE TABLE IF NOT EXISTS t_qf_conversion_body (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), tb_no_ varchar(30), change_version_ int, it_ int, src_tb_ varchar(10), src_no_ varchar(30), src_fp_no_ varchar(30), tgt_fp_no_ varchar(30), src_cp_no_ varchar(30), tgt_cp_no_ varchar(30), src_pf_no_ varchar(30), tgt_pf_no_ varchar(30), src_ap_no_ varchar(30), tgt_ap_no_ varchar(30), remark_ varchar(255));
ALTER TABLE t_qf_conversion_detail ADD COLUMN IF NOT EXISTS tb_no_ varchar(30), ADD COLUMN IF NOT EXISTS change_version_ int, ADD COLUMN IF NOT EXISTS execute_type_ int, ADD COLUMN IF NOT EXISTS state_ int, ADD COLUMN IF NOT EXISTS date_ datetime, ADD COLUMN IF NOT EXISTS remark_ varchar(255);
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS GoodUP_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS Discount_ decimal(18,4) DEFAULT 1, ADD COLUMN IF NOT EXISTS IsFree_ bit(1) DEFAULT 0;
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS GoodUP_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS Discount_ decimal(18,4) DEFAULT 1, ADD COLUMN IF NOT EXISTS IsFree_ bit(1) DEFAULT 0;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS OutUPLevel_ int DEFAULT 0;
ALTER TABLE cr_change_h ADD COLUMN IF NOT EXISTS created_user_ varchar(10) DEFAULT NULL, ADD COLUMN IF NOT EXISTS created_time_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS version_ int DEFAULT 0;
ALTER TABLE cusinfo ALTER COLUMN TaxRate_ SET DEFAULT 0;
ALTER TABLE ARCashH MODIFY COLUMN BillNumber_ varchar(50) DEFAULT NULL;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS RecCode_ varchar(30) DEFAULT NULL;
ALTER TABLE TranB1B ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS Num1_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS BoxOriUP_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS AdjustNo_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit1_ varchar(20) DEFAULT NULL;
ALTER TABLE TranB2B ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS Num1_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS BoxOriUP_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS OrdNo_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AdjustNo_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit1_ varchar(20) DEFAULT NULL;
ALTER TABLE arcash_applyb ALTER COLUMN ARStatus_ SET DEFAULT 0;
ALTER TABLE OrdH ADD COLUMN IF NOT EXISTS TB_ varchar(10) DEFAULT NULL;
ALTER TABLE ARCashB ADD COLUMN IF NOT EXISTS ODNo_ varchar(30) DEFAULT NULL;
ALTER TABLE t_psi_adjust_h ALTER COLUMN status_ SET DEFAULT 0;
ALTER TABLE t_arap_offseth ALTER COLUMN status_ SET DEFAULT 0;
ALTER TABLE t_arap_offsetb CHANGE COLUMN IF EXISTS It_ it_ int, CHANGE COLUMN IF EXISTS Amount_ amount_ decimal(18,4);
-- a receipt line imported from a statement (offset) has no handling fee: 0, which its save takes as a number
ALTER TABLE ARCashB ALTER COLUMN HandlingFee_ SET DEFAULT 0;
-- the voucher source data (data_) holds the template group and the preset factors of the document as JSON
ALTER TABLE ac_source_data MODIFY COLUMN data_ varchar(2000);
-- the month check of pending transfers reads the confirmed flag of the transfer notes
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS Final_ bit(1);
-- a document starts not in the books (ToAcc_ 0), as the transfers to the books read it
ALTER TABLE APCashH MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE APDeptH MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE ARCashH MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE t_office_supply_h MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE TranA2H MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE TranB1H MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE TranB2H MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE TranC2H MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE TranD2H MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE ware_bfh MODIFY COLUMN ToAcc_ int DEFAULT 0;
ALTER TABLE ware_afh MODIFY COLUMN ToAcc_ int DEFAULT 0;
-- columns that a second definition of the same table names (the first definition is the one created)
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS CorpNo_ varchar(10);
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS Code_ varchar(30);
ALTER TABLE t_make_list_b_secondary ADD COLUMN IF NOT EXISTS CorpNo_ varchar(10);
ALTER TABLE StockNum ADD COLUMN IF NOT EXISTS Code_ varchar(30);
ALTER TABLE p_payee_register ADD COLUMN IF NOT EXISTS bank_card_ varchar(50);
ALTER TABLE p_payee_register ADD COLUMN IF NOT EXISTS identity_card_ varchar(30);
ALTER TABLE p_payee_register ADD COLUMN IF NOT EXISTS create_time_ datetime;
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS arrange_car_status_ int;
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS review_status_ int;
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS unload_pound_list_ decimal(18,4);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS upload_pound_list_ decimal(18,4);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS cargo_price_ decimal(18,4);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS num_ decimal(18,4);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS settlement_type_ int;
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS invoice_amount_ decimal(18,4);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS main_unit_ varchar(20);
ALTER TABLE p_cargo_order ADD COLUMN IF NOT EXISTS cargo_status_ int;
ALTER TABLE p_cargo_order ADD COLUMN IF NOT EXISTS settle_status_ int;
ALTER TABLE p_cargo_order ADD COLUMN IF NOT EXISTS cus_code_ varchar(30);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS ConfigPZYQ_ varchar(255);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS OutDate_ datetime;
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS ConfigSCYQ_ varchar(255);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS CusName_ varchar(80);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS Maitou_ varchar(255);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS PartModel_ varchar(255);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS ConfigML_ varchar(255);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS ConfigGG_ varchar(255);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS Num_ decimal(18,4);
ALTER TABLE t_reviewod ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4);
-- tables of the stock and trade services
CREATE TABLE IF NOT EXISTS CusCoupon (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10), CusCode_ varchar(30), TBNo_ varchar(30), TBDate_ datetime, Subject_ varchar(255), AddAmount_ decimal(18,4) DEFAULT 0, UseAmount_ decimal(18,4) DEFAULT 0, Remark_ varchar(255));
-- logistics edition (fpl) services: waybill carrier, date, freight and department; drivers; monthly freight summary by department
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS sup_code_ varchar(30);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS arrange_date_ datetime;
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS freight_amount_ decimal(18,4) DEFAULT 0;
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS dept_code_ varchar(30);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS bill_cp_no_ varchar(30);
ALTER TABLE p_arrange_car ADD COLUMN IF NOT EXISTS ar_status_ int DEFAULT 0;
CREATE TABLE IF NOT EXISTS p_driver_details (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), driver_user_code_ varchar(30), name_ varchar(50), phone_num_ varchar(30), DeptCode_ varchar(30), remark_ varchar(255), type_ int DEFAULT 0);
CREATE TABLE IF NOT EXISTS p_financial_summary (UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, corp_no_ varchar(10), ym_ varchar(6), dept_code_ varchar(30), tonnage_ decimal(18,4) DEFAULT 0, cr_amount_ decimal(18,4) DEFAULT 0, cp_amount_ decimal(18,4) DEFAULT 0, income_amount_ decimal(18,4) DEFAULT 0, cost_amount_ decimal(18,4) DEFAULT 0, profit_ decimal(18,4) DEFAULT 0);
-- columns of the crm, pdm and hr services' tables
ALTER TABLE t_customer_complaint_h ADD COLUMN IF NOT EXISTS src_no_ varchar(30);
ALTER TABLE t_customer_complaint_h ADD COLUMN IF NOT EXISTS handle_status_ int DEFAULT 0;
ALTER TABLE t_customer_complaint_h ADD COLUMN IF NOT EXISTS do_no_ varchar(30);
ALTER TABLE t_customer_complaint_h ADD COLUMN IF NOT EXISTS update_user_ varchar(50);
ALTER TABLE t_customer_complaint_h ADD COLUMN IF NOT EXISTS update_time_ datetime;
ALTER TABLE vipcard ADD COLUMN IF NOT EXISTS Phone_ varchar(50);
ALTER TABLE vipcard ADD COLUMN IF NOT EXISTS Level_ int DEFAULT 0;
ALTER TABLE vipcard ADD COLUMN IF NOT EXISTS Discount_ decimal(18,4);
ALTER TABLE vipcard ADD COLUMN IF NOT EXISTS Values_ decimal(18,4);
ALTER TABLE vipcard ADD COLUMN IF NOT EXISTS UseValues_ decimal(18,4);
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS Type_ int DEFAULT 0;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS Used_ int DEFAULT 1;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS It_ int;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4);
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS Disable_ bit(1) DEFAULT 0;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS ShareInfo_ varchar(255);
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS ConfigClass_ varchar(255);
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS ConfigContent_ text;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS AppUser_ varchar(50);
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS AppDate_ datetime;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50);
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
-- bank accounts: whether the account pays through its bank's API (Automatic_) and which bank API (DealType_, ordinal of BankInfoEntity.DealType), from its config
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS Automatic_ int DEFAULT 0;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS DealType_ int DEFAULT 0;
-- a payment line keeps the bank's serial number (command code, milliseconds and 4 digits: up to 38 characters) and its answer
ALTER TABLE APCashB MODIFY COLUMN BankTradeNo_ varchar(64), MODIFY COLUMN TradeInfo_ varchar(255);
-- documents count their prints (the 印数 column of the expense documents list; the print hub adds one a print)
ALTER TABLE APDeptH ADD COLUMN IF NOT EXISTS PrintTimes_ int DEFAULT 0;
-- a voucher class is kept under its source class (the bean name the pages link by) with its group
ALTER TABLE ac_type ADD COLUMN IF NOT EXISTS source_class_ varchar(50), ADD COLUMN IF NOT EXISTS group_ varchar(50);
-- a receipt/payment keeps the number of the bill (draft) it came from, as text
ALTER TABLE ARCashH MODIFY COLUMN BillNumber_ varchar(50);
ALTER TABLE APCashB MODIFY COLUMN BillNumber_ varchar(50);
-- statements keep their date as a date (the change page compares it as yyyy-MM-dd)
ALTER TABLE cpbillh MODIFY COLUMN TBDate_ date;
ALTER TABLE crbillh MODIFY COLUMN TBDate_ date;
-- the lines of a document's voucher that the voucher source pages read (ac_source_detail) are its draft lines (ac_tran_draft), which its voucher is made from; the empty table nothing wrote gives way to a view of them
DROP TABLE IF EXISTS ac_source_detail;
CREATE OR REPLACE VIEW ac_source_detail AS SELECT * FROM ac_tran_draft;
-- columns the code reads or writes that the tables lacked: the confirmed flag of receipt lines (supplier detail of an order), a part's use state (stock opening import), the BOM type (standard product cost), the confirm time of transfer notes (history carry-over), a device's creation time (kanban), a department's process (stock part cost search), the order manage number of purchase lines, the currency of outsourced receipts (AP statement sources), the paid flag of online orders, the maker and change columns of asset receipts and issues, the maker of customers and suppliers (cards of a user who sees only his own); the employees as the accounting objects read them (p_hr)
ALTER TABLE TranA2B ADD COLUMN IF NOT EXISTS Final_ bit(1) DEFAULT 0;
ALTER TABLE PartInfo ADD COLUMN IF NOT EXISTS Used_ int DEFAULT 0;
ALTER TABLE BOML1 ADD COLUMN IF NOT EXISTS BomType_ varchar(10) DEFAULT '';
ALTER TABLE TranD2H ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE s_advert_device ADD COLUMN IF NOT EXISTS create_time_ datetime DEFAULT CURRENT_TIMESTAMP;
ALTER TABLE dept ADD COLUMN IF NOT EXISTS ProcCode_ varchar(30);
ALTER TABLE PurB ADD COLUMN IF NOT EXISTS ODManageNo_ varchar(30);
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS Currency_ varchar(50);
ALTER TABLE TranOCH ADD COLUMN IF NOT EXISTS IsPay_ bit(1) DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS AppDate_ datetime;
-- an asset receipt confirmed as an opening document (IsInit_) posts no payable, which its cancel reads
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS IsInit_ bit(1) DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS Final_ bit(1) DEFAULT 0;
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS FBNo_ varchar(30), ADD COLUMN IF NOT EXISTS FBIt_ int, ADD COLUMN IF NOT EXISTS AppUser_ varchar(50), ADD COLUMN IF NOT EXISTS AppDate_ datetime, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50), ADD COLUMN IF NOT EXISTS UpdateDate_ datetime;
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS AppUser_ varchar(50);
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS AppUser_ varchar(50);
CREATE OR REPLACE VIEW p_hr AS SELECT * FROM phr;
-- columns that the code inserts without and then compares with 0 or reads as numbers start at 0: the red flag of invoices, the effect flag of imported openings, the amount of a new simple bookkeeping draft, the side of a voucher line that carries no amount
ALTER TABLE t_invoice_h ALTER COLUMN IsRed_ SET DEFAULT 0;
ALTER TABLE ac_general_init ALTER COLUMN Final_ SET DEFAULT 0;
ALTER TABLE bookkeeping ALTER COLUMN Amount_ SET DEFAULT 0;
ALTER TABLE AC_TranB ALTER COLUMN DrAmount_ SET DEFAULT 0, ALTER COLUMN CrAmount_ SET DEFAULT 0;
-- the SQL Server functions that the code's SQL calls (getdate() as now(), newid() as a new uuid)
CREATE FUNCTION IF NOT EXISTS getdate() RETURNS datetime RETURN now();
CREATE FUNCTION IF NOT EXISTS newid() RETURNS varchar(36) RETURN uuid();
-- an asset's original value increase is a number like its decrease, both starting at 0 (a value the earlier text column joined to "null" is taken back first)
UPDATE ware_info SET OriginalInc_=REPLACE(OriginalInc_, 'null', '') WHERE OriginalInc_ LIKE 'null%';
ALTER TABLE ware_info MODIFY COLUMN OriginalInc_ decimal(18,4) DEFAULT 0, MODIFY COLUMN OriginalDec_ decimal(18,4) DEFAULT 0;
-- a user's employee code (HCode_, as the user API writes it), which UserList gives as PersonCode_
ALTER TABLE sys_user ADD COLUMN IF NOT EXISTS HCode_ varchar(30);
-- a receipt starts as not accepted (BE_ 0), which its change documents read on 生效
ALTER TABLE ARCashH ALTER COLUMN BE_ SET DEFAULT 0;
-- a voucher line keeps its quantity (Num_), as the voucher editor and the vouchers made from drafts write it
ALTER TABLE AC_TranB ADD COLUMN IF NOT EXISTS Num_ decimal(18,4);
