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
-- [mis] queue messages of cn.cerc.mis.queue (status_: 0 waiting, 1 running, 2 done, 3 failed)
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
