/*
 * Installs a signed game release into a per-user folder and starts it as a separate JVM. main
 * picks a console or Swing path, and both call install, which passes to PatchInstaller;
 * installLegacy carries the full flow shown here: read configuration, take an exclusive file lock,
 * fetch and Ed25519-verify the manifest, build the release in a staging folder by reusing,
 * downloading or unpacking files, move it under releases, then rewrite current.properties. The
 * pointer is written only after the folder holds its .complete marker, and current accepts a
 * folder only with that marker. launch then builds the java command line and sends the game's
 * output to a log.
 */
package localgame;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;

public final class GameLauncher {
    /**
     * Result of an install: the bootstrap folder that holds the lock, pointer, logs and
     * preferences, the release folder itself, and the parsed manifest.
     */
    public record Installed(Path root, Path version, UpdateManifest manifest) {
    }

    private GameLauncher() {
    }

    /**
     * A manifest and signature handed in by an embedding caller, tagged with the URI they came
     * from and the System.nanoTime value when they were stored.
     */
    record SignedChannel(String uri, byte[] manifest, byte[] signature, long at) {
    }

    /**
     * Holds at most one prefetched manifest; takeManifest clears it on every read.
     */
    private static final AtomicReference<SignedChannel> prefetched = new AtomicReference<>();

    public static void mainWithManifest(String[] args, byte[] manifest, byte[] signature,
            String uri) throws Exception {
        // 64 MiB is the same cap used when fetching the manifest. Ed25519 signatures are always 64
        // bytes.
        if (manifest.length > 64 * 1024 * 1024 || signature.length != 64) {
            throw new IOException("Invalid signed launcher response.");
        }
        // Both arrays are copied, so later changes by the caller cannot alter what gets verified,
        // before the normal launcher runs.
        prefetched.set(new SignedChannel(uri, manifest.clone(), signature.clone(),
            System.nanoTime()));
        main(args);
    }

    static SignedChannel takeManifest(URI uri, PublicKey key) throws Exception {
        // getAndSet(null) makes the value single-use: it is cleared even when rejected below. It
        // is rejected, and null returned, when its URI differs from the requested one or more than
        // 30 seconds passed since it was stored; a bad signature throws instead of returning null.
        SignedChannel signed = prefetched.getAndSet(null);
        if (signed == null || !signed.uri().equals(uri.toString()) || System.nanoTime() - signed.at()
                > TimeUnit.SECONDS.toNanos(30)) {
            return null;
        }
        UpdateManifest.verify(signed.manifest(), signed.signature(), key);
        return signed;
    }

    static String configurationName(Path root) {
        try {
            // A missing or unreadable configuration falls back to the built-in name so the window
            // can still open.
            return configuration(root).getProperty("brand", "GravePK");
        } catch (IOException ex) {
            return "GravePK";
        }
    }

