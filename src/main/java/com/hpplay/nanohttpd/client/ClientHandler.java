/*
 * Serves one accepted socket: it builds a WorkerRequest from the server's worker factory and wraps
 * it in an HttpSession with the socket's streams and client address. It then runs the session
 * again and again until the socket is closed. When an exception ends the loop, it is logged unless
 * it is the shutdown SocketException or a read timeout. Either way, the finally block closes both
 * streams and the socket and then tells the server's asyncRunner that this handler is done.
 */
package com.hpplay.nanohttpd.client;

import com.hpplay.nanohttpd.NanoLogger;
import com.hpplay.nanohttpd.http.client.worker.WorkerRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ClientHandler implements Runnable
{

    private final InputStream inputStream;

    private final Socket socket;

    private final String name = "ClientHandler";

    private final NanoServer server;

    public ClientHandler(NanoServer server, InputStream inputStream, Socket socket)
    {
        this.server = server;
        this.inputStream = inputStream;
        this.socket = socket;
    }

    /**
     * Closing the socket from another thread makes the loop in run stop at its isClosed check or
     * makes a blocked read fail.
     */
    public void close()
    {
        NanoServer.safeClose(this.inputStream);
        NanoServer.safeClose(this.socket);
    }

    @Override
    public void run()
    {
        OutputStream outputStream = null;
        try
        {
            outputStream = this.socket.getOutputStream();
            // The factory's result is cast here, so any other type throws ClassCastException,
            // which the catch below logs.
            WorkerRequest worker = (WorkerRequest) this.server.getWorkerFactory().create();
            HttpSession session = new HttpSession(this.server, worker, this.inputStream, outputStream, this.socket.getInetAddress());
            // Each execute call handles one exchange on the same session, so the connection is
            // reused until the socket closes.
            while (!this.socket.isClosed())
            {
                session.execute();
            }
        }
        catch (Exception e)
        {
            // A SocketException whose message is exactly "NanoHttpd Shutdown", or any
            // SocketTimeoutException, is not logged; every other exception is logged as a warning.
            if (!((e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) || (e instanceof SocketTimeoutException)))
            {
                // 服务关闭或读取超时时不记录日志
                NanoLogger.warn2(name, "Communication with the client broken, or an bug in the handler code", e);
            }
        }
        finally
        {
            NanoServer.safeClose(outputStream);
            NanoServer.safeClose(this.inputStream);
            NanoServer.safeClose(this.socket);
            // The server is told only after the resources are closed, so it is never told about a
            // handler whose socket is still open.
            this.server.asyncRunner.closed(this);
        }
    }

}
