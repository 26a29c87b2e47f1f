/*
 * Keeps the local mods folder in line with a manifest published on a server. checkMods downloads
 * the manifest into a temporary file and parses it. buildTasksFromManifest turns every root entry
 * into per-file ModTask records holding a local path, a download URL and an expected SHA-256.
 * executeSelectiveDownloadTasks hashes the local copies on a small thread pool and re-downloads
 * any that are missing or differ, going through a verified temporary file each time. After that,
 * cleanupExtraLocal deletes top-level entries the manifest does not name, and the temporary
 * manifest is moved over mods.json; the order matters because cleanup and replacement both rely on
 * the manifest parsed in the first step.
 */
package ru.dortevex.checkmods;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.dortevex.core.api.IModule;
import ru.dortevex.core.utils.Logger;

/**
 * Module entry point whose only callable work is exposed as a Runnable through getProperty.
 */
public class CheckMods implements IModule {

    /**
     * Every path below is built from this environment value.
     */
    private static final String APPDATA = System.getenv("APPDATA");

    // Рабочая директория лаунчера (внутренние файлы модулей)
    private static final File LAUNCHER_DIR = new File(APPDATA, ".bocchicraft/bclauncher");

    // Целевая папка модов клиента
    private static final File MODS_DIR = new File(APPDATA, ".bocchicraft/mods");

    // Локальный и временный манифесты (формат: { "<root>": { "type": "file"|"dir", ... } })
    private static final File LOCAL_JSON = new File(LAUNCHER_DIR, "mods.json");
    /**
     * Exists only while one checkMods run is in progress; the finally block in checkMods removes
     * it whatever the outcome.
     */
    private static final File TMP_JSON = new File(LAUNCHER_DIR, "mods-tmp.json");

    // Сервер
    private static final String SERVER_BASE_URL = System.getProperty("checkmods.server", "https://files.launcher.example/");
    /**
     * Paths are appended to the base by plain concatenation, so the base (default or the
     * checkmods.server property) is expected to end with a slash.
     */
    private static final String SERVER_JSON_URL = SERVER_BASE_URL + "json/mods.json";
    private static final String SERVER_MODS_BASE_URL = SERVER_BASE_URL + "mods/";
    /**
     * URI form of the mods base, used by buildModUrl so that relative encoded paths resolve
     * underneath ".../mods/".
     */
    private static final URI SERVER_MODS_BASE_URI = URI.create(SERVER_MODS_BASE_URL);

    private static final Gson GSON = new Gson();

    // Параметры сети/параллелизма
    private static final int THREAD_POOL_SIZE = 5;
    /**
     * Applied to every connection in downloadFile; the read timeout limits each single read, not
     * the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Creates both working folders up front; a failure is only logged, so later writes fail and
     * are caught per task or by checkMods.
     */
    public CheckMods() {
        // Гарантируем наличие рабочих папок
        if (!LAUNCHER_DIR.exists() && !LAUNCHER_DIR.mkdirs()) {
            Logger.warn("Не удалось создать директорию: " + LAUNCHER_DIR.getAbsolutePath());
        }
        if (!MODS_DIR.exists() && !MODS_DIR.mkdirs()) {
            Logger.warn("Не удалось создать директорию: " + MODS_DIR.getAbsolutePath());
        }
    }

    @Override
    public void init() {
        Logger.info("CheckMods: инициализация");
    }

    @Override
    public String getName() {
        return "CheckMods";
    }

    /**
     * Returns a Runnable for the key "checkMods" and null for any other key, so callers can start
     * a sync without depending on this class.
     */
    @Override
    public Object getProperty(String key) {
        if ("checkMods".equals(key)) {
            // Bound method reference: running it calls checkMods on this instance.
            return (Runnable) this::checkMods;
        }
        return null;
    }

