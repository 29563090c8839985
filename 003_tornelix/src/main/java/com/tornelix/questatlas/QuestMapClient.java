/*
 * Client half of a quest map exchange: it registers one outgoing and one incoming payload type
 * carrying raw byte frames, feeds incoming pages to an Assembly and publishes the combined entries
 * through package-visible static fields. Each end of tick sends a hello (action 0) at most every
 * 2000 ms while both client fields are set, and blanks entries once no page has been accepted for
 * 8000 ms. Joining, disconnecting or a change of the level field calls reset, which starts a new
 * epoch and Assembly so the session begins empty.
 */
package com.tornelix.questatlas;

import com.tornelix.questmap.QuestMapWire;

import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class QuestMapClient implements ClientModInitializer {
    static List<QuestMapWire.Entry> entries = List.of();
    static UUID world;
    static boolean city;
    static boolean open;
    static int selected;
    /**
     * Random per session; sent with every request and given to each new Assembly.
     */
    private static UUID epoch = UUID.randomUUID();
    private static UUID token;
    private static QuestMapWire.Assembly assembly = new QuestMapWire.Assembly(epoch);
    private static long received = -10000L;
    private static long hello = -10000L;
    private static long sequence;
    private static Object level;

    /**
     * Milliseconds from the monotonic clock, meaningful only as differences.
     */
    static long now(){ return System.nanoTime() / 1000000L; }

    /**
     * With token null after reset, nothing counts as fresh until a page is accepted.
     */
    static boolean fresh(){ return token != null && now() - received < 8000L; }

    static void reset(){
        epoch = UUID.randomUUID();
        assembly = new QuestMapWire.Assembly(epoch);
        entries = List.of();
        token = null;
        world = null;
        selected = 0;
        sequence = 0;
        received = -10000L;
        hello = -10000L;
        city = false;
        open = false;
    }

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.playC2S().register(Input.ID, Input.CODEC);
        PayloadTypeRegistry.playS2C().register(State.ID, State.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(State.ID, (payload, context) -> {
            try {
                QuestMapWire.Page page = QuestMapWire.page(payload.data);
                // Decoding runs on the network thread and any exception drops the packet; only the
                // state update is handed to the client thread.
                context.client().execute(() -> {
                    if (context.client().field_1724 == null || context.client().field_1687 == null) return;
                    List<QuestMapWire.Entry> combined = assembly.accept(page);
                    // A null result leaves every field untouched.
                    if (combined == null) return;
                    entries = combined;
                    world = page.world();
                    city = page.city();
                    selected = page.selected();
                    // OR-ed, so a page can open the map but never close it; only reset or
                    // staleness clears open.
                    open |= page.open();
                    // A new token restarts the sequence, so the next select is sent as 1.
                    if (!page.token().equals(token)) {
                        token = page.token();
                        sequence = 0;
                    }
                    received = now();
                });
            } catch (Exception ignored) {}
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            level = null;
            reset();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            level = null;
            reset();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Compared by reference, so any change, including to null, resets.
            if (client.field_1687 != level) {
                level = client.field_1687;
                reset();
            }
            if (client.field_1724 != null && client.field_1687 != null && now() - hello > 2000L) {
                hello = now();
                send(0, 0);
            }
            // Staleness clears only entries and open; token, world and the rest stay until reset.
            if (!fresh()) {
                entries = List.of();
                open = false;
            }
        });
        new TornelixAtlas().onInitializeClient();
    }

    static void select(int number){
        if (!fresh()) return;
        send(1, number);
    }

    /**
     * Hellos carry sequence 0 without advancing it; other actions pre-increment, so the first
     * after a reset or new token is 1. A null token is sent as QuestMapWire.ZERO, and send
     * failures are ignored.
     */
    private static void send(int action, int number){
        if (!ClientPlayNetworking.canSend(Input.ID)) return;
        try {
            ClientPlayNetworking.send(new Input(QuestMapWire.encode(new QuestMapWire.Request(
                    action,
                    epoch,
                    token == null ? QuestMapWire.ZERO : token,
                    action == 0 ? 0 : ++sequence,
                    number))));
        } catch (Exception ignored) {}
    }

    /**
     * Frames shorter than 2 or longer than QuestMapWire.MAX_PACKET bytes fail decoding; otherwise
     * all readable bytes are copied out.
     */
    private static byte[] bytes(class_9129 buf){
        int length = buf.readableBytes();
        if (length < 2 || length > QuestMapWire.MAX_PACKET) throw new DecoderException("Quest map frame length");
        byte[] data = new byte[length];
        buf.method_52979(data);
        return data;
    }

    record State(byte[] data) implements class_8710 {
        static final class_8710.class_9154<State> ID = new class_8710.class_9154<>(class_2960.method_60654(QuestMapWire.STATE));
        static final class_9139<class_9129, State> CODEC = class_9139.method_56437(
                (buf, payload) -> buf.method_52983(payload.data),
                buf -> new State(bytes(buf)));
        @Override public class_8710.class_9154<? extends class_8710> method_56479(){ return ID; }
    }

    record Input(byte[] data) implements class_8710 {
        static final class_8710.class_9154<Input> ID = new class_8710.class_9154<>(class_2960.method_60654(QuestMapWire.INPUT));
        static final class_9139<class_9129, Input> CODEC = class_9139.method_56437(
                (buf, payload) -> buf.method_52983(payload.data),
                buf -> new Input(bytes(buf)));
        @Override public class_8710.class_9154<? extends class_8710> method_56479(){ return ID; }
    }
}
