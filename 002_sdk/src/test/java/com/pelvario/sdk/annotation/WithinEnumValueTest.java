/*
 * Runs the default Bean Validation validator on two SDK request types and compares the failing
 * property paths with the expected set. It covers @WithinEnumValue both by ordinal and by a code
 * method. It also checks the route key that FileUploadByEnQueueRequest derives from its download
 * type.
 */
package com.pelvario.sdk.annotation;

import com.pelvario.sdk.constant.RequestConstants;
import com.pelvario.sdk.transport.fileFormat.dto.FileUploadByEnQueueRequest;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;
import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WithinEnumValueTest {
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Property paths of all violations, collected as a set, so a field failing two constraints
     * appears once.
     */
    private Set<String> invalid(Object request) {
        return validator.validate(request).stream().map(v -> v.getPropertyPath().toString()).collect(Collectors.toSet());
    }

    private SendMessageRequest message() {
        return new SendMessageRequest("A", "B", new MessageContent(0, "x", 0), "route_B", 2, 4, false, true, "/recv/msg");
    }

    /**
     * values().length is one past the last ordinal and -1 is below the first, so both fall outside
     * the range. An empty route key is rejected too.
     */
    @Test
    void sendMessageRequestTakesEnumOrdinalsAndARouteKey() {
        assertTrue(invalid(message()).isEmpty());
        SendMessageRequest request = message();
        request.setRouteKey("");
        request.setExchangeType(RequestConstants.ExchangeType.values().length);
        request.setSecretLevel(-1);
        assertEquals(new HashSet<>(Arrays.asList("routeKey", "exchangeType", "secretLevel")), invalid(request));
    }

    /**
     * SLICE_MODE's code passes and its ordinal fails, so downloadType is checked against codes,
     * and for SLICE_MODE the code differs from the ordinal. The route key follows the value:
     * 706_fileParts for the code and 706_dcpDirect for the ordinal.
     */
    @Test
    void downloadTypeIsCheckedByCodeAndChoosesTheQueue() {
        FileUploadByEnQueueRequest request = new FileUploadByEnQueueRequest("ticket", "A", "B", 2, 1, true);
        request.setDownloadType(RequestConstants.DownloadType.SLICE_MODE.getCode());
        assertTrue(invalid(request).isEmpty());
        assertEquals("706_fileParts", request.getRouteKey());
        request.setDownloadType(RequestConstants.DownloadType.SLICE_MODE.ordinal());
        assertEquals(Collections.singleton("downloadType"), invalid(request));
        assertEquals("706_dcpDirect", request.getRouteKey());
    }
}
