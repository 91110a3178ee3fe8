CREATE TABLE IF NOT EXISTS statistic (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    transport_type VARCHAR(16) NOT NULL,
    speed          VARCHAR(64),
    data_used      VARCHAR(64),
    from_zone      INT,
    to_zone        INT,
    send_time      DATETIME(3),
    recv_time      DATETIME(3)
);
