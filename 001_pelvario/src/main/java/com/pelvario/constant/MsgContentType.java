/*
 * Defines the content types carried in cross-network messages, pairing each payload class with a
 * numeric id and registering that pair with MessageContent as each constant is built.
 */
package com.pelvario.constant;

import com.pelvario.dto.EchoObj;
import com.pelvario.rdb.dto.BinlogEvent;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;

/**
 * 用于定义跨网消息传输的附加内容消息类型（需要和接收端的类型对应），一定要全局不同，使用0、1、2、3……
 *
 * 格式为:
 *
 * XXX("接收的端自定义类型",0); (和接收端的本地定义需要一致)
 *
 * 多个以逗号隔开，最后一个以分号结尾
 *
 */
public enum MsgContentType {


    /**
     * 纯字符串
     */
    SIMPLE(String.class, 0),


    /**
     * Binlog信息
     */
    BINLOG(BinlogEvent.class, 1),


    ECHO(EchoObj.class, 2);


    private final Class<?> contentClazz;
    private final Integer typeId;

    /**
     * Registration runs once per constant when the enum class initializes, so no separate setup
     * call is needed.
     */
    MsgContentType(Class<?> contentClazz, Integer typeId) {
        this.contentClazz = contentClazz;
        this.typeId = typeId;
        //新增消息体
        MessageContent.addNewContent(typeId, contentClazz);
    }

    public Class<?> getContentClazz() {
        return contentClazz;
    }

    public Integer getTypeId() {
        return typeId;
    }



    /**
     * Boxed Integer fields are not compile-time constants, so reading one initializes the enum and
     * registers all three types; each must equal its constant's typeId.
     */
    public static final Integer SIMPLE_TYPE = 0;
    public static final Integer BINLOG_TYPE = 1;
    public static final Integer ECHO_TYPE = 2;
}
