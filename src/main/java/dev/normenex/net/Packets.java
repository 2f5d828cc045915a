package dev.normenex.net;

import dev.normenex.core.Protocol;

import io.netty.buffer.Unpooled;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The NormeNex protocol on Fabric's networking API: the {@code normenex:hello} login query and its
 * answer, the {@code normenex:request} payload the server sends in game, and the
 * {@code normenex:report} chunks the client sends back. Reads are bounded by {@link Protocol}'s limits.
 */
public final class Packets {
    /** Login-query channel: the query body is a {@link Request}, the answer a {@link LoginReport}. */
    public static final ResourceLocation HELLO = id(Protocol.HELLO_PATH);

    private Packets() {
    }

    /** The server's request for a report; {@code flags} carry the FLAG_* bits of {@link Protocol}. */
    public record Request(int protocol, long nonce, int flags, int minUpdateIntervalSeconds)
            implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(id(Protocol.REQUEST_PATH));
        /**
         * Encoding and decoding go through write and read, so both sides share one field order.
         */
        static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.of((buf, r) -> r.write(buf), Request::read);

        /** The client may send fresh reports on its own when packs or shaders change. */
        public boolean liveUpdates() {
            // The flag bits are independent; a request may set both.
            return (flags & Protocol.FLAG_LIVE_UPDATES) != 0;
        }

        /** The report was already exchanged at login: track changes, send nothing now. */
        public boolean sessionOnly() {
            return (flags & Protocol.FLAG_SESSION_ONLY) != 0;
        }

        public void write(FriendlyByteBuf buf) {
            // This field order is the wire format, and read must mirror it exactly.
            buf.writeVarInt(protocol).writeLong(nonce).writeVarInt(flags).writeVarInt(minUpdateIntervalSeconds);
        }

        public static Request read(FriendlyByteBuf buf) {
            return new Request(buf.readVarInt(), buf.readLong(), buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /** The login answer: the compressed report, empty when the client could not build one. */
    public record LoginReport(int protocol, long nonce, byte[] data) {
        public void write(FriendlyByteBuf buf) {
            // The data is length-prefixed; an empty array means no report.
            buf.writeVarInt(protocol).writeLong(nonce).writeByteArray(data);
        }

        public static LoginReport read(FriendlyByteBuf buf) {
            // A longer length prefix throws before anything is allocated, so a report above the
            // limit is rejected whole.
            return new LoginReport(buf.readVarInt(), buf.readLong(), buf.readByteArray(Protocol.MAX_LOGIN_REPORT_BYTES));
        }
    }

    /** One part of an in-game report: part {@code index} of {@code total}. */
    public record ReportChunk(int protocol, long nonce, int index, int total, byte[] data)
            implements CustomPacketPayload {
        public static final Type<ReportChunk> TYPE = new Type<>(id(Protocol.REPORT_PATH));
        static final StreamCodec<FriendlyByteBuf, ReportChunk> CODEC = StreamCodec.of(
                (buf, c) -> buf.writeVarInt(c.protocol).writeLong(c.nonce).writeVarInt(c.index).writeVarInt(c.total)
                        .writeByteArray(c.data),
                buf -> new ReportChunk(buf.readVarInt(), buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                        buf.readByteArray(Protocol.CHUNK_SIZE)));

        @Override
        public Type<ReportChunk> type() {
            return TYPE;
        }
    }

    public static FriendlyByteBuf newBuffer() {
        // An unpooled heap buffer, left to the garbage collector.
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    /** Registers both play payload types and hands every report chunk a player sends to {@code onChunk}. */
    public static void registerCommon(BiConsumer<ServerPlayer, ReportChunk> onChunk) {
        // Request travels only server to client and ReportChunk only client to server. Both sides
        // call this, so the types match.
        PayloadTypeRegistry.playS2C().register(Request.TYPE, Request.CODEC);
        PayloadTypeRegistry.playC2S().register(ReportChunk.TYPE, ReportChunk.CODEC);
        // The receiver is global, so it covers every player's connection.
        ServerPlayNetworking.registerGlobalReceiver(ReportChunk.TYPE,
                (chunk, context) -> onChunk.accept(context.player(), chunk));
    }

    public static void sendRequest(ServerPlayer player, Request request) {
        ServerPlayNetworking.send(player, request);
    }

    /**
     * Namespaces of the play channels the client announced, or null when it announced none (the
     * channels were not observed).
     */
    public static Set<String> clientChannelNamespaces(ServerPlayer player) {
        Set<ResourceLocation> channels = ServerPlayNetworking.getSendable(player);
        // An empty set is read as unknown rather than as no namespaces. TreeSet gives a sorted,
        // stable result.
        return channels.isEmpty() ? null
                : channels.stream().map(ResourceLocation::getNamespace).collect(Collectors.toCollection(TreeSet::new));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(Protocol.NAMESPACE, path);
    }
}
