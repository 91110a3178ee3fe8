package com.pelvario.sdk.constant;

/**
 * 接口请求的参数枚举
 **/
public interface RequestConstants {

    /**
     * 获取安全级别
     */
    enum SecretLevel{
        /**
         * Sent as the ordinal: 0 FM 非密, 1 NB 内部, 2 MM 秘密, 3 JIM 机密, 4 JUM 绝密.
         */
        FM,NB,MM,JIM,JUM
    }

    /**
     * 发送状态码
     */
    enum SendStatus {
        NOT_STARTED(0), // 未开始
        SCHEDULED(1), // 计划中
        STARTED(2), // 已开始
        PAUSE(3), // 暂停
        STOPPED(4), // 被停止
        SUCCESS(5), // 发送成功
        FAILED(6), // 发送失败

        /**
         * These activation states are numbered 10 and 11, apart from the progress codes 0 to 6.
         */
        TASK_NOT_ACTIVE(10), // 待发送的数据（消息/文件）未激活（未开放）
        TASK_IS_ACTIVE(11); // 待发送的数据（消息/文件）已激活


        private final Integer code; // 状态码

        SendStatus(int code) {
            this.code = code;
        }
        public Integer getCode() {
            return code;
        }
    }

    /**
     * 阅后即焚方式(0-不删本地文件,1-接收后删除源文件,2-接收端和发送端均删除源文件)
     */
    enum DoBurnFile{
        /**
         * Ordinals 0 to 2 match the header modes; SEND_DELETE takes ordinal 3.
         */
        DONT_DELETE, // 不删本地文件
        RECV_DELETE_ONLY, // 接收后删除源文件
        ALL_DELETE, // 发送端 / 接收端均删除源文件
        SEND_DELETE // 发送完成 后 删除原始文件
    }

    /**
     * 接收文件的状态码
     */
    enum RecvStatus{
        RECEIVING(1), // 接收中
        RECV_SUCCESS(2), // 接收成功
        RECV_FAIL(3); // 接收失败

        private final Integer code;

        RecvStatus(int code) {
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }
    }

    /**
     * 交换标识(0-内网、1-专网、2-管控网)
     */
    enum ExchangeType{
        INNER, SHARED, CONTROLLED
    }
    enum DownloadType{
        /**
         * Codes run opposite to declaration order (SLICE 3, STREAM 2, URL 1), so use getCode, not
         * ordinal.
         */
        SLICE_MODE(3),

        STREAM_MODE(2),
        URL_MODE(1);

        private final Integer code;

        DownloadType(int code) {
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }
    }

}
