/*
 * Drives the quest client against QuestHost with automatic answers off, so a revision arrives only
 * when a test calls send. The first test follows one session: join sends a single hello, pages are
 * applied at the next tick, selections carry the token with a rising sequence, a new token
 * restarts it, a dimension change clears the list and starts a new epoch, and disconnect clears it
 * again. The second shows a list unrefreshed for over eight seconds being dropped, selections
 * stopping, and STATE packets of bad length being refused. Both tests share the static state of
 * QuestHost and QuestMapClient.
 */
package com.tornelix.questatlas;

import static com.tornelix.questatlas.QuestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tornelix.questmap.QuestMapWire;

import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest channel. */
class QuestMapClientTest {
    /**
     * Turned off before start, so selections are recorded but not answered and last() stays on the
     * selection.
     */
    @BeforeAll static void host() throws Exception { answerSelections = false; start(); }

    @Test void channelSaysHelloJoinsPagesSendsSelectionsAndResetsOnWorldChange() throws Exception {
        client.join("quests.example", null, "minecraft:overworld", 1);
        client.tick();
        client.tick();
        assertEquals(1, requests.size(), "one hello per two seconds");
        // A hello is kind 0 with a zero token, sequence 0 and selection 0; only the epoch is
        // chosen by the client.
        assertEquals(new QuestMapWire.Request(0, last().epoch(), QuestMapWire.ZERO, 0, 0), last());
        // Eleven entries whose statuses cycle through number % 3, each marked at its own number.
        entries = java.util.stream.IntStream.rangeClosed(1, 11).mapToObj(number -> at(number, number % 3, number, number)).toList();
        send(3, false);
        assertEquals(List.of(), QuestMapClient.entries, "pages are applied on the client thread");
        client.tick();
        assertEquals(entries, QuestMapClient.entries);
        assertTrue(QuestMapClient.fresh() && QuestMapClient.city);
        assertEquals(3, QuestMapClient.selected);
        assertEquals(WORLD, QuestMapClient.world);
        QuestMapClient.select(5);
        QuestMapClient.select(6);
        // Two selections under one token: select(5) went out as sequence 1 and select(6) as
        // sequence 2.
        assertEquals(new QuestMapWire.Request(1, last().epoch(), token, 2, 6), last());
        token = UUID.randomUUID();
        send(6, false);
        client.tick();
        QuestMapClient.select(7);
        assertEquals(new QuestMapWire.Request(1, last().epoch(), token, 1, 7), last(), "a new token restarts the sequence");

        UUID epoch = last().epoch();
        // Joining another dimension counts as a new world for the client.
        client.join("quests.example", null, "minecraft:the_nether", 1);
        client.tick();
        assertEquals(List.of(), QuestMapClient.entries);
        assertFalse(QuestMapClient.fresh());
        assertNotEquals(epoch, last().epoch(), "a new world starts a new epoch");
        assertEquals(QuestMapWire.ZERO, last().token());
        // send picks up the new epoch from the fresh hello, so this page is accepted.
        send(0, false);
        client.tick();
        assertEquals(entries, QuestMapClient.entries);
        client.disconnect();
        assertEquals(List.of(), QuestMapClient.entries);
        assertFalse(QuestMapClient.fresh());
    }

    @Test void stateOlderThanEightSecondsIsDroppedAndSelectionsStop() throws Exception {
        client.join("stale.example", null, "minecraft:overworld", 1);
        client.tick();
        send(0, true);
        client.tick();
        assertFalse(QuestMapClient.entries.isEmpty());
        client.field_1755 = null;
        // 8.1 s passes the eight-second limit with a 100 ms margin.
        Thread.sleep(8100);
        client.tick();
        assertEquals(List.of(), QuestMapClient.entries);
        assertFalse(QuestMapClient.open);
        int sent = requests.size();
        QuestMapClient.select(1);
        // A selection after the drop sends nothing.
        assertEquals(sent, requests.size());
        assertThrows(DecoderException.class, () -> ClientPlayNetworking.receive(client, class_2960.method_60654(QuestMapWire.STATE), new byte[1]));
        // 30,001 bytes is one past the 30,000-byte page limit that QuestMapWireTest also checks.
        assertThrows(DecoderException.class, () -> ClientPlayNetworking.receive(client, class_2960.method_60654(QuestMapWire.STATE), new byte[30_001]));
        client.disconnect();
    }
}
