/*
 * Reply payload of createApiSnCode, holding the signCode that getApi and postApi take as a header.
 */
package com.pelvario.sdk.transport.apiFormat.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateApiSnCodeResponse {

    private String signCode;

}
