package stubs.elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for a Wi-Fi ELM327 OBD adapter (a device), for runs and tests on this machine: a TCP
 * server on the loopback address that answers the ELM327 commands the app sends, ending each
 * reply with the ">" prompt: ATI with its version, other AT commands with OK, and mode 01 PID 0D
 * with the car's speed, which a run sets.
 */
public final class Elm327Adapter implements AutoCloseable {
    /** The car's speed in km/h, as PID 0D reports it. */
    public volatile int speed;
    private final ServerSocket server;

    public Elm327Adapter() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "elm327-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                StringBuilder command = new StringBuilder();
                for (int read; (read = in.read()) != -1; ) {
                    if (read != '\r') {
                        command.append((char) read);
                        continue;
                    }
                    out.write((reply(command.toString().trim().toUpperCase(Locale.US)) + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    command.setLength(0);
                }
            } catch (IOException closed) {
                // The app hung up, or the stand-in is closed.
            }
        }
    }

    String reply(String command) {
        if (command.equals("ATI")) return "ELM327 v1.5";
        if (command.startsWith("AT")) return "OK";
        if (command.equals("010D")) return String.format(Locale.US, "41 0D %02X", Math.max(0, Math.min(255, speed)));
        return "?";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
