package localgame;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import stubs.UpdateServer;

/**
 * One test a job of ../shared/JOBS.md, then the rules those jobs rest on. Each publishes the game
 * stand-in with the stand-in update server on 127.0.0.1 and runs the launcher's own entry points.
 */
class GameLauncherTest {
    @TempDir
    static Path built;
    /** Release 1.0: the game stand-in from stubs/make-game.sh, and old.txt, which 1.1 drops. */
    static Path release1;

    @TempDir
    Path dir;
    UpdateServer server;
    Path root;
    Path installation;

    @BeforeAll
    static void buildGame() throws Exception {
        release1 = built.resolve("game");
        assertEquals(0, new ProcessBuilder("bash", "stubs/make-game.sh", release1.toString(), "first")
            .inheritIO().start().waitFor());
        Files.writeString(release1.resolve("old.txt"), "dropped by 1.1\n");
    }

    @BeforeEach
    void publishFirstRelease() throws Exception {
        server = UpdateServer.start(dir.resolve("channel"), 0);
        root = Files.createDirectories(dir.resolve("launcher"));
        installation = dir.resolve("player");
        Files.writeString(root.resolve("launcher.properties"), "installation=" + installation + "\n");
        server.publish(release1, "1.0", root, "Test Game", false);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Release 1.1: notes.txt changed, old.txt dropped, the jars the same. */
    Path publishSecondRelease() throws Exception {
        Path game = dir.resolve("game2");
        try (Stream<Path> files = Files.walk(release1)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Files.createDirectories(game.resolve(release1.relativize(file)).getParent());
                Files.copy(file, game.resolve(release1.relativize(file)));
            }
        }
        Files.delete(game.resolve("old.txt"));
        Files.writeString(game.resolve("notes.txt"), "second\n");
        server.publish(game, "1.1", root, "Test Game", false);
        return game;
    }

    List<String> install(boolean repair) throws Exception {
        List<String> status = new ArrayList<>();
        GameLauncher.install(root, repair, status::add);
        return status;
    }

    static String last(List<String> status) {
        return status.get(status.size() - 1);
    }

