/*
 * Holds the prefix the echo file send puts before the client id.
 */
package com.pelvario.constant;

public interface ProjectConstant {

    String ECHO_CLIENT_MARK = "ECHO___CLIENT:";

}
