/*
 * Read-only accessors for a message's send time, payload, source and logging flag.
 */
package com.pelvario.sdk.util;

public interface IContent {

  /** 用户发送消息时间 */
  Long getSendTime();

  /** 消息内容 */
  Object getContent();

  /** 消息来源 */
  Integer getFrom();

  /** 客户端是否开启了日志记录 */
  Boolean getDoDBLog();
}
