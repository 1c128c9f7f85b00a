package com.velrirel.drip.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a drip controller reached over Wi-Fi (WAP/WPS), a device. A TCP server on
 * loopback, on a free port: for each connection it reads one command line, as WifiSocket sends
 * it, and answers with one line acknowledging that command ("&lt;command&gt; is Ok"), then closes
 * the connection.
 */
public class WifiControllerStub {

    private ServerSocket mServerSocket;
    private Thread mAcceptThread;

    public void start() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "WifiControllerStub");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    public void stop() throws IOException {
        mServerSocket.close();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try (Socket socket = mServerSocket.accept()) {
                answer(socket);
            } catch (IOException e) {
                // A closed server ends the loop; a broken connection drops only that command.
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String command = reader.readLine();
        if (command == null) {
            return;
        }
        OutputStream out = socket.getOutputStream();
        out.write((command.trim() + " is Ok\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
