/*
 * Checks the atlas layout code without the host. QuestMapMarkers.group turns entries into screen
 * clusters, ordered and merged by distance; QuestMapLayout.fit shares the screen among map, side
 * panel and list; AtlasMath converts between world and pixel positions. Every group call here uses
 * the same map and six pixels per label character.
 */
package com.tornelix.questatlas;

import static org.junit.jupiter.api.Assertions.*;

import com.tornelix.questmap.QuestMapWire.Entry;
import com.tornelix.questmap.QuestMapWire.Mark;

import java.util.List;

import org.junit.jupiter.api.Test;

class QuestMapMarkersTest {
    /**
     * One mark at block (x, z), which this map puts at pixel (100 + x, 50 + z).
     */
    static Entry at(int number, int status, double x, double z) { return new Entry(number, status, "", "", "", 0, 1, List.of(new Mark(0, x, 64, z, 0, 64, 64, ""))); }

    static List<QuestMapMarkers.Group> group(List<Entry> entries, int selected, boolean compact) {
        // A 200 × 100 map at 0, 0 showing 200 × 100 blocks around 0, 0: one block a pixel, 0, 0 at pixel 100, 50.
        return QuestMapMarkers.group(entries, selected, 0, 0, 200, 100, 0, 0, 200, compact, label -> 6 * label.length());
    }

    @Test void markersClusterInPriorityOrderAndCycleWithinACluster() {
        // Pixels: available 100, taken 103, ready 106, far (160, 80); off lands at x 600, past the
        // 200-pixel map, and unmarked has no mark.
        Entry available = at(1, 0, 0, 0), taken = at(2, 1, 3, 0), ready = at(3, 2, 6, 0), far = at(4, 1, 60, 30),
            off = at(5, 2, 500, 0), unmarked = new Entry(6, 2, "", "", "", 0, 1, List.of());
        List<QuestMapMarkers.Group> groups = group(List.of(available, taken, ready, far, off, unmarked), 0, false);
        assertEquals(2, groups.size(), "off-map and unmarked entries are skipped");
        // Status 2 sorts before 1 and 1 before 0.
        assertEquals(List.of(ready, taken, available), groups.get(0).entries(), "ready to turn in, then taken, then available");
        // Ready sorts first and sits at pixel 106, so that becomes the cluster's position.
        assertEquals(106, groups.get(0).x(), "a cluster keeps its first entry's position");
        assertEquals(List.of(far), groups.get(1).entries());
        // With selection 1, available (number 1) is moved ahead of the status order.
        assertEquals(List.of(available, ready, taken), group(List.of(available, taken, ready), 1, false).get(0).entries(), "the selected entry leads");

        QuestMapMarkers.Group cluster = groups.get(0);
        // Numbers in the cluster are available 1, taken 2, ready 3; 99 is none of them.
        assertEquals(ready, cluster.next(99), "from outside the cluster, its first entry");
        // next moves to the next higher number, so 1 goes to 2.
        assertEquals(taken, cluster.next(1));
        assertEquals(available, cluster.next(3), "past the highest number it wraps to the lowest");
        // The hit area reaches halfWidth + 4 pixels right of the centre and 8 pixels below row 50,
        // but not one pixel further.
        assertTrue(cluster.hit(106 + cluster.halfWidth() + 4, 58));
        assertFalse(cluster.hit(106 + cluster.halfWidth() + 5, 50));
        assertFalse(cluster.hit(106, 59));

        // Both markers sit at x 100, at rows 50 and 62.
        assertEquals(1, group(List.of(at(1, 0, 0, 0), at(2, 0, 0, 12)), 0, false).size(), "12 pixels down joins a full-size cluster");
        assertEquals(2, group(List.of(at(1, 0, 0, 0), at(2, 0, 0, 12)), 0, true).size(), "compact clusters reach 7 pixels down");
        // 8 pixels apart sideways already splits compact markers.
        assertEquals(2, group(List.of(at(1, 0, 0, 0), at(2, 0, 8, 0)), 0, true).size(), "compact markers have radius 2");
    }

    @Test void layoutFitsMapPanelAndListToTheScreen() {
        // An 800 × 400 screen, panel not collapsed.
        QuestMapLayout wide = QuestMapLayout.fit(800, 400, false, true);
        assertEquals(180, wide.panelWidth());
        // 8-pixel margins on both sides plus the 180-pixel panel and an 8-pixel gap leave 596 for
        // the map.
        assertEquals(800 - 16 - 188, wide.mapWidth());
        assertEquals(wide.x() + wide.mapWidth() + 8, wide.panelX());
        // The 12 is the gap between list and detail.
        assertEquals(96, wide.bottom() - wide.listBottom() - 12, "detail height is capped at 96");
        QuestMapLayout collapsed = QuestMapLayout.fit(800, 400, true, false);
        assertEquals(0, collapsed.panelWidth());
        // A collapsed panel gives all but the two 8-pixel margins to the map.
        assertEquals(784, collapsed.mapWidth());
        assertEquals(28, collapsed.bottom() - collapsed.listBottom() - 12);
        QuestMapLayout tiny = QuestMapLayout.fit(40, 40, false, true);
        // On a 40 × 40 screen the minimum sizes exceed the screen rather than shrinking further.
        assertEquals(112, tiny.panelWidth());
        assertEquals(48, tiny.mapWidth());
        assertEquals(48, tiny.mapHeight());
        assertEquals(1, tiny.visibleRows());
        // The list starts at 48 and each row takes 18 pixels.
        assertEquals((wide.listBottom() - 48) / 18, wide.visibleRows());
        // Keeps blocks square: 100 blocks across become 100 × height / width blocks down.
        assertEquals(100.0 * wide.mapHeight() / wide.mapWidth(), wide.verticalSpan(100));
        assertTrue(wide.inMap(8, 30));
        assertFalse(wide.inMap(8 + wide.mapWidth(), 30));
        // Pixel 96 is 32 pixels right of the middle of a 128-pixel map at 0; at 256 blocks over
        // 128 pixels that is 64 blocks from a centre at 0, and pixel reverses it.
        assertEquals(64, AtlasMath.world(96, 0, 128, 0, 256));
        assertEquals(96, AtlasMath.pixel(64, 0, 256, 0, 128));
    }
}