    /**
     * Основной поток проверки модификаций:
     * 1) Скачать mods.json → mods-tmp.json
     * 2) Построить задачи (type=file → корневой файл; type=dir → файлы в карте путь->sha)
     * 3) Параллельно сверить/скачать/обновить
     * 4) Удалить лишние элементы в mods/
     * 5) Заменить локальный mods.json на временный
     * 6) Удалить временный файл в любом случае
     */
    public void checkMods() {
        Logger.info("[CheckMods] Начало проверки модификаций");

        // Any exception aborts the remaining steps, so mods.json is only replaced after the task
        // and cleanup steps have run.
        try {
            // 1) Скачиваем манифест во временный файл
            downloadFile(SERVER_JSON_URL, TMP_JSON);

            // 2) Загружаем манифест
            JsonObject serverJson;
            // The manifest is parsed from the downloaded file rather than the stream, so the same
            // bytes later become mods.json.
            try (FileReader reader = new FileReader(TMP_JSON)) {
                serverJson = GSON.fromJson(reader, JsonObject.class);
            }
            // Returning here skips cleanupExtraLocal, so an empty or blank manifest never deletes
            // the contents of mods/; the finally block still removes the temporary file.
            if (serverJson == null || serverJson.entrySet().isEmpty()) {
                Logger.warn("[CheckMods] Серверный JSON пустой — пропускаем");
                return;
            }

            // 3) Готовим список задач по формату манифеста
            List<ModTask> tasks = buildTasksFromManifest(serverJson);

            // 4) Выполняем задачи
            executeSelectiveDownloadTasks(tasks);

            // 5) Удаляем лишнее локально по корневым именам из манифеста
            cleanupExtraLocal(serverJson);

            // 6) Атомарно заменяем обычный JSON
            replaceLocalJsonWithTmp();

            Logger.info("[CheckMods] Проверка модификаций завершена");
        } catch (Exception e) {
            // Only the message is logged; the exception is not rethrown to the caller of the
            // Runnable.
            Logger.error("Ошибка CheckMods: " + e.getMessage());
        } finally {
            // 7) Удаляем временный файл в любом случае
            if (TMP_JSON.exists() && !TMP_JSON.delete()) {
                Logger.warn("[CheckMods] Не удалось удалить временный JSON: " + TMP_JSON.getAbsolutePath());
            }
        }
    }

    /** Задача на обновление одного файла. */
    private static class ModTask {
        /**
         * Absolute destination, already checked to lie inside its allowed folder.
         */
        final File localFile;
        final String url;
        /**
         * Hex digest from the manifest, trimmed; compared case-insensitively.
         */
        final String expectedSha;

        ModTask(File localFile, String url, String expectedSha) {
            this.localFile = localFile;
            this.url = url;
            this.expectedSha = expectedSha;
        }
    }

