// STAND-IN, not part of the program: a small local replacement of the remote filestore server (which cannot be
// had), so that publishing, site import, the store catalog, content packages and error reports work against a
// folder on this machine. Start: FilestoreServer <folder> <port>; messages.properties points the server.* addresses
// at port 8077. The sign-in stand-in (SignInServer) listens on port + 1.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the remote filestore server. Answers the commands of the program's RemoteFilestore at
 * <code>/filestore/&lt;command&gt;</code> (init, read, write, list, get_attrib, set_attrib, delete, mkdir, mklink, copy,
 * move; reply body: <code>RESULT=&lt;code&gt; [text]</code> lines, a blank line, then the payload) and serves the
 * stored files by plain GET at <code>/&lt;path in the folder&gt;</code>. The folder given on the command line holds:
 * <pre>
 *   members.properties     member=password of everyone the sign-in accepts
 *   users/&lt;member&gt;/         stores @geocities: and @geocities/sitebuilder: of that member (his web site)
 *   store/&lt;store id&gt;/       store @store: (catalog.xml); a member's store id is his name when store/&lt;member&gt;/ exists
 *   content/               store @sitebuilder/content: (content packages)
 *   errorlog/              store @sitebuilder/errorlog: (error reports)
 *   images/                store product images (message store.image.url)
 * </pre>
 * The member stores and @store: need the cookies handed out by the sign-in stand-in.
 */
public class FilestoreServer implements HttpHandler {

    /** The folders of the stores, by the name used in <code>@store:/path</code>. */
    private static final Map<String, String> STORES = Map.of("geocities", "users", "geocities/sitebuilder", "users",
            "store", "store", "sitebuilder/content", "content", "sitebuilder/errorlog", "errorlog");

    /** The query keys that are no attribute names. */
    private static final Set<String> PARAMETERS = Set.of(".ver", ".path", ".destpath", ".recur", ".nc");

    /** The folder that holds the stores. */
    private final Path root;

    /** The port of this server. */
    private final int port;

    /** The signed-in members by their T cookie. */
    final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    /** A failed command with its RESULT code. */
    private static class Failure extends IOException {
        final int code;

        Failure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    FilestoreServer(Path root, int port) {
        this.root = root;
        this.port = port;
    }

    /**
     * Starts the stand-in.
     *
     * @param args the folder that holds the stores and the port (the sign-in listens on the port + 1)
     * @throws IOException if a port cannot be opened
     */
    public static void main(String[] args) throws IOException {
        FilestoreServer server = new FilestoreServer(Paths.get(args[0]).toAbsolutePath().normalize(), Integer.parseInt(args[1]));
        for (String folder : STORES.values()) {
            Files.createDirectories(server.root.resolve(folder));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(server.port), 0);
        http.createContext("/", server);
        http.start();
        new SignInServer(server, server.port + 1).start();
        System.out.println("Filestore stand-in at http://localhost:" + server.port + "/filestore, sign-in at http://localhost:"
                + (server.port + 1) + "/, members from " + server.members());
    }

    /** @return the file of member=password lines */
    Path members() {
        return root.resolve("members.properties");
    }

    /**
     * Answers a filestore command or a plain GET.
     */
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body;
            if (path.startsWith("/filestore/")) {
                body = command(exchange, path.substring("/filestore/".length()));
            }
            else {
                Path file = root.resolve("." + URLDecoder.decode(path, UTF_8)).normalize();
                if (!file.startsWith(root) || file.equals(members()) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String type = URLConnection.guessContentTypeFromName(path);
                if (type != null) {
                    exchange.getResponseHeaders().set("Content-Type", type);
                }
                body = Files.readAllBytes(file);
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        }
        finally {
            exchange.close();
        }
    }

