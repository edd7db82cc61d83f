/*
 * Checks the update check against a local HTTP server: first with nothing listening, then with a
 * server answering both URLs, and finally that accepting the update closes the program and hands
 * the JAD URL to the platform. The test writes its own JAD so both update URLs point at that
 * server's port.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;
import com.velrerix.Phone;

public class UpdateCheckTest {

    @Test
    public void serverDownFailsThenBothUrlsAnswerAndTheJadUrlGoesToThePlatformAsTheProgramCloses() throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket closes at once, so the first check finds
        // nothing listening there.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // the JAD's properties, its two URLs pointing at this test's server
        String base = "http://127.0.0.1:" + port;
        List<String> props = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(Phone.SUITE_JAD).toPath())) {
            // Drops the JAD's own URL lines so the two added below are the only ones.
            if (!line.startsWith("Cocktail-Jar-URL:") && !line.startsWith("Cocktail-Jad-URL:")) {
                props.add(line);
            }
        }
        props.add("Cocktail-Jar-URL: " + base + "/cocktails.jar");
        props.add("Cocktail-Jad-URL: " + base + "/cocktails.jad");
        File jad = File.createTempFile("update", ".jad");
        Files.write(jad.toPath(), props);
        final Vector<String> platform = new Vector<String>();
        // Records the text of every platform message; the final URL hand-over is looked for among
        // them.
        Message.addListener((level, title, text, error) -> platform.add(text));

        final Phone phone = StartTest.start(StartTest.home(), jad.getPath());
        phone.waitForTitle("Done");
        phone.press("OK");
        StartTest.waitForList(phone);

        // nothing answers yet
        phone.press("Get more cocktails");
        assertEquals("Error: Connection failed.\n", Recipes.alert(phone, 159));
        phone.press("OK");
        StartTest.waitForList(phone);

        final List<String> requests = new Vector<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            // Answers 200 with no body; -1 tells the server no body follows.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            phone.press("Get more cocktails");
            assertEquals("Get more cocktails: New cocktails are available. Download now?\n",
                    Recipes.alert(phone, 157));
            assertEquals(2, requests.size());
            // The jar URL is requested before the jad URL, each with a User-Agent naming
            // Cocktails/1.0.0.
            assertTrue(requests.get(0), requests.get(0).matches("GET /cocktails.jar .+ Cocktails/1\\.0\\.0.*"));
            assertTrue(requests.get(1), requests.get(1).matches("GET /cocktails.jad .+ Cocktails/1\\.0\\.0.*"));
            phone.press("Yes");
            assertEquals("Get more cocktails: The application will now close.\n", Recipes.alert(phone, 388));
            phone.press("OK");
            // The program must stop being the current MIDlet before the platform message is looked
            // for.
            phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 10000);
            phone.waitFor(() -> platform.contains(
                    "MIDlet requests that the device handle the following URL: " + base + "/cocktails.jad"), 10000);
        } finally {
            // Stops the server even when a check fails, freeing the port.
            server.stop(0);
        }
    }
}
