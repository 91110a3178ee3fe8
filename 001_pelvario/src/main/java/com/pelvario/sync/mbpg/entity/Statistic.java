/*
 * MyBatis-Plus entity for the statistic table, with an id the database generates. transportType is
 * stored by enum name, as the tests filter on 'BY_MESSAGE'. The zone fields hold DataConstant.ZONE
 * codes, and speed and data volume are strings.
 */
package com.pelvario.sync.mbpg.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.pelvario.sync.constant.DataConstant;

import java.util.Date;

import lombok.Data;

/**
 * 传输统计数据，每条接收的消息或文件一行
 */
@Data
@TableName("statistic")
public class Statistic {
    @TableId(type = IdType.AUTO)
    private Long id;
    private DataConstant.TRANSPORT_TYPE transportType;
    private String speed; // 传输速度(bit/s)
    private String dataUsed; // 传输数据量(byte)
    private Integer fromZone;
    private Integer toZone;
    private Date sendTime;
    private Date recvTime;
}