    /**
     * Carries out one filestore command.
     *
     * @return the reply body: the store header, a blank line and the payload
     */
    private byte[] command(HttpExchange exchange, String command) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(equals == -1 ? pair : pair.substring(0, equals), ISO_8859_1),
                    equals == -1 ? "" : URLDecoder.decode(pair.substring(equals + 1), ISO_8859_1));
        }
        String path = query.get(".path");
        String header = "RESULT=10\n";
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try {
            String member = member(exchange.getRequestHeaders().getFirst("Cookie"));
            Path store = store(path, member);
            Path file = file(store, path);
            Path dest = query.containsKey(".destpath") ? file(store(query.get(".destpath"), member), query.get(".destpath")) : null;
            boolean recur = "y".equals(query.get(".recur"));
            boolean noClobber = "y".equals(query.get(".nc"));
            Set<String> attributes = new HashSet<String>();
            for (String key : query.keySet()) {
                if (key.startsWith(".") && !PARAMETERS.contains(key) && "y".equals(query.get(key))) {
                    attributes.add(key.substring(1));
                }
            }
            if (attributes.isEmpty()) {
                attributes.addAll(Set.of("size", "date"));
            }
            switch (command) {
            case "init":
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host == null ? "localhost" : host.replaceFirst(":.*", "")) + ":" + port + "/";
                header += "VER=1.0\nURLPREFIX=" + base + root.relativize(store).toString().replace(File.separatorChar, '/') + "/\n";
                if (member != null) {
                    header += "MEMBERNAME=" + member + "\nGEO.SC.INFO.us=" + base + "users/" + member + "/|SB|free|"
                            + (Files.isDirectory(root.resolve("store").resolve(member)) ? member : "") + "\n";
                }
                break;
            case "read":
                if (Files.isDirectory(file)) {
                    throw new Failure(37, "Not a file: " + path);
                }
                payload.write(Files.readAllBytes(file));
                break;
            case "write":
                Path target = file;
                if (Files.isDirectory(file)) {
                    // a report sent to a folder (the error log) is kept under a new name in it
                    target = Files.createTempFile(file, "report", ".txt");
                }
                else if (noClobber && Files.exists(file)) {
                    throw new Failure(38, "Exists: " + path);
                }
                Files.createDirectories(target.getParent());
                Files.write(target, exchange.getRequestBody().readAllBytes());
                break;
            case "list":
                if (!Files.isDirectory(file)) {
                    throw Files.exists(file) ? new Failure(37, "Not a folder: " + path) : new NoSuchFileException(path);
                }
                try (Stream<Path> files = recur ? Files.walk(file) : Files.list(file)) {
                    for (Path child : files.filter(p -> !p.equals(file)).sorted().collect(Collectors.toList())) {
                        payload.write(entry(file.relativize(child).toString().replace(File.separatorChar, '/'), child, attributes));
                    }
                }
                break;
            case "get_attrib":
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new NoSuchFileException(path);
                }
                payload.write(entry(path.substring(path.indexOf(':') + 1), file, attributes));
                break;
            case "set_attrib":
                for (String key : query.keySet()) {
                    if (key.equals("date") || key.equals(".date")) {
                        Files.setLastModifiedTime(file, FileTime.from(Long.parseLong(query.get(key)), TimeUnit.SECONDS));
                    }
                    else if (!PARAMETERS.contains(key)) {
                        throw new Failure(51, "Attribute cannot be set: " + key);
                    }
                }
                break;
            case "delete":
                if (recur && Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                    try (Stream<Path> files = Files.walk(file)) {
                        for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                            Files.delete(p);
                        }
                    }
                }
                else {
                    Files.delete(file);
                }
                break;
            case "mkdir":
                Files.createDirectory(file);
                break;
            case "mklink":
                Files.createSymbolicLink(file, dest);
                break;
            case "copy":
                if (noClobber && Files.exists(dest)) {
                    throw new Failure(38, "Exists: " + query.get(".destpath"));
                }
                List<Path> sources;
                try (Stream<Path> files = recur ? Files.walk(file) : Stream.of(file)) {
                    sources = files.collect(Collectors.toList());
                }
                for (Path p : sources) {
                    Files.copy(p, dest.resolve(file.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
                }
                break;
            case "move":
                if (noClobber) {
                    Files.move(file, dest);
                }
                else {
                    Files.move(file, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                break;
            default:
                throw new Failure(51, "Unknown command: " + command);
            }
        }
        catch (IOException | RuntimeException e) {
            payload.reset();
            header = "RESULT=" + (e instanceof Failure ? ((Failure) e).code : e instanceof NoSuchFileException ? 34
                    : e instanceof FileAlreadyExistsException ? 38 : e instanceof DirectoryNotEmptyException ? 36
                    : e instanceof NotDirectoryException ? 37 : e instanceof AccessDeniedException ? 33 : 50)
                    + " " + (e instanceof Failure ? e.getMessage() : e.getClass().getSimpleName() + " " + path).replace('\n', ' ') + "\n";
        }
        System.out.println(command + " " + path + " -> " + header.substring(0, header.indexOf('\n')));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write((header + "\n").getBytes(ISO_8859_1));
        payload.writeTo(reply);
        return reply.toByteArray();
    }

    /**
     * @param cookie the Cookie request header, e.g. <code>Y=me; T=...</code> or <code>null</code>
     * @return the member signed in with it, or null
     */
    private String member(String cookie) {
        for (String c : String.valueOf(cookie).split(";\\s*")) {
            if (c.startsWith("T=")) {
                return sessions.get(c.substring(2));
            }
        }
        return null;
    }

    /**
     * @param path a file of the program, e.g. <code>@geocities/sitebuilder:/a.html</code>
     * @param member the member signed in, or null
     * @return the folder of its store
     */
    private Path store(String path, String member) throws IOException {
        String name = path.substring(path.indexOf('@') + 1, path.indexOf(':'));
        if (!STORES.containsKey(name)) {
            throw new Failure(42, "No such filestore: " + name);
        }
        if (member == null && (name.startsWith("geocities") || name.equals("store"))) {
            throw new Failure(32, "Not signed in");
        }
        Path folder = root.resolve(STORES.get(name));
        return Files.createDirectories(name.startsWith("geocities") ? folder.resolve(member) : folder);
    }

    /**
     * @return the file that the path names in the folder of its store
     */
    private static Path file(Path store, String path) throws IOException {
        Path file = store.resolve("." + path.substring(path.indexOf(':') + 1)).normalize();
        if (!file.startsWith(store)) {
            throw new Failure(39, "Bad file name: " + path);
        }
        return file;
    }

    /**
     * @return the list line <code>name \1 type [\1 key \2 value]...</code> of a file
     */
    private static byte[] entry(String name, Path file, Set<String> attributes) throws IOException {
        StringBuilder line = new StringBuilder(name).append('\1')
                .append(Files.isSymbolicLink(file) ? 'l' : Files.isDirectory(file) ? 'd' : 'f');
        if (attributes.contains("size") && Files.isRegularFile(file)) {
            line.append("\1size\2").append(Files.size(file));
        }
        if (attributes.contains("date")) {
            line.append("\1date\2").append(Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).to(TimeUnit.SECONDS));
        }
        return line.append('\n').toString().getBytes(ISO_8859_1);
    }
}