    /**
     * Построить список задач из манифеста с учётом формата:
     *  - type=file → { "<root>": { "sha256": "...", "type": "file" } }
     *  - type=dir  → { "<root>": { "files": { "<relPath>": { "sha256": "..." } }, "type": "dir" } }
     */
    private List<ModTask> buildTasksFromManifest(JsonObject serverJson) {
        List<ModTask> tasks = new ArrayList<>();

        // Each top-level key serves both as the name under mods/ and as the first URL segment.
        for (Map.Entry<String, JsonElement> entry : serverJson.entrySet()) {
            String rootName = entry.getKey();

            if (!entry.getValue().isJsonObject()) {
                Logger.warn("[CheckMods] Пропущен элемент: " + rootName);
                continue;
            }

            JsonObject obj = entry.getValue().getAsJsonObject();
            // A missing type means "file"; trimming and lower-casing make " DIR " act as "dir". A
            // non-string type value makes getAsString throw, which ends the whole run in
            // checkMods' catch.
            String type = obj.has("type") ? obj.get("type").getAsString().trim().toLowerCase(Locale.ROOT) : "file";

            switch (type) {
                case "file" -> {
                    if (!obj.has("sha256")) {
                        Logger.warn("[CheckMods] Пропущен файл без sha256: " + rootName);
                        // Inside an arrow case, continue moves on to the next manifest entry of
                        // the outer loop.
                        continue;
                    }
                    String sha = obj.get("sha256").getAsString().trim();
                    if (sha.isEmpty()) continue;

                    File local = new File(MODS_DIR, rootName);
                    // Rejects names such as "../x.jar" that normalize outside mods/, and "." which
                    // equals the folder itself.
                    if (!isInside(MODS_DIR, local)) {
                        Logger.warn("[CheckMods] Пропущен файл вне папки mods: " + rootName);
                        continue;
                    }
                    // For example, root "My Mod.jar" becomes ".../mods/My%20Mod.jar".
                    String url = buildModUrl(rootName); // .../mods/<rootName>
                    tasks.add(new ModTask(local, url, sha));
                }
                case "dir" -> {
                    // A dir entry without a "files" object produces no tasks, yet its name still
                    // protects that folder from cleanup.
                    if (!obj.has("files") || !obj.get("files").isJsonObject()) {
                        Logger.warn("[CheckMods] Пропущена пустая директория: " + rootName);
                        continue;
                    }
                    File rootDir = new File(MODS_DIR, rootName);
                    if (!isInside(MODS_DIR, rootDir)) {
                        Logger.warn("[CheckMods] Пропущена директория вне папки mods: " + rootName);
                        continue;
                    }
                    JsonObject filesObj = obj.getAsJsonObject("files");
                    for (Map.Entry<String, JsonElement> fe : filesObj.entrySet()) {
                        String relPath = fe.getKey(); // относительно mods/<rootName>/
                        if (!fe.getValue().isJsonObject()) {
                            Logger.warn("[CheckMods] Пропущен файл в директории " + rootName + ": " + relPath);
                            continue;
                        }
                        JsonObject fileMeta = fe.getValue().getAsJsonObject();
                        if (!fileMeta.has("sha256")) {
                            Logger.warn("[CheckMods] Пропущен файл без sha256 в директории " + rootName + ": " + relPath);
                            continue;
                        }
                        String sha = fileMeta.get("sha256").getAsString().trim();
                        if (sha.isEmpty()) continue;

                        // Checked against rootDir rather than MODS_DIR, so "sub/../../other.jar"
                        // is rejected even though it would still land inside mods/.
                        File local = new File(rootDir, relPath);
                        if (!isInside(rootDir, local)) {
                            Logger.warn("[CheckMods] Пропущен файл вне директории " + rootName + ": " + relPath);
                            continue;
                        }
                        // For example, root "pack" and relPath "cfg/a b.toml" give
                        // ".../mods/pack/cfg/a%20b.toml".
                        String url = buildModUrl(rootName, relPath); // .../mods/<rootName>/<relPath>
                        tasks.add(new ModTask(local, url, sha));
                    }
                }
                // Unknown types only log; the root name still counts as allowed during cleanup.
                default -> Logger.warn("[CheckMods] Неизвестный тип для " + rootName + ": " + type);
            }
        }

        return tasks;
    }

