package localgame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.UpdateServer;

class UpdateManifestTest {
    /**
     * Sixty-four lowercase hex digits, the shape of a SHA-256 digest. It matches no file served
     * here, so the download at 105 fails on the hash alone.
     */
    private static final String HASH = "a".repeat(64);
    /**
     * A minimal manifest with one file entry. The base ends in a slash, and the path contains a
     * space to show that spaces are accepted.
     */
    private static final String VALID = "id=1.0\nbrand=Test\nbase=https://updates.example/1.0/\nfiles=1\n"
        + "file.0.path=data/a b.txt\nfile.0.bytes=3\nfile.0.sha256=" + HASH + "\n";

    @TempDir
    Path dir;

    @Test
    void verifyRefusesATamperedManifestOrSignature() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] data = VALID.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        UpdateManifest.verify(data, signature, pair.getPublic());

        byte[] tampered = data.clone();
        // Byte 3 is the '1' in "id=1.0". Flipping its low bit gives "id=0.0", which still parses,
        // so the refusal must come from the signature.
        tampered[3] ^= 1;
        byte[] badSignature = signature.clone();
        badSignature[0] ^= 1;
        // A fresh key pair, so a genuine signature must still be refused under a public key that
        // did not make it.
        PublicKey other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic();
        assertThrows(IOException.class, () -> UpdateManifest.verify(tampered, signature, pair.getPublic()));
        assertThrows(IOException.class, () -> UpdateManifest.verify(data, badSignature, pair.getPublic()));
        assertThrows(IOException.class, () -> UpdateManifest.verify(data, signature, other));
    }

    @Test
    void parseReadsAValidManifestAndRefusesMalformedOnes() throws Exception {
        UpdateManifest manifest = UpdateManifest.parse(VALID.getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(new UpdateManifest.Asset("data/a b.txt", 3, HASH)), manifest.files);
        // Each variant breaks one rule: traversal in the id, a missing brand, a base without its
        // trailing slash, too few entries for the count, a negative count, an escaping path,
        // non-numeric bytes, uppercase hex, and a bundle without bundle.sha256.
        for (String broken : List.of(VALID.replace("id=1.0", "id=../1.0"),
                VALID.replace("brand=Test\n", ""),
                VALID.replace("1.0/\n", "1.0\n"),
                VALID.replace("files=1", "files=2"),
                VALID.replace("files=1", "files=-1"),
                VALID.replace("data/a b.txt", "data/../../a.txt"),
                VALID.replace("bytes=3", "bytes=three"),
                VALID.replace(HASH, HASH.toUpperCase()),
                VALID + "bundle.url=https://updates.example/1.0.zip\nbundle.bytes=9\n")) {
            // The broken text doubles as the failure message, so a failing run names its variant.
            assertThrows(IOException.class, () -> UpdateManifest.parse(broken.getBytes(StandardCharsets.UTF_8)),
                broken);
        }
    }

    @Test
    void safePathAndInsideRefuseEscapes() throws Exception {
        assertEquals(dir.resolve("game/data/a b.txt"), UpdateManifest.inside(dir.resolve("game"), "data/a b.txt"));
        // Arrays.asList is used because List.of rejects a null element.
        for (String escape : Arrays.asList(null, "", "/etc/passwd", "..", "a/../../b", "./a", "a//b", "a/",
                "a\\..\\b", "C:/Windows")) {
            assertThrows(IOException.class, () -> UpdateManifest.inside(dir, escape), escape);
        }
    }

    @Test
    void uriTakesPlainHttpOnlyToThisMachineWhenAllowed() throws Exception {
        // An empty channel fails with this exact message, even when plain local http is allowed.
        assertEquals("This launcher has no update channel. Download the complete launcher from the server owner.",
            assertThrows(IOException.class, () -> UpdateManifest.uri("", true)).getMessage());
        UpdateManifest.uri("https://updates.example/manifest.properties", false);
        UpdateManifest.uri("http://127.0.0.1:8080/manifest.properties", true);
        UpdateManifest.uri("http://[::1]:8080/manifest.properties", true);
        // With the flag off, loopback http is refused like any non-https scheme.
        for (String refused : List.of("http://127.0.0.1:8080/manifest.properties", "ftp://updates.example/m")) {
            assertThrows(IOException.class, () -> UpdateManifest.uri(refused, false), refused);
        }
        // Even with the flag on, plain http to a host other than this machine is refused.
        assertThrows(IOException.class, () -> UpdateManifest.uri("http://updates.example/m", true));
    }

    @Test
    void downloadAndFetchRefuseTheWrongSizeOrHashAndLeaveNoFile() throws Exception {
        Path game = Files.createDirectories(dir.resolve("game"));
        Files.writeString(game.resolve("a.txt"), "abc");
        // Port 0 lets the system pick a free port, which port() reports.
        UpdateServer server = UpdateServer.start(dir.resolve("channel"), 0);
        try {
            // Publishing copies the game folder to releases/1.0, so a.txt is served at the address
            // below.
            server.publish(game, "1.0", dir.resolve("launcher"), "Test", false);
            URI uri = URI.create("http://127.0.0.1:" + server.port() + "/releases/1.0/a.txt");
            String hash = UpdateManifest.hash("abc".getBytes(StandardCharsets.UTF_8));
            Path target = dir.resolve("out/a.txt");
            // The server sends 3 bytes against a declared size of 2. Each refusal must leave no
            // file at the target.
            assertThrows(IOException.class, () -> UpdateManifest.download(uri, target, 2, hash, true, s -> {}));
            assertFalse(Files.exists(target));
            assertThrows(IOException.class, () -> UpdateManifest.download(uri, target, 3, HASH, true, s -> {}));
            assertFalse(Files.exists(target));
            // fetch refuses the same 3-byte body when given a limit of 2.
            assertThrows(IOException.class, () -> UpdateManifest.fetch(uri, 2, true));
            UpdateManifest.download(uri, target, 3, hash, true, s -> {});
            assertEquals("abc", Files.readString(target));
        } finally {
            server.stop();
        }
    }
}
