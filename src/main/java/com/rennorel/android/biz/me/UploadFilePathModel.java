/*
 * Carries one upload target and turns its endpoint, bucket and key into an object address through
 * buildUrl.
 */
package com.rennorel.android.biz.me;

import java.io.Serializable;

/**
 * One upload target given by oss/getUploadConfig: the bucket, the endpoint and the object key
 * (ossFileId) the file is written to.
 */
public class UploadFilePathModel implements Serializable {
    public String bucket;
    public String endPoint;
    public String ossFileId;

    /**
     * The address of the uploaded object, as the OSS client addresses it: bucket.endpoint/key, or
     * endpoint/bucket/key when the endpoint is an IP address. An endpoint without scheme is https.
     */
    public String buildUrl() {
        String scheme = "https://";
        String host = endPoint == null ? "" : endPoint;
        int index = host.indexOf("://");
        if (index >= 0) {
            scheme = host.substring(0, index + 3);
            host = host.substring(index + 3);
        }
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        // The port is cut off only for the IP test; the returned address keeps it.
        String hostName = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        // Four dot-separated groups of one to three digits count as an IP host, so the bucket
        // moves into the path instead of prefixing the host.
        if (hostName.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return scheme + host + "/" + bucket + "/" + ossFileId;
        }
        return scheme + bucket + "." + host + "/" + ossFileId;
    }
}
