/*
 * Runs HostServer's two background loops. The accept loop hands each socket to server.executor,
 * where handleConnection parses the request line and headers. It then routes the connection to
 * handleWebSocket or handleRequest, since both share one port. The ping loop sends a JSON ping to
 * every input client and drops any client whose send fails. Both loops end when server.running
 * becomes false.
 */
package app.host.server;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * HostServer's threads: kind 0 accepts connections (HTTP or WebSocket on the same port) and kind 1
 * sends a ping every 5 s to the /input clients.
 */
public final class ServerLoopTask implements Runnable {
    private static final String TAG = "HostServer";
    public final HostServer server;
    /**
     * 0 selects the accept loop, and any other value selects the ping loop.
     */
    public final int kind;

    public ServerLoopTask(HostServer server, int kind) {
        this.server = server;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            acceptLoop();
        } else {
            pingLoop();
        }
    }

    private void acceptLoop() {
        while (server.running.get()) {
            // Re-read on every pass, so a socket cleared by the server ends the loop.
            ServerSocket serverSocket = server.serverSocket;
            if (serverSocket == null) return;
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (SocketTimeoutException e) {
                // accept() returns every 2 s to check running.
                continue;
            } catch (Exception e) {
                // Any other accept error ends the loop. It is logged only while the server is
                // running, because closing the socket at shutdown also makes accept throw.
                if (server.running.get()) Log.w(TAG, "Accept failed: " + e.getMessage());
                return;
            }
            try {
                // If the executor refuses the task, the socket is closed instead of being left
                // open.
                server.executor.execute(() -> handleConnection(socket));
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Reads the request line and the headers; a WebSocket upgrade goes to handleWebSocket. */
    private void handleConnection(Socket socket) {
        try {
            // Reads block for at most 10 s, and Nagle's algorithm is off so small frames go out at
            // once.
            socket.setSoTimeout(10000);
            socket.setTcpNoDelay(true);
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            String requestLine = HostServer.readLine(input);
            if (requestLine == null) {
                socket.close();
                return;
            }
            // For "GET /api/info HTTP/1.1", parts[0] is GET and parts[1] is the path. A line with
            // fewer than two parts is dropped.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                socket.close();
                return;
            }
            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            String line;
            // Headers are read until an empty line or the end of the stream. Names are lower-cased
            // and values trimmed, a later duplicate replaces an earlier one, and lines with no
            // colon after the first character are skipped.
            while ((line = HostServer.readLine(input)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String upgrade = headers.get("upgrade");
            String wsKey = headers.get("sec-websocket-key");
            // A connection becomes a WebSocket only with Upgrade: websocket (in any case) and a
            // Sec-WebSocket-Key. The buffered stream is passed on so bytes already read past the
            // headers are not lost.
            if (upgrade != null && upgrade.equalsIgnoreCase("websocket") && wsKey != null) {
                server.handleWebSocket(socket, input, output, parts[1], wsKey);
            } else {
                // The method is upper-cased before routing.
                server.handleRequest(socket, input, output, parts[0].toUpperCase(Locale.ROOT), parts[1], headers);
            }
        } catch (Exception e) {
            // Any failure, a read timeout included, closes the socket.
            Log.d(TAG, "Connection error: " + e.getMessage());
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void pingLoop() {
        while (server.running.get()) {
            try {
                // The loop sleeps first, so the first ping goes out 5 s after start; an interrupt
                // ends the loop.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            for (WsClient client : server.inputClients) {
                try {
                    // Each ping is {"type":"ping","ts":<ms>}. A failure while building or sending
                    // it removes and closes that client.
                    JSONObject ping = new JSONObject();
                    ping.put("type", "ping");
                    ping.put("ts", System.currentTimeMillis());
                    client.sendText(ping.toString());
                } catch (Exception e) {
                    server.removeClient(client);
                    client.close();
                }
            }
        }
    }
}
