/*
 * The gateway stand-in's endpoints: the paths, parameters and answers that the SDK's Feign clients
 * use. Every answer but a file's bytes is R JSON: success, msg, data.
 */
package stubs.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps every task, upload ticket, held file, pending part key, one-time download link and sign
 * code in memory maps, so all of them are lost when the process stops. Every endpoint except
 * /upload and /download/{token} first resolves the caller by checking Basic credentials against
 * the configured clients. Any Refused thrown along the way becomes a failed R answer with HTTP
 * 200. A message is posted to the receiver's base address plus its callBackUrl. A file gets
 * presigned part forms and one /upload call per part, then fileUploadByEnQueue joins the parts and
 * notifies the receiver, while directSendFile does both steps in one call. A download needs the
 * caller to be the receiver, and burning removes the file after it is served.
 */
@RestController
public class GatewayController {
    private static final Logger log = LoggerFactory.getLogger(GatewayController.class);
    // RequestConstants.SendStatus and RecvStatus codes
    private static final int STARTED = 2, SUCCESS = 5, FAILED = 6, RECEIVING = 1, RECV_SUCCESS = 2, RECV_FAIL = 3;
    private static final String AUTH = "Authorization";

    private final GatewayApplication.Settings settings;
    private final RestTemplate rest = new RestTemplate();
    private final ObjectMapper json = new ObjectMapper();

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Upload> tickets = new ConcurrentHashMap<>();
    private final Map<String, Upload> files = new ConcurrentHashMap<>();
    private final Map<String, Object[]> uploadKeys = new ConcurrentHashMap<>(); // key -> {upload, part}
    private final Map<String, String> links = new ConcurrentHashMap<>(); // token -> fileId
    private final Map<String, List<String>> signCodes = new ConcurrentHashMap<>(); // code -> issuer and clients

    static class Task {
        final String id = UUID.randomUUID().toString();
        String sendClientId, recvClientId;
        int sendStatus = STARTED, recvStatus = RECEIVING;
    }

    /** an upload ticket; once sent, also a held file */
    static class Upload {
        final String ticketId = UUID.randomUUID().toString();
        String owner, md5, fileName, contentType, fileId, sendClientId, recvClientId, taskId;
        long fileSize;
        int partCount, burnFile;
        final Map<Integer, Path> parts = new ConcurrentHashMap<>();
        Path path;
    }

