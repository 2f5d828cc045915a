// Stand-in for Minecraft's Connection: one client-server link over a loopback socket. Each packet
// is a length, then a packet id and its fields in FriendlyByteBuf encodings; packets are handled on
// the game thread of the receiving side (the executor given to start).
package net.minecraft.network;

import io.netty.buffer.Unpooled;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class Connection {
    public static final int HELLO = 0;
    public static final int LOGIN_QUERY = 1;
    public static final int LOGIN_ANSWER = 2;
    public static final int LOGIN_SUCCESS = 3;
    public static final int JOIN = 4;
    public static final int PLAY = 5;
    public static final int COMMAND = 6;
    public static final int COMPLETE = 7;
    public static final int CHAT = 8;
    public static final int COMPLETIONS = 9;
    public static final int DISCONNECT = 10;

    private final Socket socket;
    private final DataOutputStream out;
    private volatile Handler handler;
    private volatile boolean open = true;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** Receives the packets of one phase (login, then play). */
    public interface Handler {
        void handle(int packetId, FriendlyByteBuf buf);

        default void onDisconnect() {
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Reads packets until the link closes, handing each to the current handler on {@code executor}. */
    public void start(String threadName, Executor executor) {
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    // Each packet length here is a four-byte int, unlike Minecraft's VarInt frame
                    // prefix.
                    byte[] packet = new byte[in.readInt()];
                    in.readFully(packet);
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(packet));
                    int id = buf.readVarInt();
                    executor.execute(() -> handler.handle(id, buf));
                }
            } catch (IOException endOfStream) {
                // the other side closed the link
            }
            open = false;
            executor.execute(() -> handler.onDisconnect());
        }, threadName);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(int packetId, Consumer<FriendlyByteBuf> fields) {
        if (!open) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer()).writeVarInt(packetId);
        fields.accept(buf);
        byte[] bytes = bytes(buf);
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Stops sending; what was sent still arrives, and the link ends once the other side closes too. */
    public synchronized void close() {
        open = false;
        try {
            socket.shutdownOutput();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public boolean isConnected() {
        return open;
    }

    /** The unread bytes of a buffer. */
    public static byte[] bytes(FriendlyByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }
}
