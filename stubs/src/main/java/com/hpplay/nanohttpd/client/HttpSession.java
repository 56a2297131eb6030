/*
 * Stand-in for the Lebo SDK's embedded HTTP server (com.hpplay.nanohttpd, not served by any
 * registry): reads one HTTP/1.1 request per execute() from a connection, lets the worker answer
 * it and writes the answer back (keep-alive). The end of the stream ends the session with the
 * "NanoHttpd Shutdown" SocketException that ClientHandler treats as a normal close.
 */
package com.hpplay.nanohttpd.client;

import com.hpplay.nanohttpd.http.client.worker.WorkerRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HttpSession {
    private final NanoServer mServer;
    private final WorkerRequest mWorker;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private final InetAddress mRemoteAddress;

    public HttpSession(NanoServer server, WorkerRequest worker, InputStream inputStream,
                       OutputStream outputStream, InetAddress remoteAddress) {
        mServer = server;
        mWorker = worker;
        mInputStream = inputStream;
        mOutputStream = outputStream;
        mRemoteAddress = remoteAddress;
    }

    public InetAddress getRemoteAddress() {
        return mRemoteAddress;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = mInputStream.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public void execute() throws IOException {
        String requestLine = readLine();
        if (requestLine == null) {
            throw new SocketException("NanoHttpd Shutdown");
        }
        if (requestLine.isEmpty()) {
            return;
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String uri = parts.length > 1 ? parts[1] : "/";
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        int length = 0;
        try {
            length = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0");
        } catch (NumberFormatException ignored) {
        }
        byte[] body = new byte[Math.max(0, length)];
        int read = 0;
        while (read < body.length) {
            int n = mInputStream.read(body, read, body.length - read);
            if (n < 0) {
                throw new SocketException("NanoHttpd Shutdown");
            }
            read += n;
        }
        WorkerRequest.Response response = mWorker == null ? null : mWorker.serve(method, uri, headers, body);
        if (response == null) {
            response = new WorkerRequest.Response(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
        // Always writes Connection: keep-alive and a reason phrase of only OK (below 400) or
        // Error; NanoHTTPD writes each status's own phrase, such as 404 Not Found.
        String head = "HTTP/1.1 " + response.status + " " + (response.status < 400 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.mimeType + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + "Connection: keep-alive\r\n\r\n";
        mOutputStream.write(head.getBytes(StandardCharsets.ISO_8859_1));
        mOutputStream.write(response.body);
        mOutputStream.flush();
    }
}
