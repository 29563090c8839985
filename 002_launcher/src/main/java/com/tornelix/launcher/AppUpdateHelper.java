/*
 * Replaces the installed launcher jar with a verified staged release, or rolls back an interrupted
 * replacement, running as a separate helper process. Each operation is described by a job
 * directory holding ticket.json. read turns that ticket into a Job, and every entry point starts
 * from that Job. The helper and the launchers coordinate through marker files in that directory
 * ("ready", "recovery-ready", "commit", "healthy", "error.txt"), and through three file locks:
 * launcher-install.lock beside the jar, and window.lock and game.lock in the profile. A journal
 * file beside the jar names the job while a replacement may be incomplete, and beginRecovery uses
 * it to start a rollback on a later launch.
 */
package com.tornelix.launcher;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class AppUpdateHelper {
    /**
     * The derived paths are keyed by hashes. The backup is named after the hash of the version
     * being replaced, so repeated jobs from one installed version share a single backup. The
     * staged jar is named after the release hash.
     */
    record Job(Path dir, Path target, Path profile, String before, long parent,
                       AppUpdates.Plan plan) {
        Path backup() { return target.getParent().resolve("launcher-backups/" + before + ".jar"); }
        Path journal() { return target.getParent().resolve("launcher-update.json"); }
        Path staged() { return profile.resolve("launcher-updates/cache/" + plan.sha() + ".jar"); }
    }

    /**
     * Checks the normalized absolute path and every ancestor up to the root, so /a/b/c checks
     * /a/b/c, then /a/b, then /a, then /. A path that does not exist yet is not a symbolic link
     * and therefore passes.
     */
    static void plain(Path path) throws Exception {
        for (Path current = path.toAbsolutePath().normalize(); current != null; current = current.getParent()) {
            AppUpdates.require(!Files.isSymbolicLink(current), "Ссылка вместо файла обновления");
        }
    }

    /**
     * Rejects the ticket unless the target is a file named TornelixLauncher.jar in an existing
     * directory. The job directory must sit directly under the profile's launcher-updates/jobs and
     * have a 36-character hex-and-dash name. The release must verify against the feed and key, and
     * the job's helper.jar must hash to the prior version's SHA-256.
     */
    static Job read(Path dir) throws Exception {
        dir = dir.toAbsolutePath().normalize();
        plain(dir);
        JsonObject ticket = AppUpdates.read(dir.resolve("ticket.json"));
        Path target = Path.of(ticket.get("target").getAsString()).toAbsolutePath().normalize();
        Path profile = Path.of(ticket.get("profile").getAsString()).toAbsolutePath().normalize();
        plain(target);
        plain(profile);
        AppUpdates.require(target.getFileName().toString().equals("TornelixLauncher.jar")
                && Files.isDirectory(target.getParent()), "Неверный путь лаунчера");
        AppUpdates.require(dir.getParent().equals(Fileset.safe(profile, "launcher-updates/jobs"))
                && dir.getFileName().toString().matches("[a-f0-9-]{36}"), "Неверная папка операции обновления");
        String before = ticket.get("before").getAsString();
        AppUpdates.require(before.matches("[a-f0-9]{64}"), "Нет контрольной суммы прежней версии");
        AppUpdates.Plan plan = AppUpdates.verify(AppUpdates.feed(ticket.get("origin").getAsString()),
                ticket.getAsJsonObject("release"), ClientUpdates.readKey());
        AppUpdates.require(Fileset.valid(dir.resolve("helper.jar"), before, "SHA-256", -1),
                "Повреждена сохранённая программа установки");
        return new Job(dir, target, profile, before, ticket.get("parent").getAsLong(), plan);
    }

    /**
     * Makes a single non-blocking attempt. A lock held by another process (null) and one already
     * held inside this JVM (the exception) both fail, with different messages.
     */
    static FileLock lock(FileChannel channel) throws Exception {
        try {
            FileLock owned = channel.tryLock();
            AppUpdates.require(owned != null, "Лаунчер или игра уже открыты. Повтори после закрытия.");
            return owned;
        } catch (OverlappingFileLockException error) {
            throw new IOException("Файлы уже используются", error);
        }
    }

    /**
     * Opens for writing and creates the file if it is absent. The file is only used for locking
     * and is never written or truncated.
     */
    static FileChannel channel(Path path) throws Exception {
        plain(path);
        return FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    static Path installLock(Path target) { return target.getParent().resolve("launcher-install.lock"); }

    /**
     * Copies to a temp file in the target's own directory so the final move stays on one
     * filesystem and can be atomic. It checks the copy's hash and forces it to disk before moving.
     */
    static void atomicCopy(Path source, Path target, String sha) throws Exception {
        plain(source);
        plain(target);
        Path temporary = Files.createTempFile(target.getParent(), "rifttera-app-", ".jar");
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            AppUpdates.require(Fileset.valid(temporary, sha, "SHA-256", -1),
                    "Не совпала контрольная сумма при установке");
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // On Windows the target may still be held open briefly; retry the move for a while.
            for (int attempt = 0; ; attempt++) {
                try {
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    break;
                } catch (AtomicMoveNotSupportedException error) {
                    throw error;
                } catch (FileSystemException error) {
                    if (!System.getProperty("os.name").startsWith("Windows") || attempt >= 49) throw error;
                    Thread.sleep(100);
                }
            }
        } finally {
            // After a successful move the temp file no longer exists, so this only cleans up after
            // a failure.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Refuses to proceed if the installed jar no longer matches the prior hash. An existing backup
     * is reused only if its own hash still matches; otherwise a fresh copy is made.
     */
    static void prepareBackup(Job job) throws Exception {
        AppUpdates.require(Fileset.valid(job.target(), job.before(), "SHA-256", -1),
                "Установленный лаунчер изменился. Проверь обновления заново.");
        plain(job.backup());
        Files.createDirectories(job.backup().getParent());
        if (Files.exists(job.backup())) {
            AppUpdates.require(Fileset.valid(job.backup(), job.before(), "SHA-256", -1),
                    "Повреждена прежняя резервная копия");
        } else {
            atomicCopy(job.target(), job.backup(), job.before());
        }
    }

    /**
     * The staged jar is verified and the backup secured before the journal is written. That means
     * a journal exists only when a rollback source is already on disk.
     */
    static void replace(Job job) throws Exception {
        AppUpdates.jar(job.staged(), job.plan(), ClientUpdates.readKey());
        prepareBackup(job);
        // A leftover journal may belong to another job whose rollback is still pending.
        // Overwriting it would lose that job's record.
        AppUpdates.require(!Files.exists(job.journal()), "Предыдущее обновление ещё не завершено");
        // The journal marks an in-progress replacement so it can be rolled back on the next start.
        JsonObject journal = new JsonObject();
        journal.addProperty("job", job.dir().toString());
        Fileset.json(job.journal(), journal);
        // The target is rechecked after the journal write because the check in prepareBackup
        // happened earlier. The copy must start from the known prior version.
        AppUpdates.require(Fileset.valid(job.target(), job.before(), "SHA-256", -1),
                "Лаунчер изменился во время подготовки");
        atomicCopy(job.staged(), job.target(), job.plan().sha());
        AppUpdates.jar(job.target(), job.plan(), ClientUpdates.readKey());
    }

    /**
     * The target is accepted only in one of two known states, the prior version or the release. If
     * it already holds the prior version, no copy is made and only the journal and result files
     * change.
     */
    static void restore(Job job) throws Exception {
        String current = Fileset.hash(job.target(), "SHA-256");
        AppUpdates.require(current.equals(job.before()) || current.equals(job.plan().sha()),
                "Файл программы изменён извне; резервная копия сохранена");
        if (!current.equals(job.before())) {
            atomicCopy(job.backup(), job.target(), job.before());
        }
        Files.deleteIfExists(job.journal());
        Fileset.write(job.profile().resolve("launcher-updates/failed-release.txt"),
                job.plan().sha().getBytes(StandardCharsets.UTF_8));
        Fileset.write(job.profile().resolve("launcher-updates/last-result.txt"),
                "Обновление не завершилось; восстановлена предыдущая версия лаунчера."
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the installed jar from the jar's own directory, with output appended to restart.log in
     * the job directory. With verify set, it also passes the job directory as --update-ticket.
     */
    static Process launch(Job job, boolean verify) throws Exception {
        ArrayList<String> command = new ArrayList<>(List.of(
                AppUpdates.javaBinary(true).toString(), "-XX:-UsePerfData", "-jar",
                job.target().toString(), "--data-dir", job.profile().toString()));
        if (verify) command.addAll(List.of("--update-ticket", job.dir().toString()));
        return new ProcessBuilder(command).directory(job.target().getParent().toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(job.dir().resolve("restart.log").toFile()))
                .start();
    }

    // Waits until the running launcher signals via the "commit" file that it is shutting down.
    static void waitExit(Job job, long parent) throws Exception {
        // Polls every 100 ms for up to 120 seconds and looks only for the "commit" marker.
        long deadline = System.nanoTime() + 120_000_000_000L;
        while (System.nanoTime() < deadline) {
            if (Files.exists(job.dir().resolve("commit"))) return;
            Thread.sleep(100);
        }
        throw new IOException("Лаунчер ещё открыт. Изменения не установлены.");
    }

    /**
     * Unlike lock, this retries window.lock every 100 ms for up to 120 seconds, treating both a
     * null result and an overlapping lock as "try again".
     */
    static FileLock awaitWindow(FileChannel channel) throws Exception {
        long deadline = System.nanoTime() + 120_000_000_000L;
        while (System.nanoTime() < deadline) {
            try {
                FileLock owned = channel.tryLock();
                if (owned != null) return owned;
            } catch (OverlappingFileLockException ignored) {}
            Thread.sleep(100);
        }
        throw new IOException("Лаунчер не закрылся. Текущая версия сохранена.");
    }

    /**
     * Fails unless the ticket names the same target and profile and the journal points at this
     * exact job. If no journal exists, reading it fails. Then the installed jar is checked against
     * the release.
     */
    static boolean childTicket(Path target, Path profile, Path ticketDir) throws Exception {
        Job job = read(ticketDir);
        AppUpdates.require(job.target().equals(target) && job.profile().equals(profile)
                        && AppUpdates.read(job.journal()).get("job").getAsString()
                        .equals(job.dir().toString()),
                "Неверная операция перезапуска");
        AppUpdates.jar(target, job.plan(), ClientUpdates.readKey());
        return true;
    }

    /**
     * Writes the "healthy" marker only after the installed jar verifies against the release; main
     * polls for this marker.
     */
    static void healthy(Path ticketDir) throws Exception {
        Job job = read(ticketDir);
        AppUpdates.jar(job.target(), job.plan(), ClientUpdates.readKey());
        Fileset.write(ticketDir.resolve("healthy"), new byte[] {1});
    }

    /**
     * Returns false when no journal exists. Otherwise the job is rebuilt from the directory named
     * in the journal and must belong to this target and profile.
     */
    static boolean beginRecovery(Path target, Path profile) throws Exception {
        Path journal = target.getParent().resolve("launcher-update.json");
        if (!Files.exists(journal)) return false;
        Path ticket = Path.of(AppUpdates.read(journal).get("job").getAsString());
        Job job = read(ticket);
        AppUpdates.require(job.target().equals(target) && job.profile().equals(profile),
                "Незавершённое обновление относится к другому профилю");
        // Markers left from an earlier run would otherwise end the wait below before the new
        // helper has taken the install lock, and the helper's waitExit before this launcher writes
        // its own "commit".
        Files.deleteIfExists(ticket.resolve("recovery-ready"));
        Files.deleteIfExists(ticket.resolve("commit"));
        // The recovery helper runs from the job's helper.jar, which read requires to match the
        // prior version, not from the target jar being restored. This process's pid is passed as
        // the third argument.
        Process helper = new ProcessBuilder(AppUpdates.javaBinary(true).toString(), "-XX:-UsePerfData", "-cp",
                ticket.resolve("helper.jar").toString(), AppUpdateHelper.class.getName(), "--recover",
                ticket.toString(), Long.toString(ProcessHandle.current().pid()))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(ticket.resolve("recovery.log").toFile()))
                .start();
        // True means the helper has taken the install lock and been told, through "commit", to
        // proceed. A helper that exits, or stays silent for 15 seconds, ends in an exception.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (helper.isAlive() && System.nanoTime() < deadline) {
            if (Files.exists(ticket.resolve("recovery-ready"))) {
                Fileset.write(ticket.resolve("commit"), new byte[] {1});
                return true;
            }
            Thread.sleep(100);
        }
        throw new IOException("Не удалось восстановить обновление. Резервная копия сохранена в launcher-backups.");
    }

    /**
     * Accepts exactly one argument, the job directory, for an update, or three arguments,
     * "--recover", the directory and a pid, for a rollback.
     */
    public static void main(String[] arguments) {
        Process child = null;
        Path ticket = null;
        Job job = null;
        FileChannel channel = null;
        FileLock installLock = null;
        boolean replaced = false;
        int exit = 0;
        try {
            boolean recovery = arguments.length == 3 && arguments[0].equals("--recover");
            AppUpdates.require(arguments.length == 1 || recovery, "Некорректный запуск установщика");
            ticket = Path.of(arguments[recovery ? 1 : 0]);
            job = read(ticket);
            // The install lock is taken before the journal is inspected, so two helpers cannot
            // both pass the journal checks.
            channel = channel(installLock(job.target()));
            installLock = lock(channel);
            if (recovery) {
                AppUpdates.require(AppUpdates.read(job.journal()).get("job").getAsString()
                        .equals(job.dir().toString()), "Операция восстановления изменилась");
            } else {
                AppUpdates.jar(job.staged(), job.plan(), ClientUpdates.readKey());
                // The release must be strictly newer than what AppUpdates reports, in both
                // sequence and version. Reinstalling the same or an older release is refused.
                AppUpdates.require(job.plan().sequence() > AppUpdates.sequence()
                        && AppUpdates.compare(job.plan().version(), AppUpdates.version()) > 0,
                        "Обновление уже установлено или устарело");
                AppUpdates.require(!Files.exists(job.journal()), "Предыдущее обновление не завершено");
            }
            Files.writeString(ticket.resolve("helper.pid"), Long.toString(ProcessHandle.current().pid()));
            // The marker name matches the mode: beginRecovery polls for "recovery-ready", while
            // the update path writes "ready".
            Fileset.write(ticket.resolve(recovery ? "recovery-ready" : "ready"), new byte[] {1});
            waitExit(job, recovery ? Long.parseLong(arguments[2]) : job.parent());
            // Resources close in reverse order, so the locks are released before their channels.
            // The window lock is awaited, but the game lock is tried once, so a running game
            // aborts the job.
            try (FileChannel windowChannel = channel(job.profile().resolve("window.lock"));
                 FileLock windowLock = awaitWindow(windowChannel);
                 FileChannel gameChannel = channel(job.profile().resolve("game.lock"));
                 FileLock gameLock = lock(gameChannel)) {
                if (recovery) {
                    restore(job);
                } else {
                    replace(job);
                    // The flag is set only after replace returns. If replace fails midway, the
                    // catch relies on the journal naming this job instead.
                    replaced = true;
                }
            }
            if (recovery) {
                // The install lock is released and cleared before the restored launcher starts, so
                // the finally block does not release it a second time.
                installLock.release();
                installLock = null;
                launch(job, false);
                return;
            }
            child = launch(job, true);
            // Waits up to 60 seconds, ending early if the new launcher exits or writes "healthy".
            // An exit without the marker fails the requirement below.
            long deadline = System.nanoTime() + 60_000_000_000L;
            while (System.nanoTime() < deadline && child.isAlive()
                    && !Files.exists(ticket.resolve("healthy"))) Thread.sleep(100);
            AppUpdates.require(Files.exists(ticket.resolve("healthy")), "Новая версия не подтвердила запуск");
            // The journal is removed only after health is confirmed. Until then a crash leaves it
            // in place for beginRecovery.
            Files.deleteIfExists(job.journal());
            Files.deleteIfExists(job.profile().resolve("launcher-updates/failed-release.txt"));
            Fileset.write(job.profile().resolve("launcher-updates/last-result.txt"),
                    ("Лаунчер обновлён до " + job.plan().version()
                            + ". Настройки сохранены.").getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            try {
                // The child gets 5 seconds to stop after a normal termination request, then is
                // killed forcibly and given another 5 seconds.
                if (child != null && child.isAlive()) {
                    child.destroy();
                    if (!child.waitFor(5, TimeUnit.SECONDS)) {
                        child.destroyForcibly();
                        child.waitFor(5, TimeUnit.SECONDS);
                    }
                }
                // A rollback happens only while this helper still holds the install lock, and only
                // when it replaced the jar itself or the journal names this job. A journal left by
                // a different job is left untouched.
                if (job != null && installLock != null && (replaced || (Files.exists(job.journal())
                        && AppUpdates.read(job.journal()).get("job").getAsString()
                        .equals(job.dir().toString())))) {
                    // Here the window lock gets a single attempt rather than the 120-second wait
                    // used on the forward path.
                    try (FileChannel windowChannel = channel(job.profile().resolve("window.lock"));
                         FileLock windowLock = lock(windowChannel);
                         FileChannel gameChannel = channel(job.profile().resolve("game.lock"));
                         FileLock gameLock = lock(gameChannel)) {
                        restore(job);
                    }
                    installLock.release();
                    installLock = null;
                    launch(job, false);
                }
                if (ticket != null) {
                    // Falls back to the exception's string form when it has no message.
                    Fileset.write(ticket.resolve("error.txt"),
                            Objects.toString(error.getMessage(), error.toString())
                                    .getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception restoreError) {
                // A failed rollback is only reported. The original error still sets exit code 2,
                // and the backup stays in launcher-backups.
                System.err.println("Восстановление: " + restoreError);
            }
            System.err.println(error);
            exit = 2;
        } finally {
            try {
                // On the recovery and rollback paths the lock was already released and cleared, so
                // only the channel is closed.
                if (installLock != null) installLock.release();
                if (channel != null) channel.close();
            } catch (Exception ignored) {
            }
        }
        // A successful run returns normally without waiting for the relaunched launcher, so the
        // process exits with code 0.
        if (exit != 0) System.exit(exit);
    }
}
