/*
 * Calls the API-format cross-network endpoints. Each method builds a Basic auth header from the
 * properties, invokes one remote operation and returns the payload of the R reply. When the
 * success flag is false, it logs a warning and returns null instead. proxyGet and proxyPost take a
 * sign code, as returned by getApiSnCode, and send it together with a freshly generated ticket and
 * digest.
 */
package com.pelvario.sdk.service.impl;

import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.http.R;
import com.pelvario.sdk.service.CrossNetApiService;
import com.pelvario.sdk.transport.apiFormat.APICrossNet;
import com.pelvario.sdk.transport.apiFormat.dto.CreateApiCodeRequest;
import com.pelvario.sdk.transport.apiFormat.dto.TaskStatusRequest;
import com.pelvario.sdk.transport.apiFormat.vo.CreateApiSnCodeResponse;
import com.pelvario.sdk.transport.apiFormat.vo.QueryStatusResponse;
import com.pelvario.sdk.util.SDKUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrossNetApiServiceImpl implements CrossNetApiService {

    private static final Logger log = LoggerFactory.getLogger(CrossNetApiServiceImpl.class);
    @Autowired
    private CrossNetProperties crossNetProperties;
    @Autowired
    private APICrossNet apiCrossNet;

    /**
     * Null signals failure, so callers must check for it before passing the sign code to proxyGet
     * or proxyPost.
     */
    @Override
    public String getApiSnCode(CreateApiCodeRequest createApiCodeRequest) {
        String basicAuth = crossNetProperties.generateBasicAuth();

        R<CreateApiSnCodeResponse> apiSnCode = apiCrossNet.createApiSnCode(basicAuth, createApiCodeRequest);
        if (!apiSnCode.getSuccess()) {
            log.warn("获取校验码失败，接口名称为：{}，错误信息为：{}", createApiCodeRequest.getApiName(), apiSnCode.getMsg());
            return null;
        }
        return apiSnCode.getData().getSignCode();
    }

    /**
     * The task ID is sent wrapped in a TaskStatusRequest body. A null return can mean a failed
     * call or a successful reply with no data.
     */
    @Override
    public QueryStatusResponse queryTaskStatus(String taskId) {
        String basicAuth = crossNetProperties.generateBasicAuth();
        TaskStatusRequest taskStatusRequest = new TaskStatusRequest();
        taskStatusRequest.setTaskId(taskId);
        R<QueryStatusResponse> queryStatusResponse = apiCrossNet.queryStatus(basicAuth, taskStatusRequest);
        if (!queryStatusResponse.getSuccess()) {
            log.warn("查询跨网任务失败，任务ID为：{}，错误信息为：{}", taskId, queryStatusResponse.getMsg());
            return null;
        }
        return queryStatusResponse.getData();
    }

    /**
     * The timestamp and the three random digits are generated once and shared by generateTicket
     * and generateDigest, so the ticket and the digest describe the same call. The digest also
     * mixes in signCode and the client secret.
     */
    @Override
    public Object proxyGet(String signCode, String interfaceCode, Boolean isNotCache) {
        String basicAuth = crossNetProperties.generateBasicAuth();
        long timestamp = System.currentTimeMillis();
        String randomThreeDigits = SDKUtils.generateRandomThreeDigits();
        R<Object> getApiR = apiCrossNet.getApi(basicAuth, signCode, SDKUtils.generateTicket(timestamp, randomThreeDigits),
                SDKUtils.generateDigest(timestamp, randomThreeDigits, signCode, crossNetProperties.getClientSecret()),
                interfaceCode, isNotCache);
        if (!getApiR.getSuccess()) {
            log.warn("跨网调用Get接口失败，接口编码为：{}，错误信息为：{}", interfaceCode, getApiR.getMsg());
            return null;
        }
        return getApiR.getData();
    }

    /**
     * Signed the same way as proxyGet, but calls postApi. This method sends no request payload of
     * its own, only the interface code and cache flag.
     */
    @Override
    public Object proxyPost(String signCode, String interfaceCode, Boolean isNotCache) {
        String basicAuth = crossNetProperties.generateBasicAuth();
        long timestamp = System.currentTimeMillis();
        String randomThreeDigits = SDKUtils.generateRandomThreeDigits();
        R<Object> postApiR = apiCrossNet.postApi(basicAuth, signCode, SDKUtils.generateTicket(timestamp, randomThreeDigits),
                SDKUtils.generateDigest(timestamp, randomThreeDigits, signCode, crossNetProperties.getClientSecret()),
                interfaceCode, isNotCache);
        if (!postApiR.getSuccess()) {
            log.warn("跨网调用Post接口失败，接口编码为：{}，错误信息为：{}", interfaceCode, postApiR.getMsg());
            return null;
        }
        return postApiR.getData();
    }
}
