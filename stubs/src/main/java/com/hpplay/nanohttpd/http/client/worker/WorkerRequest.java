/*
 * Stand-in for the Lebo SDK's embedded HTTP server (com.hpplay.nanohttpd, not served by any
 * registry): answers one request read by HttpSession.
 */
package com.hpplay.nanohttpd.http.client.worker;

import java.util.Map;

public interface WorkerRequest {

    /** One answer: status code, content type and body. */
    class Response {
        public final int status;
        public final String mimeType;
        public final byte[] body;

        public Response(int status, String mimeType, byte[] body) {
            this.status = status;
            this.mimeType = mimeType;
            this.body = body == null ? new byte[0] : body;
        }
    }

    Response serve(String method, String uri, Map<String, String> headers, byte[] body);
}
