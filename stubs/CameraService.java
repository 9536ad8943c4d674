/*
 * Stand-in for PSFX's two outside HTTP services, which can't be had here: the camera list
 * service (LIST_URL) and the snapshot service (IMAGE_URL). The cameras are devices, so a
 * snapshot is a generated picture: a fill in the camera's colour with its name, the requested
 * size and the time. Each request is printed to standard output.
 *
 * Run: java stubs/CameraService.java [cameras file]
 * It listens on 127.0.0.1 at the port of LIST_URL in src/main/resources/app.properties and reads
 * the cameras from stubs/cameras.txt (lines "id,name,RRGGBB") unless another file is given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public class CameraService {

    record Camera(String name, Color colour) {}

    private final Map<String, Camera> cameras = new LinkedHashMap<>();

    CameraService(Path camerasFile) throws IOException {
        for (String line : Files.readAllLines(camerasFile)) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length != 3) {
                continue;
            }
            cameras.put(f[0].trim(), new Camera(f[1].trim(), new Color(Integer.parseInt(f[2].trim(), 16))));
        }
    }

    /** The list body: a header, the count, then "name,url" rows; the url is the snapshot query. */
    String list() {
        StringBuilder body = new StringBuilder("OK|").append(cameras.size()).append('|');
        cameras.forEach((id, camera) -> body.append(camera.name()).append(",cam=").append(id).append('|'));
        return body.toString();
    }

    /** A PNG of the camera at the asked size, or null for an unknown camera or a bad size. */
    byte[] snapshot(Map<String, String> query) throws IOException {
        Camera camera = cameras.get(query.get("cam"));
        int width, height;
        try {
            width = Integer.parseInt(query.get("width"));
            height = Integer.parseInt(query.get("height"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (camera == null || width <= 0 || height <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(camera.colour());
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        String[] lines = {camera.name(), width + "x" + height, LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString()};
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], (width - g.getFontMetrics().stringWidth(lines[i])) / 2, height / 2 + (i - 1) * 14);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static Map<String, String> parseQuery(URI uri) {
        Map<String, String> query = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        System.out.println("GET " + uri);
        byte[] body = null;
        String type = "text/plain";
        if (uri.getPath().equals("/list")) {
            body = list().getBytes(StandardCharsets.UTF_8);
        } else if (uri.getPath().equals("/snapshot")) {
            body = snapshot(parseQuery(uri));
            type = "image/png";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/resources/app.properties")) {
            config.load(in);
        }
        int port = URI.create(config.getProperty("LIST_URL")).getPort();
        CameraService service = new CameraService(Path.of(args.length > 0 ? args[0] : "stubs/cameras.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("CameraService listening on 127.0.0.1:" + port);
    }
}
