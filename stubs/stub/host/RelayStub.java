// Stands in for the cloud relay that net.prinono.CloudConnection uses when the host can't be
// reached directly. Runs on loopback:
// - main server: the 0x82 request is answered with 0x82 naming the second server (address in
//   bytes 11-14, port in 15-16);
// - second server: the 0x85 auth is answered with 0x85 (0x41 in byte 11), then 0xC0 with 1 in
//   byte 11 when the request names the host stand-in (0 otherwise); from then on the link is
//   handed to the host stand-in, which serves it as it serves a direct link.
// Replies keep the request's MAC and bytes 9-10, which the terminal checks.
package stub.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RelayStub {

    private final HostStub host;
    private final InetAddress address = InetAddress.getLoopbackAddress();
    private final ServerSocket mainServer;
    private final ServerSocket secondServer;

    public RelayStub(HostStub host) throws IOException {
        this.host = host;
        mainServer = new ServerSocket(0, 50, address);
        secondServer = new ServerSocket(0, 50, address);
        new Thread(() -> accept(mainServer, true)).start();
        new Thread(() -> accept(secondServer, false)).start();
    }

    public String getAddress() {
        return address.getHostAddress();
    }

    /** 主服务器端口 */
    public int getPort() {
        return mainServer.getLocalPort();
    }

    public void stop() throws IOException {
        mainServer.close();
        secondServer.close();
    }

    private void accept(ServerSocket server, boolean main) {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, main)).start();
            }
        } catch (IOException e) {
            // 已停止
        }
    }

    private void serve(Socket socket, boolean main) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] r;
            while ((r = HostStub.readFrame(in)) != null) {
                int op = r[8] & 0xff;
                if (main && op == 0x82) {
                    byte[] reply = r.clone();
                    System.arraycopy(address.getAddress(), 0, reply, 11, 4);
                    HostStub.putInt(reply, 15, 2, secondServer.getLocalPort());
                    reply[17] = 0;
                    out.write(reply);
                } else if (!main && op == 0x85) {
                    byte[] reply = r.clone();
                    reply[11] = 0x41;
                    out.write(reply);
                    boolean bound = host.addressed(r);
                    byte[] result = r.clone();
                    result[8] = (byte) 0xC0;
                    result[11] = (byte) (bound ? 1 : 0);
                    out.write(result);
                    if (bound) {
                        // 9-12用户, 13-16终端; 之后的帧由主机直接处理
                        host.serve(socket, HostStub.readInt(r, 9, 4), HostStub.readInt(r, 13, 4));
                        return;
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            // 连接断开
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
