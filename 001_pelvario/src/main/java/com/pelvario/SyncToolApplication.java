package com.pelvario;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * @Description springboot的application实例
 */
@SpringBootApplication(scanBasePackages = "com.pelvario")
@EnableFeignClients
@EnableScheduling
public class SyncToolApplication {

    /**
     * Component scan covers all of com.pelvario, so beans in sub-packages such as sdk and rdb register
     * as well.
     */
    public static void main(String[] args) {
        SpringApplication.run(SyncToolApplication.class, args);
    }
}
