/*
 * A stand-in for the SDK's server (rtapi/stats.acme.example, the assets host and the ad-page host),
 * not the real service: every reply comes from the files under a data directory (see
 * stubs/server-data/README.md), and every request is printed on standard output, one block each,
 * each line prefixed "[server]".
 *
 * It speaks HTTP/1.1 on plain sockets rather than through com.sun.net.httpserver, because that
 * server rewrites header names ("x-abbi-cba" goes out as "X-abbi-cba") while the JVM's
 * HttpURLConnection, which the SDK reads its headers from, looks names up case-sensitively.
 */
package sdkserver;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.Pattern;
import java.util.zip.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.*;

public class SdkServer {
    private static final String PASS = "changeit";
    private final Path dataDir;
    private final Path trustStore;
    private final List<ServerSocket> sockets = new ArrayList<>();
    /** What each request printed, in the order they came: for a test to read. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private SdkServer(Path dataDir, Path trustStore) {
        this.dataDir = dataDir;
        this.trustStore = trustStore;
    }

    /**
     * Listens on the hosts file's address, https on port sdkserver.httpsPort (443) and http on sdkserver.httpPort
     * (80). The certificate covers the names in the hosts file (sdkserver.hostsFile, by default
     * server-hosts beside dataDir); it is made with keytool into sdkserver.tlsDir (target/sdkserver)
     * when that holds no truststore yet.
     */
    public static SdkServer start(Path dataDir) throws Exception {
        Path dir = makeKeys(dataDir);
        Path keyStore = dir.resolve("server.p12"), pem = dir.resolve("server.pem");
        SdkServer server = new SdkServer(dataDir.toAbsolutePath(), dir.resolve("truststore.p12"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // It listens on the address that the hosts file gives the SDK's hosts (127.0.0.1 as shipped).
        InetAddress local = InetAddress.getByName(Files.readAllLines(hostsFile(dataDir)).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).findFirst().orElse("127.0.0.1").trim().split("\\s+")[0]);
        server.listen(tls.getServerSocketFactory().createServerSocket(Integer.getInteger("sdkserver.httpsPort", 443), 50, local));
        server.listen(new ServerSocket(Integer.getInteger("sdkserver.httpPort", 80), 50, local));
        System.out.println("[server] serving " + server.dataDir + " on " + server.sockets + "\n[server] truststore " + server.trustStore
                + ", certificate " + pem + "\n");
        return server;
    }

    /** Makes the certificate and the truststore when the folder holds none yet; the build does it before the tests. */
    static Path makeKeys(Path dataDir) throws Exception {
        Path dir = Paths.get(System.getProperty("sdkserver.tlsDir", "target/sdkserver")).toAbsolutePath();
        Path keyStore = dir.resolve("server.p12"), pem = dir.resolve("server.pem"), trustStore = dir.resolve("truststore.p12");
        if (!Files.exists(trustStore)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(pem);
            StringJoiner san = new StringJoiner(",dns:", "SAN=dns:", "");
            for (String line : Files.readAllLines(hostsFile(dataDir)))
                if (!line.isBlank() && !line.startsWith("#"))
                    Arrays.stream(line.trim().split("\\s+")).skip(1).forEach(san::add);
            keytool("-genkeypair", "-alias", "sdkserver", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=sdkserver",
                    "-ext", san.toString(), "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASS);
            keytool("-exportcert", "-rfc", "-alias", "sdkserver", "-keystore", keyStore.toString(), "-storepass", PASS, "-file", pem.toString());
            // A truststore without password protection: -Djavax.net.ssl.trustStore alone is enough to read it.
            keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE", "-importcert", "-noprompt", "-alias", "sdkserver", "-file", pem.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        return dir;
    }

    private static Path hostsFile(Path dataDir) {
        return Paths.get(System.getProperty("sdkserver.hostsFile",
                System.getProperty("jdk.net.hosts.file", dataDir.resolveSibling("server-hosts").toString())));
    }

    public Path trustStore() {
        return trustStore;
    }

    public void stop() throws IOException {
        for (ServerSocket socket : sockets) socket.close();
    }

    /** Starts the server on the data directory given (stubs/server-data by default) and runs until killed; --keys only makes its keys. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--keys")) {
            makeKeys(Paths.get("stubs/server-data"));
            return;
        }
        start(Paths.get(args.length > 0 ? args[0] : "stubs/server-data"));
        Thread.currentThread().join();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private void listen(ServerSocket socket) {
        sockets.add(socket);
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    daemon(() -> handle(client));
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** One request per connection: the reply is the file the host and path name, with its .headers file. */
    private void handle(Socket client) {
        StringBuilder log = new StringBuilder();
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            if (request.length < 2) return;
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            String host = headers.getOrDefault("Host", "").replaceFirst(":\\d+$", "");
            String[] target = request[1].split("\\?", 2);
            log.append(request[0]).append(' ').append(host).append(' ').append(request[1]).append('\n');
            if (headers.containsKey("X-ABBI-KEY"))
                log.append("X-ABBI-KEY (key;secret): ").append(new String(Base64.getMimeDecoder().decode(headers.get("X-ABBI-KEY")), UTF_8)).append('\n');
            if (target.length > 1) log.append("query as JSON: ").append(queryJson(target[1])).append('\n');
            if (body.length > 0) log.append(decode(body, headers).strip()).append('\n');

            // The QA and STAGING hosts (qa.stats.acme.example, ...) are served from the same files.
            Path file = dataDir.resolve(host.replaceFirst("^(qa|staging)\\.", "") + target[0]);
            if (!Files.isRegularFile(file)) file = Paths.get(file + ".json");
            OutputStream out = client.getOutputStream();
            if (!Files.isRegularFile(file)) {
                log.append("-> 404, no file ").append(dataDir.relativize(file));
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            byte[] reply = Files.readAllBytes(file);
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: ")
                    .append(Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(file.toString()), "application/octet-stream")).append("\r\n");
            Path headerFile = Paths.get(file + ".headers");
            if (Files.exists(headerFile))
                for (String line : Files.readAllLines(headerFile))
                    if (!line.isBlank() && !line.startsWith("#")) head.append(line.trim()).append("\r\n");
            if (headers.getOrDefault("Accept-Encoding", "").contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(reply);
                }
                reply = zipped.toByteArray();
                head.append("Content-Encoding: gzip\r\n");
            }
            head.append("Content-Length: ").append(reply.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(UTF_8));
            out.write(reply);
            log.append("-> 200 ").append(dataDir.relativize(file)).append(Files.exists(headerFile) ? " with its .headers" : "")
                    .append(head.indexOf("Content-Encoding: gzip") >= 0 ? ", gzip" : "");
        } catch (Exception e) {
            log.append("connection error: ").append(e);
        } finally {
            if (log.length() > 0) requests.add(log.toString());
            if (log.length() > 0)
                System.out.print(("\n" + log).replace("\n", "\n[server] ").substring(1) + "\n\n");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) line.write(b);
        return line.toString(UTF_8).replaceFirst("\r$", "");
    }

    /** The SDK sends a GET's JSON as key=value pairs with URL-encoded values; values come back as strings. */
    private static String queryJson(String query) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            json.add(quote(kv[0]) + ":" + quote(kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : ""));
        }
        return json.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The body as text: un-gzipped, form-decoded, or for multipart each part's headers and size. */
    private static String decode(byte[] body, Map<String, String> headers) throws IOException {
        if (headers.getOrDefault("Content-Encoding", "").contains("gzip"))
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        String type = headers.getOrDefault("Content-Type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) return URLDecoder.decode(new String(body, UTF_8), UTF_8);
        if (!type.startsWith("multipart/")) return new String(body, UTF_8);
        StringBuilder parts = new StringBuilder();
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end >= 0)
                parts.append(part.substring(0, end).trim().replace("\r", "")).append("\n(")
                        .append(part.substring(end + 4).replaceFirst("(\r\n)+$", "").length()).append(" bytes)\n");
        }
        return parts.toString();
    }
}
