/*
 * Stand-in for the server owner's update server, which is not part of this project and cannot be
 * had here. It publishes one game folder as an Ed25519-signed release in the manifest format the
 * launcher reads, points a launcher root at it, and serves it over plain http on 127.0.0.1.
 *
 * Use: java stubs/UpdateServer.java CHANNEL_FOLDER GAME_FOLDER RELEASE LAUNCHER_ROOT PORT [BRAND] [--bundle]
 * CHANNEL_FOLDER keeps the key pair and the published files; start it again on the same folder
 * with another game folder and release to publish a new release. PORT 0 picks a free port.
 * --bundle also publishes the whole folder as the initial package (a zip).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {
    private final HttpServer server;
    private final Path channel;

    private UpdateServer(HttpServer server, Path channel) {
        this.server = server;
        this.channel = channel;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Use: java stubs/UpdateServer.java CHANNEL_FOLDER GAME_FOLDER RELEASE LAUNCHER_ROOT PORT [BRAND] [--bundle]");
            System.exit(2);
        }
        boolean bundle = List.of(args).contains("--bundle");
        String brand = args.length > 5 && !args[5].equals("--bundle") ? args[5] : "GravePK";
        UpdateServer server = start(Path.of(args[0]), Integer.parseInt(args[4]));
        String manifest = server.publish(Path.of(args[1]), args[2], Path.of(args[3]), brand, bundle);
        System.out.println("Port " + server.port() + ": release " + args[2] + " published at " + manifest
            + "; serving until stopped.");
    }

    /** Serves the manifest, its signature and the published releases of a channel folder. */
    public static UpdateServer start(Path channel, int port) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Path folder = channel.toAbsolutePath().normalize();
        Files.createDirectories(folder.resolve("releases"));
        UpdateServer update = new UpdateServer(server, folder);
        server.createContext("/", update::serve);
        server.start();
        return update;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = channel.resolve(path.substring(1)).normalize();
        boolean served = exchange.getRequestMethod().equals("GET") && Files.isRegularFile(file)
            && (path.equals("/manifest.properties") || path.equals("/manifest.sig")
                || file.startsWith(channel.resolve("releases")));
        System.out.println(exchange.getRequestMethod() + " " + path + " " + (served ? 200 : 404));
        if (!served) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file, body);
        }
    }

    /**
     * Copies the game folder to releases/RELEASE, signs a manifest of it and points the launcher
     * root at this server. Returns the manifest's URL.
     */
    public String publish(Path game, String release, Path launcherRoot, String brand, boolean bundle)
            throws Exception {
        String address = "http://127.0.0.1:" + port() + "/";
        Path copy = channel.resolve("releases").resolve(release);
        delete(copy);
        List<String> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(game)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                String relative = game.relativize(file).toString().replace('\\', '/');
                Files.createDirectories(copy.resolve(relative).getParent());
                Files.copy(file, copy.resolve(relative));
                files.add(relative);
            }
        }
        StringBuilder manifest = new StringBuilder("id=" + release + "\nbrand=" + brand
            + "\nbase=" + address + "releases/" + release + "/\nfiles=" + files.size() + "\n");
        for (int i = 0; i < files.size(); i++) {
            Path file = copy.resolve(files.get(i));
            manifest.append("file.").append(i).append(".path=").append(files.get(i))
                .append("\nfile.").append(i).append(".bytes=").append(Files.size(file))
                .append("\nfile.").append(i).append(".sha256=").append(sha256(file)).append('\n');
        }
        if (bundle) {
            Path zip = channel.resolve("releases").resolve(release + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
                for (String relative : files) {
                    ZipEntry entry = new ZipEntry(relative);
                    // A fixed date keeps the zip, and so the manifest, the same for the same files.
                    entry.setTime(0);
                    out.putNextEntry(entry);
                    Files.copy(copy.resolve(relative), out);
                    out.closeEntry();
                }
            }
            manifest.append("bundle.url=").append(address).append("releases/").append(release)
                .append(".zip\nbundle.bytes=").append(Files.size(zip))
                .append("\nbundle.sha256=").append(sha256(zip)).append('\n');
        }
        byte[] raw = manifest.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys(launcherRoot));
        signer.update(raw);
        Files.write(channel.resolve("manifest.properties"), raw);
        Files.writeString(channel.resolve("manifest.sig"),
            Base64.getEncoder().encodeToString(signer.sign()) + "\n");

        // Other settings already in launcher.properties, such as installation, are kept.
        Path settings = launcherRoot.resolve("launcher.properties");
        Properties properties = new Properties();
        if (Files.isRegularFile(settings)) {
            try (var reader = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        properties.setProperty("brand", brand);
        properties.setProperty("channel", address + "manifest.properties");
        properties.setProperty("allowInsecureLocal", "true");
        try (var writer = Files.newBufferedWriter(settings, StandardCharsets.UTF_8)) {
            properties.store(writer, "Written by the stand-in update server (stubs/UpdateServer.java)");
        }
        return address + "manifest.properties";
    }

    /**
     * The key pair is made on the first run and kept in the channel folder, so later releases
     * verify against receipts already installed. The public key goes into the launcher root.
     */
    private PrivateKey keys(Path launcherRoot) throws Exception {
        Path privateKey = channel.resolve("update-private-key.der");
        Path publicKey = channel.resolve("update-public-key.der");
        if (!Files.isRegularFile(privateKey)) {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            Files.write(publicKey, pair.getPublic().getEncoded());
            Files.write(privateKey, pair.getPrivate().getEncoded());
        }
        Files.createDirectories(launcherRoot);
        Files.copy(publicKey, launcherRoot.resolve("update-public-key.der"),
            StandardCopyOption.REPLACE_EXISTING);
        return KeyFactory.getInstance("Ed25519")
            .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKey)));
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    private static void delete(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> walk = Files.walk(folder)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }
}
