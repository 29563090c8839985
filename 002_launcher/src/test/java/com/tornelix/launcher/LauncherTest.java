/*
 * Runs Launcher without a display. Preview mode renders the window to a PNG file. The report and
 * folder actions go far enough to write their files before the dialog that follows throws
 * HeadlessException, which the tests expect. Each test uses its own temporary data folder.
 */
package com.tornelix.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.HeadlessException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The preview, the game folder and the report. Headless: the dialogs that follow them throw instead of showing. */
class LauncherTest {
    @TempDir Path dir;

    @Test void previewWritesTheWindowsPicture() throws Exception {
        Launcher.main(new String[] {"--render-preview", dir.resolve("out.png").toString()});
        var image = ImageIO.read(dir.resolve("out.png").toFile());
        assertEquals(980, image.getWidth());
        assertEquals(660, image.getHeight());
    }

    @Test void reportHoldsTheLaunchFactsButNoAccountOrChat() throws Exception {
        Files.writeString(dir.resolve("launcher.properties"), "nickname=SecretNick\n");
        Launcher launcher = new Launcher(dir);
        launcher.lastError = "IOException: broken";
        // The report is written before the dialog throws, so the throw is expected here and the
        // reports folder is inspected afterwards.
        assertThrows(HeadlessException.class, launcher::makeReport);
        Path report;
        try (var reports = Files.list(dir.resolve("reports"))) { report = reports.findFirst().orElseThrow(); }
        // A timestamped name: eight digits, a dash, then six digits.
        assertTrue(report.getFileName().toString().matches("Tornelix-report-[0-9]{8}-[0-9]{6}\\.txt"));
        String text = Files.readString(report);
        assertTrue(text.contains("Tornelix Launcher 0.2.4\n") && text.contains("\nClient: 0.1.2-atlas\n") && text.contains("\nError: IOException: broken\n"));
        // The nickname saved in launcher.properties must not appear in the report.
        assertFalse(text.contains("SecretNick"));
        assertThrows(HeadlessException.class, () -> launcher.open(dir.resolve("game")));
        assertTrue(Files.isDirectory(dir.resolve("game")), "the game folder is made before it is opened");
    }
}
