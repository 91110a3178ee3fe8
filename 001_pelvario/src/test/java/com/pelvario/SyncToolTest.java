/*
 * Runs the environment script, boots two application contexts A and B in one JVM, then drives A
 * through its HTTP endpoints, beans and database. It checks the effect on B: log lines, files
 * under B_FILES, statistic rows and copied shop rows. Every test shares the static contexts,
 * JdbcTemplates and RestTemplate, so start() must run before any test and stop() after them all.
 * Several tests change A's or B's configuration beans while running and set them back afterwards,
 * mostly in finally blocks. Delivery is asynchronous, so results are polled with await rather than
 * checked once.
 */
package com.pelvario;

import com.pelvario.config.SyncToolProperties;
import com.pelvario.constant.MsgContentType;
import com.pelvario.rdb.extract.CanalListenService;
import com.pelvario.sdk.config.CrossNetProperties;
import com.pelvario.sdk.constant.RequestConstants;
import com.pelvario.sdk.service.CrossNetApiService;
import com.pelvario.sdk.service.SendFileService;
import com.pelvario.sdk.service.SendMsgService;
import com.pelvario.sdk.transport.apiFormat.dto.CreateApiCodeRequest;
import com.pelvario.sdk.transport.apiFormat.vo.QueryStatusResponse;
import com.pelvario.sdk.transport.fileFormat.dto.BizContent;
import com.pelvario.sdk.transport.fileFormat.dto.DirectSendFileRequest;
import com.pelvario.sdk.transport.fileFormat.dto.FileUploadByEnQueueRequest;
import com.pelvario.sdk.transport.messageFormat.dto.MessageContent;
import com.pelvario.sdk.transport.messageFormat.dto.SendMessageRequest;
import com.pelvario.sdk.transport.messageFormat.vo.SendMessageResponse;

import com.alibaba.otter.canal.protocol.CanalEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.util.DigestUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Instances A and B as the program runs them (stubs/run/a.yml and b.yml), with the MariaDB servers,
 * the Canal stand-in and the gateway stand-in started by stubs/run/env.sh.
 */
@ExtendWith(OutputCaptureExtension.class)
class SyncToolTest {
    /**
     * Root of what a run leaves on disk. start() deletes it so that files from an earlier run
     * can't make received() pass.
     */
    private static final Path RUN = Paths.get("/tmp/pelvario");
    /**
     * Where B is expected to save received files. received() reads from here, and the echo-file
     * test expects this path in the log.
     */
    private static final Path B_FILES = RUN.resolve("files-b");
    /**
     * A's HTTP address. B's receive endpoints are called directly on port 8082 under /dd in
     * checkedErrorsAreAnsweredAsTheCodeDoes.
     */
    private static final String A_URL = "http://127.0.0.1:8081";
    /**
     * Its default error handler throws HttpServerErrorException for 5xx answers, which the error
     * tests catch with assertThrows.
     */
    private static final RestTemplate http = new RestTemplate();
    private static ConfigurableApplicationContext a;
    private static ConfigurableApplicationContext b;
    /**
     * Tests write through source, which is A's datasource, and poll target, which is B's.
     */
    private static JdbcTemplate source;
    private static JdbcTemplate target;

