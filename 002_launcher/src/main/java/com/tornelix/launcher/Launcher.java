/*
 * Runs the launcher's Swing window. It loads saved settings from a data directory and builds the
 * form; Play or Update-all hands the form values to Engine on a background platform thread, which
 * prepares the files and can start the game and wait for it to exit. A volatile busy flag allows
 * one job at a time and disables the inputs, and worker threads touch the UI only through
 * SwingUtilities.invokeLater. Launcher self-updates go through AppUpdates: a found plan is staged,
 * a helper is started and the process exits. A later start with an update ticket can resume the
 * interrupted job. File locks on window.lock and game.lock stop a second window from opening or
 * from sharing the game files.
 */
package com.tornelix.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Главное окно лаунчера. Выполнение игровой задачи находится в фоновом потоке. */
public final class Launcher {
    /**
     * Read once when the class loads. Any failure is rethrown as ExceptionInInitializerError, so
     * the class cannot be used without a version string.
     */
    static final String VERSION; static {
        try { VERSION = AppUpdates.version(); }
        catch (Exception exception) { throw new ExceptionInInitializerError(exception); }
    }
    static final Color BG = new Color(18, 24, 25), PANEL = new Color(25, 34, 35),
            TEXT = new Color(232, 229, 218), MUTED = new Color(153, 167, 164),
            GOLD = new Color(205, 174, 110), GREEN = new Color(99, 180, 141);
    /**
     * root is the data directory. Settings, logs, reports, locks and game files are all resolved
     * under it.
     */
    final Path root; final Settings settings; final JPanel content;
    final JTextField name = new JTextField(), server = new JTextField();
    final JComboBox<Settings.Graphics> graphics = new JComboBox<>(Settings.Graphics.values());
    /**
     * The combo labels and memoryValues are parallel arrays: the combo's index i selects
     * memoryValues[i] megabytes. For example, the third entry is index 2, which maps to 4096.
     * Adding an option means changing both arrays.
     */
    final JComboBox<String> memory = new JComboBox<>(new String[]{
            "2 ГБ", "3 ГБ", "4 ГБ", "6 ГБ", "8 ГБ"});
    final int[] memoryValues = {2048, 3072, 4096, 6144, 8192};
    final JButton play = button("ИГРАТЬ", GREEN, BG), repair = button("Обновить всё", PANEL, TEXT),
            folder = button("Папка игры", PANEL, TEXT), report = button("Отчёт", PANEL, TEXT),
            choose = button("Найти установленный Minecraft", PANEL, MUTED),
            appUpdate = button("Проверить обновления", PANEL, TEXT);
    final JLabel appStatus = label("Клиент · карта · лаунчер", 10, MUTED);
    /**
     * availableApp holds the last plan found by checkApplication, or null. checkingApp keeps
     * checkOnOpen from starting overlapping checks. restarting is set once an update is committed,
     * so the worker finally blocks leave the UI disabled while the process exits.
     */
    volatile AppUpdates.Plan availableApp; volatile boolean checkingApp = false, restarting = false;
    final JLabel status = label("Готов к подготовке сборки", 14, TEXT),
            detail = label("При первом запуске потребуется интернет", 12, MUTED),
            reuseInfo = label("", 11, MUTED);
    /**
     * The range is 0 to 1000, which gives tenths of a percent. Both progress callbacks scale
     * done/total into this range.
     */
    final JProgressBar progress = new JProgressBar(0, 1000);
    final JLabel transfer = label("", 12, GREEN),
            clientLabel = label("     Клиент · проверка", 11, MUTED);
    /**
     * lastTransfer stores the System.nanoTime of the last transfer-label refresh and is used to
     * throttle those refreshes.
     */
    final AtomicLong lastTransfer = new AtomicLong(); final JTextArea journal = new JTextArea();
    /**
     * These fields are written by the worker thread and read on the EDT by the close handler and
     * makeReport, which is why they are volatile. gameExit stays null until a launched game has
     * exited.
     */
    volatile boolean busy = false; volatile Process gameProcess; volatile String lastStage = "Не запускался";
    volatile String lastError = ""; volatile Integer gameExit; JFrame frame;
    /**
     * Static so the window.lock lock stays held for the whole life of the process. Closing the
     * channel would release it.
     */
    static FileChannel windowChannel; static FileLock windowLock;
    /**
     * Shown in reports until a prepare replaces it with engine.clientVersion.
     */
    volatile String currentClient = "0.1.2-atlas";

