/*
 * Owns one TCP connection. open() connects on a new thread, and that thread then becomes the
 * reader: it cuts the incoming byte stream into frames and passes each frame to one of three
 * abstract callbacks according to its second byte. Writes go through a single-thread executor, so
 * send never blocks and data leaves in call order. The volatile flags open and closed are shared
 * by the connect/read thread, the writer and the callers. close sets closed first, so a connect
 * that finishes later shuts its socket silently instead of reporting. All callbacks run on the
 * reader thread.
 */
package net.prinono;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * TCP会话: 连接和读取在后台线程, 发送在单独的写线程, 调用者不会被阻塞.
 * 收到的字节流按下面的规则切成帧(多字节数均为大端):
 * <pre>
 *  EC FF | mac[6] | 操作 | 主机号[2] | 数据[7] | EA      固定19字节                 -> onPacket
 *  EC FE | mac[6] | 类型 | ...                           IM帧, 长度由类型决定        -> onBytes
 *        类型1 消息:          9-10为长度L(其后直到EA的字节数), 共11+L字节
 *        类型5/10 弹窗/历史:  9总数, 10序号, 11-12为长度L, 共13+L字节
 *        类型8 在线用户:      17为人数n, 共19+8n字节
 *        其余类型(如3 最大消息号): 共16字节
 *  EC FD | mac[6] | cmdId | 长度[4] | JSON | EA         JSON帧, 共14+长度字节        -> onFrame
 * </pre>
 * 不以EC FF/FE/FD开头的字节被逐个丢弃, 直到找到下一帧的开头.
 */
public abstract class TcpSession {

    private final String host;
    private final int port;
    private final int timeoutMs;
    /**
     * socket, out and writer are assigned together under the instance lock once connecting
     * succeeds, and are null before that.
     */
    private Socket socket;
    private OutputStream out;
    private ExecutorService writer;
    /**
     * True only between a successful connect and close; send relies on it.
     */
    private volatile boolean open = false;
    /**
     * Set by close and never cleared, so a later call to open closes its new socket without any
     * callback.
     */
    private volatile boolean closed = false;

    public TcpSession(String host, int port, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    // 连接成功
    public abstract void onOpened();

    // 连接失败
    public abstract void onFailed();

    // EC FF 固定帧
    public abstract void onPacket(byte[] packet);

    // EC FD JSON帧
    public abstract void onFrame(byte[] packet);

    // EC FE IM帧
    public abstract void onBytes(byte[] packet);

    /**
     * 在后台线程连接, 成功后回调onOpened并开始读取, 失败回调onFailed
     */
    public void open() {
        new Thread("TcpSession " + host + ":" + port) {
            @Override
            public void run() {
                Socket s = new Socket();
                InputStream in;
                try {
                    s.connect(new InetSocketAddress(host, port), timeoutMs);
                    in = s.getInputStream();
                    // Uses the same lock as close. Either close sees this socket and shuts it, or
                    // this block sees closed and discards the socket.
                    synchronized (TcpSession.this) {
                        if (closed) {
                            s.close();
                            return;
                        }
                        socket = s;
                        out = s.getOutputStream();
                        writer = Executors.newSingleThreadExecutor();
                        open = true;
                    }
                } catch (Exception e) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    // A failure caused by close() during the connect is not reported.
                    if (!closed) {
                        onFailed();
                    }
                    return;
                }
                // onOpened and then all reading run on this connect thread.
                onOpened();
                read(in);
            }
        }.start();
    }

    private void read(InputStream in) {
        // count is the number of buffered bytes not yet consumed. The buffer grows only when a
        // single frame is longer than it.
        byte[] buf = new byte[4096];
        int count = 0;
        try {
            int r;
            while (!closed && (r = in.read(buf, count, buf.length - count)) != -1) {
                count += r;
                int start = 0;
                int len;
                // Frames are taken out until the remaining bytes are too few to size the next one,
                // which is when frameLength returns -1.
                while (!closed && (len = frameLength(buf, start, count - start)) >= 0) {
                    if (len == 0) { // 不是帧开头, 丢弃一个字节
                        start++;
                    } else if (len <= count - start) {
                        dispatch(Arrays.copyOfRange(buf, start, start + len));
                        start += len;
                    } else {
                        // Grows to exactly the frame length, so the frame fits once the compaction
                        // below moves it to index 0. A JSON frame declaring 5000 bytes needs 5014.
                        if (len > buf.length) {
                            buf = Arrays.copyOf(buf, len);
                        }
                        break;
                    }
                }
                // Unconsumed bytes move to the start so the next read appends after them.
                System.arraycopy(buf, start, buf, 0, count - start);
                count -= start;
            }
        } catch (IOException e) {
            // 连接被关闭或中断
        }
        // Reached on end of stream, on a read error, or after close. Closing here makes send
        // return false from then on.
        close();
    }

    /**
     * 返回从start起一帧的长度; 字节不够判断时返回-1, 不是帧开头时返回0
     */
    private static int frameLength(byte[] b, int start, int n) {
        // Two bytes are needed to tell the frame type.
        if (n < 2) {
            return -1;
        }
        if ((b[start] & 0xff) != 0xEC) {
            return 0;
        }
        switch (b[start + 1] & 0xff) {
            case 0xFF:
                return 19;
            case 0xFD:
                if (n < 13) {
                    return -1;
                }
                int jsonLength = readInt(b, start + 9, 4);
                // A declared length with its top bit set reads as negative and is treated as not a
                // frame start, so one byte is dropped. Length bytes 00 00 00 05 give 19.
                return jsonLength < 0 ? 0 : 14 + jsonLength;
            case 0xFE:
                if (n < 9) {
                    return -1;
                }
                switch (b[start + 8] & 0xff) {
                    case 1:
                        // Length L is read from bytes 9-10; 00 0A gives 21 bytes.
                        return n < 11 ? -1 : 11 + readInt(b, start + 9, 2);
                    case 5:
                    case 10:
                        return n < 13 ? -1 : 13 + readInt(b, start + 11, 2);
                    case 8:
                        // The user count at byte 17 sets the size; 2 users give 35 bytes.
                        return n < 18 ? -1 : 19 + 8 * (b[start + 17] & 0xff);
                    default:
                        return 16;
                }
            default:
                return 0;
        }
    }

    /**
     * Unsigned big-endian read. With size 4, a first byte of 0x80 or more yields a negative int.
     */
    private static int readInt(byte[] b, int offset, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    private void dispatch(byte[] frame) {
        // Only frames sized by frameLength reach here, so byte 1 is FF, FE or FD, and FD takes the
        // default branch.
        switch (frame[1] & 0xff) {
            case 0xFF:
                onPacket(frame);
                break;
            case 0xFE:
                onBytes(frame);
                break;
            default:
                onFrame(frame);
                break;
        }
    }

    /**
     * 交给写线程发送; 未连接时返回false
     */
    public synchronized boolean send(final byte[] data) {
        // open is false before the connect succeeds and after close.
        if (!open) {
            return false;
        }
        try {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        out.write(data);
                        out.flush();
                    } catch (IOException e) {
                        // A failed write closes the whole session, which also ends the reader.
                        close();
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * 关闭连接, 不再回调
     */
    public synchronized void close() {
        // closed is set first so the read loop and a pending connect stop and skip their
        // callbacks.
        closed = true;
        open = false;
        if (writer != null) {
            // Writes already queued still run. Once the socket below is closed they fail and only
            // call close again.
            writer.shutdown();
        }
        if (socket != null) {
            try {
                // Closing the socket makes a blocked read on the reader thread throw, which ends
                // that thread.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
