package com.t4f.aics.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4f.aics.AicsServerRule;
import com.t4f.aics.bean.UploadResultBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HttpPostMultipartTest {
    @Rule
    public final AicsServerRule aics = new AicsServerRule();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadGivesUrlsThatServeTheFile() throws Exception {
        byte[] content = new byte[200_000];
        new Random(3).nextBytes(content);
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), content);

        HttpPostMultipart multipart = new HttpPostMultipart(HttpApi.getUploadUrl());
        multipart.addFilePart("file", file.getPath());
        UploadResultBean result = multipart.finish();

        assertTrue(result.getMsg(), result.isSuccess());
        assertTrue(result.getFileUrl().endsWith("_clip.mp4"));
        for (String url : new String[]{result.getFileUrl(), result.getFileThumbnailUrl(),
                result.getFileUrlCn(), result.getFileThumbnailUrlCn()}) {
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(content, in.readAllBytes());
            }
        }
    }

    @Test
    public void refusedUploadGivesFailureWithItsMessage() throws Exception {
        HttpPostMultipart multipart = new HttpPostMultipart(HttpApi.getUploadUrl());
        multipart.addFilePart("file", folder.newFile("empty.png").getPath());
        UploadResultBean result = multipart.finish();

        assertFalse(result.isSuccess());
        assertEquals("the file empty.png is empty", result.getMsg());
    }
}
