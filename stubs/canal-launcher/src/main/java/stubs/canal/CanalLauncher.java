/*
 * Launcher for the real Canal server classes (canal.server, canal.instance.manager), in place of
 * the canal.deployer package, which is not served. It keeps meta, index and events in memory.
 *
 * Usage: java -jar canal-launcher-1.0.0-exec.jar PORT DESTINATION=HOST:PORT [DESTINATION=HOST:PORT ...]
 * Each destination reads the binlog of the MariaDB/MySQL server at HOST:PORT through the user given
 * by -Dcanal.user and -Dcanal.password (default canal/canal).
 */
package stubs.canal;

import com.alibaba.otter.canal.instance.manager.CanalInstanceWithManager;
import com.alibaba.otter.canal.instance.manager.model.Canal;
import com.alibaba.otter.canal.instance.manager.model.CanalParameter;
import com.alibaba.otter.canal.server.embedded.CanalServerWithEmbedded;
import com.alibaba.otter.canal.server.netty.CanalServerWithNetty;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CanalLauncher {

    public static void main(String[] args) {
        Map<String, InetSocketAddress> sources = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] destination = args[i].split("=");
            String[] address = destination[1].split(":");
            sources.put(destination[0], new InetSocketAddress(address[0], Integer.parseInt(address[1])));
        }

        CanalServerWithEmbedded embedded = CanalServerWithEmbedded.instance();
        embedded.setCanalInstanceGenerator(destination -> new CanalInstanceWithManager(canal(destination, sources), null));
        embedded.start();
        // 实例要立即启动，客户端订阅时才有实例
        sources.keySet().forEach(embedded::start);

        CanalServerWithNetty netty = CanalServerWithNetty.instance();
        netty.setEmbeddedServer(embedded);
        netty.setPort(Integer.parseInt(args[0]));
        netty.start();
        System.out.println("Canal server started on port " + args[0] + " with destinations " + sources.keySet());
    }

    private static Canal canal(String destination, Map<String, InetSocketAddress> sources) {
        InetSocketAddress address = sources.get(destination);
        if (address == null) {
            throw new IllegalArgumentException("unknown destination " + destination);
        }
        CanalParameter parameter = new CanalParameter();
        parameter.setSourcingType(CanalParameter.SourcingType.MYSQL);
        parameter.setDbAddresses(Collections.singletonList(address));
        parameter.setDbUsername(System.getProperty("canal.user", "canal"));
        parameter.setDbPassword(System.getProperty("canal.password", "canal"));
        parameter.setMetaMode(CanalParameter.MetaMode.MEMORY);
        parameter.setStorageMode(CanalParameter.StorageMode.MEMORY);
        parameter.setIndexMode(CanalParameter.IndexMode.MEMORY);
        parameter.setHaMode(CanalParameter.HAMode.HEARTBEAT);
        // Unlike canal.deployer, which reads the slave id from each instance's settings, each
        // destination here gets 1000 plus its position among the arguments, so the second
        // destination uses 1001.
        parameter.setSlaveId(1000L + new ArrayList<>(sources.keySet()).indexOf(destination));
        // Table-meta history is switched off here, whereas the deployer's shipped instance
        // settings turn it on.
        parameter.setTsdbEnable(false);

        Canal canal = new Canal();
        canal.setId(1L);
        canal.setName(destination);
        canal.setCanalParameter(parameter);
        return canal;
    }
}
