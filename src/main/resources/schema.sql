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
);