    Launcher(Path root) throws Exception {
        this.root = root; Files.createDirectories(root); settings = Settings.read(root);
        // With no saved source folder, the constructor looks for .minecraft under APPDATA. It sets
        // the default only if that directory exists, and the user can replace it with the chooser.
        if (settings.reuse.isBlank()) {
            String home = System.getenv("APPDATA");
            if (home != null) { Path detected = Path.of(home, ".minecraft");
                if (Files.isDirectory(detected)) settings.reuse = detected.toString(); }
        }
        name.setText(settings.nickname); server.setText(settings.server);
        // selected starts at 1 (3072 MB), so a saved memory value that matches no entry falls back
        // to that item.
        graphics.setSelectedItem(settings.graphics); int selected = 1;
        for (int i = 0; i < memoryValues.length; i++)
            if (memoryValues[i] == settings.memory) selected = i;
        // build must run before bind and showReuse, because both use the components that build
        // places into content.
        memory.setSelectedIndex(selected); content = build(); bind(); showReuse();
    }

    static JLabel label(String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("SansSerif", Font.PLAIN, size)); label.setForeground(color);
        return label;
    }
    /**
     * Replacing the look-and-feel border with EmptyBorder gives the padding and lets the chosen
     * background fill the whole button.
     */
    static JButton button(String text, Color background, Color foreground) {
        JButton button = new JButton(text); button.setBackground(background);
        button.setForeground(foreground); button.setFont(new Font("SansSerif", Font.BOLD, 13));
        button.setFocusPainted(false);
        button.setBorder(new EmptyBorder(11, 15, 11, 15));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return button;
    }
    /**
     * Not opaque, so the parent's dark background shows through these layout-only panels.
     */
    static JPanel panel(LayoutManager layout) {
        JPanel panel = new JPanel(layout); panel.setOpaque(false); return panel;
    }
    /**
     * Only text fields get a caret color; combo boxes get the font, colors and border only.
     */
    static void field(JComponent component) {
        component.setFont(new Font("SansSerif", Font.PLAIN, 14)); component.setBackground(BG);
        component.setForeground(TEXT);
        component.setBorder(new CompoundBorder(new LineBorder(new Color(57, 72, 70)),
                new EmptyBorder(8, 10, 8, 10)));
        if (component instanceof JTextField field) field.setCaretColor(GREEN);
    }
    static JPanel labeled(String text, JComponent component) {
        JPanel panel = panel(new BorderLayout(0, 7)); panel.add(label(text, 12, MUTED), BorderLayout.NORTH);
        panel.add(component); return panel;
    }

    /**
     * Builds the whole page: a fixed-width sidebar on the west and the main column with the
     * banner, the form and the status/buttons area. The 980x660 preferred size matches the image
     * size used by the preview render in main.
     */
    JPanel build() {
        JPanel page = new JPanel(new BorderLayout()); page.setBackground(BG);
        page.setPreferredSize(new Dimension(980, 660));
        JPanel side = new JPanel(new BorderLayout()); side.setBackground(new Color(14, 20, 21));
        side.setBorder(new EmptyBorder(30, 25, 24, 25)); side.setPreferredSize(new Dimension(208, 0));
        JPanel logo = panel(new GridLayout(0, 1, 0, 2));
        logo.add(label("RIFT", 33, GOLD)); logo.add(label("TERRA", 33, GOLD));
        logo.add(label("ТВОЯ ВТОРАЯ ЖИЗНЬ", 9, MUTED)); side.add(logo, BorderLayout.NORTH);
        JPanel menu = panel(new GridLayout(0, 1, 0, 12));
        menu.add(label("●   Играть", 15, GREEN)); menu.add(label("     Minecraft 1.21.11", 11, MUTED));
        menu.add(clientLabel);
        JPanel wrapped = panel(new BorderLayout()); wrapped.setBorder(new EmptyBorder(52, 0, 0, 0));
        wrapped.add(menu, BorderLayout.NORTH); side.add(wrapped);
        JPanel footer = panel(new GridLayout(0, 1, 0, 6));
        footer.add(label("Лаунчер " + VERSION, 12, TEXT)); footer.add(appStatus);
        appUpdate.setFont(new Font("SansSerif", Font.BOLD, 10));
        appUpdate.setBorder(new EmptyBorder(9, 3, 9, 3)); footer.add(appUpdate);
        side.add(footer, BorderLayout.SOUTH); page.add(side, BorderLayout.WEST);

        JPanel main = panel(new BorderLayout(0, 20)); main.setBorder(new EmptyBorder(24, 28, 22, 28));
        page.add(main);
        Landscape landscape = new Landscape(); landscape.setLayout(new BorderLayout());
        landscape.setPreferredSize(new Dimension(700, 175));
        landscape.setBorder(new EmptyBorder(25, 24, 24, 24));
        JPanel landscapeText = panel(new GridLayout(0, 1, 0, 5));
        landscapeText.add(label("ВОЗВРАЩЕНИЕ В РИФТТЕРРУ", 11, GOLD));
        landscapeText.add(label("Твоя история продолжается", 25, TEXT));
        landscapeText.add(label("Город, магия и приключения ждут тебя", 13, MUTED));
        landscape.add(landscapeText, BorderLayout.NORTH); main.add(landscape, BorderLayout.NORTH);

        JPanel form = panel(new BorderLayout(0, 14)); main.add(form);
        // GridLayout fills row by row, so the add order puts nickname and graphics on the first
        // row and server and memory on the second.
        JPanel grid = panel(new GridLayout(2, 2, 18, 14));
        for (JComponent component : List.of(name, server, graphics, memory)) field(component);
        grid.add(labeled("НИК ИГРОКА", name)); grid.add(labeled("ГРАФИКА", graphics));
        grid.add(labeled("АДРЕС СЕРВЕРА", server)); grid.add(labeled("ПАМЯТЬ ДЛЯ ИГРЫ", memory));
        form.add(grid, BorderLayout.NORTH);
        name.setToolTipText("Введи прежний ник с тем же написанием. Пароль вводится внутри сервера.");
        server.setToolTipText("Адрес можно изменить, если у сервера другой порт.");
        memory.setToolTipText("Оставь память для Windows и других программ.");
        graphics.setToolTipText("Шейдеры могут снизить FPS. Их качество меняется в настройках игры.");
        JPanel note = panel(new BorderLayout(0, 7));
        JPanel hints = panel(new GridLayout(0, 1, 0, 4));
        hints.add(label("Используй прежний ник, сохрани заглавные и строчные буквы.", 12, MUTED));
        hints.add(label("Пароль сервера вводится уже в игре.", 12, MUTED));
        note.add(hints, BorderLayout.NORTH);
        JPanel local = panel(new BorderLayout(0, 3));
        local.add(choose, BorderLayout.WEST); local.add(reuseInfo, BorderLayout.SOUTH);
        note.add(local, BorderLayout.SOUTH); form.add(note);

        JPanel bottom = panel(new BorderLayout(0, 10)); main.add(bottom, BorderLayout.SOUTH);
        // This local status panel shadows the field, so this.status is needed to reach the status
        // label.
        JPanel status = panel(new BorderLayout(0, 5)); status.add(this.status, BorderLayout.NORTH);
        progress.setForeground(GREEN); progress.setBackground(PANEL); progress.setBorderPainted(false);
        progress.setPreferredSize(new Dimension(100, 5)); status.add(progress);
        JPanel detailPanel = panel(new GridLayout(2, 1, 0, 3)); detailPanel.add(detail); detailPanel.add(transfer); status.add(detailPanel, BorderLayout.SOUTH);
        bottom.add(status, BorderLayout.NORTH);
        JPanel buttons = panel(new BorderLayout(10, 0));
        JPanel left = panel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        left.add(repair); left.add(folder); left.add(report); buttons.add(left, BorderLayout.WEST);
        play.setPreferredSize(new Dimension(157, 47)); buttons.add(play, BorderLayout.EAST);
        bottom.add(buttons);
        journal.setEditable(false); journal.setBackground(BG); journal.setForeground(TEXT);
        journal.setFont(new Font("Monospaced", Font.PLAIN, 12));
        return page;
    }

    /**
     * Values longer than 86 characters keep their first 83 characters plus an ellipsis. For
     * example, a 100-character path shows as 84 characters, and the tooltip always holds the full
     * text.
     */
    void showReuse() {
        String value = settings.reuse.isBlank()
                ? "Файлы будут загружены из интернета" : "Источник: " + settings.reuse;
        reuseInfo.setText(value.length() > 86 ? value.substring(0, 83) + "…" : value);
        reuseInfo.setToolTipText(value);
    }
    /**
     * Play and Update-all share work and differ only in launchAfter. A folder picked in the
     * chooser only changes settings.reuse in memory; it is written to disk at the next save in
     * work or updateApplication.
     */
    void bind() {
        appUpdate.addActionListener(e -> updateApplication());
        play.addActionListener(e -> work(true)); repair.addActionListener(e -> work(false));
        folder.addActionListener(e -> open(root.resolve("game")));
        report.addActionListener(e -> makeReport());
        choose.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(settings.reuse.isBlank()
                    ? System.getProperty("user.home") : settings.reuse);
            chooser.setDialogTitle("Папка Minecraft, содержащая assets и libraries");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                settings.reuse = chooser.getSelectedFile().toPath().toString(); showReuse();
            }
        });
    }
    /**
     * The directory is created first so the desktop has something to open. Any failure is reduced
     * to an error dialog. This shows a dialog, so it is called from the EDT.
     */
    void open(Path path) { try { Files.createDirectories(path); Desktop.getDesktop().open(path.toFile()); }
    catch (Exception exception) { error("Не удалось открыть папку: " + path); } }
    /**
     * Opens a modal dialog, so worker threads reach it only through invokeLater.
     */
    void error(String text) {
        JOptionPane.showMessageDialog(frame, text, "Рифттерра", JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Can be called from any thread. The timestamp is taken on the caller's thread, the journal
     * and detail label are updated on the EDT, and the log file is written on the caller's thread.
     */
    void append(String value) {
        String line = LocalTime.now().withNano(0) + "  " + value; SwingUtilities.invokeLater(() -> {
            journal.append(line + "\n");
            // Once the journal passes 50,000 characters, its first 25,000 are dropped, which
            // roughly halves it. The cut can fall in the middle of a line.
            if (journal.getDocument().getLength() > 50_000)
                journal.setText(journal.getText().substring(25_000));
            // Same truncation scheme as showReuse: over 94 characters, the text keeps 91 plus an
            // ellipsis.
            detail.setText(value.length() > 94 ? value.substring(0, 91) + "…" : value);
            detail.setToolTipText(value);
        });
        // Log write failures are swallowed, so a broken log file never stops a job.
        try { Files.createDirectories(root.resolve("logs"));
            Files.writeString(root.resolve("logs/launcher.log"), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException ignored) { }
    }
    /**
     * The folder and report buttons are not in this list, so they stay usable while a job runs.
     */
    void enable(boolean value) {
        for (JComponent component : List.of(name, server, graphics, memory, play, repair, choose, appUpdate)) component.setEnabled(value);
    }

    /**
     * Runs on the EDT. The form is normalized and saved first; Settings.nickname or Engine.address
     * may throw, and then only the message is shown and no thread starts.
     */
    void work(boolean launchAfter) {
        if (busy) return;
        try { settings.nickname = Settings.nickname(name.getText().strip());
            settings.server = Engine.address(server.getText());
            settings.memory = memoryValues[memory.getSelectedIndex()];
            settings.graphics = (Settings.Graphics) graphics.getSelectedItem();
            settings.save(root); } catch (Exception exception) {
            error(exception.getMessage()); return;
        }
        // busy is set on the EDT before the thread starts, so a second click returns at the guard
        // above. Clearing lastError and gameExit makes a report describe only this run.
        busy = true; enable(false); lastError = ""; gameExit = null;
        lastStage = "Подготовка файлов";
        status.setText("Проверяем и готовим файлы…"); progress.setIndeterminate(true);
        Thread.ofPlatform().name("tornelix-install").start(() -> {
            // Registered when the worker starts and removed in finally. It receives every transfer
            // update from Fileset.
            Fileset.TRANSFERS.set(value -> {
                long now = System.nanoTime(), last = lastTransfer.get();
                // Updates arriving within 200 ms (200,000,000 ns) of the last refresh are skipped
                // unless done equals total, so the final value is always shown. The compareAndSet
                // below lets only one concurrent caller win for the same previous timestamp.
                if (now - last < 200_000_000 && value.done() != value.total()) return;
                if (!lastTransfer.compareAndSet(last, now)) return;
                // The percent is capped at 100; for example, 5 MiB of 20 MiB gives 25%. When total
                // is not positive, only the downloaded amount is shown, which avoids dividing by
                // zero.
                String text = value.total() > 0
                        ? String.format(Locale.forLanguageTag("ru"),
                        "Загружено %.1f / %.1f МБ · %d%% · %.1f МБ/с",
                        value.done() / 1_048_576.0, value.total() / 1_048_576.0,
                        Math.min(100, value.done() * 100 / value.total()),
                        value.bytesPerSecond() / 1_048_576.0)
                        : String.format("Загружено %.1f МБ", value.done() / 1_048_576.0);
                SwingUtilities.invokeLater(() -> transfer.setText(text));
            });
            // A launcher update is checked before the game files. A plan whose sha is already
            // recorded in failed-release.txt is skipped with a note, and any other plan is
            // installed. resumeMode 2 means Play and 1 means Update-all, so the restarted launcher
            // repeats the same job.
            try { AppUpdates.Plan plan = checkApplication();
                if (plan != null) {
                    Path failed = root.resolve("launcher-updates/failed-release.txt");
                    if (!Files.isRegularFile(failed) || !Files.readString(failed).strip()
                            .equals(plan.sha())) {
                        // The return still runs finally, and installApplication has set restarting
                        // by then, so the UI stays disabled. If installApplication throws, the
                        // catch below logs it and game preparation continues with the installed
                        // version.
                        installApplication(plan, launchAfter ? 2 : 1); return;
                    }
                    append("Этот выпуск не запустился ранее. Можно играть; повтор обновления доступен слева.");
                }
            } catch (Exception exception) { append("Проверка лаунчера: " + exception.getMessage()
                    + ". Продолжаем с установленной версией."); }
            // tryLock returns null when another process holds game.lock. An overlapping lock
            // inside this JVM throws instead, which also reaches the outer catch. The lock stays
            // held through preparation and until the game exits.
            try (FileChannel channel = FileChannel.open(root.resolve("game.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.tryLock()) {
                if (lock == null) throw new IOException(
                        "Сборка уже используется другим окном лаунчера.");
                Path reused = settings.reuse.isBlank() ? null : Path.of(settings.reuse);
                // The progress callback maps total 0 to a full bar. Otherwise it computes
                // done*1000/total in long arithmetic to avoid int overflow; for example, 3 of 8
                // gives 375.
                Engine engine = new Engine(root, reused, new Fileset.Network(), this::append,
                        (done, total) -> SwingUtilities.invokeLater(() -> {
                            progress.setIndeterminate(false); progress.setValue(total.intValue() == 0 ? 1_000
                                    : (int) (done.intValue() * 1_000L / total.intValue()));
                        }));
                try { engine.prepare(settings); currentClient = engine.clientVersion; lastStage = engine.stage;
                SwingUtilities.invokeLater(() -> {
                    clientLabel.setText("     Клиент " + engine.clientVersion);
                    transfer.setText("Все файлы проверены");
                });
                if (launchAfter) { append("Запускаем Minecraft…");
                    // waitFor blocks this worker until the game exits, so busy stays true for the
                    // whole session and the close handler refuses to close the window.
                    gameProcess = engine.launch(settings, settings.server); lastStage = "Minecraft запущен";
                    SwingUtilities.invokeLater(() -> status.setText("Игра запущена"));
                    gameExit = gameProcess.waitFor(); gameProcess = null;
                    if (gameExit != 0) throw new IOException("Minecraft завершился с кодом "
                            + gameExit + ". Попробуй режим без шейдеров. "
                            + "Кнопка «Отчёт» сохранит сведения о запуске.");
                    lastStage = "Игра закрыта"; append(lastStage); }
                SwingUtilities.invokeLater(() -> status.setText(launchAfter ? "Игра закрыта. Можно запускать снова"
                        : "Файлы проверены. Можно играть")); }
                catch (Exception inner) { if (gameProcess == null && gameExit == null) lastStage = engine.stage;
                    throw inner; }
            } catch (Exception exception) {
                // The message becomes the simple class name plus its text, or a fixed placeholder
                // when the message is null.
                lastError = exception.getClass().getSimpleName() + ": "
                        + Objects.toString(exception.getMessage(), "Неизвестная ошибка");
                append(lastError); SwingUtilities.invokeLater(() -> {
                    status.setText("Подготовка или запуск не завершены"); error(lastError);
                });
            }
            finally { Fileset.TRANSFERS.remove();
                // While restarting, busy stays true and the controls stay disabled until the EDT
                // disposes the frame and exits.
                if (!restarting) {
                    busy = false; SwingUtilities.invokeLater(() -> {
                        progress.setIndeterminate(false); enable(true);
                    });
                }
            }
        });
    }
    /**
     * Synchronized, so the startup check and a work or update thread never run AppUpdates.check at
     * the same time. A null plan means the installed launcher is current, and both sidebar labels
     * reflect the result.
     */
    AppUpdates.Plan checkApplication() throws Exception {
        synchronized (this) {
            URI origin = AppUpdates.origin();
            AppUpdates.Plan plan = AppUpdates.check(root, origin, AppUpdates.network(origin),
                    ClientUpdates.readKey(), AppUpdates.sequence(), AppUpdates.version());
            availableApp = plan;
            SwingUtilities.invokeLater(() -> {
                appStatus.setText(plan == null ? "Актуальная версия"
                        : "Доступна версия " + plan.version());
                appUpdate.setText(plan == null ? "Проверить обновления" : "Обновить лаунчер");
            });
            return plan;
        }
    }
    /**
     * Called from the EDT, and checkingApp blocks a second check while one runs. The thread is a
     * daemon so it never keeps the JVM alive, and a failure only changes the sidebar label.
     */
    void checkOnOpen() {
        if (checkingApp) return; checkingApp = true;
        Thread.ofPlatform().daemon().name("tornelix-app-check").start(() -> {
            try { checkApplication(); }
            catch (Exception exception) {
                append("Канал лаунчера пока недоступен: " + exception.getMessage());
                SwingUtilities.invokeLater(() -> appStatus.setText("Проверка недоступна")); }
            finally { checkingApp = false; }
        });
    }
    /**
     * The order is: stage the jar, start the helper, write a one-byte commit marker, set
     * restarting, then exit on the EDT. If staging or the helper fails, the exception escapes
     * before restarting is set, so the caller's finally re-enables the UI.
     */
    void installApplication(AppUpdates.Plan plan, int resumeMode) throws Exception {
        SwingUtilities.invokeLater(() -> {
            status.setText("Обновляем лаунчер до " + plan.version() + "…");
            progress.setIndeterminate(true);
        });
        Path jar = AppUpdates.stage(root, plan, AppUpdates.network(plan.origin()),
                ClientUpdates.readKey(), this::append);
        Path helper = AppUpdates.startHelper(root, plan, jar, resumeMode);
        Fileset.write(helper.resolve("commit"), new byte[]{1}); restarting = true;
        append("Обновление скачано. Перезапускаем лаунчер; настройки сохранены.");
        SwingUtilities.invokeLater(() -> { if (frame != null) frame.dispose(); System.exit(0); });
    }
    /**
     * Unlike work, the form is saved only when the nickname is not blank, so an empty form does
     * not block a launcher update. A validation error undoes the busy state and aborts.
     */
    void updateApplication() {
        if (busy)
            return; busy = true; enable(false); progress.setIndeterminate(true);
        try { if (!name.getText().isBlank()) { settings.nickname = Settings.nickname(name.getText().strip());
            settings.server = Engine.address(server.getText());
            settings.memory = memoryValues[memory.getSelectedIndex()];
            settings.graphics = (Settings.Graphics) graphics.getSelectedItem(); settings.save(root);
        } } catch (Exception exception) { busy = false; enable(true); progress.setIndeterminate(false);
        error(exception.getMessage()); return; }
        Thread.ofPlatform().name("tornelix-self-update").start(() -> {
            // Every update is shown without throttling. Math.max(1, total) avoids dividing by
            // zero, and the value is capped at 1000.
            Fileset.TRANSFERS.set(value -> SwingUtilities.invokeLater(() -> {
                progress.setIndeterminate(false); progress.setValue((int) Math.min(
                        1_000, value.done() * 1_000 / Math.max(1, value.total())));
                transfer.setText(String.format(Locale.forLanguageTag("ru"),
                        "Лаунчер: %.1f / %.1f МБ", value.done() / 1_048_576.0,
                        value.total() / 1_048_576.0));
            }));
            try { AppUpdates.Plan plan = checkApplication();
                if (plan == null) SwingUtilities.invokeLater(() ->
                        status.setText("Установлена актуальная версия лаунчера"));
                else installApplication(plan, 0);
            } catch (Exception exception) {
                lastError = exception.getMessage(); append("Лаунчер сохранён: "
                        + exception.getMessage()); SwingUtilities.invokeLater(() -> {
                    status.setText("Обновление не завершено. Можно повторить позже"); error(exception.getMessage());
                });
            } finally { Fileset.TRANSFERS.remove();
                if (!restarting) { busy = false; SwingUtilities.invokeLater(() -> { progress.setIndeterminate(false); enable(true); }); }
            }
        });
    }
    /**
     * Runs on the EDT and works while busy, because the report button stays enabled. The file name
     * goes down to the second, so two reports in the same second get the same path. The text holds
     * the environment, the current selections, and the last stage, exit code and error.
     */
    void makeReport() {
        try { Path report = Fileset.safe(root, "reports/Tornelix-report-" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
            String text = "Tornelix Launcher " + VERSION + "\nDate: " + Instant.now()
                    + "\nOS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + " " + System.getProperty("os.arch") + "\nJava: " + System.getProperty("java.version")
                    + "\nClient: " + currentClient
                    + "\nGraphics: " + graphics.getSelectedItem()
                    + "\nMemory: " + memory.getSelectedItem()
                    + "\nStage: " + lastStage + "\nGame exit: " + gameExit
                    + "\nError: " + lastError
                    + "\n\nGame chat, passwords and account files are not included.\n";
            Fileset.write(report, text.getBytes(StandardCharsets.UTF_8));
            JOptionPane.showMessageDialog(frame, "Отчёт сохранён:\n" + report
                    + "\n\nПришли этот TXT в чат Рифттерры.", "Отчёт", JOptionPane.INFORMATION_MESSAGE);
            open(report.getParent());
        } catch (Exception exception) { error("Не удалось сохранить отчёт: " + exception.getMessage()); }
    }
    /**
     * DO_NOTHING_ON_CLOSE lets the listener decide. While busy, closing only shows a notice;
     * otherwise the process exits, which also releases window.lock. The packed size becomes the
     * minimum size.
     */
    void show() {
        frame = new JFrame("Tornelix Launcher");
        frame.setContentPane(content); frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.pack(); frame.setMinimumSize(frame.getSize()); frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) {
                if (busy) { JOptionPane.showMessageDialog(frame,
                        "Сначала заверши игру или дождись подготовки файлов.", "Рифттерра",
                        JOptionPane.INFORMATION_MESSAGE); return; }
                frame.dispose(); System.exit(0);
            }
        }); frame.setVisible(true);
    }
    /**
     * The preview panel is never shown in a frame, so no layout pass happens by itself. This walks
     * the tree parent first, so each child has its size before its own children are placed.
     */
    static void layout(Component component) {
        if (component instanceof Container container) {
            container.doLayout();
            for (Component child : container.getComponents()) layout(child);
        }
    }

    /** В превью показан уже заполненный тестовый ник. */
    public static void main(String[] args) throws Exception {
        // Set before any component is created, so every widget uses the cross-platform look and
        // the green combo selection.
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        UIManager.put("ComboBox.selectionBackground", GREEN);
        UIManager.put("ComboBox.selectionForeground", BG);
        // Preview mode needs exactly two arguments, the flag and a PNG path. It uses a temporary
        // data directory and writes a 980x660 image, then returns without taking locks or opening
        // a window.
        if (args.length == 2 && args[0].equals("--render-preview")) {
            Path temporary = Files.createTempDirectory("tornelix-preview-");
            Launcher launcher = new Launcher(temporary);
            launcher.name.setText("Mario");
            launcher.content.setSize(980, 660); layout(launcher.content);
            BufferedImage image = new BufferedImage(980, 660, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            launcher.content.printAll(graphics); graphics.dispose();
            ImageIO.write(image, "png", Path.of(args[1]).toFile());
            return;
        }
        String local = System.getenv("LOCALAPPDATA");
        Path dataDirectory = local == null ? Path.of(System.getProperty("user.home"), "TornelixLauncher")
                : Path.of(local, "TornelixLauncher");
        Path ticket = null;
        // Every option needs a value, so the bounds check rejects a trailing option before the
        // switch, and ++i consumes the value. For example, with two arguments, i=0 passes the
        // check and moves to 1, and the loop ends at 2. These exceptions escape main.
        for (int i = 0; i < args.length; i++) {
            if (i + 1 >= args.length)
                throw new IOException("Неполный параметр запуска");
            switch (args[i]) {
                case "--data-dir" -> dataDirectory = Path.of(args[++i]).toAbsolutePath().normalize();
                case "--update-ticket" -> ticket = Path.of(args[++i]);
                default -> throw new IOException("Неизвестный параметр запуска");
            }
        }
        // The jar location comes from this class's code source. The update steps below run only
        // for a regular file named TornelixLauncher.jar, so starting from a class folder or a
        // renamed jar skips them.
        Path jar = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .toAbsolutePath().normalize();
        // With a ticket, AppUpdateHelper.childTicket handles it first. Without one, a lock on the
        // install lock file is taken through AppUpdateHelper.lock and released at once, and the
        // channel closes with the try. A failure shows its message and exits with code 1.
        try { if (Files.isRegularFile(jar) && jar.getFileName().toString().equals("TornelixLauncher.jar"))
            if (ticket != null) AppUpdateHelper.childTicket(jar, dataDirectory, ticket);
            else try (FileChannel channel = AppUpdateHelper.channel(AppUpdateHelper.installLock(jar))) {
                FileLock lock = AppUpdateHelper.lock(channel);
                if (lock != null) lock.close();
            };
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(null, exception.getMessage(), "Рифттерра", JOptionPane.INFORMATION_MESSAGE);
            System.exit(1); return;
        }
        try { Files.createDirectories(dataDirectory);
            // The lock is kept in static fields for the life of the process. A second instance
            // gets null from tryLock and exits with code 1.
            windowChannel = FileChannel.open(dataDirectory.resolve("window.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            windowLock = windowChannel.tryLock();
            if (windowLock == null) throw new IOException("Лаунчер уже открыт или сейчас обновляется.");
        } catch (Exception exception) { JOptionPane.showMessageDialog(null, exception.getMessage(), "Рифттерра", JOptionPane.INFORMATION_MESSAGE); System.exit(1); return; }
        // Runs only for a normal start of the named jar. When beginRecovery returns true, this
        // process exits with 0 instead of opening the window.
        try { if (ticket == null && Files.isRegularFile(jar) && jar.getFileName().toString().equals("TornelixLauncher.jar") && AppUpdateHelper.beginRecovery(jar, dataDirectory)) { System.exit(0); return; } }
        catch (Exception exception) { JOptionPane.showMessageDialog(null, exception.getMessage(), "Восстановление лаунчера", JOptionPane.ERROR_MESSAGE); System.exit(1); return; }
        // Effectively final copies for the EDT lambda, because the loop reassigns the originals.
        Path finalDataDirectory = dataDirectory;
        Path finalTicket = ticket;
        SwingUtilities.invokeLater(() -> {
            // healthy is reported for a ticket start only after the window has been built and
            // shown. The last update result, if present, is echoed into the journal on each start.
            try { Launcher launcher = new Launcher(finalDataDirectory); launcher.show();
                if (finalTicket != null) AppUpdateHelper.healthy(finalTicket);
                Path result = finalDataDirectory.resolve("launcher-updates/last-result.txt");
                if (Files.isRegularFile(result))
                    launcher.append(Files.readString(result));
                if (finalTicket != null) {
                    int mode = AppUpdates.read(finalTicket.resolve("ticket.json")).get("resumeMode").getAsInt();
                    // Modes 1 and 2 resume the interrupted job through a second invokeLater, so
                    // the window finishes showing first; mode 2 also launches the game. Any other
                    // mode, or a start without a ticket, runs the background update check.
                    if (mode == 1 || mode == 2)
                        SwingUtilities.invokeLater(() -> launcher.work(mode == 2));
                    else launcher.checkOnOpen();
                } else launcher.checkOnOpen();
            } catch (Exception exception) {
                JOptionPane.showMessageDialog(null, "Не удалось открыть лаунчер:\n" + exception.getMessage(),
                        "Рифттерра", JOptionPane.ERROR_MESSAGE); System.exit(1);
            }
        });
    }

    /**
     * A decorative banner. Every shape is computed from the current width and height so it follows
     * resizes, and drawing uses a copy of the Graphics that is disposed at the end.
     */
    static final class Landscape extends JPanel {
        Landscape() { setOpaque(false); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); int width = getWidth(), height = getHeight();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, new Color(28, 45, 46), width, height, new Color(39, 56, 50)));
            g.fillRoundRect(0, 0, width, height, 16, 16);
            g.setColor(new Color(212, 184, 120, 65)); g.fillOval(width - 121, 22, 55, 55);
            g.setColor(new Color(59, 77, 70));
            g.fillPolygon(new int[]{width/2, width - 180, width - 100, width}, new int[]{height, 48, height - 24, 55}, 4);
            g.setColor(new Color(32, 53, 49));
            g.fillPolygon(new int[]{width/2, width - 205, width - 140, width - 55, width, width}, new int[]{height, height - 48, height - 8, 76, height - 45, height}, 6);
            // Seven trees, 28 px apart, starting 180 px from the right edge. Their bases step up
            // by i%3 times 10; for example, i=4 gives x = width-68 and y = height-30.
            for (int i = 0; i < 7; i++) { int x = width - 180 + i * 28, y = height - 20 - (i % 3) * 10;
                g.setColor(new Color(19, 39, 36)); g.fillPolygon(new int[]{x - 18, x, x + 18}, new int[]{y, y - 55, y}, 3); g.fillRect(x - 2, y, 4, 25);
            }
            // A horizontal gradient from nearly opaque at the left to transparent at width-40
            // darkens the left side behind the banner text.
            g.setPaint(new GradientPaint(0, 0, new Color(22, 34, 35, 220), width - 40, 0, new Color(22, 34, 35, 0)));
            g.fillRoundRect(0, 0, width, height, 16, 16); g.dispose();
        }
    }
}
