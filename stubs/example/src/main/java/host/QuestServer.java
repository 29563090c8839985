/*
 * Example: the quest server's part for the quest map mod, through QuestMapWire. It answers each hello with a new
 * revision of the quest list split over two pages, takes selections, and can stop answering.
 */
package host;

import com.tornelix.questmap.QuestMapWire;
import com.tornelix.questmap.QuestMapWire.Entry;
import com.tornelix.questmap.QuestMapWire.Mark;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps the fake server's state in static fields. The handler that connect installs counts
 * requests, keeps the latest epoch and selection, and answers through send while answering is
 * true. send raises the revision and pushes the pages last to first. explore and staleness drive
 * the client during Example's first run, and shown reads the client's entries field by reflection.
 */
final class QuestServer {
    static final UUID TOKEN = UUID.randomUUID(), WORLD = UUID.randomUUID();
    static final List<Entry> ENTRIES = List.of(
        new Entry(1, 2, "Хлеб для пекаря", "Отнеси три буханки пекарю на рыночной площади.", "Рынок", 3, 3, List.of(point(60, 20, "Пекарня"))),
        new Entry(4, 1, "Мука с мельницы", "Привези мешок муки с мельницы у реки.", "Рынок", 0, 1, List.of(point(63, 23, "Мельница"))),
        new Entry(2, 1, "Руда из шахты", "Добудь восемь кусков железной руды в старой шахте.", "Шахты", 3, 8,
            List.of(new Mark(1, -80, 40, -40, 24, 20, 60, "Старая шахта"), point(-60, -20, "Вход"), point(-95, -55, "Вагонетка"))),
        new Entry(3, 0, "Письмо в ратушу", "Возьми письмо у стражника и отнеси его в ратушу.", "Ратуша", 0, 1, List.of(point(120, -30, "Ратуша"))),
        new Entry(5, 0, "Сбор трав", "Собери десять листьев мяты на лугу за стеной.", "Луга", 0, 10, List.of(point(-150, 90, "Луг"))),
        new Entry(6, 1, "Стража на стене", "Отстой смену на северной стене до заката.", "Стена", 1, 2, List.of(point(10, -140, "Северная стена"))),
        new Entry(7, 2, "Починка моста", "Доски доставлены — вернись к плотнику.", "Река", 5, 5, List.of(point(180, 60, "Мост"))),
        new Entry(8, 0, "Кот алхимика", "Найди кота алхимика, он сбежал в сторону порта.", "Порт", 0, 1, List.of()),
        new Entry(9, 1, "Рыба к ужину", "Поймай пять рыб у пирса.", "Порт", 2, 5, List.of(point(200, 120, "Пирс"))),
        new Entry(10, 0, "Карта окрестностей", "Открой на карте земли к югу от города.", "Юг", 0, 1, List.of(point(30, 220, "Южные холмы"))),
        new Entry(11, 1, "Свечи для храма", "Сделай шесть свечей и отнеси их в храм.", "Храм", 4, 6, List.of(point(-30, 60, "Храм"))));
    static UUID epoch;
    static long revision;
    static int selected, requests, hellos, pagesSent;
    static boolean answering = true;

    static Mark point(double x, double z, String label) { return new Mark(0, x, 64, z, 0, 64, 64, label); }

    static void connect(class_310 client) {
        ClientPlayNetworking.connect((id, bytes) -> {
            try {
                QuestMapWire.Request request = QuestMapWire.request(bytes);
                requests++;
                // Kind 0 is a hello; any other kind carries a selection, which the following pages
                // echo back.
                if (request.kind() == 0) hellos++; else selected = request.selection();
                epoch = request.epoch();
                if (answering) send(client, false);
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    /** One new revision of the whole list, split over pages of QuestMapWire.PAGE_SIZE entries. */
    static void send(class_310 client, boolean open) throws Exception {
        revision++;
        int pages = (ENTRIES.size() + QuestMapWire.PAGE_SIZE - 1) / QuestMapWire.PAGE_SIZE;
        for (int index = pages - 1; index >= 0; index--) {
            List<Entry> part = new ArrayList<>(ENTRIES.subList(index * QuestMapWire.PAGE_SIZE, Math.min(ENTRIES.size(), (index + 1) * QuestMapWire.PAGE_SIZE)));
            QuestMapWire.Page page = new QuestMapWire.Page(epoch, TOKEN, WORLD, revision, index, pages, selected, true, open, part);
            ClientPlayNetworking.receive(client, class_2960.method_60654(QuestMapWire.STATE), QuestMapWire.encode(page));
            pagesSent++;
        }
    }

    static int shown() throws Exception {
        var field = Class.forName("com.tornelix.questatlas.QuestMapClient").getDeclaredField("entries");
        field.setAccessible(true);
        return ((List<?>) field.get(null)).size();
    }

    static void status(String when) throws Exception {
        System.out.println(when + ": requests " + requests + " (hellos " + hellos + "), pages sent " + pagesSent + ", revision " + revision
            + ", entries shown " + shown() + ", selected " + selected);
    }

    /** The quest atlas is open: list, filters, selection, clusters, panel, zoom. */
    static void explore(class_310 client) throws Exception {
        status("quest channel");
        Example.shot("5-quest-atlas-hover-row", 400, 57);
        Example.press(GLFW.GLFW_KEY_TAB);
        Example.shot("6-filter-taken-by-tab");
        client.click(414, 35, 0);
        Example.shot("6-filter-available-by-click");
        client.click(355, 35, 0);
        Example.press(GLFW.GLFW_KEY_DOWN);
        Example.press(GLFW.GLFW_KEY_DOWN);
        Example.press(GLFW.GLFW_KEY_UP);
        Example.tick(0);
        status("after Down, Down, Up");
        Example.shot("7-selected-details-hover-marker", 176, 140);
        client.click(176, 140, 0);
        Example.tick(0);
        status("after a click on the cluster");
        Example.shot("7-cluster-cycled");
        client.click(460, 15, 0);
        client.scroll(120, 100, 1);
        client.scroll(400, 100, -1);
        Example.shot("8-panel-collapsed-zoomed-at-cursor");
        client.click(440, 15, 0);
        client.key(GLFW.GLFW_KEY_ESCAPE);
        send(client, true);
        Example.tick(0);
        Example.shot("8-opened-by-server");
    }

    /** The server stops answering: after 8 s the list is stale and dropped. */
    static void staleness(class_310 client) throws Exception {
        answering = false;
        Example.press(GLFW.GLFW_KEY_M);
        for (long end = System.currentTimeMillis() + 8500; System.currentTimeMillis() < end;) Example.tick(100);
        status("8.5 s without answers");
        Example.shot("10-stale");
        Example.press(GLFW.GLFW_KEY_ESCAPE);
    }
}
