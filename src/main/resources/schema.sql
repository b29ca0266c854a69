CREATE TABLE IF NOT EXISTS station (
    id INT PRIMARY KEY AUTO_INCREMENT,
    group_id INT,
    sn VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS device (
    id INT PRIMARY KEY AUTO_INCREMENT,
    group_id INT,
    station_id INT NOT NULL,
    src_id INT NOT NULL,
    device_type VARCHAR(64),
    device_name VARCHAR(128),
    `virtual` INT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_device_station_src (station_id, src_id)
);

CREATE TABLE IF NOT EXISTS topology (
    id INT PRIMARY KEY AUTO_INCREMENT,
    station_id INT NOT NULL,
    src_id INT,
    pid INT,
    device_type VARCHAR(64),
    device_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS device_type_config (
    id INT PRIMARY KEY AUTO_INCREMENT,
    group_id INT,
    device_type VARCHAR(64),
    model_name VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS virtual_device_relation (
    id INT PRIMARY KEY AUTO_INCREMENT,
    station_id INT NOT NULL,
    device_id INT NOT NULL,
    col VARCHAR(64) NOT NULL,
    count_method INT NOT NULL DEFAULT 1,
    relation_device_type VARCHAR(64) NOT NULL,
    relation_device_id INT NOT NULL,
    relation_col VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS device_data (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    station_id INT NOT NULL,
    src_id INT NOT NULL,
    device_type VARCHAR(64),
    model_name VARCHAR(64),
    freeze_time VARCHAR(32),
    data_set TEXT
);

CREATE TABLE IF NOT EXISTS device_event (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    station_id INT NOT NULL,
    src_id INT NOT NULL,
    device_type VARCHAR(64),
    freeze_time VARCHAR(32),
    data_set TEXT
);
