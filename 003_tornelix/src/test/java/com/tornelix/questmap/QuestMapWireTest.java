/*
 * Tests QuestMapWire's binary format from both ends. Requests and pages must round-trip; decoding
 * must answer any malformed or out-of-range input with IOException, while the record constructors
 * refuse bad values with IllegalArgumentException. Most refusals come from encoding one valid
 * value and changing a single byte at an offset worked out from the layout, so those offsets
 * follow the field order. The last test feeds pages to an Assembly one at a time and checks when a
 * revision is delivered, held or dropped.
 */
package com.tornelix.questmap;

import static org.junit.jupiter.api.Assertions.*;

import com.tornelix.questmap.QuestMapWire.Assembly;
import com.tornelix.questmap.QuestMapWire.Entry;
import com.tornelix.questmap.QuestMapWire.Mark;
import com.tornelix.questmap.QuestMapWire.Page;
import com.tornelix.questmap.QuestMapWire.Request;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class QuestMapWireTest {
    static final UUID EPOCH = UUID.randomUUID(), TOKEN = UUID.randomUUID(), WORLD = UUID.randomUUID();

    /**
     * Status runs through number % 3; the mark's last two numbers, 60 and 70, keep the lower one
     * first as Mark requires.
     */
    static Entry entry(int number) { return new Entry(number, number % 3, "Задание " + number, "Цель", "Город", 0, 2, List.of(new Mark(1, number, 64, -number, 8, 60, 70, "Метка"))); }
    static Page page(long revision, int index, int pages, Entry... entries) { return new Page(EPOCH, TOKEN, WORLD, revision, index, pages, 0, true, false, List.of(entries)); }
    /**
     * Works on a copy so the original encoding stays valid for the next case.
     */
    static byte[] with(byte[] data, int at, int value) { byte[] copy = data.clone(); copy[at] = (byte) value; return copy; }

    @Test void requestsAndPagesRoundTripWithinTheirLimits() throws Exception {
        // Selection 4096 is the highest accepted; 4097 is refused below.
        Request request = new Request(1, EPOCH, TOKEN, 7, 4096);
        byte[] bytes = QuestMapWire.encode(request);
        // Two bytes of version and kind, two 16-byte UUIDs, then 12 bytes for sequence and
        // selection, the sequence starting at offset 34.
        assertEquals(46, bytes.length);
        assertEquals(request, QuestMapWire.request(bytes));
        // Covers a middle page and an entry with empty texts and no marks.
        Page page = new Page(EPOCH, TOKEN, WORLD, 3, 1, 2, 5, true, true, List.of(entry(1), entry(2), new Entry(3, 2, "", "", "", 2, 2, List.of())));
        assertEquals(page, QuestMapWire.page(QuestMapWire.encode(page)));
        assertThrows(IOException.class, () -> QuestMapWire.request(Arrays.copyOf(bytes, 47)), "trailing bytes");
        // 65 bytes is refused for size, ahead of the trailing-data rule.
        assertThrows(IOException.class, () -> QuestMapWire.request(Arrays.copyOf(bytes, 65)), "over 64 bytes");
        assertThrows(IOException.class, () -> QuestMapWire.request(new byte[] {1}), "under 2 bytes");
        assertThrows(IOException.class, () -> QuestMapWire.request(with(bytes, 0, 2)), "protocol version");
        assertThrows(IOException.class, () -> QuestMapWire.request(with(bytes, 1, 2)), "kind");
        // 0x80 sets the sign bit of the sequence's first byte.
        assertThrows(IOException.class, () -> QuestMapWire.request(with(bytes, 34, 0x80)), "negative sequence");
        assertThrows(IOException.class, () -> QuestMapWire.request(QuestMapWire.encode(new Request(0, EPOCH, TOKEN, 0, 4097))), "selection");
        // Requests may carry a zero token, as the hello does, but never a zero epoch.
        assertThrows(IOException.class, () -> QuestMapWire.request(QuestMapWire.encode(new Request(0, QuestMapWire.ZERO, TOKEN, 0, 0))), "zero epoch");
    }

    @Test void pagesAreRefusedPastEachLimit() throws Exception {
        byte[] bytes = QuestMapWire.encode(page(1, 0, 1, entry(1)));
        // One leading byte, three UUIDs (the token at 17 to 32), the 8-byte revision and eight
        // header bytes put the count at 65; the index byte sits at count − 8.
        int count = 1 + 16 * 3 + 8 + 2 + 4 + 2;   // the entry count byte
        assertThrows(IOException.class, () -> QuestMapWire.page(Arrays.copyOf(bytes, bytes.length + 1)), "trailing data");
        // Nine entries is one more than a Page may be built with, as the last line shows.
        assertThrows(IOException.class, () -> QuestMapWire.page(with(bytes, count, 9)), "entry count");
        // Counts back from the end over the label's bytes and 52 more to land on the mark count,
        // then claims 5 marks where one follows.
        assertThrows(IOException.class, () -> QuestMapWire.page(with(bytes, bytes.length - "Метка".getBytes().length - 52, 5)), "mark count");
        // count + 7 is the first entry's title length; 200 runs past the end of this short page.
        assertThrows(IOException.class, () -> QuestMapWire.page(with(bytes, count + 7, 200)), "title longer than the bytes left");
        // 0xC3 starts a two-byte sequence, and 0x28 is not a continuation byte.
        byte[] badUtf8 = with(bytes, count + 8, 0xC3);
        badUtf8[count + 9] = 0x28;
        assertThrows(IOException.class, () -> QuestMapWire.page(badUtf8), "malformed UTF-8");
        // With one page, index 1 is out of range.
        assertThrows(IOException.class, () -> QuestMapWire.page(with(bytes, count - 8, 1)), "index equal to pages");
        assertThrows(IOException.class, () -> QuestMapWire.page(new byte[30_001]), "over 30000 bytes");
        byte[] zeroToken = bytes.clone();
        // Page tokens must be non-zero, unlike the hello's.
        ByteBuffer.wrap(zeroToken).putLong(17, 0).putLong(25, 0);
        assertThrows(IOException.class, () -> QuestMapWire.page(zeroToken), "zero token");
        // The Entry and Page constructors accept a 241-character title; encode is what refuses it.
        assertThrows(IOException.class, () -> QuestMapWire.encode(page(1, 0, 1, new Entry(1, 0, "x".repeat(241), "", "", 0, 1, List.of()))), "title limit");
        // A coordinate past 3e7 is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new Mark(0, 0, 0, 3e7 + 1, 0, 0, 0, ""));
        // The last two numbers may not go down, 5 then 4.
        assertThrows(IllegalArgumentException.class, () -> new Mark(0, 0, 0, 0, 0, 5, 4, ""));
        // The same rule for the two ints after the texts: 3 above 2 is refused.
        assertThrows(IllegalArgumentException.class, () -> new Entry(1, 0, "", "", "", 3, 2, List.of()));
        assertThrows(IllegalArgumentException.class, () -> page(1, 0, 1, entry(1), entry(2), entry(3), entry(4), entry(5), entry(6), entry(7), entry(8), entry(9)));
    }

    @Test void assemblyJoinsEveryPageOfOneRevisionOnce() {
        Assembly assembly = new Assembly(EPOCH);
        // Page 1 of revision 2 waits for page 0.
        assertNull(assembly.accept(page(2, 1, 2, entry(9))));
        assertNull(assembly.accept(page(2, 1, 2, entry(9))), "an identical repeat is tolerated");
        // A header change (city false) makes this page be ignored; it does not drop the revision.
        assertNull(assembly.accept(new Page(EPOCH, TOKEN, WORLD, 2, 0, 2, 0, false, false, List.of(entry(1)))), "a page whose header differs is ignored");
        // Page 1 arrived first, yet entry 9 comes after entry 1.
        assertEquals(List.of(entry(1), entry(9)), assembly.accept(page(2, 0, 2, entry(1))), "pages join in index order");
        // Revision 2 was delivered, so even a one-page form of it is refused.
        assertNull(assembly.accept(page(2, 0, 1, entry(1))), "a delivered revision is not taken again");
        assertNull(new Assembly(UUID.randomUUID()).accept(page(0, 0, 1)), "another epoch");

        assertNull(assembly.accept(page(3, 0, 2, entry(1))));
        // Revision 3 never completes; revision 4 arrives whole in one page.
        assertEquals(List.of(entry(5), entry(6)), assembly.accept(page(4, 0, 1, entry(5), entry(6))), "a newer revision drops the older one's pages");
        assertNull(assembly.accept(page(5, 0, 2, entry(1))));
        assertNull(assembly.accept(page(5, 0, 2, entry(2))), "a conflicting page drops the revision");
        // After the conflict, page 1 alone no longer completes revision 5.
        assertNull(assembly.accept(page(5, 1, 2, entry(3))));
        assertNull(assembly.accept(page(6, 0, 2, entry(1))));
        assertNull(assembly.accept(page(6, 1, 2, entry(1))), "a number on two pages drops the revision");
        // A dropped revision can be rebuilt: page 0 again, then a clean page 1, delivers revision
        // 6.
        assertNull(assembly.accept(page(6, 0, 2, entry(1))));
        assertEquals(List.of(entry(1), entry(2)), assembly.accept(page(6, 1, 2, entry(2))));
    }
}
