/*
 * Small working replacement for the cross-network exchange gateway, written from the SDK's Feign
 * clients (SendMessageCrossNet, FileCrossNet, DynamicFileClient, APICrossNet). It authenticates
 * each client by its Basic credentials, delivers messages and file notices to the receivers'
 * registered addresses, holds uploaded files, and records each task's status. State is in memory;
 * file bytes are kept under gateway.store-dir.
 */
package stubs.gateway;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(GatewayApplication.Settings.class)
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

    @ConfigurationProperties("gateway")
    public static class Settings {
        /** this gateway's own base address, for upload and download links */
        public String address = "http://127.0.0.1:9000";
        /** where uploaded files are kept */
        public String storeDir = "/tmp/pelvario/gateway";
        /** bytes of one part in a parted upload */
        public long partSize = 5 * 1024 * 1024;
        /** key of the upload signatures */
        public String signingKey = "gateway-signing-key";
        /** client id to its secret and receive base address */
        public Map<String, Client> clients = new HashMap<>();
        /** interface code to the address that a proxied GET or POST is forwarded to */
        public Map<String, String> interfaces = new HashMap<>();

        public void setAddress(String address) { this.address = address; }
        public void setStoreDir(String storeDir) { this.storeDir = storeDir; }
        public void setPartSize(long partSize) { this.partSize = partSize; }
        public void setSigningKey(String signingKey) { this.signingKey = signingKey; }
        public Map<String, Client> getClients() { return clients; }
        public Map<String, String> getInterfaces() { return interfaces; }
    }

    public static class Client {
        public String secret;
        public String receiveBase;

        public void setSecret(String secret) { this.secret = secret; }
        public void setReceiveBase(String receiveBase) { this.receiveBase = receiveBase; }
    }
}
