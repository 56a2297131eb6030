/*
 * Stand-in for the Lebo SDK's embedded HTTP server (com.hpplay.nanohttpd, not served by any
 * registry): accepts connections on a port and serves each with a ClientHandler on its own
 * thread; the worker factory makes the WorkerRequest that answers a connection's requests.
 */
package com.hpplay.nanohttpd.client;

import com.hpplay.nanohttpd.NanoLogger;
import com.hpplay.nanohttpd.http.client.worker.WorkerRequest;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NanoServer {

    public interface WorkerFactory {
        WorkerRequest create();
    }

    /** Runs each ClientHandler on its own thread and keeps the running ones. */
    public static class AsyncRunner {
        private final List<ClientHandler> mRunning = Collections.synchronizedList(new ArrayList<ClientHandler>());

        public void exec(ClientHandler handler) {
            mRunning.add(handler);
            Thread thread = new Thread(handler, "NanoHttpd Request Processor");
            thread.setDaemon(true);
            thread.start();
        }

        public void closed(ClientHandler handler) {
            mRunning.remove(handler);
        }

        public void closeAll() {
            for (ClientHandler handler : new ArrayList<>(mRunning)) {
                handler.close();
            }
        }
    }

    private final int mPort;
    private final WorkerFactory mWorkerFactory;
    public final AsyncRunner asyncRunner = new AsyncRunner();
    private ServerSocket mServerSocket;
    private Thread mListenThread;

    public NanoServer(int port, WorkerFactory workerFactory) {
        mPort = port;
        mWorkerFactory = workerFactory;
    }

    public WorkerFactory getWorkerFactory() {
        return mWorkerFactory;
    }

    public int getListeningPort() {
        return mServerSocket == null ? -1 : mServerSocket.getLocalPort();
    }

    public void start() throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress("127.0.0.1", mPort));
        mListenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServerSocket.isClosed()) {
                    try {
                        Socket socket = mServerSocket.accept();
                        asyncRunner.exec(new ClientHandler(NanoServer.this, socket.getInputStream(), socket));
                    } catch (IOException e) {
                        if (!mServerSocket.isClosed()) {
                            NanoLogger.warn("NanoServer", "accept failed", e);
                        }
                    }
                }
            }
        }, "NanoHttpd Main Listener");
        mListenThread.setDaemon(true);
        mListenThread.start();
    }

    public void stop() {
        safeClose(mServerSocket);
        asyncRunner.closeAll();
    }

    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            NanoLogger.error("NanoServer", "Could not close", e);
        }
    }
}
