/*
 * Fetches JSON catalog indexes and turns them into validated Listing and Release objects, then
 * merge groups listings from several sources into App entries. open makes the request and follows
 * redirects by hand, readIndex caps and parses the body, and loadFeed builds listings and can also
 * read a repository directory, a self-update and an app order. Every asset and redirect URI passes
 * through asset and check: HTTPS is required, and plain HTTP is allowed only for local hosts. A
 * malformed required field anywhere in a listing throws, so the whole feed fails. Bad optional
 * parts (video, extra repositories, update) are only skipped or counted.
 */
package ru.welvazo.spaceplace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
    /**
     * Byte cap that readIndex passes to read for index bodies, 4 MiB.
     */
    static final int INDEX_LIMIT = 4 * 1024 * 1024;
    static final int IMAGE_LIMIT = 8 * 1024 * 1024;
    static final int VIDEO_LIMIT = 48 * 1024 * 1024;
    static final int VIDEO_MAX_MS = 40_000;
    static final long APK_LIMIT = 512L * 1024 * 1024;
    /**
     * Needs at least two dot-separated parts, each starting with a letter: "a.b" matches, while
     * "com" and "a.1b" do not.
     */
    static final Pattern PACKAGE =
        Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * Exactly 64 lowercase hex characters, so an uppercase digest is rejected rather than folded.
     */
    static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    static final class Release {
        final String version;
        final long code;
        final int minSdk;
        final long size;
        final URI apk;
        final String sha256;
        final List<String> signers = new ArrayList<>();
        final String repository;
        final URI index;

        /**
         * Signers are sorted so their JSON order does not matter. Duplicates are caught by
         * comparing the set and list sizes: [h1, h1] gives 1 against 2 and throws. The apk path is
         * resolved against the index URI.
         */
        Release(JSONObject item, String repository, URI index) throws Exception {
            version = field(item, "versionName", 120);
            code = item.getLong("versionCode");
            minSdk = item.getInt("minSdk");
            size = item.getLong("size");
            apk = asset(index, field(item, "apk", 2048));
            sha256 = hash(item.getString("sha256"));
            JSONArray values = item.getJSONArray("signerSha256");
            for (int i = 0; i < values.length(); ++i)
                signers.add(hash(values.getString(i)));
            Collections.sort(signers);
            if (code < 1 || minSdk < 1 || size < 1 || size > APK_LIMIT ||
                signers.isEmpty() || signers.size() > 10 ||
                new HashSet<>(signers).size() != signers.size())
                throw new IOException("Некорректные данные версии");
            this.repository = repository;
            this.index = index;
        }

        /**
         * With repository "Main" and index host h on port 8443 this gives "Main · h:8443". If the
         * index URI has no explicit port (-1), the port is left out.
         */
        String sourceLabel() {
            return repository + " · " + index.getHost() +
                (index.getPort() < 0 ? "" : ":" + index.getPort());
        }
    }

    static final class Listing {
        final String name, packageName, description;
        final String summary;
        final URI icon, preview, video;
        final List<URI> screenshots = new ArrayList<>();
        final List<Release> releases = new ArrayList<>();

        /**
         * Any failure returns null and leaves the listing valid. This covers a missing durationMs,
         * a duration outside 1..40000 ms, or a URL that asset rejects.
         */
        private static URI video(JSONObject item, URI index) {
            if (item == null) return null;
            try {
                int durationMs = item.getInt("durationMs");
                if (durationMs <= 0 || durationMs > VIDEO_MAX_MS) return null;
                return asset(index, field(item, "url", 2048));
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Screenshot entries skip field's trimming and length checks but still pass through asset.
         * Any failing release makes the whole listing throw.
         */
        Listing(JSONObject item, String repository, URI index) throws Exception {
            name = field(item, "name", 100);
            packageName = field(item, "packageName", 255);
            if (!PACKAGE.matcher(packageName).matches())
                throw new IOException("Некорректное имя пакета");
            description = field(item, "description", 8000);
            // If summary is missing or not a string, it counts as empty, so summary falls back to
            // the description.
            Object source = item.opt("summary");
            summary = summary(source instanceof String ? (String) source : "", description);
            icon = asset(index, field(item, "icon", 2048));
            preview = asset(index, field(item, "preview", 2048));
            video = video(item.optJSONObject("video"), index);
            JSONArray images = item.getJSONArray("screenshots");
            if (images.length() < 1 || images.length() > 8)
                throw new IOException("Нужно от 1 до 8 скриншотов");
            for (int i = 0; i < images.length(); ++i)
                screenshots.add(asset(index, images.getString(i)));
            JSONArray versions = item.getJSONArray("releases");
            if (versions.length() < 1 || versions.length() > 100)
                throw new IOException("Некорректный список версий");
            for (int i = 0; i < versions.length(); ++i)
                releases.add(new Release(versions.getJSONObject(i), repository, index));
        }
    }

    /**
     * merge keeps the first Listing seen for the package, so later sources add only releases.
     */
    static final class App {
        final Listing listing;
        // Release code, source URI, latest first. One source has at most one version per code.
        final Map<Long, Map<URI, Release>> releases = new TreeMap<>(Collections.reverseOrder());
        App(Listing listing) {
            this.listing = listing;
        }
    }

    /**
     * Owns the connection and its stream. Callers must close it, which closes the stream and then
     * disconnects, even if the stream close throws.
     */
    static final class Response implements AutoCloseable {
        final HttpURLConnection connection;
        final URI uri;
        final InputStream stream;

        Response(HttpURLConnection connection, URI uri) throws IOException {
            this.connection = connection;
            this.uri = uri;
            this.stream = connection.getInputStream();
        }

        @Override
        public void close() throws IOException {
            try { stream.close(); } finally { connection.disconnect(); }
        }
    }

    static final class SelfUpdate {
        final Release release;
        final String notes;

        /**
         * The package name must equal this app's own package. The rest of the checks reuse Release
         * with a fixed repository label.
         */
        SelfUpdate(JSONObject item, URI index) throws Exception {
            if (!field(item, "packageName", 255).equals("ru.welvazo.spaceplace"))
                throw new IOException("Некорректный пакет обновления SpacePlace");
            release = new Release(item, "Основной сервер", index);
            notes = field(item, "notes", 8000);
        }
    }

    /**
     * Result of loadFeed. index is the final URI after redirects.
     */
    static final class Feed {
        final URI index;
        final List<Listing> listings;
        final Map<URI, String> directory;
        final int invalidSources;
        final SelfUpdate update;
        final Map<String, Integer> appOrder;
        Feed(URI index, List<Listing> listings, Map<URI, String> directory,
            int invalidSources, SelfUpdate update, Map<String, Integer> appOrder) {
            this.index = index; this.listings = listings; this.directory = directory;
            this.invalidSources = invalidSources; this.update = update;
            this.appOrder = appOrder;
        }
    }

    /**
     * Listings with the same packageName collapse into one App. Apps are ordered by their appOrder
     * position, with missing entries last, then by name ignoring case, then by package. With
     * appOrder {b.c: 0}, the app b.c named "Zeta" comes before a.x named "Alpha".
     */
    static List<App> merge(List<Listing> listings, Map<String, Integer> appOrder) {
        Map<String, App> apps = new LinkedHashMap<>();
        for (Listing listing : listings) {
            App app = apps.computeIfAbsent(listing.packageName, ignored -> new App(listing));
            for (Release release : listing.releases)
                app.releases.computeIfAbsent(release.code, ignored -> new LinkedHashMap<>())
                    // The first declared source wins.
                    .putIfAbsent(release.index, release);
        }
        List<App> result = new ArrayList<>(apps.values());
        result.sort(Comparator.comparingInt(
            (App app) -> appOrder.getOrDefault(app.listing.packageName, Integer.MAX_VALUE))
            .thenComparing(app -> app.listing.name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(app -> app.listing.packageName));
        return result;
    }

    static URI repositoryUri(String value) throws Exception {
        String text = value.trim();
        URI uri = text.contains("://") ? new URI(text) : new URI("https://" + text);
        uri = check(uri).normalize();
        int port = uri.getPort();
        // check rejects ports above 65535, and -1 means no port, so 0 is the remaining invalid
        // case here.
        if (port == 0)
            throw new IOException("Порт репозитория должен быть от 1 до 65535");
        if ((port == 443 && "https".equalsIgnoreCase(uri.getScheme())) ||
            (port == 80 && "http".equalsIgnoreCase(uri.getScheme()))) {
            String authority = uri.getRawAuthority();
            uri = new URI(uri.getScheme() + "://" +
                authority.substring(0, authority.lastIndexOf(':')) + uri.getRawPath() +
                (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        }
        String path = uri.getPath();
        if (path != null && path.endsWith(".json")) return uri;
        if (uri.getRawQuery() != null) {
            if (path == null || path.isEmpty() || path.endsWith("/"))
                throw new IOException("Укажите URL индекса или адрес репозитория без параметров");
            return uri;
        }
        String suffix = path == null || !path.endsWith("/") ? "/" : "";
        return check(URI.create(uri + suffix + "catalog/index.json"));
    }

    /**
     * Listings only; repositories, the update and the order are not read.
     */
    static List<Listing> load(URI indexUri) throws Exception {
        return loadFeed(indexUri, false).listings;
    }

    static Feed loadFeed(URI indexUri, boolean followRepositories) throws Exception {
        // Listings are built against response.uri, the URI after redirects, so relative assets
        // resolve against where the index was actually served.
        try (Response response = open(indexUri)) {
            JSONObject index = readIndex(response);
            String name = field(index, "name", 80);
            JSONArray apps = index.getJSONArray("apps");
            if (apps.length() > 5000)
                throw new IOException("Каталог превышает 5000 приложений");
            List<Listing> listings = new ArrayList<>();
            for (int i = 0; i < apps.length(); ++i)
                listings.add(new Listing(apps.getJSONObject(i), name, response.uri));
            Map<URI, String> directory = new LinkedHashMap<>();
            int invalidSources = 0;
            JSONArray repositories = followRepositories ?
                index.optJSONArray("repositories") : null;
            if (repositories != null) {
                // Only the first 50 entries are examined, and the rest are added to invalidSources
                // afterwards.
                for (int i = 0; i < Math.min(repositories.length(), 50); ++i) {
                    URI root;
                    try {
                        JSONObject item = repositories.getJSONObject(i);
                        root = repositoryUri(field(item, "url", 2048));
                        // Never make HTTP follow a repository on another host.
                        if (root.getScheme().equalsIgnoreCase("http") &&
                            (!response.uri.getScheme().equalsIgnoreCase("http") ||
                                !root.getHost().equalsIgnoreCase(response.uri.getHost()))) {
                            invalidSources++;
                            continue;
                        }
                        // Entries pointing back at this index are skipped without counting as
                        // invalid. For a repeated URI, the first name is kept.
                        if (!root.equals(indexUri) && !root.equals(response.uri))
                            directory.putIfAbsent(root, field(item, "name", 80));
                    } catch (Exception ignored) {
                        invalidSources++;
                    }
                }
                invalidSources += Math.max(0, repositories.length() - 50);
            }
            SelfUpdate update = null;
            if (followRepositories) {
                // A broken update section is ignored here and leaves update null, unlike
                // loadUpdate.
                try { update = readUpdate(index, response.uri); } catch (Exception ignored) {}
            }
            Map<String, Integer> appOrder = new LinkedHashMap<>();
            JSONArray declaredOrder = followRepositories ?
                index.optJSONArray("appOrder") : null;
            // A package's value is the array position of its first valid occurrence. Skipped items
            // still use up positions: ["a.b", 5, "c.d"] gives a.b→0 and c.d→2.
            if (declaredOrder != null)
                for (int i = 0; i < Math.min(declaredOrder.length(), 5000); ++i) {
                    Object value = declaredOrder.opt(i);
                    if (value instanceof String && PACKAGE.matcher((String) value).matches())
                        appOrder.putIfAbsent((String) value, i);
                }
            return new Feed(response.uri, listings, directory, invalidSources, update, appOrder);
        }
    }

    static SelfUpdate loadUpdate(URI indexUri) throws Exception {
        try (Response response = open(indexUri)) {
            // Here a malformed update section propagates as an exception.
            return readUpdate(readIndex(response), response.uri);
        }
    }

    private static SelfUpdate readUpdate(JSONObject index, URI baseUri) throws Exception {
        // isNull is true for both a missing key and a JSON null, so either gives null.
        return index.isNull("spacePlaceUpdate") ? null :
            new SelfUpdate(index.getJSONObject("spacePlaceUpdate"), baseUri);
    }

    private static JSONObject readIndex(Response response) throws Exception {
        byte[] body = read(response.stream, INDEX_LIMIT);
        String text = new String(body, StandardCharsets.UTF_8);
        // Strips a leading byte-order mark, which the JSON parser would otherwise reject.
        JSONObject index = new JSONObject(text.startsWith("\uFEFF") ? text.substring(1) : text);
        if (index.getInt("schemaVersion") != 1)
            throw new IOException("Версия формата каталога не поддерживается");
        return index;
    }

    private static String summary(String source, String description) {
        String value = source.replaceAll("\\s+", " ").trim();
        if (value.isEmpty()) value = description.replaceAll("\\s+", " ").trim();
        // Whitespace runs collapse to single spaces. Length is counted in code points, so a
        // 200-code-point text becomes its first 179 code points plus "…", 180 in total, without
        // splitting a surrogate pair.
        return value.codePointCount(0, value.length()) > 180 ?
            value.substring(0, value.offsetByCodePoints(0, 179)) + "…" : value;
    }

    private static String field(JSONObject object, String name, int maxLength)
        throws JSONException, IOException {
        // get throws JSONException for a missing key. A number or other non-string throws
        // IOException instead of being converted.
        Object value = object.get(name);
        if (!(value instanceof String))
            throw new IOException("Некорректное поле: " + name);
        String text = ((String) value).trim();
        // The length limit counts UTF-16 units after trimming.
        if (text.isEmpty() || text.length() > maxLength)
            throw new IOException("Некорректное поле: " + name);
        return text;
    }

    private static String hash(String value) throws IOException {
        if (!HASH.matcher(value).matches())
            throw new IOException("Некорректная контрольная сумма SHA-256");
        return value;
    }

    private static URI asset(URI indexUri, String value) throws Exception {
        URI uri = indexUri.resolve(new URI(value)).normalize();
        uri = check(uri);
        if (uri.getScheme().equalsIgnoreCase("http") &&
            (!indexUri.getScheme().equalsIgnoreCase("http") || !sameAuthority(indexUri, uri)))
            throw new IOException("HTTP-файл должен находиться на том же локальном сервере");
        return uri;
    }

    private static boolean sameAuthority(URI first, URI second) {
        return first.getHost().equalsIgnoreCase(second.getHost()) &&
            first.getPort() == second.getPort();
    }

    private static URI check(URI uri) throws IOException {
        String host = uri.getHost();
        // A host is required, and user info or a fragment is rejected. HTTPS passes for any host;
        // HTTP passes only for a local host.
        if (host == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
            uri.getPort() > 65535)
            throw new IOException("Некорректный URL");
        if ("https".equalsIgnoreCase(uri.getScheme())) return uri;
        if ("http".equalsIgnoreCase(uri.getScheme()) && localHost(host)) return uri;
        throw new IOException("Для публичного репозитория требуется HTTPS. " +
            "HTTP доступен для локального IP.");
    }

    private static boolean localHost(String host) {
        if (host.equalsIgnoreCase("localhost") || host.equals("[::1]")) return true;
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] address = new int[4];
        for (int i = 0; i < address.length; ++i) {
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) return false;
            address[i] = Integer.parseInt(parts[i]);
            if (address[i] > 255) return false;
        }
        return address[0] == 10 || address[0] == 127 ||
            (address[0] == 192 && address[1] == 168) ||
            (address[0] == 172 && address[1] >= 16 && address[1] <= 31);
    }

    static Response open(URI indexUri) throws Exception {
        URI uri = indexUri;
        // The first request plus up to five redirects, six requests in all. Every hop is checked
        // again before connecting.
        for (int redirects = 0; redirects <= 5; ++redirects) {
            uri = check(uri);
            HttpURLConnection connection =
                (HttpURLConnection) uri.toURL().openConnection();
            // Automatic redirects are turned off so each Location goes through asset and check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK)
                    return new Response(connection, uri);
                if (status == 301 || status == 302 || status == 303 ||
                    status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null)
                        throw new IOException("Перенаправление без адреса");
                    uri = asset(uri, location);
                    connection.disconnect();
                    continue;
                }
                throw new IOException("HTTP " + status);
            } catch (Throwable error) {
                connection.disconnect();
                throw error;
            }
        }
        throw new IOException("Слишком много перенаправлений");
    }

    /**
     * Reads the whole stream into memory without closing it. Exactly limit bytes are allowed, and
     * one more byte throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (count > limit - output.size())
                throw new IOException("Файл слишком большой");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
