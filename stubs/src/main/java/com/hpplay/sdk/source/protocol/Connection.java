/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): one TCP link to a receiver. Its output
 * stream offers a gathering channel, so a frame's buffers go out in one write.
 */
package com.hpplay.sdk.source.protocol;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;

public class Connection {
    private final Socket mSocket;
    private ChannelOutputStream mOutputStream;

    public Connection(String ip, int port, int timeoutMs) throws IOException {
        mSocket = new Socket();
        mSocket.connect(new InetSocketAddress(ip, port), timeoutMs);
    }

    public synchronized ChannelOutputStream getOutputStream() throws IOException {
        if (mOutputStream == null) {
            mOutputStream = new ChannelOutputStream(mSocket.getOutputStream());
        }
        return mOutputStream;
    }

    public void close() throws IOException {
        mSocket.close();
    }

    public static class ChannelOutputStream extends FilterOutputStream {
        private final GatheringByteChannel mChannel = new GatheringByteChannel() {
            private boolean mOpen = true;

            @Override
            public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
                if (!mOpen) {
                    throw new ClosedChannelException();
                }
                long total = 0;
                for (int i = offset; i < offset + length; i++) {
                    total += write(srcs[i]);
                }
                return total;
            }

            @Override
            public long write(ByteBuffer[] srcs) throws IOException {
                return write(srcs, 0, srcs.length);
            }

            @Override
            public int write(ByteBuffer src) throws IOException {
                int n = src.remaining();
                byte[] bytes = new byte[n];
                src.get(bytes);
                out.write(bytes);
                return n;
            }

            @Override
            public boolean isOpen() {
                return mOpen;
            }

            @Override
            public void close() throws IOException {
                mOpen = false;
                out.close();
            }
        };

        ChannelOutputStream(OutputStream out) {
            super(out);
        }

        public GatheringByteChannel getChannel() {
            return mChannel;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }
    }
}