    /** Параллельное сравнение и (пере)скачивание файлов по списку задач. */
    private void executeSelectiveDownloadTasks(List<ModTask> tasks) throws InterruptedException {
        // Returning early still lets checkMods continue with cleanup and manifest replacement.
        if (tasks.isEmpty()) {
            Logger.info("[CheckMods] Задач нет — всё актуально, либо JSON пустой");
            return;
        }

        // Five workers, so at most five hashes or downloads run at the same time.
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        List<Future<?>> futures = new ArrayList<>(tasks.size());

        for (ModTask task : tasks) {
            // Each task catches its own exceptions, so one failed file neither cancels the others
            // nor reaches f.get() as an ExecutionException.
            futures.add(executor.submit(() -> {
                try {
                    boolean needDownload;
                    // Anything that is not an existing regular file counts as missing and is
                    // downloaded.
                    if (task.localFile.exists() && task.localFile.isFile()) {
                        String localSha = sha256(task.localFile);
                        // sha256() returns lowercase hex, while the manifest may use uppercase, so
                        // case is ignored.
                        if (!localSha.equalsIgnoreCase(task.expectedSha)) {
                            Logger.info("[CheckMods] Отличается, обновляем: " + task.localFile.getPath());
                            needDownload = true;
                        } else {
                            Logger.info("[CheckMods] Пропускаем: " + task.localFile.getPath());
                            needDownload = false;
                        }
                    } else {
                        Logger.info("[CheckMods] Отсутствует: " + task.localFile.getPath());
                        needDownload = true;
                    }

                    if (needDownload) {
                        // Parents must exist before downloadFileAtomic creates its temporary file
                        // in the same folder.
                        ensureParentDirs(task.localFile);
                        downloadFileAtomic(task.url, task.localFile, task.expectedSha);
                    }
                } catch (Exception e) {
                    Logger.error("[CheckMods] Ошибка обработки " + task.localFile.getPath() + ": " + e.getMessage());
                }
            }));
        }

        // Waits for every task in submission order; an InterruptedException here propagates out to
        // checkMods and aborts the later steps.
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (ExecutionException e) {
                Logger.error("[CheckMods] Ошибка потока: " + e.getMessage());
            }
        }

