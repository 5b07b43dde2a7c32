CREATE TABLE IF NOT EXISTS object_bucket (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    type VARCHAR(32) NOT NULL,
    download_url_prefix VARCHAR(1024),
    endpoint VARCHAR(1024),
    region VARCHAR(255),
    access_key_id VARCHAR(255),
    access_key_secret VARCHAR(255),
    UNIQUE (name, type)
);

CREATE TABLE IF NOT EXISTS object_meta (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    bucket VARCHAR(255) NOT NULL,
    name VARCHAR(1024) NOT NULL,
    type VARCHAR(32) NOT NULL,
    creator_id BIGINT,
    total_size BIGINT NOT NULL,
    block_size BIGINT NOT NULL,
    status VARCHAR(16) NOT NULL,
    sha1 VARCHAR(40),
    sha256 VARCHAR(64),
    create_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE (bucket, name, type)
);

CREATE TABLE IF NOT EXISTS object_block (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    object_id BIGINT NOT NULL,
    block_index INT NOT NULL,
    content BLOB NOT NULL,
    create_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE (object_id, block_index)
);

-- Spring Integration's JdbcLockRegistry (LockManager)
CREATE TABLE IF NOT EXISTS INT_LOCK (
    LOCK_KEY CHAR(36) NOT NULL,
    REGION VARCHAR(100) NOT NULL,
    CLIENT_ID CHAR(36),
    CREATED_DATE TIMESTAMP NOT NULL,
    CONSTRAINT INT_LOCK_PK PRIMARY KEY (LOCK_KEY, REGION)
);
