/*
 * Pairs the transferred byte count (usage) with its speed in bit/s; Jackson leaves null fields out
 * when serializing.
 */
package com.pelvario.sdk.util;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors()
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor()
@NoArgsConstructor()
public class TransportMetric {
  private Long usage;
  private BigDecimal speed;

  /**
   * Gives a labelled summary of both values, with a null field printed as "null".
   */
  @Override
  public String toString() {
    return String.format("传输数据量(byte): %s; 传输速度(bit/s): %s;", usage, speed);
  }
}
