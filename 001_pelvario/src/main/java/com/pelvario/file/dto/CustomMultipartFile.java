/*
 * Wraps an existing local file as a Spring MultipartFile, so code that expects an upload can take
 * a file from disk. Each accessor reads the file through Hutool helpers when it is called, so
 * name, size, content and MIME type show the file as it is then.
 */
package com.pelvario.file.dto;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/***
 * 将本地文件转为 Spring 的 MultipartFile
 ***/
public class CustomMultipartFile implements MultipartFile, Serializable {

    private static final Logger log = LoggerFactory.getLogger(CustomMultipartFile.class);

    private final Path localFilePath;
    private final File localFile;

    /**
     * Spring's Assert throws IllegalArgumentException if the path does not exist when the object
     * is built; a later deletion is not checked again.
     */
    public CustomMultipartFile(Path localFilePath) {
        this.localFile = localFilePath.toFile();
        Assert.isTrue(localFile.exists(), "未找到图片文件：" + localFilePath);
        this.localFilePath = localFilePath;
    }

    @Override
    public String getName() {
        // The form field name and the original filename are both the bare file name, e.g. "a.png"
        // for /tmp/x/a.png.
        return localFile.getName();
    }

    @Override
    public String getOriginalFilename() {
        return localFile.getName();
    }

    @Override
    public String getContentType() {
        return FileUtil.getMimeType(localFilePath);
    }

    @Override
    public boolean isEmpty() {
        return FileUtil.isEmpty(localFile);
    }

    @Override
    public long getSize() {
        return FileUtil.size(localFile);
    }

    @Override
    public byte[] getBytes() throws IOException {
        return FileUtil.readBytes(localFile);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return IoUtil.toStream(localFile);
    }

    @Override
    public void transferTo(File dest) throws IOException, IllegalStateException {
       // Files.newOutputStream with no options creates dest or truncates it. The whole source is
       // then read into memory and written in one call.
       try (OutputStream outputStream = Files.newOutputStream(dest.toPath())){
           outputStream.write(getBytes());
       }
    }
}
