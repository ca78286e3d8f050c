/*
 * Acts as the model for tests. A daemon thread accepts one connection at a time on port 5000 and
 * reads fixed 4-byte frames until that client closes. It records each frame as the local address
 * the client reached, followed by the four bytes in hex, for tests to compare after settling.
 */
package cz.privenix.dke_ahmi_model;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Listens on port 5000, where the app sends to the model, and keeps each frame in hex with the address it came in on. */
class ModelListener implements AutoCloseable {
    /**
     * Synchronized because the listening thread appends while the test thread reads and clears the
     * list.
     */
    final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    volatile int connections;
    private final ServerSocket server = new ServerSocket(5000);

    ModelListener() throws IOException {
        Thread listening = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    connections++;
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    byte[] frame = new byte[4];
                    while (true) {
                        in.readFully(frame);
                        frames.add(String.format("%s %02X %02X %02X %02X", client.getLocalAddress().getHostAddress(),
                                frame[0], frame[1], frame[2], frame[3]));
                    }
                } catch (EOFException connectionClosed) {
                } catch (IOException closed) {
                    // Closing the server makes accept throw, which ends the thread; end of stream
                    // only moves on to the next client.
                    return;
                }
            }
        });
        listening.setDaemon(true);
        listening.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
