package com.talvario.appserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the S3 results bucket, addressed path-style: list objects (GET /bucket?prefix=)
 * and get object (GET /bucket/key). The objects are the data folder's results/<user
 * secret>/<drive id>.json files, served gzipped as <drive id>.gz with the MD5 of the gzipped
 * bytes as ETag. Requests signed with an access key that DriveRoutes did not issue get 403.
 */
public class S3Routes {
    public static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/]+)/");

    public static void register(AppServerStandIn s, DriveRoutes drives) {
        s.openRoutes.put("/cmt-", call -> serve(s, drives, call));
    }

    public static AppServerStandIn.Reply xml(int code, String body) {
        return new AppServerStandIn.Reply(code, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    public static AppServerStandIn.Reply serve(AppServerStandIn s, DriveRoutes drives, AppServerStandIn.Call call) throws Exception {
        Matcher key = ACCESS_KEY.matcher(String.valueOf(call.headers.get("Authorization")));
        // Only the access key is checked; the signature is never verified, unlike S3, which
        // refuses a bad signature.
        if (!key.find() || !drives.isIssued(key.group(1))) {
            return xml(403, "<Error><Code>ExpiredToken</Code><Message>The provided token has expired.</Message></Error>");
        }
        String[] bucketAndKey = call.path.substring(1).split("/", 2);
        File results = new File(s.dataDir, "results");
        if (bucketAndKey.length == 1 || bucketAndKey[1].isEmpty()) {
            return list(bucketAndKey[0], results, call.query.getOrDefault("prefix", ""));
        }
        File file = new File(results, bucketAndKey[1].replaceAll("\\.gz$", ".json"));
        if (!bucketAndKey[1].endsWith(".gz") || !file.isFile()) {
            return xml(404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
        }
        byte[] object = gzip(file);
        AppServerStandIn.Reply reply = new AppServerStandIn.Reply(200, "application/octet-stream", object);
        reply.headers.put("ETag", "\"" + md5(object) + "\"");
        // A fixed date, unlike S3, which gives the time the object was stored.
        reply.headers.put("Last-Modified", "Tue, 01 Dec 2026 08:00:00 GMT");
        return reply;
    }

    /// every object under the prefix, in one page
    public static AppServerStandIn.Reply list(String bucket, File results, String prefix) throws Exception {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + bucket + "</Name><Prefix>"
                + prefix + "</Prefix><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        File dir = new File(results, prefix.replaceAll("/$", ""));
        // Every match comes in one page marked not truncated, and only a prefix ending in "/"
        // lists anything, unlike S3, which pages past MaxKeys and matches any key prefix.
        File[] files = prefix.endsWith("/") && dir.isDirectory() ? dir.listFiles() : new File[0];
        Arrays.sort(files);
        for (File file : files) {
            byte[] object = gzip(file);
            body.append("<Contents><Key>").append(prefix).append(file.getName().replaceAll("\\.json$", ".gz"))
                    .append("</Key><LastModified>2026-12-01T08:00:00.000Z</LastModified><ETag>&quot;").append(md5(object))
                    .append("&quot;</ETag><Size>").append(object.length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        return xml(200, body.append("</ListBucketResult>").toString());
    }

    public static byte[] gzip(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(Files.readAllBytes(file.toPath()));
        }
        return out.toByteArray();
    }

    public static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
