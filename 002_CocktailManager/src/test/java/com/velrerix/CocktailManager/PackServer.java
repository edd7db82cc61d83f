package com.velrerix.CocktailManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import com.velrerix.Phone;

/**
 * The pack server for the tests: serves the pack files of stubs/packs (or other bytes put in
 * their place) at the base URL of /res/Packs.cfg, http://127.0.0.1:8765/.
 */
public class PackServer {

    /**
     * A Hashtable, so a test may swap bytes while the server thread reads. A path not in the map
     * gets 404.
     */
    public final Map<String, byte[]> files = new Hashtable<String, byte[]>();
    private HttpServer server;

    public PackServer() throws Exception {
        files.put("/Summer_en.cm", Files.readAllBytes(new File("stubs/packs/Summer_en.cm").toPath()));
        files.put("/Winter_en.cm", Files.readAllBytes(new File("stubs/packs/Winter_en.cm").toPath()));
    }

    public PackServer start() throws Exception {
        // Fixed port 8765, because the program takes its URL from /res/Packs.cfg. Only one
        // PackServer can run at a time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // -1 means no body for a 404. Otherwise the exact length is sent, so a cut copy
            // arrives as a complete, shorter response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Waits for a screen whose text holds the words. */
    public static void waitForText(final Phone phone, final String words) throws Exception {
        // 40 s allows for a whole download and install.
        phone.waitFor(() -> Phone.text(phone.current()).contains(words), 40000);
    }

    /** From the download question after the start: takes both packs, then back to the main menu. */
    public static void downloadBoth(Phone phone) throws Exception {
        phone.waitForTitle("Download");
        phone.press("OK");
        waitForText(phone, "Download pack Summer Pack?");
        phone.press("OK");
        waitForText(phone, "Download pack Winter Pack?");
        phone.press("OK");
        // Both packs must install for the count to read 2.
        waitForText(phone, "Download finished. Packs installed: 2");
        phone.press("OK");
        phone.waitForTitle("Cocktail Recipes");
    }
}
