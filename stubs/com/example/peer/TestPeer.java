/*
 * Stand-in for the test desktop and the cloud relay that command the agent (servers that command
 * other machines are not rebuilt here). It reads one JSON payload a line on standard input, sends
 * each as the message {"id":<fresh id>,"data":<payload>}, and prints every message it receives on
 * one line. It checks nothing and answers nothing by itself.
 *
 *   usb <port>                  connects over TCP to the agent's sockets server on localhost
 *                               (frames: 4-byte big-endian length, then UTF-8 JSON)
 *   wifi <port>                 a WebSocket server on localhost (subprotocol ts-automation-protocol)
 *   cloud <https-port> <ws-port> an HTTPS endpoint on localhost answering a GET that holds sharedKey=
 *                               with {"wsUrl":"ws://localhost:<ws-port>/"}, plus that WebSocket server
 */
package com.example.peer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

public class TestPeer {

    public static final String SUBPROTOCOL = "ts-automation-protocol";

    /** Where typed messages go. */
    interface Link {
        void send(String message) throws IOException;
    }

    public static void main(String[] args) throws Exception {
        Link link;
        if (args.length == 2 && args[0].equals("usb")) {
            link = usb(Integer.parseInt(args[1]));
        } else if (args.length == 2 && args[0].equals("wifi")) {
            link = webSocketServer(Integer.parseInt(args[1]));
        } else if (args.length == 3 && args[0].equals("cloud")) {
            httpsEndpoint(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            link = webSocketServer(Integer.parseInt(args[2]));
        } else {
            System.out.println("usage: usb <port> | wifi <port> | cloud <https-port> <ws-port>");
            System.exit(2);
            return;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int id = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                link.send("{\"id\":\"" + (++id) + "\",\"data\":" + line.trim() + "}");
            }
        }
        System.exit(0);
    }

    private static Link usb(int port) throws IOException {
        final Socket socket = new Socket("localhost", port);
        System.out.println("[peer] connected to localhost:" + port);
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread("usb-reader") {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        System.out.println("< " + new String(data, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    System.out.println("[peer] connection closed");
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return new Link() {
            @Override
            public void send(String message) throws IOException {
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        };
    }

    private static Link webSocketServer(int port) {
        Draft draft = new Draft_6455(Collections.<IExtension>emptyList(),
                Collections.<IProtocol>singletonList(new Protocol(SUBPROTOCOL)));
        final WebSocket[] agent = new WebSocket[1];
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("localhost", port),
                Collections.singletonList(draft)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                agent[0] = conn;
                System.out.println("[peer] agent connected, subprotocol " + handshake.getFieldValue("Sec-WebSocket-Protocol"));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                System.out.println("[peer] agent disconnected (" + code + ")");
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                System.out.println("< " + message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("[peer] " + ex);
            }

            @Override
            public void onStart() {
                System.out.println("[peer] WebSocket server on ws://localhost:" + getPort() + "/");
            }
        };
        server.setReuseAddr(true);
        server.start();
        return new Link() {
            @Override
            public void send(String message) {
                if (agent[0] != null && agent[0].isOpen()) {
                    agent[0].send(message);
                } else {
                    System.out.println("[peer] no agent connected");
                }
            }
        };
    }

    /** Serves stubs/peer-localhost.p12, a self-signed certificate for localhost. */
    public static HttpsServer httpsEndpoint(int port, final int webSocketPort) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/peer-localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                boolean withKey = query != null && query.toLowerCase().contains("sharedkey=");
                System.out.println("[peer] GET " + exchange.getRequestURI());
                byte[] body = (withKey ? "{\"wsUrl\":\"ws://localhost:" + webSocketPort + "/\"}" : "{}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(withKey ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.out.println("[peer] HTTPS on https://localhost:" + port + "/");
        return server;
    }
}
