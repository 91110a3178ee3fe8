package com.pelvario.sdk.service;

import com.pelvario.sdk.transport.apiFormat.dto.CreateApiCodeRequest;
import com.pelvario.sdk.transport.apiFormat.vo.QueryStatusResponse;

/**
 * 获取 服务内部通信接口  所需数据的 服务
 */
public interface CrossNetApiService {

    /**
     * 获取与 服务名称  获取 SnCode
     *
     * @param createApiCodeRequest 请求参数，其中有 服务名称serviceName
     */
    String getApiSnCode(CreateApiCodeRequest createApiCodeRequest);

    /**
     * 查询  通过快速通道  中源端发送异步发送到目的端的任务  状态
     *
     * @param taskId 任务id（通过传输数据（消息/文件）的id和数据发起的类型，共同构成待查询的任务id）
     */
    QueryStatusResponse queryTaskStatus(String taskId);

    /**
     * 传输  通过慢速通道  从源端发送GET请求，通过jkxx传输到目的端进行处理
     *
     * @param signCode 由getApiSnCode获取的校验码
     * @param interfaceCode 当前请求的接口编码
     * @param isProxySrc 是否代理源端请求目的端
     */
    Object proxyGet(String signCode, String interfaceCode, Boolean isProxySrc);

    /**
     * 传输  通过慢速通道  从源端发送POST请求，通过jkxx、xxzxxx传输进行处理， 到目的端，
     *
     * @param signCode 由getApiSnCode获取的校验码
     * @param interfaceCode 当前请求的接口编码
     * @param isProxySrc 是否代理源端请求目的端
     */
    Object proxyPost(String signCode, String interfaceCode, Boolean isProxySrc);
}