    @BeforeAll
    static void start() throws Exception {
        // Stopping first clears services left running by an interrupted earlier run. env fails the
        // setup if the script exits with a non-zero code.
        env("stop");
        FileSystemUtils.deleteRecursively(RUN);
        // The services come up before either context starts, because the contexts connect to them
        // and the Canal listeners are expected to be running right after startup.
        env("up");
        // The config path is relative to the working directory, so the tests must run from a
        // folder beside stubs, such as the module folder. a.yml and b.yml are layered over the
        // application's own settings.
        a = new SpringApplicationBuilder(SyncToolApplication.class).run("--spring.config.additional-location=file:../stubs/run/a.yml");
        b = new SpringApplicationBuilder(SyncToolApplication.class).run("--spring.config.additional-location=file:../stubs/run/b.yml");
        source = a.getBean(JdbcTemplate.class);
        target = b.getBean(JdbcTemplate.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The contexts close before the script stops the services they are connected to.
        a.close();
        b.close();
        env("stop");
    }

    /**
     * Runs the script with the given command and shows its output in the test log through
     * inheritIO. It blocks until the script ends, and any exit code other than 0 fails the caller.
     */
    private static void env(String command) throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "../stubs/run/env.sh", command).inheritIO().start().waitFor());
    }

    /**
     * Checks the condition up to 100 times with 200 ms between checks, about 20 seconds in all,
     * then asserts it once more. A condition that turns true during the last sleep still passes. A
     * condition that throws fails the test with that exception.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Any read error, such as a file B has not written yet, counts as not received. A file still
     * being written compares unequal until all its bytes are there.
     */
    private static boolean received(String fileName, byte[] bytes) {
        try {
            return Arrays.equals(bytes, Files.readAllBytes(B_FILES.resolve(fileName)));
        } catch (Exception notYet) {
            return false;
        }
    }

    /**
     * Posts with no body. The URI template fills {t} with B and {x} with the encoded text. The
     * result is A's raw answer text, which callers search for taskId.
     */
    private static String sendMsg(String text) {
        return http.postForObject(A_URL + "/send/msg?targetClientId={t}&text={x}", null, String.class, "B", text);
    }

    /**
     * ByteArrayResource reports no filename, and a multipart part without one is not sent as a
     * file. The anonymous subclass supplies the name, which is also the name B saves the file
     * under.
     */
    private static Object sendFile(String fileName, byte[] bytes) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("targetClientId", "B");
        form.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        return http.postForObject(A_URL + "/send/file", form, String.class);
    }

    /**
     * A-to-B text request handed to the SDK directly, bypassing A's endpoints. route_B is the
     * route key that checkedErrorsAreAnsweredAsTheCodeDoes restores for B.
     */
    private static SendMessageRequest message(String text) {
        return new SendMessageRequest("A", "B", new MessageContent(MsgContentType.SIMPLE_TYPE, text, 0), "route_B", 2, 1, false, true, "/recv/msg");
    }

    /**
     * Rows are ordered by id and turned into one string. Two databases compare equal only when
     * they hold the same rows with the same column names and printed values.
     */
    private static String items(JdbcTemplate jdbc) {
        return jdbc.queryForList("SELECT * FROM shop.item ORDER BY id").toString();
    }

    /**
     * Checks that both Canal listeners run after startup and that A has scheduled
     * TableSchemaService.refreshAllSchemas, found by the task's text form.
     */
    @Test
    void bothInstancesStartListeningToCanal(CapturedOutput output) {
        assertTrue(a.getBean(CanalListenService.class).isRunning());
        assertTrue(b.getBean(CanalListenService.class).isRunning());
        assertTrue(a.getBean(ScheduledTaskHolder.class).getScheduledTasks().stream()
                .anyMatch(task -> task.toString().contains("TableSchemaService.refreshAllSchemas")));
    }

    /**
     * Counting rows first lets the test pass whatever statistic rows earlier tests left. The
     * newest row is then read, which assumes no other statistic row was written meanwhile.
     * from_zone 0 and to_zone 1 are the codes of DataConstant.ZONE INNER and SHARED. data_used is
     * stored as text, hence the parse.
     */
    @Test
    void textMessageIsLoggedByBAndCountedInItsStatistics(CapturedOutput output) throws Exception {
        int before = target.queryForObject("SELECT COUNT(*) FROM pelvario.statistic WHERE transport_type = 'BY_MESSAGE'", Integer.class);
        assertTrue(sendMsg("hello B").contains("taskId"));
        await(() -> output.getOut().contains("收到的字符串为：hello B"));
        await(() -> target.queryForObject("SELECT COUNT(*) FROM pelvario.statistic WHERE transport_type = 'BY_MESSAGE'", Integer.class) > before);
        Map<String, Object> row = target.queryForMap("SELECT * FROM pelvario.statistic ORDER BY id DESC LIMIT 1");
        assertEquals(0, row.get("from_zone"));
        assertEquals(1, row.get("to_zone"));
        assertTrue(Long.parseLong((String) row.get("data_used")) > 0);
        assertNotNull(row.get("speed"));
        assertNotNull(row.get("send_time"));
        assertNotNull(row.get("recv_time"));
    }

    /**
     * Runs once per download mode, changing B's receiver setting live. Each round uses its own
     * file name and content, so a file from the first round can't satisfy the second. The mode
     * ends as STREAM_MODE, which the unknown-file check in checkedErrorsAreAnsweredAsTheCodeDoes
     * expects.
     */
    @Test
    void fileIsSavedByBInStreamAndUrlModeAndCounted() throws Exception {
        CrossNetProperties.Receiver receiver = b.getBean(CrossNetProperties.class).getReceiver();
        for (RequestConstants.DownloadType mode : Arrays.asList(RequestConstants.DownloadType.STREAM_MODE, RequestConstants.DownloadType.URL_MODE)) {
            receiver.setDownloadMethod(mode);
            int before = target.queryForObject("SELECT COUNT(*) FROM pelvario.statistic WHERE transport_type = 'BY_FILE'", Integer.class);
            // Arrays.copyOf pads the short text with zero bytes up to exactly 2,000,000 bytes.
            byte[] bytes = Arrays.copyOf(("sent in " + mode).getBytes(), 2_000_000); // over Spring's 1 MB default
            assertTrue(sendFile(mode + ".txt", bytes).toString().contains("fileId"));
            await(() -> received(mode + ".txt", bytes));
            await(() -> target.queryForObject("SELECT COUNT(*) FROM pelvario.statistic WHERE transport_type = 'BY_FILE'", Integer.class) > before);
        }
        receiver.setDownloadMethod(RequestConstants.DownloadType.STREAM_MODE);
    }

    /**
     * The awaited text names A as the echo's sender, so it matches the reply B sends back, not the
     * original request.
     */
    @Test
    void echoMessageIsAnsweredByB(CapturedOutput output) throws Exception {
        assertTrue(http.getForObject(A_URL + "/echo/msg?targetClientId=B", String.class).contains("taskId"));
        await(() -> output.getOut().contains("收到的字符串为：收到来自A的echo消息"));
    }

    /**
     * A's echo-file request sends /data/testCase/test.png, so the file is created with placeholder
     * bytes when missing. The expected bytes are read back from it, so the check holds whether it
     * was just written or already there.
     */
    @Test
    void echoFileIsSavedByBAndAnswered(CapturedOutput output) throws Exception {
        Path png = Paths.get("/data/testCase/test.png");
        if (!Files.exists(png)) {
            Files.createDirectories(png.getParent());
            Files.write(png, "test image".getBytes());
        }
        byte[] bytes = Files.readAllBytes(png);
        assertTrue(http.getForObject(A_URL + "/echo/file?targetClientId=B", String.class).contains("fileId"));
        await(() -> received("test.png", bytes));
        // The log line has to name the full path under B_FILES.
        await(() -> output.getOut().contains("收到来自A的文件，保存位置:" + B_FILES.resolve("test.png")));
    }

    /**
     * An unconfigured target C yields a null answer and a log line, not an error status.
     */
    @Test
    void checkedErrorsAreAnsweredAsTheCodeDoes(CapturedOutput output) throws Exception {
        assertNull(http.postForObject(A_URL + "/send/msg?targetClientId=C&text=x", null, String.class));
        assertTrue(output.getOut().contains("目前配置中没有给出跨网的目标端：C"));

        // Blanking B's route key on A makes the send fail with a 500, and the validation message
        // appears in the captured output. output.toString() checks stdout and stderr together. The
        // key is restored in finally so later sends to B still work.
        CrossNetProperties.RemoteRecvUri toB = a.getBean(CrossNetProperties.class).getTargetClients().get("B");
        toB.setMsgRouteKey("");
        try {
            assertThrows(HttpServerErrorException.InternalServerError.class, () -> sendMsg("no route key"));
            assertTrue(output.toString().contains("路由key不能为空"));
        } finally {
            toB.setMsgRouteKey("route_B");
        }

        // B answers with a 500 when required fields are missing: a message body without the
        // expected fields, or a file notice without fileId.
        assertThrows(HttpServerErrorException.InternalServerError.class,
                () -> http.postForObject("http://127.0.0.1:8082/dd/recv/msg", Collections.singletonMap("text", "x"), String.class));
        Map<String, Object> noFileId = new java.util.HashMap<>();
        noFileId.put("fileSize", 1);
        noFileId.put("burnFile", 0);
        assertThrows(HttpServerErrorException.InternalServerError.class,
                () -> http.postForObject("http://127.0.0.1:8082/dd/recv/file", noFileId, String.class));

        // A complete notice for a file the gateway doesn't hold. B accepts it, then its stream
        // download fails and is logged, and no file is saved. The STREAM log line expects B's
        // download method to be STREAM_MODE.
        Map<String, Object> unknownFile = new java.util.HashMap<>(noFileId);
        unknownFile.put("fileId", "no-such-file");
        unknownFile.put("fileName", "refused.txt");
        unknownFile.put("sendClientId", "A");
        unknownFile.put("recvClientId", "B");
        // bizContent travels as a JSON string whose sendTime is the current time in milliseconds.
        unknownFile.put("bizContent", "{\"sendTime\":" + System.currentTimeMillis() + "}");
        http.postForObject("http://127.0.0.1:8082/dd/recv/file", unknownFile, String.class);
        await(() -> output.getOut().contains("【STREAM】接口调用文件流获取失败"));
        assertFalse(Files.exists(B_FILES.resolve("refused.txt")));
    }

    /**
     * Each change is awaited before the next, so every intermediate state of shop.item must match
     * on B. This includes moving the primary key from 1 to 3. items compares the whole table, so
     * rows from other tests must have arrived too.
     */
    @Test
    void rowChangesOnAAreAppliedOnB() throws Exception {
        source.update("INSERT INTO shop.item VALUES (1, 'pen', 2.00, NULL, '2026-12-01 10:00:00'), (2, 'book', 12.50, 'hard', '2026-12-02 11:00:00')");
        await(() -> items(source).equals(items(target)));
        source.update("UPDATE shop.item SET price = 3.10, note = 'blue' WHERE id = 1");
        await(() -> items(source).equals(items(target)));
        source.update("DELETE FROM shop.item WHERE id = 2");
        await(() -> items(source).equals(items(target)));
        source.update("UPDATE shop.item SET id = 3 WHERE id = 1");
        await(() -> items(source).equals(items(target)));

        // shop.nokey has no primary key and is created on both sides. It gets two equal rows
        // (1,'x') and one row (2,NULL). The NULL is then set to 'y' and one duplicate is deleted.
        // B must end with exactly (1,'x') and (2,'y'), so only one of two equal rows may be
        // removed there.
        String noKey = "SELECT * FROM shop.nokey ORDER BY a, b";
        for (JdbcTemplate jdbc : Arrays.asList(source, target)) {
            jdbc.update("CREATE TABLE shop.nokey (a INT, b VARCHAR(8))");
        }
        source.update("INSERT INTO shop.nokey VALUES (1, 'x'), (1, 'x'), (2, NULL)");
        source.update("UPDATE shop.nokey SET b = 'y' WHERE a = 2");
        source.update("DELETE FROM shop.nokey WHERE a = 1 LIMIT 1");
        await(() -> source.queryForList(noKey).equals(target.queryForList(noKey)));
    }

    /**
     * An empty client secret makes A's sending fail, which is logged. Once the secret is back, row
     * 30 still has to reach B, so the failed rows must be sent again. secretA must be A's
     * configured secret for later tests to keep working.
     */
    @Test
    void rowsAreSentAgainAfterAFailedSendAndSkipATargetWithoutMsgUri(CapturedOutput output) throws Exception {
        CrossNetProperties crossNet = a.getBean(CrossNetProperties.class);
        crossNet.setClientSecret("");
        try {
            source.update("INSERT INTO shop.item VALUES (30, 'sent again', 1.00, NULL, NULL)");
            await(() -> output.getOut().contains("处理Canal消息失败"));
        } finally {
            crossNet.setClientSecret("secretA");
        }
        await(() -> target.queryForObject("SELECT COUNT(*) FROM shop.item WHERE id = 30", Integer.class) == 1);

        // A second target without a message URI is added. Row 31 must still reach B, so such a
        // target is passed over without stopping the sends to the rest. It is removed in finally.
        CrossNetProperties.RemoteRecvUri noMsgUri = new CrossNetProperties.RemoteRecvUri();
        noMsgUri.setMsgUri(null);
        crossNet.getTargetClients().put("A", noMsgUri); // iterated before B
        try {
            source.update("INSERT INTO shop.item VALUES (31, 'one target without uri', 1.00, NULL, NULL)");
            await(() -> target.queryForObject("SELECT COUNT(*) FROM shop.item WHERE id = 31", Integer.class) == 1);
        } finally {
            crossNet.getTargetClients().remove("A");
        }
    }

    /**
     * Adds one setting for database shop that lists only INSERT on item, so the audit insert must
     * not reach B. The audit row is written first, so once item 10 has arrived the audit row would
     * have too; the extra second is a margin. clear() empties the whole list, which assumes A had
     * no settings before.
     */
    @Test
    void monitorSettingsLeaveOtherTablesOut() throws Exception {
        SyncToolProperties.MonitorSetting setting = new SyncToolProperties.MonitorSetting();
        setting.setDatabase("shop");
        setting.getTableEvents().put("item", EnumSet.of(CanalEntry.EventType.INSERT));
        List<SyncToolProperties.MonitorSetting> settings = a.getBean(SyncToolProperties.class).getMonitorSettings();
        settings.add(setting);
        try {
            source.update("INSERT INTO shop.audit VALUES (1, 'left out')");
            source.update("INSERT INTO shop.item VALUES (10, 'kept', 1.00, NULL, NULL)");
            await(() -> target.queryForObject("SELECT COUNT(*) FROM shop.item WHERE id = 10", Integer.class) == 1);
            Thread.sleep(1000);
            assertEquals(0, target.queryForObject("SELECT COUNT(*) FROM shop.audit", Integer.class));
        } finally {
            settings.clear();
        }
    }

    /**
     * The first sleep gives the listener time to stop after pause(). The row written while paused
     * must be absent on B 1.5 s later and arrive after resume(), so pausing must not lose the
     * change.
     */
    @Test
    void changesMadeWhilePausedArriveAfterResume() throws Exception {
        CanalListenService listener = a.getBean(CanalListenService.class);
        listener.pause();
        Thread.sleep(1500);
        source.update("INSERT INTO shop.item VALUES (20, 'while paused', 1.00, NULL, NULL)");
        Thread.sleep(1500);
        assertEquals(0, target.queryForObject("SELECT COUNT(*) FROM shop.item WHERE id = 20", Integer.class));
        listener.resume();
        await(() -> target.queryForObject("SELECT COUNT(*) FROM shop.item WHERE id = 20", Integer.class) == 1);
    }

    /**
     * batchSendMsg returns one answer per request, here 2, and both texts must be logged.
     */
    @Test
    void batchSendDeliversEachMessage(CapturedOutput output) throws Exception {
        List<SendMessageResponse> answers = a.getBean(SendMsgService.class).batchSendMsg(Arrays.asList(message("batch one"), message("batch two")));
        assertEquals(2, answers.size());
        await(() -> output.getOut().contains("收到的字符串为：batch one") && output.getOut().contains("收到的字符串为：batch two"));
    }

    /**
     * Covers two SDK paths. The first is a direct send carrying BizContent. The second is a parted
     * send: the pre-send, keyed by the file's MD5, returns a ticket that the enqueue request then
     * refers to. The download type is set by SLICE_MODE's code, which is the value that passes
     * validation.
     */
    @Test
    void directAndPartedFileSendsAreSavedByB() throws Exception {
        SendFileService files = a.getBean(SendFileService.class);
        BizContent bizContent = new BizContent();
        bizContent.setSendTime(System.currentTimeMillis());
        bizContent.setContent("sdk");
        bizContent.setFrom(0);

        byte[] direct = "sent directly".getBytes();
        DirectSendFileRequest directRequest = new DirectSendFileRequest();
        directRequest.setFile(new MockMultipartFile("file", "direct.txt", "text/plain", direct));
        directRequest.setFileName("direct.txt");
        directRequest.setSendClientId("A");
        directRequest.setRecvClientId("B");
        directRequest.setExchangeType(2);
        directRequest.setSecretLevel(1);
        directRequest.generateContent(bizContent);
        assertNotNull(files.syncSendFile(directRequest).getFileId());
        await(() -> received("direct.txt", direct));

        // At a 5 MiB part size of 5,242,880 bytes this makes two parts: 5,242,880 bytes and
        // 757,120 bytes.
        byte[] parted = Arrays.copyOf("sent in parts".getBytes(), 6_000_000); // two parts of the gateway's 5 MiB
        MockMultipartFile file = new MockMultipartFile("file", "parted.txt", "text/plain", parted);
        String ticket = files.perSendFileForAsync(DigestUtils.md5DigestAsHex(parted), file, true).getFileTicketId();
        FileUploadByEnQueueRequest request = new FileUploadByEnQueueRequest(ticket, "A", "B", 2, 1, true);
        request.setDownloadType(RequestConstants.DownloadType.SLICE_MODE.getCode());
        request.generateContent(bizContent);
        assertNotNull(files.asyncSendFile(request).getFileId());
        await(() -> received("parted.txt", parted));
    }

    /**
     * A sign code issued for interface echo and client A lets proxyGet and proxyPost reach
     * echo-from-b and send-from-b, while an unknown sign code gives null. A message's status is
     * read right after sending and must already show send and receive success with A and B as its
     * ends. An unknown task id gives null.
     */
    @Test
    void signCodeProxiesGetAndPostAndTaskStatusIsKept() {
        CrossNetApiService api = a.getBean(CrossNetApiService.class);
        String signCode = api.getApiSnCode(new CreateApiCodeRequest("echo", Collections.singletonList("A")));
        assertNotNull(signCode);
        assertTrue(String.valueOf(api.proxyGet(signCode, "echo-from-b", null)).contains("taskId"));
        assertTrue(String.valueOf(api.proxyPost(signCode, "send-from-b", null)).contains("taskId"));
        assertNull(api.proxyGet("never-issued", "echo-from-b", null));

        SendMessageResponse sent = a.getBean(SendMsgService.class).singleSendMsg(message("status"));
        QueryStatusResponse status = api.queryTaskStatus(sent.getTaskId());
        assertEquals(RequestConstants.SendStatus.SUCCESS.getCode(), status.getSendStatus());
        assertEquals(RequestConstants.RecvStatus.RECV_SUCCESS.getCode(), status.getRecvStatus());
        assertEquals("A", status.getStartSystemName());
        assertEquals("B", status.getEndSystemName());
        assertNull(api.queryTaskStatus("no-such-task"));
    }
}