        // Every future has already completed at this point, so shutdown just releases the idle
        // threads.
        executor.shutdown();
        if (!executor.awaitTermination(10, TimeUnit.MINUTES)) {
            Logger.warn("[CheckMods] Не все задачи завершились за 10 минут, принудительное завершение");
            executor.shutdownNow();
        }
    }

    /**
     * Удалить локальные элементы в mods/, отсутствующие в серверном манифесте
     * на верхнем уровне (по корневым именам).
     */
    private void cleanupExtraLocal(JsonObject serverJson) {
        // Matching is exact and case-sensitive on top-level names only; files inside a dir root
        // that its "files" map does not list are left in place.
        Set<String> allowedRoots = serverJson.keySet();
        File[] roots = MODS_DIR.listFiles();
        // listFiles returns null when mods/ is missing or cannot be read, in which case nothing is
        // deleted.
        if (roots == null) return;

        for (File f : roots) {
            if (!allowedRoots.contains(f.getName())) {
                Logger.info("[CheckMods] Лишний элемент в mods/, удаляем: " + f.getName());
                deleteRecursively(f);
            }
        }
    }

    /** Атомарная(ish) замена основного JSON на скачанный temp: mods-tmp.json → mods.json */
    private void replaceLocalJsonWithTmp() {
        try {
            Path src = TMP_JSON.toPath();
            Path dst = LOCAL_JSON.toPath();
            ensureParentDirs(LOCAL_JSON);
            try {
                // Falls back to a plain replacing move when the filesystem cannot move atomically;
                // any other failure is only logged, so the run still reports completion.
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Logger.warn("[CheckMods] Не удалось обновить локальный mods.json: " + e.getMessage());
        }
    }

    // ===================== Вспомогательные методы =====================

    /** Строит URL относительно базового SERVER_MODS_BASE_URI, используя URI.resolve(); сегменты пути кодируются. */
    private static String buildModUrl(String... parts) {
        // joinPath normalizes the parts first, for example ("pack\\", "/cfg/a.toml") gives
        // "pack/cfg/a.toml".
        String rel = joinPath(parts);     // без ведущего "/"
        StringBuilder encoded = new StringBuilder();
        for (String segment : rel.split("/")) {
            if (encoded.length() > 0) encoded.append('/');
            // URLEncoder uses form encoding, turning a space into "+", which is rewritten as "%20"
            // for a path; a literal "+" was already encoded as "%2B", so "x+y z" becomes
            // "x%2By%20z".
            encoded.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        // Because the base ends in "mods/" and the encoded path is relative, resolve appends it
        // under that folder.
        return SERVER_MODS_BASE_URI.resolve(encoded.toString()).toString();
    }

    /** Склейка частей пути через "/", нормализуем фрагменты. */
    private static String joinPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            // Backslashes are unified with slashes, then leading and trailing slashes are
            // stripped, so parts never produce doubled separators at their joins.
            String p = part.replace("\\", "/");
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(p);
        }
        return sb.toString();
    }

    /** Проверить, что файл лежит внутри базовой папки (и не совпадает с ней). */
    private static boolean isInside(File base, File file) {
        // Normalizing collapses ".." before comparison, and Path.startsWith matches whole
        // elements, so "mods2" is not treated as inside "mods".
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(basePath) && !target.equals(basePath);
    }

    /** Гарантировать существование всех родительских директорий для файла. */
    private void ensureParentDirs(File destFile) {
        File parent = destFile.getParentFile();
        // Failure is only logged; the later createTempFile in that folder then throws, and the
        // task logs the error.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Logger.warn("[CheckMods] Не удалось создать директорию: " + parent.getAbsolutePath());
        }
    }

    /** Атомарное скачивание: во временный в целевой папке → сверка sha256 → move(REPLACE, ATOMIC_MOVE [fallback]). */
    private void downloadFileAtomic(String urlStr, File destFile, String expectedSha) throws Exception {
        Logger.info("[CheckMods] Скачиваем: " + urlStr);
        File parent = destFile.getParentFile();
        // createTempFile puts the part file beside the destination, so the final move stays on one
        // filesystem; it throws IllegalArgumentException if the destination name is shorter than
        // three characters.
        if (parent == null) parent = MODS_DIR;
        File tmp = File.createTempFile(destFile.getName(), ".part", parent);

        try {
            downloadFile(urlStr, tmp);
            // Verifying before the move means a truncated or wrong download never replaces the
            // current file.
            if (!sha256(tmp).equalsIgnoreCase(expectedSha)) {
                throw new IOException("sha256 скачанного файла не совпадает с манифестом: " + urlStr);
            }
            Path src = tmp.toPath();
            Path dst = destFile.toPath();
            try {
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file no longer exists, so this only cleans up
            // after a failure.
            try { Files.deleteIfExists(tmp.toPath()); } catch (IOException ignore) {}
        }
    }

    /** Скачать файл по URL → dest (новый или перезаписанный). */
    private void downloadFile(String urlStr, File dest) throws IOException {
        // A directory at the destination is removed first so that a regular file can be opened for
        // writing there.
        if (dest.exists() && dest.isDirectory()) {
            deleteRecursively(dest);
        }
        // For HTTP URLs an error status makes getInputStream throw an IOException, so no partial
        // file is treated as complete.
        URLConnection c = URI.create(urlStr).toURL().openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        try (InputStream in = c.getInputStream();
             OutputStream out = Files.newOutputStream(dest.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Вычислить SHA-256 указанного файла. */
    private String sha256(File file) throws Exception {
        // SHA-256 is a required algorithm on every Java platform, so getInstance does not fail
        // here.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder(hash.length * 2);
        // Formatting a Byte with %02x uses its unsigned value, so (byte) -1 gives "ff" and the
        // result is always 64 lowercase hex characters.
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Рекурсивное удаление файла/папки. */
    private void deleteRecursively(File fileOrDir) {
        // Children are deleted first because File.delete cannot remove a non-empty directory.
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File f : children) deleteRecursively(f);
            }
        }
        // Failures are only logged, so cleanup carries on with the remaining entries.
        if (fileOrDir.exists() && !fileOrDir.delete()) {
            Logger.warn("[CheckMods] Не удалось удалить: " + fileOrDir.getAbsolutePath());
        }
    }

}
