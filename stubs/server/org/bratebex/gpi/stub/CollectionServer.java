/*
 * Stand-in for the glacier photo collection's server, which can't be had here. It answers the
 * app's requests from the small catalog in stubs/server-data/catalog.tsv, on this machine:
 *   GET  /gpc/lists?lists&...      option lists of the photos that match the filters
 *   GET  /gpc/search?search&...    one sorted page of the photos that match the filters
 *   GET  /gpc/info/{id}            one photo's metadata
 *   GET  /gpc/thumbnails/{id}_thumb.png, and FTP /images/{id}.png on port 21: the photo's
 *                                  collection's placeholder image from stubs/server-data/images
 *   POST /gpc/order                checks an order and answers success or what was wrong
 *   GET  /gpc/                     the collections and how many photos each holds
 * Run alone: see README.md.
 */
package org.bratebex.gpi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class CollectionServer {
    public static final int HTTP_PORT = 8765;
    public static final int FTP_PORT = 21;
    private static final String[] OWN_COLUMNS = {"digital_file_id", "collection", "latitude", "longitude", "glacier_pairs"};

    private static CollectionServer running;

    private final List<Map<String, String>> catalog = new ArrayList<>();
    private final Map<String, byte[]> images = new TreeMap<>();
    private HttpServer http;
    private FakeFtpServer ftp;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Collection stand-in: http://localhost:" + HTTP_PORT + "/gpc/ and ftp://localhost:" + FTP_PORT + "/images/");
    }

    /** Starts the stand-in once for this process; later calls find it running. */
    public static synchronized void start() throws IOException {
        if (running == null) {
            CollectionServer server = new CollectionServer();
            server.open();
            running = server;
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.ftp.stop();
            running = null;
        }
    }

    private CollectionServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resource("catalog.tsv"), StandardCharsets.UTF_8))) {
            String[] columns = null;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.isEmpty()) {
                    continue;
                }
                String[] cells = line.split("\t", -1);
                if (columns == null) {
                    columns = cells;
                    continue;
                }
                Map<String, String> photo = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    photo.put(columns[i], cells[i]);
                }
                catalog.add(photo);
            }
        }
        for (Map<String, String> photo : catalog) {
            String collection = photo.get("collection");
            if (!images.containsKey(collection)) {
                images.put(collection, resource("images/" + collection + ".png").readAllBytes());
            }
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = CollectionServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("stand-in data missing: " + name);
        }
        return in;
    }

    private void open() throws IOException {
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        for (Map<String, String> photo : catalog) {
            FileEntry file = new FileEntry("/images/" + photo.get("digital_file_id") + ".png");
            file.setContents(images.get(photo.get("collection")));
            files.add(file);
        }
        UserAccount anonymous = new UserAccount("anonymous", "", "/");
        anonymous.setPasswordCheckedDuringValidation(false);
        anonymous.setPasswordRequiredForLogin(false);
        ftp = new FakeFtpServer();
        ftp.setServerControlPort(FTP_PORT);
        ftp.setFileSystem(files);
        ftp.addUserAccount(anonymous);
        ftp.start();
        for (int i = 0; i < 100 && !ftp.isStarted() && !ftp.isShutdown(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!ftp.isStarted()) {
            ftp.stop();
            throw new IOException("FTP stand-in could not listen on port " + FTP_PORT);
        }

        try {
            http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
        } catch (IOException e) {
            ftp.stop();
            throw e;
        }
        http.createContext("/gpc/", this::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/gpc/".length());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery(), false);
            if (path.equals("lists")) {
                reply(exchange, 200, "application/xml", lists(query));
            } else if (path.equals("search")) {
                reply(exchange, 200, "application/xml", search(query));
            } else if (path.startsWith("info/")) {
                Map<String, String> photo = photo(path.substring("info/".length()));
                String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
                reply(exchange, photo == null ? 404 : 200, "application/xml", photo == null ? "" : info(photo, host));
            } else if (path.startsWith("thumbnails/") && path.endsWith("_thumb.png")) {
                Map<String, String> photo = photo(path.substring("thumbnails/".length(), path.length() - "_thumb.png".length()));
                if (photo == null) {
                    reply(exchange, 404, "text/plain", "");
                } else {
                    send(exchange, 200, "image/png", images.get(photo.get("collection")));
                }
            } else if (path.equals("order") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, 200, "application/xml", order(body));
            } else if (path.isEmpty()) {
                reply(exchange, 200, "text/plain", collections());
            } else {
                reply(exchange, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    /**
     * The first value of each name; the value of "request" gathers every one, split by "\n". The
     * app's queries encode a space as %20, so a "+" in them is itself; in a posted form it is a space.
     */
    private static Map<String, String> form(String raw, boolean posted) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), posted);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), posted);
            if (name.equals("request") && values.containsKey(name)) {
                values.put(name, values.get(name) + "\n" + value);
            } else {
                values.putIfAbsent(name, value);
            }
        }
        return values;
    }

    private static String decode(String s, boolean posted) {
        return URLDecoder.decode(posted ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private Map<String, String> photo(String id) {
        for (Map<String, String> photo : catalog) {
            if (photo.get("digital_file_id").equals(id)) {
                return photo;
            }
        }
        return null;
    }

    private static boolean given(String value) {
        return value != null && !value.trim().isEmpty() && !value.equalsIgnoreCase("any") && !value.equalsIgnoreCase("all");
    }

    private static Double number(String value) {
        try {
            return given(value) ? Double.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean matches(Map<String, String> photo, Map<String, String> query) {
        for (String field : new String[] {"collection", "glacier_name", "country", "state_province", "photographer_name", "glacier_pairs"}) {
            String wanted = query.get(field);
            if (given(wanted) && !wanted.trim().equals(photo.get(field))) {
                return false;
            }
        }
        int year = Integer.parseInt(photo.get("original_media_date").substring(0, 4));
        double lat = Double.parseDouble(photo.get("latitude"));
        double lon = Double.parseDouble(photo.get("longitude"));
        Double minYear = number(query.get("min_year"));
        Double maxYear = number(query.get("max_year"));
        Double north = number(query.get("north"));
        Double south = number(query.get("south"));
        Double west = number(query.get("west"));
        Double east = number(query.get("east"));
        return (minYear == null || year >= minYear) && (maxYear == null || year <= maxYear)
                && (north == null || lat <= north) && (south == null || lat >= south)
                && (west == null || lon >= west) && (east == null || lon <= east);
    }

    private List<Map<String, String>> matching(Map<String, String> query) {
        return catalog.stream().filter(p -> matches(p, query)).collect(Collectors.toList());
    }

    private String lists(Map<String, String> query) {
        List<Map<String, String>> photos = matching(query);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fields>\n");
        list(xml, photos, "glaciers", "glacier_name");
        list(xml, photos, "countries", "country");
        list(xml, photos, "states_provinces", "state_province");
        list(xml, photos, "photographers", "photographer_name");
        TreeSet<String> years = photos.stream().map(p -> p.get("original_media_date").substring(0, 4))
                .collect(Collectors.toCollection(TreeSet::new));
        if (years.isEmpty()) {
            xml.append("  <temporal/>\n");
        } else {
            xml.append("  <temporal min_year=\"").append(years.first()).append("\" max_year=\"").append(years.last()).append("\"/>\n");
        }
        return xml.append("</fields>\n").toString();
    }

    private static void list(StringBuilder xml, List<Map<String, String>> photos, String group, String field) {
        xml.append("  <").append(group).append(">\n");
        for (String value : photos.stream().map(p -> p.get(field)).filter(v -> !v.isEmpty())
                .collect(Collectors.toCollection(TreeSet::new))) {
            element(xml, field, value);
        }
        xml.append("  </").append(group).append(">\n");
    }

    private String search(Map<String, String> query) {
        List<Map<String, String>> photos = matching(query);
        String sort = query.getOrDefault("sort", "digital_file_id");
        String key = sort.equals("date") ? "original_media_date" : sort.equals("glacier_name") ? "glacier_name" : "digital_file_id";
        Comparator<Map<String, String>> order = Comparator.comparing((Map<String, String> p) -> p.get(key))
                .thenComparing(p -> p.get("digital_file_id"));
        photos.sort("desc".equals(query.get("sortdir")) ? order.reversed() : order);
        Double offset = number(query.get("offset"));
        Double limit = number(query.get("limit"));
        int from = Math.min(photos.size(), offset == null ? 0 : offset.intValue());
        int to = limit == null ? photos.size() : Math.min(photos.size(), from + limit.intValue());

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results total_hits=\"")
                .append(photos.size()).append("\">\n  <photos>\n");
        for (Map<String, String> photo : photos.subList(from, to)) {
            xml.append("    <photo");
            attribute(xml, "digital_file_id", photo.get("digital_file_id"));
            attribute(xml, "glacier_name", photo.get("glacier_name"));
            attribute(xml, "date", photo.get("original_media_date"));
            attribute(xml, "photographer_name", photo.get("photographer_name"));
            attribute(xml, "country", photo.get("country"));
            attribute(xml, "state_province", photo.get("state_province"));
            attribute(xml, "thumbnail_url", "thumbnails/" + photo.get("digital_file_id") + "_thumb.png");
            xml.append("/>\n");
        }
        return xml.append("  </photos>\n</results>\n").toString();
    }

    private static String info(Map<String, String> photo, String host) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<glacier_search_results>\n  <glacier_info");
        attribute(xml, "id", photo.get("digital_file_id"));
        xml.append(">\n    <image");
        attribute(xml, "src", "ftp://" + host + "/images/" + photo.get("digital_file_id") + ".png");
        xml.append("/>\n    <coordinates");
        attribute(xml, "latitude", photo.get("latitude"));
        attribute(xml, "longitude", photo.get("longitude"));
        xml.append("/>\n");
        if (!photo.get("glacier_pairs").isEmpty()) {
            element(xml, "glacier_pairs", photo.get("glacier_pairs"));
        }
        for (Map.Entry<String, String> field : photo.entrySet()) {
            if (!List.of(OWN_COLUMNS).contains(field.getKey()) && !field.getValue().isEmpty()) {
                element(xml, field.getKey(), field.getValue());
            }
        }
        return xml.append("  </glacier_info>\n</glacier_search_results>\n").toString();
    }

    private String order(String body) {
        Map<String, String> form = form(body, true);
        List<String> missing = new ArrayList<>();
        for (String field : new String[] {"first_name", "last_name", "email"}) {
            if (form.getOrDefault(field, "").trim().isEmpty()) {
                missing.add(field);
            }
        }
        if (!missing.isEmpty()) {
            return response("error", "Missing contact details", "Please give your " + String.join(", ", missing) + ".");
        }
        String requests = form.getOrDefault("request", "");
        if (requests.isEmpty()) {
            return response("error", "No photos requested", "The order names no photo.");
        }
        List<String> unknown = new ArrayList<>();
        String[] ids = requests.split("\n");
        for (String id : ids) {
            if (photo(id) == null) {
                unknown.add(id);
            }
        }
        if (!unknown.isEmpty()) {
            return response("error", "Unknown photos", "The collection holds no photo " + String.join(", ", unknown) + ".");
        }
        return response("success", "Order received", ids.length + " photo(s) ordered for "
                + form.get("first_name").trim() + " " + form.get("last_name").trim() + " <" + form.get("email").trim() + ">.");
    }

    private static String response(String status, String heading, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n  <status>" + status + "</status>\n  <heading>"
                + escape(heading) + "</heading>\n  <description>" + escape(description) + "</description>\n</response>\n";
    }

    private String collections() {
        Map<String, Long> counts = catalog.stream()
                .collect(Collectors.groupingBy(p -> p.get("collection"), TreeMap::new, Collectors.counting()));
        StringBuilder text = new StringBuilder("Glacier photo collection (stand-in)\n");
        counts.forEach((collection, count) -> text.append(collection).append(": ").append(count).append(" photos\n"));
        return text.toString();
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append("    <").append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
