/*
 * Plays both the game host and the quest server for the client tests. start creates every client
 * entrypoint with a temporary config folder, builds a 480 × 270 client and hooks the outgoing
 * channel. Each request the client sends is decoded and kept in requests, and a selection is
 * answered with a new revision while answerSelections is set. send splits entries into pages and
 * pushes them in as STATE packets, taking the epoch from the last request, so a request must have
 * arrived first. All fields are static, so tests that change them see each other's values.
 */
package com.tornelix.questatlas;

import com.tornelix.questmap.QuestMapWire;
import com.tornelix.questmap.QuestMapWire.Entry;
import com.tornelix.questmap.QuestMapWire.Mark;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Both mods started by the stand-in host, and a quest server that records requests and answers selections. */
final class QuestHost {
    static Path config;
    static class_310 client;
    /**
     * Requests in arrival order; last() and send read the newest one.
     */
    static final List<QuestMapWire.Request> requests = new CopyOnWriteArrayList<>();
    static final UUID WORLD = UUID.randomUUID();
    /**
     * Not final because a test swaps it to check that a new token restarts the selection sequence.
     */
    static UUID token = UUID.randomUUID();
    /**
     * Raised by send before each revision, so the first send carries revision 1 and each later one
     * a higher number.
     */
    static long revision;
    static boolean city = true, answerSelections = true;
    static List<Entry> entries = List.of(at(1, 2, 60, 20), at(4, 1, 62, 21), at(2, 1, -80, -40), at(3, 0, 120, -30), at(5, 0, -150, 90), at(7, 2, 180, 60));

    /**
     * The two ints after the texts are 0 and 2; Entry refuses a first value above the second, as
     * QuestMapWireTest shows.
     */
    static Entry at(int number, int status, double x, double z) { return new Entry(number, status, "Задание " + number, "Цель", "Город", 0, 2, List.of(new Mark(0, x, 64, z, 0, 64, 64, "Место"))); }

    static void start() throws Exception {
        config = Files.createTempDirectory("quest-config");
        // The property is set before any entrypoint is created, so it is already in place when
        // they initialize.
        System.setProperty("fabric.configDir", config.toString());
        for (String name : FabricLoader.getInstance().entrypoints("client"))
            ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
        client = new class_310(480, 270);
        ClientPlayNetworking.connect((id, bytes) -> {
            try {
                QuestMapWire.Request request = QuestMapWire.request(bytes);
                requests.add(request);
                // Kind 1 is a selection; the answer makes the chosen number the selected entry of
                // a fresh revision.
                if (request.kind() == 1 && answerSelections) send(request.selection(), false);
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    static void eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met within 4 s");
    }

    /**
     * Throws NoSuchElementException until the client has sent something.
     */
    static QuestMapWire.Request last() { return requests.getLast(); }

    /** A new revision of ENTRIES over pages of up to QuestMapWire.PAGE_SIZE, last page first. */
    static void send(int selected, boolean open) throws Exception {
        revision++;
        // Ceiling division with a floor of one: an empty list still goes out as one empty page.
        int size = QuestMapWire.PAGE_SIZE, pages = Math.max(1, (entries.size() + size - 1) / size);
        // Pages go last first, so the client must hold later pages until page 0 arrives.
        for (int index = pages - 1; index >= 0; index--) {
            // Page index covers entries from index × size up to the next page start or the list
            // end, whichever comes first.
            var page = new QuestMapWire.Page(last().epoch(), token, WORLD, revision, index, pages, selected, city, open, entries.subList(index * size, Math.min(entries.size(), index * size + size)));
            ClientPlayNetworking.receive(client, class_2960.method_60654(QuestMapWire.STATE), QuestMapWire.encode(page));
        }
    }
}
