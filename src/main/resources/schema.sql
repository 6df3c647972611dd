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
