/*
 * Stand-in for the deploy server (UpdateService.HOST, http://deploy.example/sdkdeploy) and the stat server
 * (UpdateService.MMSTATE_HOST, http://stat.example/wapebs.4.4), which can't be had here.
 *
 *     java stubs/DeployServer.java PORT FOLDER
 *
 * Listens on 127.0.0.1:PORT. /sdkdeploy answers {"reqUrl": ..., "plugins": [{"name", "url", "md5"}]} with each
 * plugin file (*.apk) in FOLDER, /files/NAME serves such a file, and /wapebs.4.4 prints the msg it gets.
 * The code's fixed hosts reach it through the JVM's settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class DeployServer {
    private static File folder;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdkdeploy", DeployServer::deploy);
        server.createContext("/files/", DeployServer::file);
        server.createContext("/wapebs.4.4", DeployServer::stat);
        server.start();
        System.out.println("DeployServer: listening on 127.0.0.1:" + port + ", plugins from " + folder);
    }

    private static void deploy(HttpExchange exchange) throws IOException {
        String reqUrl = exchange.getRequestURI().toString();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        StringBuilder plugins = new StringBuilder();
        for (File plugin : plugins()) {
            if (plugins.length() > 0) {
                plugins.append(",");
            }
            plugins.append("{\"name\":").append(quote(plugin.getName()))
                    .append(",\"url\":").append(quote(base + URLEncoder.encode(plugin.getName(), "utf-8")))
                    .append(",\"md5\":").append(quote(md5(plugin))).append("}");
        }
        System.out.println("DeployServer: deploy request " + reqUrl);
        send(exchange, 200, ("{\"reqUrl\":" + quote(reqUrl) + ",\"plugins\":[" + plugins + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (File plugin : plugins()) {
            if (plugin.getName().equals(name)) {
                System.out.println("DeployServer: serving " + name);
                send(exchange, 200, Files.readAllBytes(plugin.toPath()));
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private static void stat(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String msg = query != null && query.startsWith("msg=") ? URLDecoder.decode(query.substring(4), "utf-8") : "";
        System.out.println("DeployServer: stat msg = " + msg);
        send(exchange, 200, new byte[0]);
    }

    private static File[] plugins() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".apk"));
        return files != null ? files : new File[0];
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
