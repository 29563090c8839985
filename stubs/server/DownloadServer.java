/*
 * Stand-in for the launcher's download hosts and update channels (Mojang's, Fabric's and Modrinth's hosts, the
 * Tornelix client and launcher channels): an HTTPS static file server on 127.0.0.1, one folder per host name, chosen
 * by the Host header; 404 for anything it doesn't hold. Started by start.sh.
 * Usage: java DownloadServer.java ROOT KEYSTORE.p12 PASSWORD [PORT]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[1]))) { keys.load(input, args[2].toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 3 ? Integer.parseInt(args[3]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
                Path site = root.resolve(host).normalize(), file = site.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                boolean found = host.matches("[a-z0-9.-]+") && site.getParent().equals(root) && file.startsWith(site) && Files.isRegularFile(file);
                System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI().getPath() + (found ? " 200" : " 404"));
                if (!found) { exchange.sendResponseHeaders(404, -1); return; }
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Serving " + root + " on https://127.0.0.1:" + server.getAddress().getPort());
    }
}