    static Properties read(Path path) throws IOException {
        Properties properties = new Properties();
        // Reads as UTF-8 instead of the ISO-8859-1 that Properties.load assumes for a raw byte
        // stream.
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    static Properties configuration(Path root) throws IOException {
        // A launcher.properties beside the launcher replaces the bundled copy entirely; the two
        // are never merged.
        Path external = root.resolve("launcher.properties");
        if (Files.isRegularFile(external)) {
            return read(external);
        }
        Properties properties = new Properties();
        try (InputStream input = GameLauncher.class.getResourceAsStream("/launcher.properties")) {
            if (input == null) {
                throw new IOException("This launcher has no update configuration. Download the complete launcher from the server owner.");
            }
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        return properties;
    }

    static PublicKey verificationKey(Path root, Properties properties) throws Exception {
        // The key file name comes from configuration, defaulting to update-public-key.der, and
        // goes through UpdateManifest.safePath before being resolved under root. As with
        // configuration, an external file wins over the bundled resource.
        String name = UpdateManifest.safePath(properties.getProperty("publicKey",
            "update-public-key.der"));
        Path external = UpdateManifest.inside(root, name);
        if (Files.isRegularFile(external)) {
            return UpdateManifest.publicKey(external);
        }
        try (InputStream input = GameLauncher.class.getResourceAsStream("/" + name)) {
            if (input == null) {
                throw new IOException("The trusted update verification key is missing. Download the launcher from the server owner.");
            }
            // Reads one byte past the 2048 limit so an oversized resource is detected without
            // loading all of it.
            byte[] encoded = input.readNBytes(2049);
            if (encoded.length > 2048) {
                throw new IOException("The trusted verification key is invalid.");
            }
            return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(encoded));
        }
    }

    static Path installation(Path root, Properties properties) {
        // The gravepk.installation system property beats the installation configuration value, and
        // a relative value is resolved against root. An empty or all-whitespace value means no
        // override.
        String override = System.getProperty("gravepk.installation",
            properties.getProperty("installation", "")).strip();
        if (!override.isEmpty()) {
            Path configured = Path.of(override);
            return (configured.isAbsolute() ? configured : root.resolve(configured))
                .toAbsolutePath().normalize();
        }
        // Without an override the brand keeps only letters, digits, dot, underscore and hyphen, so
        // "My Game!" becomes "MyGame", and "Game" is used when nothing remains.
        String brand = properties.getProperty("brand", "Game").replaceAll("[^A-Za-z0-9._-]", "");
        if (brand.isBlank()) {
            brand = "Game";
        }
        // When LOCALAPPDATA is unset the folder goes under ~/.local/share; either way the result
        // looks like <base>/MyGame/player.
        String appData = System.getenv("LOCALAPPDATA");
        Path base = appData == null
            ? Path.of(System.getProperty("user.home"), ".local", "share", brand)
            : Path.of(appData, brand);
        return base.resolve("player");
    }

    public static Installed install(Path root, boolean verifyCurrent, Consumer<String> status)
            throws Exception {
        return PatchInstaller.install(root, verifyCurrent, status);
    }

    static Installed installLegacy(Path root, boolean verifyCurrent, Consumer<String> status) throws Exception {
        Path source = root.toAbsolutePath().normalize();
        Properties properties = configuration(source);
        boolean allowInsecure = Boolean.parseBoolean(properties.getProperty(
            "allowInsecureLocal", "false"));
        Path bootstrap = installation(source, properties);
        // A linked installation folder is refused before anything is created inside it.
        if (Files.isSymbolicLink(bootstrap)) {
            throw new IOException("The installation folder is linked.");
        }
        Files.createDirectories(bootstrap);
        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already holds it; both end as an IOException.
        // The lock spans the whole install because the channel and lock stay open until the method
        // returns.
        try (FileChannel lockChannel = FileChannel.open(bootstrap.resolve("update.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = lockChannel.tryLock()) {
            if (lock == null) {
                throw new IOException("Another launcher is updating the game. Wait for it to finish.");
            }
        URI channel = UpdateManifest.uri(properties.getProperty("channel", ""), allowInsecure);
        // The signature is fetched as manifest.sig resolved against the channel URI.
        URI signatureUri = channel.resolve("manifest.sig");
        PublicKey key = verificationKey(source, properties);
        byte[] manifestBytes = null;
        byte[] signatureBytes = null;
        Exception fetchFailure = null;
        // Up to three attempts, 300 ms apart; an attempt fails on a download error, bad Base64 or
        // a bad signature, and only the last failure is thrown. Success clears the failure and
        // leaves the loop.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                status.accept("Checking for updates ");
                manifestBytes = UpdateManifest.fetch(channel,
                    64 * 1024 * 1024, allowInsecure);
                // The signature file is Base64 text capped at 1024 bytes, with surrounding
                // whitespace stripped before decoding.
                signatureBytes = Base64.getDecoder().decode(
                    new String(UpdateManifest.fetch(signatureUri, 1024, allowInsecure),
                        StandardCharsets.US_ASCII).strip());
                UpdateManifest.verify(manifestBytes, signatureBytes, key);
                fetchFailure = null;
                break;
            } catch (Exception ex) {
                fetchFailure = ex;
                if (attempt < 2) {
                    Thread.sleep(300);
                }
            }
        }
        if (fetchFailure != null) {
            throw fetchFailure;
        }
        // Parsed only after verify succeeded, so nothing below acts on unsigned content.
        UpdateManifest manifest = UpdateManifest.parse(manifestBytes);
        URI base = UpdateManifest.uri(manifest.base, allowInsecure);
        String manifestHash = UpdateManifest.hash(manifestBytes);
        Path versions = bootstrap.resolve("releases");
        Files.createDirectories(versions);
        Path version = versions.resolve(manifest.id);
        Path complete = version.resolve(".complete");
        // .complete stores the hash of the manifest that built the folder, and a different hash
        // under the same release id is refused rather than overwritten.
        if (Files.isRegularFile(complete)) {
            if (!Files.readString(complete).strip().equals(manifestHash)) {
                throw new IOException("This release name was reused with different content. The owner must publish a new version name.");
            }
            // Without repair an existing complete folder is used as it is; with repair every file
            // is rehashed, and a mismatch moves the folder aside under a random .repair- name so
            // it is rebuilt below without deleting anything.
            if (!verifyCurrent || verifyFiles(version, manifest, status)) {
                writeCurrent(bootstrap, manifest.id, manifestHash);
                status.accept("Ready: " + manifest.brand + " " + manifest.id);
                return new Installed(bootstrap, version, manifest);
            }
            Files.move(version, versions.resolve(".repair-" + manifest.id + "-" + UUID.randomUUID()));
            status.accept("The previous damaged copy was retained for repair.");
        } else if (Files.exists(version)) {
            if (!verifyCurrent) {
                throw new IOException("An incomplete folder already uses this release name. Its files were kept; use Repair installation.");
            }
            Files.move(version, versions.resolve(".incomplete-" + manifest.id + "-" + UUID.randomUUID()));
        }

        // Staging sits inside releases so the final move stays on one file system and can be
        // atomic.
        Path staging = Files.createTempDirectory(versions, ".download-" + manifest.id + "-");
        // The release the pointer names, when complete, supplies files that can be copied instead
        // of downloaded.
        Path currentRelease = current(bootstrap);
        int reused = 0;
        int downloaded = 0;
        try {
            // The single initial bundle is used only for a first install, when no complete release
            // exists and the manifest offers one; later updates go file by file so unchanged files
            // can be copied.
            if (currentRelease == null && manifest.values.containsKey("bundle.url")) {
                status.accept("Downloading the initial game package ");
                // bundle.bytes must be present and numeric, otherwise parseLong throws and the
                // install fails.
                long bundleBytes = Long.parseLong(manifest.values.getProperty("bundle.bytes"));
                Path bundle = staging.resolve(".initial.zip");
                UpdateManifest.download(
                    UpdateManifest.uri(manifest.values.getProperty("bundle.url"), allowInsecure),
                    bundle, bundleBytes, manifest.values.getProperty("bundle.sha256"), allowInsecure, status);
                extract(bundle, staging, manifest, status);
                Files.delete(bundle);
            } else {
                int completed = 0;
                status.accept("Preparing game files: 0 of " + manifest.files.size());
                for (UpdateManifest.Asset asset : manifest.files) {
                    Path out = UpdateManifest.inside(staging, asset.path());
                    Path old = currentRelease == null ? null
                        : UpdateManifest.inside(currentRelease, asset.path());
                    // A file is reused only when the old copy is a regular non-link file of the
                    // declared size and its copy hashes to the declared SHA-256; when the copy
                    // fails, copyVerified has already removed it and the file is downloaded.
                    if (old != null && Files.isRegularFile(old, LinkOption.NOFOLLOW_LINKS)
                            && Files.size(old) == asset.bytes() && copyVerified(old, out, asset)) {
                        reused++;
                    } else {
                        // A URI built from only a path percent-encodes characters such as spaces,
                        // and resolve then places the asset under the manifest's base.
                        URI uri = new URI(null, null, asset.path(), null);
                        downloaded++;
                        status.accept("Downloading changed file " + downloaded);
                        UpdateManifest.download(base.resolve(uri), out, asset.bytes(), asset.sha256(),
                            allowInsecure, status);
                    }
                    completed++;
                    // Progress every 250 files and once at the end, so 600 files report at 250,
                    // 500 and 600.
                    if (completed % 250 == 0 || completed == manifest.files.size()) {
                        status.accept("Preparing game files: " + completed + " of "
                            + manifest.files.size() + " (" + reused + " reused)");
                    }
                }
            }
            status.accept("All " + manifest.files.size() + " game files verified.");
            // The verified manifest and signature are kept inside the release and .complete is
            // written after them, so a folder carrying the marker has all its files.
            Files.write(staging.resolve(".manifest.properties"), manifestBytes);
            Files.write(staging.resolve(".manifest.sig"), signatureBytes);
            Files.writeString(staging.resolve(".complete"), manifestHash + "\n");
            try {
                Files.move(staging, version, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Plain move where the file system cannot rename atomically.
                Files.move(staging, version);
            }
            // The pointer switches only once the release folder is in place, so any earlier
            // failure leaves the previous release current.
            writeCurrent(bootstrap, manifest.id, manifestHash);
            status.accept("Ready: " + manifest.id + " (" + reused + " files reused).");
            return new Installed(bootstrap, version, manifest);
        } catch (Exception ex) {
            // The staging folder is not deleted; its name is reported and the error rethrown.
            status.accept("The working installation was kept. Partial download: " + staging.getFileName());
            throw ex;
        }
        } catch (OverlappingFileLockException ex) {
            throw new IOException("Another launcher is updating this installation.", ex);
        }
    }

    /**
     * Returns the release folder named by current.properties, or null when there is no pointer or
     * the folder is absent or a symbolic link. The directory entry defaults to releases/<release>
     * and may only be "game" or that value; anything else throws instead of being followed.
     */
    static Path currentFolder(Path root) throws IOException {
        Path pointer = root.resolve("current.properties");
        if (!Files.isRegularFile(pointer)) {
            return null;
        }
        Properties properties = read(pointer);
        String release = UpdateManifest.releaseId(properties.getProperty("release"));
        String directory = properties.getProperty("directory", "releases/" + release);
        if (!(directory.equals("game") || directory.equals("releases/" + release))) {
            throw new IOException("Invalid installed game location.");
        }
        Path version = UpdateManifest.inside(root, directory);
        return !Files.isDirectory(version, LinkOption.NOFOLLOW_LINKS)
            || Files.isSymbolicLink(version) ? null : version;
    }

    static Path current(Path root) throws IOException {
        Path version = currentFolder(root);
        // The .complete marker is also required, so an unfinished folder is never offered for
        // reuse.
        return version != null && Files.isRegularFile(version.resolve(".complete"))
            ? version : null;
    }

    /**
     * No directory entry is written, so currentFolder falls back to releases/<id>.
     */
    static void writeCurrent(Path root, String id, String manifestHash) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("release", id);
        properties.setProperty("manifestSHA256", manifestHash);
        UpdateManifest.atomic(root.resolve("current.properties"), UpdateManifest.encode(properties));
    }

    /**
     * Returns false at the first file that is missing, a link, the wrong size or the wrong hash,
     * without checking the rest. The size test comes before hashing, so a size mismatch costs no
     * read.
     */
    public static boolean verifyFiles(Path version, UpdateManifest manifest,
            Consumer<String> status) throws IOException {
        int checked = 0;
        for (UpdateManifest.Asset asset : manifest.files) {
            Path path = UpdateManifest.inside(version, asset.path());
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(path) != asset.bytes()
                    || !UpdateManifest.hash(path).equals(asset.sha256())) {
                return false;
            }
            checked++;
            if (checked % 500 == 0) {
                status.accept("Verified " + checked + " of " + manifest.files.size() + " files ");
            }
        }
        return true;
    }

