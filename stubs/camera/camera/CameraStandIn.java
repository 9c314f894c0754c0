// Stand-in for the door station's IP camera (not part of the app): an HTTP server with basic
// authentication that serves an endless MJPEG stream of generated frames, for tests and by hand.
package camera;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves any path on 127.0.0.1 as multipart/x-mixed-replace, 320x240 frames at 10 per second
 * whose colour changes with every frame, until the client goes or stop is called.
 */
public class CameraStandIn {
    private static final String BOUNDARY = "frame";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running = true;

    /** Port 0 takes a free port; user null or empty serves without authentication. */
    public CameraStandIn(int port, final String user, final String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpContext context = server.createContext("/", this::serve);
        if (user != null && !user.isEmpty()) {
            context.setAuthenticator(new BasicAuthenticator("camera") {
                @Override
                public boolean checkCredentials(String u, String p) {
                    return user.equals(u) && password.equals(p);
                }
            });
        }
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int n = 0; running; n++) {
                byte[] jpeg = frame(n);
                String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the server stops
        }
    }

    private static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((n % 36) / 36f, 1f, 1f);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Arguments: port user password; runs until the process ends. */
    public static void main(String[] args) throws IOException {
        CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "");
        System.out.println("MJPEG camera on http://127.0.0.1:" + camera.getPort() + "/");
    }
}