    String console(Executable run) throws Throwable {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.execute();
        } finally {
            System.setOut(saved);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    String check(String... options) throws Throwable {
        List<String> args = new ArrayList<>(List.of(root.toString(), "--check"));
        args.addAll(List.of(options));
        return console(() -> GameLauncher.main(args.toArray(String[]::new)));
    }

    /** game/ holds exactly the release's files, byte for byte, beside its dot-named receipt. */
    void assertInstalled(Path release) throws IOException {
        Path game = installation.resolve("game");
        try (Stream<Path> expected = Files.walk(release); Stream<Path> actual = Files.walk(game)) {
            List<Path> want = expected.filter(Files::isRegularFile).map(release::relativize).sorted().toList();
            assertEquals(want, actual.filter(Files::isRegularFile).map(game::relativize)
                .filter(path -> !path.toString().startsWith(".")).sorted().toList());
            for (Path file : want) {
                assertEquals(-1, Files.mismatch(release.resolve(file), game.resolve(file)), file.toString());
            }
        }
        assertEquals("game", GameLauncher.read(installation.resolve("current.properties")).getProperty("directory"));
    }

    static void assertMessage(String message, Executable run) {
        assertEquals(message, assertThrows(Exception.class, run).getMessage());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); !condition.getAsBoolean();) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(50);
        }
    }

    static <T extends Component> T component(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container inner ? component(inner, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    LauncherWindow openWindow() throws Exception {
        AtomicReference<LauncherWindow> window = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            window.set(new LauncherWindow(GameLauncher.configurationName(root)));
            window.get().setVisible(true);
            GameLauncher.update(window.get(), root, false);
        });
        return window.get();
    }

    @Test
    void job2FirstInstallFileByFile() throws Throwable {
        String out = check();
        assertTrue(out.contains("Ready: Test Game 1.0 (4 changed, 0 removed)."), out);
        assertTrue(out.endsWith("READY 1.0 " + installation.resolve("game") + System.lineSeparator()), out);
        assertInstalled(release1);
        assertEquals("1.0", GameLauncher.read(installation.resolve("current.properties")).getProperty("release"));
    }

    @Test
    void job3FirstInstallFromTheInitialPackage() throws Exception {
        server.publish(release1, "1.0", root, "Test Game", true);
        List<String> status = install(false);
        assertTrue(status.contains("Unpacking game files: 4 of 4"), status.toString());
        assertTrue(status.stream().noneMatch(line -> line.startsWith("Downloaded ")), status.toString());
        assertInstalled(release1);
        try (Stream<Path> files = Files.walk(installation)) {
            assertTrue(files.noneMatch(file -> file.toString().endsWith(".zip")));
        }
    }

    @Test
    void job4UpdateDownloadsOnlyChangesAndRemovesDroppedFiles() throws Exception {
        install(false);
        Path release2 = publishSecondRelease();
        List<String> status = install(false);
        assertTrue(status.contains("Downloaded 1 of 1 changed files "), status.toString());
        assertEquals("Ready: Test Game 1.1 (1 changed, 1 removed).", last(status));
        assertInstalled(release2);
        assertEquals(List.of("Checking for updates ", "Ready: Test Game 1.1"), install(false));
    }

    @Test
    void job5RepairReplacesDamagedFilesAndPassesAWholeInstallation() throws Throwable {
        check();
        Files.writeString(installation.resolve("game/notes.txt"), "damaged\n");
        Files.delete(installation.resolve("game/old.txt"));
        assertTrue(check("--repair").contains("Ready: Test Game 1.0 (2 changed, 0 removed)."));
        assertInstalled(release1);
        assertTrue(check("--repair").contains("Repair complete. Every game file passed."));
    }

    @Test
    void job6NextStartRollsBackAnUpdateStoppedPartWay() throws Exception {
        install(false);
        publishSecondRelease();
        Path classes = Path.of(GameLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process halted = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", classes.toString(), "-Dgravepk.patchTest=true", "-Dgravepk.patchFail=backed-up-1",
            "-Dgravepk.patchHalt=true", "localgame.GameLauncher", root.toString(), "--check")
            .redirectOutput(dir.resolve("halted.log").toFile()).redirectErrorStream(true).start();
        assertEquals(73, halted.waitFor());
        assertFalse(Files.exists(installation.resolve("game/old.txt")));

        server.publish(release1, "1.0", root, "Test Game", false);
        List<String> status = install(false);
        assertTrue(status.contains("Previous game restored. Your settings were preserved."), status.toString());
        assertEquals("Ready: Test Game 1.0", last(status));
        assertInstalled(release1);
    }

    @Test
    void job7AnUpdateMovesALegacyReleaseIntoGame() throws Exception {
        GameLauncher.installLegacy(root, false, status -> {});
        assertTrue(Files.isRegularFile(installation.resolve("releases/1.0/.complete")));
        Path release2 = publishSecondRelease();
        assertEquals("Ready: Test Game 1.1 (1 changed, 1 removed).", last(install(false)));
        assertInstalled(release2);
        assertFalse(Files.exists(installation.resolve("releases/1.0")));
    }

    @Test
    void job8TheWindowInstallsStartsTheGameAndCloses() throws Exception {
        LauncherWindow window = openWindow();
        assertEquals("Test Game", window.getTitle());
        assertEquals(5, window.getIconImages().size());
        await(() -> !window.isDisplayable());
        assertInstalled(release1);
        await(() -> Files.isDirectory(installation.resolve("logs"))
            && installation.resolve("logs").toFile().list().length == 1);
    }

    @Test
    void job9LaunchStartsTheGameInItsOwnProcessWithItsLog() throws Exception {
        GameLauncher.Installed installed = GameLauncher.install(root, false, status -> {});
        assertEquals(0, GameLauncher.launch(installed).waitFor());
        Path[] logs;
        try (Stream<Path> files = Files.list(installation.resolve("logs"))) {
            logs = files.toArray(Path[]::new);
        }
        assertEquals(1, logs.length);
        assertTrue(logs[0].getFileName().toString().matches("game-\\d+\\.log"));
        assertEquals(List.of("Game stand-in agent loaded.",
            "Game stand-in started in " + installation.resolve("game"),
            "local.launcherRoot=" + installation, "local.launcherRelease=1.0",
            "local.launcherPreferences=" + installation.resolve("preferences")), Files.readAllLines(logs[0]));
    }

    @Test
    void job10AHandedInManifestIsUsedInsteadOfFetching() throws Throwable {
        byte[] manifest = Files.readAllBytes(dir.resolve("channel/manifest.properties"));
        byte[] signature = Base64.getDecoder().decode(Files.readString(dir.resolve("channel/manifest.sig")).strip());
        String channel = GameLauncher.configuration(root).getProperty("channel");
        publishSecondRelease();
        String out = console(() -> GameLauncher.mainWithManifest(new String[] {root.toString(), "--check"},
            manifest, signature, channel));
        assertTrue(out.contains("READY 1.0 "), out);
    }

    @Test
    void job11RefusalsEndInTheCodesOwnMessages() throws Exception {
        assertMessage("This launcher has no update configuration. Download the complete launcher from the server owner.",
            () -> GameLauncher.install(Files.createDirectories(dir.resolve("empty")), false, status -> {}));
        String settings = "installation=" + installation + "\n";
        Files.writeString(root.resolve("launcher.properties"), settings + "channel=\n");
        assertMessage("This launcher has no update channel. Download the complete launcher from the server owner.",
            () -> install(false));
        Files.writeString(root.resolve("launcher.properties"),
            settings + "channel=http://127.0.0.1:" + server.port() + "/manifest.properties\n");
        assertMessage("The update address is not secure. Updates need https.", () -> install(false));
        Files.delete(root.resolve("update-public-key.der"));
        assertMessage("The trusted update verification key is missing. Download the launcher from the server owner.",
            () -> install(false));
        assertFalse(Files.exists(installation.resolve("game")));
    }

    @Test
    void job12TheBundledIconLoads() throws Exception {
        assertTrue(BrandingAssets.image("icon").getWidth() > 0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'},
            Arrays.copyOf(BrandingAssets.bytes("icon.png"), 4));
    }

    @Test
    void anInterruptedUpdateRollsBackAtOnceOrIsFinishedByTheNextStart() throws Exception {
        install(false);
        Path release2 = publishSecondRelease();
        System.setProperty("gravepk.patchTest", "true");
        try {
            System.setProperty("gravepk.patchFail", "installed-0");
            List<String> status = new ArrayList<>();
            assertMessage("Injected patch interruption at installed-0",
                () -> GameLauncher.install(root, false, status::add));
            assertEquals("Previous game restored. Your settings were preserved.", last(status));
            assertInstalled(release1);

            System.setProperty("gravepk.patchFail", "pointed");
            System.setProperty("gravepk.patchLeaveInterrupted", "true");
            assertMessage("Injected patch interruption at pointed", () -> install(false));
        } finally {
            System.clearProperty("gravepk.patchTest");
            System.clearProperty("gravepk.patchFail");
            System.clearProperty("gravepk.patchLeaveInterrupted");
        }
        List<String> status = install(false);
        assertTrue(status.contains("Completed the previous verified update."), status.toString());
        assertEquals("Ready: Test Game 1.1", last(status));
        assertInstalled(release2);
    }

    @Test
    void aSecondLauncherOrARunningGameStopsTheUpdateWithFilesUntouched() throws Exception {
        install(false);
        publishSecondRelease();
        for (String lock : List.of("update.lock", "game.lock")) {
            try (FileChannel channel = FileChannel.open(installation.resolve(lock), StandardOpenOption.WRITE);
                    FileLock held = channel.lock()) {
                assertMessage(lock.equals("update.lock")
                    ? "Another launcher is checking or updating this installation. Try again shortly."
                    : "Close all running game clients before updating. Their files and settings were kept.",
                    () -> install(false));
            }
        }
        assertInstalled(release1);
    }

    @Test
    void aReleaseNameReusedWithOtherContentIsRefused() throws Exception {
        install(false);
        server.publish(publishSecondRelease(), "1.0", root, "Test Game", false);
        assertMessage("This release name was reused. The working installation was kept.", () -> install(false));
        assertInstalled(release1);
    }

    @Test
    void aHandedInManifestIsPassedOverForAnotherChannelAndStopsTheStartWhenItsSignatureFails() throws Throwable {
        byte[] manifest = Files.readAllBytes(dir.resolve("channel/manifest.properties"));
        byte[] signature = Base64.getDecoder().decode(Files.readString(dir.resolve("channel/manifest.sig")).strip());
        String channel = GameLauncher.configuration(root).getProperty("channel");
        publishSecondRelease();
        String out = console(() -> GameLauncher.mainWithManifest(new String[] {root.toString(), "--check"},
            manifest, signature, channel + "?other"));
        assertTrue(out.contains("READY 1.1 "), out);

        manifest[0] ^= 1;
        assertMessage("The update signature is not valid. Nothing was changed.",
            () -> GameLauncher.mainWithManifest(new String[] {root.toString(), "--check"}, manifest, signature, channel));
    }

    @Test
    void anInitialPackageEntryOutsideTheManifestIsRefused() throws Exception {
        UpdateManifest manifest = UpdateManifest.parse(Files.readAllBytes(dir.resolve("channel/manifest.properties")));
        Path zip = dir.resolve("initial.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("extra.txt"));
            out.write("not in the manifest".getBytes(StandardCharsets.UTF_8));
        }
        Path stage = Files.createDirectories(dir.resolve("stage"));
        assertMessage("Unexpected or duplicate archive entry.", () -> GameLauncher.extract(zip, stage, manifest));
        assertFalse(Files.exists(stage.resolve("extra.txt")));
    }

    @Test
    void aDamagedReceiptFailsInTheWindowAndItsRepairButtonMovesTheFolderAside() throws Exception {
        install(false);
        Files.write(installation.resolve("game/.manifest.sig"), new byte[64]);
        LauncherWindow window = openWindow();
        JButton repair = component(window.getContentPane(), JButton.class);
        await(repair::isVisible);
        assertEquals("The installed update receipt is damaged. Choose Repair installation. Your files and "
            + "settings were kept.", component(window.getContentPane(), JLabel.class).getText());

        SwingUtilities.invokeAndWait(repair::doClick);
        assertFalse(repair.isVisible());
        await(() -> !window.isDisplayable());
        assertInstalled(release1);
        try (Stream<Path> files = Files.walk(installation.resolve("updates"))) {
            assertTrue(files.anyMatch(file -> file.endsWith("damaged-installation/notes.txt")));
        }
    }
}