    /**
     * Copies source to target while hashing, and returns true only when exactly the declared byte
     * count was read and the hash matches. CREATE_NEW makes the copy fail if target already
     * exists. On any other outcome, an exception included, the finally block deletes target so no
     * partial file remains.
     */
    static boolean copyVerified(Path source, Path target, UpdateManifest.Asset asset)
            throws IOException {
        Files.createDirectories(target.getParent());
        long bytes = 0;
        MessageDigest digest = sha256();
        boolean complete = false;
        try (InputStream input = Files.newInputStream(source);
                OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
            byte[] buffer = new byte[131072];
            for (int read; (read = input.read(buffer)) >= 0;) {
                if (read == 0) {
                    continue;
                }
                bytes += read;
                // Stops once the source proves longer than declared, as with a 1000-byte asset
                // whose source has more; the surplus chunk is not written and the size check then
                // fails.
                if (bytes > asset.bytes()) {
                    break;
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            complete = bytes == asset.bytes()
                && HexFormat.of().formatHex(digest.digest()).equals(asset.sha256());
            return complete;
        } finally {
            if (!complete) {
                Files.deleteIfExists(target);
            }
        }
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is turned into an
     * AssertionError.
     */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    static void extract(Path archive, Path target, UpdateManifest manifest) throws IOException {
        extract(archive, target, manifest, ignored -> {});
    }

    /**
     * Unpacks the initial bundle into target, accepting only entries the manifest lists. A name
     * not listed or seen twice aborts, each file is capped at its declared size while written and
     * then checked against its hash, and the final count must equal the manifest's file count.
     * Directory entries create nothing; their names only pass through safePath. Files already
     * written stay in target when an entry fails.
     */
    static void extract(Path archive, Path target, UpdateManifest manifest,
            Consumer<String> status) throws IOException {
        Map<String, UpdateManifest.Asset> expected = new HashMap<>();
        for (UpdateManifest.Asset asset : manifest.files) {
            expected.put(asset.path(), asset);
        }
        Set<String> written = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    UpdateManifest.safePath(name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
                    continue;
                }
                UpdateManifest.Asset asset = expected.get(name);
                if (asset == null || !written.add(name)) {
                    throw new IOException("Unexpected or duplicate archive entry.");
                }
                Path out = UpdateManifest.inside(target, name);
                Files.createDirectories(out.getParent());
                long bytes = 0;
                MessageDigest digest = sha256();
                // CREATE_NEW fails if the path already exists.
                try (OutputStream output = Files.newOutputStream(out, StandardOpenOption.CREATE_NEW)) {
                    byte[] buffer = new byte[131072];
                    for (int read; (read = zip.read(buffer)) >= 0;) {
                        if (read == 0) {
                            continue;
                        }
                        bytes += read;
                        if (bytes > asset.bytes()) {
                            throw new IOException("Archive entry exceeds its declared size.");
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                }
                if (bytes != asset.bytes()
                        || !HexFormat.of().formatHex(digest.digest()).equals(asset.sha256())) {
                    throw new IOException("Archive entry checksum failed.");
                }
                zip.closeEntry();
                // Reports every 500 files and after the last one.
                if (written.size() % 500 == 0 || written.size() == manifest.files.size()) {
                    status.accept("Unpacking game files: " + written.size() + " of "
                        + manifest.files.size());
                }
            }
        }
        if (written.size() != manifest.files.size()) {
            throw new IOException("Initial package is missing update files.");
        }
    }

    public static List<String> launchCommand(Installed installed) {
        boolean windows = System.getProperty("os.name", "").startsWith("Windows");
        Path version = installed.version();
        Path java = version.resolve("runtime/java/bin/" + (windows ? "javaw.exe" : "java"));
        if (!Files.isRegularFile(java)) {
            java = Path.of(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java");
        }
        Path agent = version.resolve("outputs/local-server/local-game.jar");
        String classpath = agent + File.pathSeparator
            + version.resolve("outputs/offline-world/client.jar") + File.pathSeparator
            + version.resolve("outputs/offline-world/lib") + File.separator + "*";
        return List.of(java.toString(), "-Xmx2g", "-Dfile.encoding=UTF-8",
            "-Dlocal.launcherPreferences=" + installed.root().resolve("preferences"),
            "-Dlocal.launcherRoot=" + installed.root(),
            "-Dlocal.launcherRelease=" + installed.manifest().id,
            "-javaagent:" + agent, "-cp", classpath,
            "localgame.PlayerClient", version.toString());
    }

    public static Process launch(Installed installed) throws IOException {
        Files.createDirectories(installed.root().resolve("logs"));
        // Each launch gets its own log named by the millisecond timestamp, with the child's stderr
        // merged into it, and runs with the release folder as working directory.
        Path log = installed.root().resolve("logs/game-" + System.currentTimeMillis() + ".log");
        return new ProcessBuilder(launchCommand(installed))
            .directory(installed.version().toFile()).redirectErrorStream(true)
            .redirectOutput(log.toFile()).start();
    }

    /**
     * The parent of the launcher jar's location, used as root when no folder argument is given.
     */
    static Path ownFolder() throws Exception {
        return Path.of(GameLauncher.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()).toAbsolutePath().getParent();
    }

    public static void main(String[] args) throws Exception {
        // A first argument not starting with "--" is taken as the root folder.
        Path root = args.length > 0 && !args[0].startsWith("--")
            ? Path.of(args[0]) : ownFolder();
        boolean headless = Arrays.asList(args).contains("--check");
        boolean repair = Arrays.asList(args).contains("--repair");
        // --check or a headless environment installs on the console and prints a READY line with
        // the release id and folder, without launching the game. --repair turns on full file
        // verification in either mode.
        if (headless || GraphicsEnvironment.isHeadless()) {
            Installed installed = install(root, repair, System.out::println);
            System.out.println("READY " + installed.manifest.id + " " + installed.version);
            return;
        }
        // The window is built on the event thread; update then moves the install off it.
        SwingUtilities.invokeLater(() -> {
            LauncherWindow window = new LauncherWindow(configurationName(root));
            window.setVisible(true);
            update(window, root, repair);
        });
    }

    static void update(LauncherWindow window, Path root, boolean repair) {
        // Install and launch run on a separate non-daemon thread, so the event thread stays
        // responsive and the JVM stays alive while downloading. The window closes only after the
        // game process has started.
        Thread worker = new Thread(() -> {
            try {
                Installed installed = install(root, repair, window::progress);
                launch(installed);
                SwingUtilities.invokeLater(window::dispose);
            } catch (Exception ex) {
                // On failure the window shows the message with a retry action that reruns update
                // with repair set to true.
                SwingUtilities.invokeLater(() -> window.failure(ex.getMessage(),
                    () -> update(window, root, true)));
            }
        }, "signed-game-update");
        worker.setDaemon(false);
        worker.start();
    }
}
