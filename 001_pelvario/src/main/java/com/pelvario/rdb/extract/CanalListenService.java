/*
 * Runs one background thread that pulls batches of change entries from a Canal connector and
 * passes each non-empty batch to the message handler. A batch is acked when handling succeeds and
 * rolled back when it fails. The loop starts once the application is ready. Pause, resume and stop
 * change a shared volatile flag under one lock: pause lets the thread leave the loop, resume
 * starts a new thread, and stop also interrupts the thread, waits for it and disconnects the
 * connector.
 */
package com.pelvario.rdb.extract;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.protocol.Message;
import com.pelvario.config.SyncToolProperties;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 *  canal服务监听处理服务
 **/
@Service
public class CanalListenService {

    private static final Logger log = LoggerFactory.getLogger(CanalListenService.class);

    @Autowired
    public CanalConnector canalConnector;

    @Autowired
    private SyncToolProperties syncToolProperties;

    private final CanalMessageHandler messageHandler;
    /**
     * Volatile because the worker reads it outside the lock, so a write from pause or stop reaches
     * the loop at its next check.
     */
    private volatile boolean running = false;
    private Thread workerThread;
    /**
     * Guards each change of running together with thread creation, so two concurrent start or
     * resume calls cannot both start a worker.
     */
    private final Object lock = new Object();

    public CanalListenService(CanalConnector canalConnector,
                              CanalMessageHandler messageHandler) {
        this.canalConnector = canalConnector;
        this.messageHandler = messageHandler;
    }

    /**
     * 启动canal监听
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startListening() {
        synchronized (lock) {
            if (!running) {
                running = true;
                startWorkerThread();
                log.info("Canal监听服务启动成功");
            }
        }
    }

    /**
     * 开启canal监听服务
     */
    private void startWorkerThread() {
        workerThread = new Thread(this::doListen, "canal-listener");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * canal监听服务执行
     */
    private void doListen() {
        try {
            while (running && !Thread.currentThread().isInterrupted()) {
                canalConnector.rollback();
                // 获取指定数量的消息
                Message message = canalConnector.getWithoutAck(100);
                // In Canal a batch id of -1 means nothing was fetched. An empty entry list is
                // handled the same way, and neither case is acked.
                long batchId = message.getId();
                int size = message.getEntries().size();

                if (batchId == -1 || size == 0) {
                    // 没有数据，短暂休眠
                    Thread.sleep(syncToolProperties.getCanal().getTimeWait());
                    continue;
                }

                // 处理消息
                try {
                    messageHandler.handleMessage(message.getEntries());
                    // 确认消息
                    canalConnector.ack(batchId);
                } catch (Exception e) {
                    log.error("处理Canal消息失败, 进行回滚", e);
                    // Rolling back this batch id makes Canal deliver it again on a later fetch, so
                    // the handler may see the same entries more than once.
                    canalConnector.rollback(batchId);
                }
            }
        } catch (Exception e) {
            // An interrupt during the sleep, as sent by stop, or any error from the connector
            // itself ends up here and ends the thread. Errors from handling a batch are caught
            // above and do not reach this point.
            log.error("Canal监听线程异常", e);
        }
    }

    /**
     * 暂停监听
     */
    public void pause() {
        synchronized (lock) {
            // Does not interrupt or join the worker, so it finishes its current fetch or sleep
            // before it leaves the loop.
            running = false;
        }
    }

    /**
     * 恢复监听
     */
    public void resume() {
        synchronized (lock) {
            if (!running) {
                running = true;
                startWorkerThread();
            }
        }
    }

    /**
     * 停止监听服务
     */
    @PreDestroy
    public void stop() {
        synchronized (lock) {
            running = false;
            if (workerThread != null) {
                workerThread.interrupt();
                try {
                    // Waits at most 5000 ms for the worker to exit. After that the connector is
                    // disconnected either way.
                    workerThread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Only stop disconnects the shared connector; a paused worker leaves it for resume().
            canalConnector.disconnect();
            log.info("Canal监听服务已停止");
        }
    }

    /**
     * 判断是否在监听
     */
    public boolean isRunning() {
        return running;
    }
}
