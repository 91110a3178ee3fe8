/*
 * JSON body for APICrossNet.createApiSnCode, holding an API name and a client list; null fields
 * are left out of the JSON.
 */
package com.pelvario.sdk.transport.apiFormat.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CreateApiCodeRequest {

    private String apiName;

    private List<String> clients;
}
