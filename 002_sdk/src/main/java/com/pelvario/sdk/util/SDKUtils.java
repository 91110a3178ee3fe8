/*
 * Static helpers for request signing and transfer measurement: a ticket joins a millisecond
 * timestamp with three random digits, and the digest hashes those same values with a client secret
 * and sign code. The caller must pass identical millisecond and digit values to both methods so
 * the ticket and signature match.
 */
package com.pelvario.sdk.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.MD5;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;

import jdk.nashorn.internal.ir.debug.ObjectSizeCalculator;

public class SDKUtils {

  /** 生成 ticket */
  public static String generateTicket(Long milliseconds, String rThreeDigits) {
    return milliseconds + ":" + rThreeDigits;
  }

  /** 生成三位的随机数 */
  public static String generateRandomThreeDigits() {
    int randomNum = new SecureRandom().nextInt(1000);
    // Left-pads with zeros, so 7 becomes "007" and every result is three characters from 000 to
    // 999.
    return StrUtil.padPre(randomNum + "", 3, '0');
  }

  /** 生成签名 */
  public static String generateDigest(
      Long milliseconds, String rThreeDigits, String signCode, String clientSecret) {
    // The order is millis, secret, digits, sign code, joined by colons; any other order gives a
    // different hex digest.
    String raw = StrUtil.join(":", milliseconds, clientSecret, rThreeDigits, signCode);
    MD5 md5 = new MD5();
    return md5.digestHex(raw);
  }

  /** 计算传输指标，用时为0时按1毫秒计 */
  public static TransportMetric calcMetric(Long spendTime, Object object) {
    // This is an estimate of the object graph's in-memory size, not its serialized length.
    long objectSize = ObjectSizeCalculator.getObjectSize(object);
    // Bytes times 8000 over milliseconds gives bits per second to two decimals, e.g. 500 bytes in
    // 4 ms gives 1000000.00.
    BigDecimal speed =
        (new BigDecimal(objectSize))
            .multiply(new BigDecimal(8000))
            .divide(new BigDecimal(spendTime == 0 ? 1 : spendTime), 2, RoundingMode.HALF_UP);
    return new TransportMetric(objectSize, speed);
  }

  /** 计算传输指标，用时为0时按1毫秒计 */
  public static TransportMetric calcMetric(Long spendTime, Integer size) {
    // A null size or spendTime throws NullPointerException on unboxing.
    long objectSize = size;
    BigDecimal speed =
        (new BigDecimal(objectSize))
            .multiply(new BigDecimal(8000))
            .divide(new BigDecimal(spendTime == 0 ? 1 : spendTime), 2, RoundingMode.HALF_UP);
    return new TransportMetric(objectSize, speed);
  }
}
