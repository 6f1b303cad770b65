/*
 * Brings a game installation up to a signed release manifest, replacing only files whose size or
 * SHA-256 differ, and finishes or undoes an interrupted attempt on the next run. install holds
 * update.lock for the whole run and runs recover first when a .patch-pending pointer exists. It
 * then fetches and verifies the manifest and compares it with the receipt in the active folder.
 * Changed files are staged under updates/<id>/next/files, and a plan of paths, prior existence and
 * old hashes is written before the pointer, so recover can read the plan whenever the pointer
 * exists. Under game.lock, live files are moved into previous/files and staged ones moved in, then
 * the markers and current.properties are rewritten and the pointer deleted.
 */
package localgame;

import java.io.IOException;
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
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** Installs signed game updates, journaling each update so an interrupted one can be finished or rolled back. */
final class PatchInstaller {
    /**
     * Name of the installation file holding the id of an update in progress; its existence alone
     * decides whether install calls recover.
     */
    private static final String PENDING = ".patch-pending";

    /**
     * Only static helpers are offered, so no instances are made.
     */
    private PatchInstaller() {}

    /**
     * Moves a file or directory, creating the target's parent folders first. An atomic move is
     * tried first; a plain move is used where the filesystem cannot provide an atomic one.
     */
    static void move(Path from, Path to) throws IOException {
        // Creating parents first lets callers move straight into nested journal paths such as
        // previous/files/maps/a.dat without preparing them.
        Files.createDirectories(to.getParent());
        try { Files.move(from, to, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(from, to); }
    }

    /**
     * Uses the wording about running game clients; this overload guards game.lock, while
     * update.lock passes its own message.
     */
    static FileLock exclusive(FileChannel channel) throws IOException {
        return exclusive(channel, "Close all running game clients before updating. Their files and settings were kept.");
    }

    static FileLock exclusive(FileChannel channel, String message) throws IOException {
        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already holds it; both become the same
        // IOException, so callers fail at once instead of waiting.
        try { FileLock lock = channel.tryLock(); if (lock != null) return lock; } catch (OverlappingFileLockException ignored) {}
        throw new IOException(message);
    }

    /**
     * Keeps the manifest bytes and signature next to the parsed form so they can be written
     * unchanged into backup and target markers later.
     */
    record Receipt(UpdateManifest manifest, byte[] raw, byte[] signature) {}

    /**
     * The signature is checked before parsing, so parse only sees bytes that verify under the key.
     * With requireComplete, .complete must hold the manifest hash; markers writes it last, so a
     * folder whose markers were cut short fails here.
     */
    static Receipt receipt(Path root, PublicKey key, boolean requireComplete) throws Exception {
        byte[] raw = Files.readAllBytes(root.resolve(".manifest.properties"));
        byte[] signature = Files.readAllBytes(root.resolve(".manifest.sig"));
        UpdateManifest.verify(raw, signature, key);
        UpdateManifest manifest = UpdateManifest.parse(raw);
        // A missing .complete makes readString throw, which callers handle the same way as a
        // mismatch.
        if (requireComplete && !Files.readString(root.resolve(".complete")).strip()
                .equals(UpdateManifest.hash(raw))) throw new IOException(
                "Installed release receipt does not match its signed manifest. Use Repair installation.");
        return new Receipt(manifest, raw, signature);
    }

    /**
     * Shorthand for a receipt that must be both signed and complete; recover uses it for every
     * folder it trusts.
     */
    static UpdateManifest signed(Path root, PublicKey key) throws Exception {
        return receipt(root, key, true).manifest();
    }

    /**
     * Keys follow manifest order; a null manifest gives an empty map, which is how a first install
     * sees every file as new. A path listed twice keeps its last asset.
     */
    static Map<String, UpdateManifest.Asset> index(UpdateManifest manifest) {
        Map<String, UpdateManifest.Asset> indexed = new LinkedHashMap<>();
        if (manifest != null) for (UpdateManifest.Asset asset : manifest.files) indexed.put(asset.path(), asset);
        return indexed;
    }

    /**
     * .complete is written after the manifest and signature and holds the manifest hash plus a
     * newline, which receipt strips before comparing.
     */
    static void markers(Path root, byte[] raw, byte[] signature) throws IOException {
        UpdateManifest.atomic(root.resolve(".manifest.properties"), raw);
        UpdateManifest.atomic(root.resolve(".manifest.sig"), signature);
        UpdateManifest.atomic(root.resolve(".complete"), (UpdateManifest.hash(raw) + "\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * directory is always "game". A non-null transaction marks the pointer as written by that
     * update, and recover compares it with the pending id to tell a committed update from an
     * unfinished one.
     */
    static void point(Path installation, String release, String hash, String transaction) throws IOException {
        Properties pointer = new Properties();
        pointer.setProperty("release", release);
        pointer.setProperty("manifestSHA256", hash);
        pointer.setProperty("directory", "game");
        if (transaction != null) pointer.setProperty("transaction", transaction);
        UpdateManifest.atomic(installation.resolve("current.properties"), UpdateManifest.encode(pointer));
    }

    /**
     * UUID.toString gives lower-case hex in 8-4-4-4-12 groups, the only form transaction accepts.
     */
    static String token() { return UUID.randomUUID().toString(); }

    /**
     * During recovery the id is read from disk, so it is held to the UUID pattern before becoming
     * a folder name under updates/.
     */
    static Path transaction(Path installation, String id) throws IOException {
        if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IOException("Invalid interrupted-update receipt. Existing files were kept.");
        return UpdateManifest.inside(installation, "updates/" + id);
    }

    /**
     * The live release always ends up in installation/game; releases/<id> folders are moved into
     * it during an update.
     */
    static Path game(Path installation) throws IOException {
        return UpdateManifest.inside(installation, "game");
    }

    /** Test hook that interrupts an update at the named phase when enabled through system properties. */
    static void failpoint(String phase) throws IOException {
        // Both properties must be set and the phase must match. patchHalt stops the JVM at once
        // with no shutdown hooks or finally blocks, mimicking a crash; otherwise the thrown
        // IOException reaches install's rollback.
        if (Boolean.getBoolean("gravepk.patchTest") && phase.equals(System.getProperty("gravepk.patchFail"))) {
            if (Boolean.getBoolean("gravepk.patchHalt")) Runtime.getRuntime().halt(73);
            throw new IOException("Injected patch interruption at " + phase);
        }
    }

    /** Finishes or rolls back an update that was left interrupted with a pending journal. */
    static void recover(Path installation, PublicKey key, Consumer<String> onStatus) throws Exception {
        Path pending = installation.resolve(PENDING);
        // NOFOLLOW_LINKS makes a dangling link still count as present, so it reaches the checks
        // below instead of being ignored.
        if (!Files.exists(pending, LinkOption.NOFOLLOW_LINKS)) return;
        // A UUID plus newline is 37 bytes, so anything over 100 bytes cannot be a valid pointer;
        // links are refused outright.
        if (Files.isSymbolicLink(pending) || Files.size(pending) > 100) throw new IOException(
                "Invalid interrupted-update pointer.");
        String id = Files.readString(pending).strip();
        Path txn = transaction(installation, id);
        Properties plan = GameLauncher.read(UpdateManifest.inside(txn, "plan.properties"));
        // install writes the next markers before the pointer, so a complete signed receipt is
        // always expected here.
        UpdateManifest next = signed(txn.resolve("next"), key);
        Path target = game(installation);
        // current.properties may be absent, as on a first install, in which case no transaction
        // can match.
        Properties current = Files.isRegularFile(installation.resolve("current.properties"))
                ? GameLauncher.read(installation.resolve("current.properties")) : new Properties();
        // When the pointer already names this transaction and game holds the new release, the
        // update committed and only deleting .patch-pending was lost, so the pointer is the only
        // thing removed.
        if (id.equals(current.getProperty("transaction")) && Files.isDirectory(target)
                && signed(target, key).id.equals(next.id)) {
            Files.delete(pending);
            onStatus.accept("Completed the previous verified update.");
            return;
        }
        // First installs have no previous release to restore, so the per-file rollback below does
        // not apply.
        if (Boolean.parseBoolean(plan.getProperty("first", "false"))) {
            // next/files is gone once the stage became game; if game then verifies as the new
            // release, the install is rolled forward by writing the pointer. Example: a crash at
            // "initial-moved" ends here.
            if (!Files.exists(txn.resolve("next/files"), LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(target)
                    && signed(target, key).id.equals(next.id)) {
                point(installation, next.id, UpdateManifest.hash(Files.readAllBytes(
                        target.resolve(".manifest.properties"))), id);
            } else if (plan.containsKey("damagedDirectory") && Files.exists(
                    txn.resolve("damaged-installation"))) {
                String damaged = plan.getProperty("damagedDirectory");
                if (!damaged.equals("game") && !damaged.matches("releases/[A-Za-z0-9][A-Za-z0-9._-]{0,95}"))
                    throw new IOException("Invalid damaged-installation location.");
                Path damagedTarget = UpdateManifest.inside(installation, damaged);
                // Whatever now occupies that place is left alone rather than overwritten.
                if (Files.exists(damagedTarget, LinkOption.NOFOLLOW_LINKS)) throw new IOException(
                        "Previous installation recovery has a conflicting folder. Both copies were kept.");
                move(txn.resolve("damaged-installation"), damagedTarget);
            }
            // The pointer is removed even when neither case applied; anything still in the
            // transaction folder stays there.
            Files.delete(pending);
            onStatus.accept("Recovered the initial installation.");
            return;
        }
        UpdateManifest previous = signed(txn.resolve("previous"), key);
        // Every plan entry must name a path from the previous or next manifest; anything else
        // aborts recovery.
        Set<String> expected = new HashSet<>(index(previous).keySet());
        expected.addAll(index(next).keySet());
        String oldName = plan.getProperty("oldDirectory");
        // install only records game or releases/<previous id>, so any other value is refused.
        if (!"game".equals(oldName) && !("releases/" + previous.id).equals(oldName))
            throw new IOException("Interrupted update has an invalid original location.");
        Path old = UpdateManifest.inside(installation, oldName);

        // A crash before the migration move leaves only the old folder; it is moved into game so
        // every restore below works on one folder.
        if (!Files.isDirectory(target)) {
            if (!Files.isDirectory(old)) throw new IOException("The original installation is missing; backups were retained.");
            move(old, target);
        }

        // A missing count defaults to -1 and is refused; the upper bound caps the loop over plan
        // entries.
        int count = Integer.parseInt(plan.getProperty("paths", "-1"));
        if (count < 0 || count > 200_000) throw new IOException("Invalid interrupted update size.");
        Set<String> restored = new HashSet<>();
        onStatus.accept("Restoring files from the interrupted update ");
        for (int i = 0; i < count; i++) {
            String relative = UpdateManifest.safePath(plan.getProperty("path." + i));
            // add returning false catches a path listed twice in the plan.
            if (!expected.contains(relative) || !restored.add(relative))
                throw new IOException("Unexpected interrupted update entry.");
            Path backup = UpdateManifest.inside(txn, "previous/files/" + relative);
            Path targetFile = UpdateManifest.inside(target, relative);
            // A backup means the live file was moved aside. It must hash to oldHash recorded
            // before the move; a missing oldHash compares unequal and aborts. Any new file in the
            // way is parked under recovered-new, then the backup goes back.
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
                if (!Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("An update backup is not a regular file.");
                if (!UpdateManifest.hash(backup).equals(plan.getProperty("oldHash." + i)))
                    throw new IOException("An update backup failed its checksum. Recovery files were retained.");
                if (Files.exists(targetFile, LinkOption.NOFOLLOW_LINKS))
                    move(targetFile, UpdateManifest.inside(txn, "recovered-new/" + relative));
                move(backup, targetFile);
            } else if (!Boolean.parseBoolean(plan.getProperty("existed." + i))
                    && Files.exists(targetFile, LinkOption.NOFOLLOW_LINKS)) {
                move(targetFile, UpdateManifest.inside(txn, "recovered-new/" + relative));
            }
        }
        // The previous manifest and signature are restored as the receipt so it matches the
        // restored files; the pointer carries no transaction.
        markers(target, Files.readAllBytes(txn.resolve("previous/.manifest.properties")),
                Files.readAllBytes(txn.resolve("previous/.manifest.sig")));
        point(installation, previous.id, UpdateManifest.hash(Files.readAllBytes(target.resolve(".manifest.properties"))), null);
        // Deleted last, so a crash before this reruns recovery; files already moved back no longer
        // have backups or new copies and are skipped.
        Files.delete(pending);
        onStatus.accept("Previous game restored. Your settings were preserved.");
    }

    static GameLauncher.Installed install(Path launcherRoot, boolean forceRepair, Consumer<String> onStatus) throws Exception {
        // An absolute, normalized root keeps the relativize calls below comparable.
        Path root = launcherRoot.toAbsolutePath().normalize();
        Properties cfg = GameLauncher.configuration(root);
        // The flag is passed to every uri, fetch and download call below.
        boolean allowInsecure = Boolean.parseBoolean(cfg.getProperty("allowInsecureLocal", "false"));

        Path installation = GameLauncher.installation(root, cfg);
        // A linked installation folder is refused before anything is created inside it.
        if (Files.isSymbolicLink(installation)) throw new IOException("The installation folder is linked.");
        Files.createDirectories(installation);

        try {
            // update.lock stays held until install returns, so only one launcher checks or updates
            // an installation at a time.
            try (FileChannel updateChannel = FileChannel.open(installation.resolve("update.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock update = exclusive(updateChannel, "Another launcher is checking or updating this installation. Try again shortly.")) {
                PublicKey key = GameLauncher.verificationKey(root, cfg);
                // Recovery also takes game.lock, the same lock held during the file swap below.
                if (Files.exists(installation.resolve(PENDING), LinkOption.NOFOLLOW_LINKS)) {
                    try (FileChannel gameChannel = FileChannel.open(installation.resolve("game.lock"),
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock game = exclusive(gameChannel)) {
                        recover(installation, key, onStatus);
                    }
                }

                URI channel = UpdateManifest.uri(cfg.getProperty("channel", ""), allowInsecure);
                byte[] raw = null;
                byte[] signature = null;
                Exception failure = null;
                // takeManifest may hand over a signed manifest fetched earlier; then the fetch
                // loop below does not run.
                GameLauncher.SignedChannel prefetched = GameLauncher.takeManifest(channel, key);
                if (prefetched != null) { raw = prefetched.manifest(); signature = prefetched.signature(); }
                // Skipped when a prefetched manifest was supplied. Otherwise up to three fetches are
                // made, with a 300 ms pause after each failure except the last, and the last error
                // is rethrown.
                for (int attempt = 0; prefetched == null && attempt < 3; attempt++) {
                    try {
                        onStatus.accept("Checking for updates ");
                        // The manifest may be up to 64 MiB and the Base64 signature file up to
                        // 1024 bytes. URI.resolve swaps the last path segment, so
                        // .../stable/manifest.properties yields .../stable/manifest.sig.
                        raw = UpdateManifest.fetch(channel, 64 * 1024 * 1024, allowInsecure);
                        String encodedSignature = new String(UpdateManifest.fetch(channel.resolve("manifest.sig"), 1024, allowInsecure),
                                StandardCharsets.US_ASCII).strip();
                        signature = Base64.getDecoder().decode(encodedSignature);
                        UpdateManifest.verify(raw, signature, key);
                        // Clearing the error lets a later successful attempt override an earlier
                        // failure.
                        failure = null;
                        break;
                    } catch (Exception exception) {
                        failure = exception;
                        if (attempt < 2) Thread.sleep(300);
                    }
                }
                if (failure != null) throw failure;

                UpdateManifest next = UpdateManifest.parse(raw);
                String nextHash = UpdateManifest.hash(raw);
                // When current.properties names no folder, an existing game folder is still
                // treated as the active installation.
                Path active = GameLauncher.currentFolder(installation);
                Path damagedCurrent = null;
                Receipt currentReceipt = null;
                if (active == null && Files.isDirectory(game(installation), LinkOption.NOFOLLOW_LINKS))
                    active = game(installation);
                if (active != null) {
                    // Outside repair an unreadable or incomplete receipt stops the update. In
                    // repair the folder is remembered as damaged and the run proceeds as a first
                    // install.
                    try { currentReceipt = receipt(active, key, !forceRepair); }
                    catch (Exception invalid) {
                        if (!forceRepair) throw new IOException("The installed update receipt is damaged. Choose "
                                + "Repair installation. Your files and settings were kept.", invalid);
                        damagedCurrent = active;
                        active = null;
                        onStatus.accept("Repairing a damaged installation. Previous files and personal settings will be kept.");
                    }
                }
                UpdateManifest current = currentReceipt == null ? null : currentReceipt.manifest();
                // The same release id with different manifest bytes is refused rather than
                // installed over the working copy.
                if (current != null && current.id.equals(next.id) && !UpdateManifest.hash(currentReceipt.raw())
                        .equals(nextHash)) throw new IOException(
                        "This release name was reused. The working installation was kept.");
                // An up-to-date release returns without taking game.lock or touching files.
                if (current != null && current.id.equals(next.id) && !forceRepair) {
                    onStatus.accept("Ready: " + next.brand + " " + next.id);
                    return new GameLauncher.Installed(installation, active, next);
                }

                try (FileChannel gameChannel = FileChannel.open(installation.resolve("game.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock game = exclusive(gameChannel)) {
                    Map<String, UpdateManifest.Asset> oldFiles = index(current);
                    Map<String, UpdateManifest.Asset> newFiles = index(next);
                    List<UpdateManifest.Asset> download = new ArrayList<>();
                    List<String> changedPaths = new ArrayList<>();
                    int verified = 0;
                    for (UpdateManifest.Asset desired : next.files) {
                        UpdateManifest.Asset old = oldFiles.get(desired.path());
                        // A file counts as changed when the old manifest lacks it or lists another
                        // size or hash.
                        boolean changed = old == null || old.bytes() != desired.bytes() || !old.sha256().equals(desired.sha256());
                        // Repair also re-checks files the manifests agree on against the disk,
                        // reporting progress every 500 files checked.
                        if (forceRepair && !changed) {
                            Path file = UpdateManifest.inside(active, desired.path());
                            changed = !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                                    || Files.size(file) != desired.bytes()
                                    || !UpdateManifest.hash(file).equals(desired.sha256());
                            if (++verified % 500 == 0) onStatus.accept("Checking installed files: "
                                    + verified + " of " + next.files.size());
                        }
                        if (changed) download.add(desired);
                    }
                    // Paths only in the old manifest are removals; they go through the same backup
                    // path as changed files.
                    for (String oldPath : oldFiles.keySet()) if (!newFiles.containsKey(oldPath)) changedPaths.add(oldPath);
                    // A repair that finds every file intact only rewrites the markers, and
                    // rewrites the pointer only when the release already lives in game.
                    if (download.isEmpty() && changedPaths.isEmpty() && current != null && current.id.equals(next.id)) {
                        markers(active, raw, signature);
                        if (active.equals(game(installation))) point(installation, next.id, nextHash, null);
                        onStatus.accept("Repair complete. Every game file passed.");
                        return new GameLauncher.Installed(installation, active, next);
                    }

                    String id = token();
                    Path txn = transaction(installation, id);
                    Files.createDirectories(txn);
                    Path stage = txn.resolve("next/files");
                    Files.createDirectories(stage);
                    Files.createDirectories(txn.resolve("next"));
                    // The next receipt lives in the transaction so recover can verify it later.
                    markers(txn.resolve("next"), raw, signature);
                    onStatus.accept("Updating " + download.size() + " changed files; "
                            + (next.files.size() - download.size()) + " unchanged files stay in place.");
                    // A first install with a bundle downloads one archive and extracts it into the
                    // stage; otherwise each changed file is downloaded separately.
                    if (current == null && next.values.containsKey("bundle.url")) {
                        Path zip = txn.resolve("initial.zip");
                        UpdateManifest.download(UpdateManifest.uri(next.values.getProperty("bundle.url"), allowInsecure),
                                zip, Long.parseLong(next.values.getProperty("bundle.bytes")),
                                next.values.getProperty("bundle.sha256"), allowInsecure, onStatus);
                        GameLauncher.extract(zip, stage, next, onStatus);
                        Files.delete(zip);
                    } else {
                        URI base = UpdateManifest.uri(next.base, allowInsecure);
                        int done = 0;
                        for (UpdateManifest.Asset file : download) {
                            // The single-path URI constructor escapes illegal characters before
                            // resolving, so maps/a b.dat becomes maps/a%20b.dat under the base.
                            URI source = base.resolve(new URI(null, null, file.path(), null));
                            UpdateManifest.download(source, UpdateManifest.inside(stage, file.path()), file.bytes(),
                                    file.sha256(), allowInsecure, onStatus);
                            onStatus.accept("Downloaded " + (++done) + " of " + download.size() + " changed files ");
                        }
                    }
                    // This failure comes before the plan and pointer exist, so nothing needs
                    // recovery and the transaction folder is simply left behind.
                    failpoint("downloaded");

                    Properties plan = new Properties();
                    plan.setProperty("first", String.valueOf(current == null));
                    if (damagedCurrent != null) {
                        // Separators are forced to slashes and the name is held to the form
                        // recover accepts, since recover reads it back from the plan.
                        String damagedName = installation.relativize(damagedCurrent).toString().replace('\\', '/');
                        if (!damagedName.equals("game") && !damagedName.matches("releases/[A-Za-z0-9][A-Za-z0-9._-]{0,95}"))
                            throw new IOException("Unexpected damaged installation location.");
                        plan.setProperty("damagedDirectory", damagedName);
                    }
                    // Downloaded paths come first, then removals; index i ties path.i, existed.i
                    // and oldHash.i together.
                    List<String> changed = new ArrayList<>();
                    for (UpdateManifest.Asset file : download) changed.add(file.path());
                    changed.addAll(changedPaths);
                    plan.setProperty("paths", String.valueOf(changed.size()));
                    if (current != null) {
                        String oldName = installation.relativize(active).toString().replace('\\', '/');
                        if (!oldName.equals("game") && !oldName.equals("releases/" + current.id))
                            throw new IOException("Unexpected installation directory.");
                        plan.setProperty("oldDirectory", oldName);
                        Path oldBackups = txn.resolve("previous");
                        Files.createDirectories(oldBackups);
                        // The current receipt is copied into previous so recover can verify and
                        // restore it.
                        markers(oldBackups, currentReceipt.raw(), currentReceipt.signature());
                        for (int i = 0; i < changed.size(); i++) {
                            String relative = changed.get(i);
                            Path liveFile = UpdateManifest.inside(active, relative);
                            // An existing entry that is not a regular file aborts here, before any
                            // file has moved.
                            if (Files.exists(liveFile, LinkOption.NOFOLLOW_LINKS)
                                    && !Files.isRegularFile(liveFile, LinkOption.NOFOLLOW_LINKS))
                                throw new IOException("The update target is not a regular file: " + relative);
                            plan.setProperty("path." + i, relative);
                            plan.setProperty("existed." + i, String.valueOf(Files.exists(liveFile, LinkOption.NOFOLLOW_LINKS)));
                            if (Files.isRegularFile(liveFile, LinkOption.NOFOLLOW_LINKS))
                                plan.setProperty("oldHash." + i, UpdateManifest.hash(liveFile));
                        }
                    }
                    // The plan is written before the pointer, so recover never finds a pointer
                    // without its plan.
                    UpdateManifest.atomic(txn.resolve("plan.properties"), UpdateManifest.encode(plan));
                    UpdateManifest.atomic(installation.resolve(PENDING), (id + "\n").getBytes(StandardCharsets.US_ASCII));

                    try {
                        // From here on a failure is rolled back by recover unless
                        // patchLeaveInterrupted is set.
                        failpoint("intent");
                        Path target = game(installation);
                        if (current == null) {
                            // A damaged folder is stashed first so the stage can take its place;
                            // the stage gets its markers before the move, so game is complete as
                            // it appears.
                            if (damagedCurrent != null) move(damagedCurrent, txn.resolve("damaged-installation"));
                            failpoint("damaged-stashed");
                            markers(stage, raw, signature);
                            move(stage, target);
                            failpoint("initial-moved");
                        } else {
                            // An installation in releases/<id> is moved into game before files are
                            // swapped.
                            if (!active.equals(target)) move(active, target);
                            failpoint("migrated");
                            int fileIndex = 0;
                            for (String relative : changed) {
                                Path liveFile = UpdateManifest.inside(target, relative);
                                // Each live file goes to previous/files before its replacement
                                // arrives, so recover always has the old copy.
                                if (Files.exists(liveFile, LinkOption.NOFOLLOW_LINKS))
                                    move(liveFile, UpdateManifest.inside(txn, "previous/files/" + relative));
                                failpoint("backed-up-" + fileIndex);
                                Path staged = UpdateManifest.inside(stage, relative);
                                // Removed paths have no staged file, so moving the live file to
                                // the backup is what deletes them.
                                if (Files.isRegularFile(staged, LinkOption.NOFOLLOW_LINKS)) move(staged, liveFile);
                                failpoint("installed-" + fileIndex);
                                fileIndex++;
                            }
                            markers(target, raw, signature);
                        }
                        failpoint("markers");
                        // A pointer carrying this transaction id is what recover takes as proof
                        // the update committed.
                        point(installation, next.id, nextHash, id);
                        failpoint("pointed");
                        Files.delete(installation.resolve(PENDING));
                        onStatus.accept("Ready: " + next.brand + " " + next.id + " ("
                                + download.size() + " changed, " + changedPaths.size() + " removed).");
                        return new GameLauncher.Installed(installation, target, next);
                    } catch (Exception installFailure) {
                        if (!Boolean.getBoolean("gravepk.patchLeaveInterrupted")) {
                            // Recovery failures are attached to the original error, which is still
                            // the one thrown.
                            try { recover(installation, key, onStatus); }
                            catch (Exception recoveryFailure) { installFailure.addSuppressed(recoveryFailure); }
                        }
                        throw installFailure;
                    }
                }
            }
        } catch (OverlappingFileLockException busy) {
            // Any overlap that escapes exclusive is reported as the installation being busy.
            throw new IOException("Another launcher or game is using this installation.", busy);
        }
    }
}
