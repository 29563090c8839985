/*
 * Projects each entry's first mark onto the map and merges markers that would overlap into groups.
 * Entries are sorted selected first, then status 2, then 1, then the rest, each by number, so
 * every cluster is founded by, and placed at, its highest-priority entry. Group.next steps through
 * a group's entries by number.
 */
package com.tornelix.questatlas;

import com.tornelix.questmap.QuestMapWire;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

public final class QuestMapMarkers {
    private QuestMapMarkers() {
    }

    public record Group(int x, int y, int halfWidth, List<QuestMapWire.Entry> entries) {
        public Group {
            entries = List.copyOf(entries);
        }

        public QuestMapWire.Entry first() {
            return entries.getFirst();
        }

        /**
         * The hit box reaches 4 px past the half width and 8 px above and below the centre.
         */
        public boolean hit(double pointerX, double pointerY) {
            return Math.abs(pointerX - x) <= halfWidth + 4 && Math.abs(pointerY - y) <= 8;
        }

        /**
         * An unknown selection gives first(); otherwise the next larger number, wrapping to the
         * smallest: with numbers 3, 5, 9, selection 5 gives 9 and 9 gives 3.
         */
        public QuestMapWire.Entry next(int selected) {
            if (entries.stream().noneMatch(entry -> entry.number() == selected)) return first();
            Comparator<QuestMapWire.Entry> order = Comparator.comparingInt(QuestMapWire.Entry::number);
            return entries.stream().filter(entry -> entry.number() > selected).min(order)
                    .orElseGet(() -> entries.stream().min(order).orElseThrow());
        }
    }

    public static List<Group> group(
            List<QuestMapWire.Entry> entries,
            int selected,
            int mapX,
            int mapY,
            int mapWidth,
            int mapHeight,
            double centreX,
            double centreZ,
            double horizontalSpan,
            boolean compact,
            ToIntFunction<String> labelWidth
    ) {
        List<QuestMapWire.Entry> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingInt((QuestMapWire.Entry entry) ->
                entry.number() == selected ? -1 : entry.status() == 2 ? 0 : entry.status() == 1 ? 1 : 2
        ).thenComparingInt(QuestMapWire.Entry::number));
        // Scales the vertical span by the map's aspect so world units per pixel match on both
        // axes.
        double verticalSpan = horizontalSpan * mapHeight / mapWidth;
        List<Cluster> clusters = new ArrayList<>();
        for (QuestMapWire.Entry entry : ordered) {
            if (entry.marks().isEmpty()) continue;
            QuestMapWire.Mark mark = entry.marks().getFirst();
            int screenX = AtlasMath.pixel(mark.x(), centreX, horizontalSpan, mapX, mapWidth);
            int screenY = AtlasMath.pixel(mark.z(), centreZ, verticalSpan, mapY, mapHeight);
            if (screenX < mapX || screenY < mapY || screenX >= mapX + mapWidth || screenY >= mapY + mapHeight) continue;
            // Compact unselected markers get radius 2; otherwise half the label width plus one, at
            // least 4, so an 11-pixel label gives 12 / 2 + 1 = 7.
            int radius = compact && entry.number() != selected ? 2 : Math.max(4, (labelWidth.applyAsInt(Integer.toString(entry.number())) + 1) / 2 + 1);
            Cluster nearest = null;
            for (Cluster cluster : clusters) {
                // Joins the first cluster within both half widths plus 3 horizontally and 7 or 12
                // pixels vertically; a cluster's position and half width stay those of its
                // founder.
                if (Math.abs(cluster.x - screenX) <= cluster.half + radius + 3 && Math.abs(cluster.y - screenY) <= (compact ? 7 : 12)) {
                    nearest = cluster;
                    break;
                }
            }
            if (nearest == null) clusters.add(new Cluster(screenX, screenY, radius, entry));
            else nearest.entries.add(entry);
        }
        return clusters.stream().map(cluster -> new Group(cluster.x, cluster.y, cluster.half, cluster.entries)).toList();
    }

    private static final class Cluster {
        final int x;
        final int y;
        final int half;
        final List<QuestMapWire.Entry> entries = new ArrayList<>();

        Cluster(int x, int y, int half, QuestMapWire.Entry first) {
            this.x = x;
            this.y = y;
            this.half = half;
            entries.add(first);
        }
    }
}
