// Stand-in for the building model, a device that this project does not rebuild. It listens on
// port 5000 on every address of this machine, so both 127.0.0.1 (Device1) and 127.0.0.2
// (Device2) reach it, and prints each 4-byte frame (3, 1, command, value) that the app sends,
// in hex with the address it came in on, until it is stopped.
// Run: java stubs/Model.java

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;

public class Model {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(5000)) {
            System.out.println("Model listening on port 5000");
            while (true) {
                try (Socket client = server.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    byte[] frame = new byte[4];
                    while (true) {
                        in.readFully(frame);
                        System.out.printf("%s %02X %02X %02X %02X%n", client.getLocalAddress().getHostAddress(),
                                frame[0], frame[1], frame[2], frame[3]);
                    }
                } catch (EOFException connectionClosed) {
                }
            }
        }
    }
}
