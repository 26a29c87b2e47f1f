/*
 * Tests the CheckMods module end to end through IModule, against an in-process HTTP server that
 * serves bytes from an in-memory map filled from stubs/server. Before each test the whole local
 * root under APPDATA is deleted and the map is reloaded, so a test can edit the served manifest or
 * files and then run the module. Every request path is logged, which lets a test show that a file
 * was or was not downloaded, not just that it ended up right on disk.
 */
package ru.dortevex.checkmods;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.dortevex.core.api.IModule;

/** Модуль так, как его подключает лаунчер, против HTTP-сервера теста с данными из stubs/server/. */
class CheckModsTest {

    private static final Path SERVED = Path.of("stubs/server");
    /**
     * APPDATA must be set; Path.of throws NullPointerException on a null first element, so the
     * class fails to load without it.
     */
    private static final Path ROOT = Path.of(System.getenv("APPDATA"), ".bocchicraft");
    private static final Path MODS = ROOT.resolve("mods");
    private static final Path LAUNCHER = ROOT.resolve("bclauncher");

    /**
     * Keys are decoded URL paths such as "/mods/example-mod.jar". The handler runs on the server's
     * dispatcher thread, not the test thread, hence the concurrent map and synchronized list.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 takes any free port, and backlog 0 means the system default; the real port is
        // read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath returns the decoded path, so "my mod 100% #1.jar" only matches its key if
            // the client percent-encodes the space, '%' and '#'.
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            if (body == null) {
                // A missing key gives 404 with length -1, meaning no body, which is how tests
                // simulate an absent manifest or file.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange is needed on the 404 branch too, where no body stream was
            // opened.
            exchange.close();
        });
        server.start();
        // До первой загрузки CheckMods
        System.setProperty("checkmods.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void reset() throws IOException {
        // Order matters: wipe local state, then clear the log, then refill the map, so no test
        // sees another test's edits.
        deleteTree(ROOT);
        files.clear();
        requests.clear();
        try (Stream<Path> walk = Files.walk(SERVED)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                // Backslashes become slashes so Windows paths turn into URL keys, e.g.
                // stubs/server/json/mods.json becomes "/json/mods.json".
                files.put("/" + SERVED.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
            }
        }
    }

    @Test
    void moduleIsJoinedAsTheLauncherDoes() {
        IModule module = new CheckMods();
        module.init();

        assertEquals("CheckMods", module.getName());
        assertInstanceOf(Runnable.class, module.getProperty("checkMods"));
        assertNull(module.getProperty("other"));
        assertTrue(Files.isDirectory(MODS));
        assertTrue(Files.isDirectory(LAUNCHER));
    }

    @Test
    void syncDownloadsMissingReplacesChangedAndSkipsMatching() throws IOException {
        JsonObject manifest = JsonParser.parseString(
                new String(files.get("/json/mods.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // The new entry reuses the example-mod.jar entry, so its sha256 matches the bytes served
        // under the new name.
        manifest.add("my mod 100% #1.jar", manifest.get("example-mod.jar"));
        files.put("/json/mods.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        files.put("/mods/my mod 100% #1.jar", files.get("/mods/example-mod.jar"));

        runCheckMods();
        assertServed("my mod 100% #1.jar");
        assertServed("example-mod.jar");
        assertServed("config-pack/settings.txt");
        assertServed("config-pack/sub/options.txt");

        Files.writeString(MODS.resolve("config-pack/settings.txt"), "changed");
        // Clearing the log leaves only the second run's downloads, so files whose hash still
        // matches must not appear in it.
        requests.clear();
        runCheckMods();

        assertServed("config-pack/settings.txt");
        assertTrue(requests.contains("/mods/config-pack/settings.txt"));
        assertFalse(requests.contains("/mods/example-mod.jar"));
        assertFalse(requests.contains("/mods/config-pack/sub/options.txt"));
    }

    @Test
    void extraTopLevelItemsAreDeleted() throws IOException {
        // Anything at the top of mods that the manifest does not list is removed, including a
        // non-empty folder.
        Files.createDirectories(MODS.resolve("old-dir"));
        Files.writeString(MODS.resolve("old-dir/a.txt"), "old");
        Files.writeString(MODS.resolve("stray.jar"), "stray");

        runCheckMods();

        assertFalse(Files.exists(MODS.resolve("stray.jar")));
        assertFalse(Files.exists(MODS.resolve("old-dir")));
        assertServed("example-mod.jar");
    }

    @Test
    void servedManifestIsKeptAndTempRemoved() throws IOException {
        Files.createDirectories(LAUNCHER);
        // A stale local manifest must be replaced byte for byte by the served one, and no
        // mods-tmp.json may be left behind.
        Files.writeString(LAUNCHER.resolve("mods.json"), "{}");

        runCheckMods();

        assertArrayEquals(files.get("/json/mods.json"), Files.readAllBytes(LAUNCHER.resolve("mods.json")));
        assertFalse(Files.exists(LAUNCHER.resolve("mods-tmp.json")));
    }

    @Test
    void badEntriesAreSkippedAndTheRestSyncs() throws IOException {
        JsonObject manifest = JsonParser.parseString(
                new String(files.get("/json/mods.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String sha = manifest.getAsJsonObject("example-mod.jar").get("sha256").getAsString();
        byte[] bytes = files.get("/mods/example-mod.jar");
        // Bad entries: no sha256, an unknown type, a dir with no files, and paths that climb out
        // of mods at the top level and inside config-pack.
        manifest.add("no-sha.jar", JsonParser.parseString("{\"type\": \"file\"}"));
        manifest.add("odd.jar", JsonParser.parseString("{\"sha256\": \"" + sha + "\", \"type\": \"weird\"}"));
        manifest.add("empty-dir", JsonParser.parseString("{\"type\": \"dir\"}"));
        manifest.add("../evil.jar", JsonParser.parseString("{\"sha256\": \"" + sha + "\", \"type\": \"file\"}"));
        manifest.getAsJsonObject("config-pack").getAsJsonObject("files")
                .add("../../evil2.jar", JsonParser.parseString("{\"sha256\": \"" + sha + "\"}"));
        files.put("/json/mods.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        // Bytes are served at each of these paths, so a file missing on disk shows the entry was
        // refused rather than unavailable.
        for (String path : List.of("/mods/no-sha.jar", "/mods/odd.jar", "/evil.jar", "/evil2.jar")) {
            files.put(path, bytes);
        }

        runCheckMods();

        assertFalse(Files.exists(MODS.resolve("no-sha.jar")));
        assertFalse(Files.exists(MODS.resolve("odd.jar")));
        // MODS/../evil.jar resolves to ROOT/evil.jar, and MODS/config-pack/../../evil2.jar to
        // ROOT/evil2.jar.
        assertFalse(Files.exists(ROOT.resolve("evil.jar")));
        assertFalse(Files.exists(ROOT.resolve("evil2.jar")));
        assertServed("example-mod.jar");
        assertServed("config-pack/settings.txt");
        assertServed("config-pack/sub/options.txt");
    }

    @Test
    void emptyOrMissingManifestLeavesEverythingAsItWas() throws IOException {
        Files.createDirectories(MODS);
        Files.createDirectories(LAUNCHER);
        Files.writeString(MODS.resolve("stray.jar"), "stray");
        Files.writeString(LAUNCHER.resolve("mods.json"), "{\"old\": {}}");

        // An empty manifest must not count every local item as extra, so stray.jar has to survive.
        files.put("/json/mods.json", "{}".getBytes(StandardCharsets.UTF_8));
        runCheckMods();
        assertTrue(Files.exists(MODS.resolve("stray.jar")));

        // With the manifest gone the server answers 404; the run must not throw, must keep the old
        // mods.json and must still remove the stale temp file.
        files.remove("/json/mods.json");
        Files.writeString(LAUNCHER.resolve("mods-tmp.json"), "stale");
        assertDoesNotThrow(this::runCheckMods);

        assertTrue(Files.exists(MODS.resolve("stray.jar")));
        assertEquals("{\"old\": {}}", Files.readString(LAUNCHER.resolve("mods.json")));
        assertFalse(Files.exists(LAUNCHER.resolve("mods-tmp.json")));
    }

    @Test
    void missingFileDoesNotStopTheOthers() throws IOException {
        // One 404 while downloading must leave that file absent without stopping the rest of the
        // sync.
        files.remove("/mods/config-pack/settings.txt");

        runCheckMods();

        assertFalse(Files.exists(MODS.resolve("config-pack/settings.txt")));
        assertServed("example-mod.jar");
        assertServed("config-pack/sub/options.txt");
    }

    /**
     * A fresh module each call, with init before getProperty, the same order the launcher stub
     * uses.
     */
    private void runCheckMods() {
        IModule module = new CheckMods();
        module.init();
        ((Runnable) module.getProperty("checkMods")).run();
    }

    private static void assertServed(String relPath) throws IOException {
        // relPath is the failure message, so a mismatch names the file that differs.
        assertArrayEquals(files.get("/mods/" + relPath), Files.readAllBytes(MODS.resolve(relPath)), relPath);
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts children before their parents, so each folder is empty by the
            // time Files.delete reaches it.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