    static class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg);
        }
    }

    public GatewayController(GatewayApplication.Settings settings) {
        this.settings = settings;
    }

    // ---------- messages ----------

    @PostMapping("/proxy_message/send/message")
    public Map<String, Object> sendMessage(@RequestHeader(value = AUTH, required = false) String auth, @RequestBody Map<String, Object> request) {
        return ok(deliver(caller(auth), request));
    }

    @PostMapping("/proxy_message/send/batchMessage")
    public Map<String, Object> sendBatchMessage(@RequestHeader(value = AUTH, required = false) String auth, @RequestBody List<Map<String, Object>> requests) {
        String caller = caller(auth);
        List<Object> answers = new ArrayList<>();
        requests.forEach(request -> answers.add(deliver(caller, request)));
        return ok(answers);
    }

    private Map<String, Object> deliver(String caller, Map<String, Object> request) {
        checkSender(caller, request.get("sendClientId"));
        String recvClientId = String.valueOf(request.get("recvClientId"));
        String address = receiver(recvClientId).receiveBase + request.get("callBackUrl");
        Task task = newTask(caller, recvClientId);
        try {
            rest.postForEntity(address, Collections.singletonMap("message", request.get("content")), Void.class);
            task.sendStatus = SUCCESS;
            task.recvStatus = RECV_SUCCESS;
        } catch (RestClientException e) {
            log.warn("message {} to {} not delivered: {}", task.id, address, e.getMessage());
            task.sendStatus = FAILED;
            task.recvStatus = RECV_FAIL;
        }
        return Collections.singletonMap("taskId", task.id);
    }

    @PostMapping("/proxy_message/base/queryStatus")
    public Map<String, Object> queryStatus(@RequestHeader(value = AUTH, required = false) String auth, @RequestBody Map<String, Object> request) {
        String caller = caller(auth);
        Task task = tasks.get(String.valueOf(request.get("taskId")));
        if (task == null || !(caller.equals(task.sendClientId) || caller.equals(task.recvClientId))) {
            throw new Refused("unknown task");
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("sendStatus", task.sendStatus);
        status.put("recvStatus", task.recvStatus);
        status.put("startSystemName", task.sendClientId);
        status.put("endSystemName", task.recvClientId);
        return ok(status);
    }

    // ---------- file upload ----------

    @GetMapping("/dcpProxy/proxyFile/getPreSignedFormData")
    public Map<String, Object> getPreSignedFormData(@RequestHeader(value = AUTH, required = false) String auth, @RequestParam String md5,
                                                    @RequestParam String fileName, @RequestParam String contentType) {
        String caller = caller(auth);
        if (holds(md5)) {
            return ok(Collections.singletonMap("hasFile", "yes"));
        }
        Upload upload = newUpload(caller, md5, fileName, contentType, -1, 1);
        Map<String, Object> form = form(upload, 1);
        form.put("hasFile", "no");
        form.put("fileTicketId", upload.ticketId);
        form.put("url", settings.address + "/upload");
        return ok(form);
    }

    @GetMapping("/dcpProxy/proxyFile/getPreSignedFormDataByParts")
    public Map<String, Object> getPreSignedFormDataByParts(@RequestHeader(value = AUTH, required = false) String auth, @RequestParam String md5,
                                                           @RequestParam String fileName, @RequestParam String contentType,
                                                           @RequestParam long fileSize) {
        String caller = caller(auth);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (holds(md5)) {
            answer.put("hasFile", "yes");
            return ok(answer);
        }
        int partCount = (int) Math.max(1, (fileSize + settings.partSize - 1) / settings.partSize);
        Upload upload = newUpload(caller, md5, fileName, contentType, fileSize, partCount);
        List<Map<String, Object>> forms = new ArrayList<>();
        for (int part = 1; part <= partCount; part++) {
            Map<String, Object> form = form(upload, part);
            form.put("pnum", String.valueOf(part));
            forms.add(form);
        }
        answer.put("hasFile", "no");
        answer.put("partCount", partCount);
        answer.put("isPart", partCount > 1);
        answer.put("fileTicketId", upload.ticketId);
        answer.put("url", settings.address + "/upload");
        answer.put("data", forms);
        return ok(answer);
    }

    /** The presigned upload address: checks the form's signature, stores the part, answers 204. */
    @PostMapping("/upload")
    public ResponseEntity<Object> upload(@RequestParam("x-amz-signature") String signature, @RequestParam String policy,
                                         @RequestParam String key, @RequestPart("file") MultipartFile file) throws IOException {
        Object[] target = uploadKeys.get(key);
        String signedKey = json.readTree(Base64.getDecoder().decode(policy)).path("key").asText();
        // Only the signature and the key named in the policy are checked, and the policy's date
        // and contentType are ignored, unlike Amazon S3, which enforces a POST policy's expiration
        // and conditions.
        if (target == null || !sign(policy).equals(signature) || !key.equals(signedKey)) {
            return ResponseEntity.status(403).build();
        }
        Upload upload = (Upload) target[0];
        int part = (Integer) target[1];
        Path path = store(upload.ticketId + "." + part, file.getBytes());
        upload.parts.put(part, path);
        uploadKeys.remove(key);
        return ResponseEntity.noContent().build();
    }

    // ---------- file send ----------

    @PostMapping("/dcpProxy/proxyFile/fileUploadByEnQueue")
    public Map<String, Object> fileUploadByEnQueue(@RequestHeader(value = AUTH, required = false) String auth,
                                                   @RequestBody Map<String, Object> request) throws IOException {
        String caller = caller(auth);
        checkSender(caller, request.get("sendClientId"));
        Upload upload = tickets.get(String.valueOf(request.get("fileTicketId")));
        if (upload == null || !caller.equals(upload.owner) || upload.parts.size() != upload.partCount || upload.fileId != null) {
            throw new Refused("file ticket unknown, not uploaded or already sent");
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int part = 1; part <= upload.partCount; part++) {
            whole.write(Files.readAllBytes(upload.parts.get(part)));
        }
        upload.fileSize = whole.size();
        upload.path = store(upload.ticketId, whole.toByteArray());
        Object burnFile = request.get("burnFile");
        Object content = request.get("content");
        return ok(send(upload, String.valueOf(request.get("recvClientId")), burnFile == null ? 0 : Integer.parseInt(burnFile.toString()),
                json.writeValueAsString(content == null ? Collections.emptyMap() : content)));
    }

    @PostMapping("/dcpProxy/proxyFile/directSendFile")
    public Map<String, Object> directSendFile(@RequestHeader(value = AUTH, required = false) String auth, @RequestParam Map<String, String> form,
                                              @RequestPart("file") MultipartFile file) throws IOException {
        String caller = caller(auth);
        checkSender(caller, form.get("sendClientId"));
        byte[] bytes = file.getBytes();
        String fileName = form.getOrDefault("fileName", file.getOriginalFilename());
        Upload upload = newUpload(caller, DigestUtils.md5DigestAsHex(bytes), fileName, file.getContentType(), bytes.length, 1);
        upload.path = store(upload.ticketId, bytes);
        int burnFile = "false".equals(form.get("burnFile")) ? 0 : 2;
        return ok(send(upload, form.get("recvClientId"), burnFile, form.getOrDefault("content", "{}")));
    }

    /** Holds the file and notifies the receiver at its base address plus /recv/file. */
    private Map<String, Object> send(Upload upload, String recvClientId, int burnFile, String bizContent) {
        String address = receiver(recvClientId).receiveBase + "/recv/file";
        Task task = newTask(upload.owner, recvClientId);
        upload.fileId = UUID.randomUUID().toString();
        upload.sendClientId = upload.owner;
        upload.recvClientId = recvClientId;
        upload.burnFile = burnFile;
        upload.taskId = task.id;
        files.put(upload.fileId, upload);

        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("fileId", upload.fileId);
        notice.put("sendClientId", upload.sendClientId);
        notice.put("recvClientId", recvClientId);
        notice.put("fileName", upload.fileName);
        notice.put("fileSize", upload.fileSize);
        notice.put("burnFile", burnFile);
        notice.put("bizContent", bizContent);
        try {
            rest.postForEntity(address, notice, Void.class);
            task.sendStatus = SUCCESS;
        } catch (RestClientException e) {
            log.warn("file notice {} to {} not delivered: {}", upload.fileId, address, e.getMessage());
            task.sendStatus = FAILED;
            task.recvStatus = RECV_FAIL;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("fileId", upload.fileId);
        answer.put("taskId", task.id);
        return answer;
    }

    // ---------- file download ----------

    @GetMapping("/dcpProxy/proxyFile/downloadFileByStream")
    public ResponseEntity<Object> downloadFileByStream(@RequestHeader(value = AUTH, required = false) String auth, @RequestParam String fileId,
                                                       @RequestParam String targetBusinessCode, @RequestParam String sourceBusinessCode,
                                                       @RequestParam(defaultValue = "2") Integer downloadType, @RequestParam Integer burnAfterRead) throws IOException {
        try {
            Upload upload = heldFor(caller(auth), fileId, targetBusinessCode, sourceBusinessCode);
            return fileAnswer(upload, burnAfterRead != 0);
        } catch (Refused e) {
            // as a server that names the charset of its JSON answers
            return ResponseEntity.ok().contentType(new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8)).body(fail(e.getMessage()));
        }
    }

    @GetMapping("/dcpProxy/proxyFile/directDownloadFileUrl")
    public Map<String, Object> directDownloadFileUrl(@RequestHeader(value = AUTH, required = false) String auth, @RequestParam String fileId,
                                                     @RequestParam String targetBusinessCode, @RequestParam String sourceBusinessCode) {
        heldFor(caller(auth), fileId, targetBusinessCode, sourceBusinessCode);
        String token = UUID.randomUUID().toString();
        links.put(token, fileId);
        return ok(Collections.singletonMap("link", settings.address + "/download/" + token));
    }

    /** The address of a link given by directDownloadFileUrl; each link serves once. */
    @GetMapping("/download/{token}")
    public ResponseEntity<Object> download(@PathVariable String token) throws IOException {
        Upload upload = files.get(String.valueOf(links.remove(token)));
        return upload == null ? ResponseEntity.notFound().build() : fileAnswer(upload, upload.burnFile != 0);
    }

    private Upload heldFor(String caller, String fileId, String target, String source) {
        Upload upload = files.get(fileId);
        if (upload == null) {
            throw new Refused("no file " + fileId);
        }
        if (!caller.equals(upload.recvClientId) || !caller.equals(target) || !source.equals(upload.sendClientId)) {
            throw new Refused("file " + fileId + " is not sent from " + source + " to " + target);
        }
        return upload;
    }

    private ResponseEntity<Object> fileAnswer(Upload upload, boolean burn) throws IOException {
        byte[] bytes = Files.readAllBytes(upload.path);
        tasks.get(upload.taskId).recvStatus = RECV_SUCCESS;
        if (burn) {
            files.remove(upload.fileId);
            tickets.remove(upload.ticketId);
            Files.deleteIfExists(upload.path);
        }
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(upload.contentType == null ? "application/octet-stream" : upload.contentType))
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(upload.fileName, StandardCharsets.UTF_8).build().toString())
                .body(bytes);
    }

    // ---------- proxied API calls ----------

    @PostMapping("/dcp_proxy/proxy/createApiSnCode")
    public Map<String, Object> createApiSnCode(@RequestHeader(value = AUTH, required = false) String auth, @RequestBody Map<String, Object> request) {
        List<String> allowed = new ArrayList<>();
        allowed.add(caller(auth));
        Object clients = request.get("clients");
        if (clients instanceof List) {
            ((List<?>) clients).forEach(client -> allowed.add(String.valueOf(client)));
        }
        String signCode = UUID.randomUUID().toString().replace("-", "");
        signCodes.put(signCode, allowed);
        log.info("sign code {} issued for api {} to {}", signCode, request.get("apiName"), allowed);
        return ok(Collections.singletonMap("signCode", signCode));
    }

    @GetMapping("/dcp_proxy/proxy/get/api/{interfaceCode}")
    public Map<String, Object> getApi(@RequestHeader(value = AUTH, required = false) String auth, @RequestHeader(value = "signCode", required = false) String signCode,
                                      @RequestHeader(value = "ticket", required = false) String ticket, @RequestHeader(value = "digest", required = false) String digest,
                                      @PathVariable String interfaceCode) throws IOException {
        return proxy(HttpMethod.GET, caller(auth), signCode, ticket, digest, interfaceCode);
    }

    @PostMapping("/dcp_proxy/proxy/post/api/{interfaceCode}")
    public Map<String, Object> postApi(@RequestHeader(value = AUTH, required = false) String auth, @RequestHeader(value = "signCode", required = false) String signCode,
                                       @RequestHeader(value = "ticket", required = false) String ticket, @RequestHeader(value = "digest", required = false) String digest,
                                       @PathVariable String interfaceCode) throws IOException {
        return proxy(HttpMethod.POST, caller(auth), signCode, ticket, digest, interfaceCode);
    }

    private Map<String, Object> proxy(HttpMethod method, String caller, String signCode, String ticket, String digest, String interfaceCode) throws IOException {
        List<String> allowed = signCode == null ? null : signCodes.get(signCode);
        if (allowed == null || !allowed.contains(caller)) {
            throw new Refused("sign code not issued to " + caller);
        }
        String[] millisAndDigits = ticket == null ? new String[0] : ticket.split(":");
        if (millisAndDigits.length != 2 || !millisAndDigits[0].matches("\\d+") || !millisAndDigits[1].matches("\\d{3}")) {
            throw new Refused("malformed ticket");
        }
        String raw = millisAndDigits[0] + ":" + settings.clients.get(caller).secret + ":" + millisAndDigits[1] + ":" + signCode;
        if (!DigestUtils.md5DigestAsHex(raw.getBytes(StandardCharsets.UTF_8)).equals(digest)) {
            throw new Refused("wrong digest");
        }
        String address = settings.interfaces.get(interfaceCode);
        if (address == null) {
            throw new Refused("unknown interface " + interfaceCode);
        }
        String body = rest.exchange(address, method, null, String.class).getBody();
        try {
            return ok(body == null ? null : json.readTree(body));
        } catch (IOException notJson) {
            return ok(body);
        }
    }

    // ---------- shared ----------

    @ExceptionHandler(Refused.class)
    public ResponseEntity<Map<String, Object>> refused(Refused e) {
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(fail(e.getMessage()));
    }

    /** the client whose Basic credentials these are */
    private String caller(String authorization) {
        try {
            String[] idAndSecret = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            GatewayApplication.Client client = settings.clients.get(idAndSecret[0]);
            if (authorization.startsWith("Basic ") && client != null && client.secret.equals(idAndSecret[1])) {
                return idAndSecret[0];
            }
        } catch (RuntimeException malformed) {
            // refused below
        }
        throw new Refused("unknown client credentials");
    }

    private void checkSender(String caller, Object sendClientId) {
        if (!caller.equals(sendClientId)) {
            throw new Refused("sendClientId " + sendClientId + " is not the caller " + caller);
        }
    }

    private GatewayApplication.Client receiver(String clientId) {
        GatewayApplication.Client client = settings.clients.get(clientId);
        if (client == null) {
            throw new Refused("unknown receiver " + clientId);
        }
        return client;
    }

    private Task newTask(String sendClientId, String recvClientId) {
        Task task = new Task();
        task.sendClientId = sendClientId;
        task.recvClientId = recvClientId;
        tasks.put(task.id, task);
        return task;
    }

    private Upload newUpload(String owner, String md5, String fileName, String contentType, long fileSize, int partCount) {
        Upload upload = new Upload();
        upload.owner = owner;
        upload.md5 = md5;
        upload.fileName = fileName;
        upload.contentType = contentType;
        upload.fileSize = fileSize;
        upload.partCount = partCount;
        tickets.put(upload.ticketId, upload);
        return upload;
    }

    /** whether an upload with this md5 is still held */
    private boolean holds(String md5) {
        return tickets.values().stream().anyMatch(upload -> md5.equals(upload.md5) && (upload.path != null || upload.parts.size() == upload.partCount));
    }

    /** a presigned form for one part: the policy names the key, the signature covers the policy */
    private Map<String, Object> form(Upload upload, int part) {
        String key = "uploads/" + upload.ticketId + "/" + part + "/" + upload.fileName;
        String date = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
        String policy;
        try {
            Map<String, Object> conditions = new LinkedHashMap<>();
            conditions.put("key", key);
            conditions.put("contentType", upload.contentType);
            conditions.put("date", date);
            policy = Base64.getEncoder().encodeToString(json.writeValueAsBytes(conditions));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        uploadKeys.put(key, new Object[]{upload, part});
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("key", key);
        form.put("policy", policy);
        form.put("contentType", upload.contentType);
        form.put("x-amz-algorithm", "AWS4-HMAC-SHA256");
        form.put("x-amz-credential", upload.owner + "/" + date.substring(0, 8) + "/gateway/s3/aws4_request");
        form.put("x-amz-date", date);
        form.put("x-amz-signature", sign(policy));
        return form;
    }

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The configured key signs the policy directly, unlike AWS Signature Version 4, which
            // derives its signing key from the date, region and service.
            mac.init(new SecretKeySpec(settings.signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Path store(String name, byte[] bytes) throws IOException {
        Path path = Paths.get(settings.storeDir, name);
        Files.createDirectories(path.getParent());
        return Files.write(path, bytes);
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", true);
        r.put("msg", "ok");
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", false);
        r.put("msg", msg);
        return r;
    }
}
