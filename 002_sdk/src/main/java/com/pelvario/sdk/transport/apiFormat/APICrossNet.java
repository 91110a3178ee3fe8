/*
 * Declares a Spring Cloud OpenFeign client for the host named by the property
 * nicg.cross-net.api-ip-and-port. Feign builds the implementation at runtime, so each method call
 * sends one HTTP request and decodes the JSON reply into the declared type. createApiSnCode
 * returns a signCode, and getApi and postApi take a signCode header. Every method except
 * appProtocal also takes an Authorization header. @Validated on the interface, combined with
 * @Valid on a parameter, lets Spring method validation check that body's constraints before the
 * request goes out.
 */
package com.pelvario.sdk.transport.apiFormat;

import com.pelvario.sdk.http.R;
import com.pelvario.sdk.transport.apiFormat.dto.CreateApiCodeRequest;
import com.pelvario.sdk.transport.apiFormat.dto.TaskStatusRequest;
import com.pelvario.sdk.transport.apiFormat.vo.CreateApiSnCodeResponse;
import com.pelvario.sdk.transport.apiFormat.vo.QueryStatusResponse;

import javax.validation.Valid;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/***
 * <p>
 *     第三方请勿调用该类，该类为系统内部代理调用类，如需使用第三方调用，请查看对应能力说明。
 * </p>
 */
@Service
@FeignClient(url = "${nicg.cross-net.api-ip-and-port}", name = "api")
@Validated
public interface APICrossNet {

    /**
     * Posts the request as a JSON body and returns a reply whose payload carries the signCode.
     */
    @PostMapping(value = "/dcp_proxy/proxy/createApiSnCode", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    R<CreateApiSnCodeResponse> createApiSnCode(@RequestHeader("Authorization") String authorization, @Valid @RequestBody CreateApiCodeRequest request);

    /**
     * interfaceCode fills the path segment, and signCode, ticket and digest travel as headers; a
     * null flag leaves the query parameter out.
     */
    @GetMapping("/dcp_proxy/proxy/get/api/{interfaceCode}")
    R<Object> getApi(@RequestHeader("Authorization") String authorization,
                     @RequestHeader("signCode") String signCode,
                     @RequestHeader("ticket") String ticket,
                     @RequestHeader("digest") String digest,
                     @PathVariable("interfaceCode") String interfaceCode,
                     @RequestParam(required = false) Boolean flag);

    /**
     * Takes the same inputs as getApi but declares no body parameter, so the POST carries only
     * headers, path and query.
     */
    @PostMapping(value = "/dcp_proxy/proxy/post/api/{interfaceCode}", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    R<Object> postApi(@RequestHeader("Authorization") String authorization,
                      @RequestHeader("signCode") String signCode,
                      @RequestHeader("ticket") String ticket,
                      @RequestHeader("digest") String digest,
                      @PathVariable("interfaceCode") String interfaceCode,
                      @RequestParam(required = false) Boolean flag);



    @PostMapping(value = "/proxy_message/base/queryStatus", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE)
    R<QueryStatusResponse> queryStatus(@RequestHeader("Authorization") String authorization,@RequestBody TaskStatusRequest request);




    /****
     * common
     * 适用于普通协议数据传输
     * @param sendClientId 请求源id（请求方身份标识）
     * @param targetClientId 收方id（收方身份识别）
     * @param isEncrypt 原数据是否需要加密传输
     * @param isStream 是否以流的形式发送
     * @param ifMatch 数据一致性检查
     * @param originUri 原始请求路径
     * @return 应用返回参数
     */
    @RequestMapping("/{originUri}")
    R<Object> appProtocal(
            @RequestHeader("send-client-id") String sendClientId,
            @RequestHeader("target-client-id") String targetClientId,
            @RequestHeader("is-encrypt") Boolean isEncrypt,
            @RequestHeader("is-stream") Boolean isStream,
            @RequestHeader("if-match") Boolean ifMatch,
            @PathVariable("originUri") String originUri
            );

}
