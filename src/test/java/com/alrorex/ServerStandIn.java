package com.alrorex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import io.socket.client.IO;

/**
 * Test helper: runs the game server stand-in (stubs/server/server.js) as a node child process on
 * the address www.app-server.example resolves to (stubs/hosts), and plays a second device through
 * the same protocol the app uses.
 */
public class ServerStandIn {
    private static Process process;

    public static void start() throws Exception {
        start(Collections.<String, String>emptyMap());
    }

    public static void start(Map<String, String> env) throws Exception {
        // A previous process is stopped first, so an earlier server does not still hold the ports.
        stop();
        // The name is resolved here and passed to the server, so it listens on the same address
        // the app reaches through that name.
        String host = InetAddress.getByName("www.app-server.example").getHostAddress();
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js", host)
                .redirectErrorStream(true).redirectOutput(new File("target/server-stand-in.log"));
        // Extra environment entries, such as a latest version setting, reach the server process.
        pb.environment().putAll(env);
        process = pb.start();
        // Probes each port in turn with its own ten-second deadline. Port 443 serves index.php,
        // 3000 the node API and 8900 the socket.
        for (int port : new int[]{443, 3000, 8900}) {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket s = new Socket(host, port)) {
                    break;
                } catch (IOException e) {
                    // Gives up early when node has exited instead of waiting out the deadline.
                    if (!process.isAlive() || System.currentTimeMillis() > end)
                        throw new IllegalStateException("server stand-in did not start: target/server-stand-in.log");
                    Thread.sleep(50);
                }
            }
        }
    }

    public static void stop() throws InterruptedException {
        if (process != null) {
            // waitFor blocks until the process has really ended before the field is cleared.
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** Runs the main looper (AsyncTask results, posted UI work) until cond holds, at most 10 s. */
    public static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        // Checks the condition after each idle, every 50 ms. It returns true as soon as the
        // condition holds and false after ten seconds, without throwing.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return true;
        }
        return false;
    }

    /** GET https://www.app-server.example:port/path?k=v&..., the body as JSON. */
    public static JSONObject get(int port, String path, String... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        try (InputStream in = new URL("https://www.app-server.example:" + port + path + q).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Another device: index.php calls with its own device id, node API calls and a socket with its token. */
    public static class Device {
        public final String id, token;
        /** Socket events received, each "event;..;arg;..;arg". */
        public final List<String> events = new CopyOnWriteArrayList<>();
        private io.socket.client.Socket socket;

        public Device(String id) throws Exception {
            this.id = id;
            token = get(443, "/apps/index.php", "action", "init_shologuti", "device", id).getString("token");
        }

        public JSONObject php(String... kv) throws Exception {
            // index.php calls identify the device by id, appended as the last pair.
            return get(443, "/apps/index.php", append(kv, "device", id));
        }

        public JSONObject api(String... kv) throws Exception {
            // Node API calls identify the device by token instead.
            return get(3000, "/", append(kv, "token", token));
        }

        public void connect(String name, String country, int photoid) throws Exception {
            IO.Options opt = new IO.Options();
            opt.forceNew = true;
            // Query values are joined without encoding, so they must not contain '&' or '='.
            opt.query = "token=" + token + "&name=" + name + "&country=" + country + "&photoid=" + photoid;
            socket = IO.socket("https://www.app-server.example:8900", opt);
            // Records every incoming event as its arguments joined by ";..;". The copy-on-write
            // list lets await iterate while the socket's thread adds events, without a
            // ConcurrentModificationException.
            socket.onAnyIncoming(args -> {
                StringBuilder sb = new StringBuilder();
                for (Object a : args) sb.append(sb.length() == 0 ? "" : ";..;").append(a);
                events.add(sb.toString());
            });
            socket.connect();
            if (!waitFor(() -> socket.connected())) throw new IllegalStateException("socket not connected");
        }

        /** Waits for an event named so and returns it ("" when none came). */
        public String await(String event) throws InterruptedException {
            String[] found = {""};
            waitFor(() -> {
                // The last matching event wins, because found is overwritten on each match.
                // Requiring the separator after the name stops "chat" from matching "chat_read".
                for (String e : events) if (e.equals(event) || e.startsWith(event + ";..;")) found[0] = e;
                return !found[0].isEmpty();
            });
            return found[0];
        }

        public void close() {
            // Does nothing if connect was never called.
            if (socket != null) socket.disconnect();
        }

        private static String[] append(String[] kv, String k, String v) {
            // copyOf pads the array with two nulls, which are then filled with the extra pair.
            String[] all = java.util.Arrays.copyOf(kv, kv.length + 2);
            all[kv.length] = k;
            all[kv.length + 1] = v;
            return all;
        }
    }
}
