// Part of stubs/, the small working replacement of dcm4che 1.4 (served by no registry here), written from this project's calls.
package org.dcm4che.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

/** Listens on its port and hands each connection, on a thread of its own, to the handler. */
public class Server {
    private final DcmHandler handler;
    private int port = 104;
    private ServerSocketFactory factory = ServerSocketFactory.getDefault();
    private ServerSocket serverSocket;
    private Thread acceptor;

    Server(DcmHandler handler) {
        this.handler = handler;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServerSocketFactory(ServerSocketFactory factory) {
        this.factory = factory;
    }

    public synchronized void start() throws IOException {
        final ServerSocket ss = serverSocket = factory.createServerSocket(port);
        acceptor = new Thread("DICOM server on port " + port) {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        new Thread(() -> handler.handle(s)).start();
                    } catch (IOException closed) {
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the port; it returns once the listening thread has left it, so the port is closed then. */
    public synchronized void stop() throws IOException {
        if (serverSocket == null)
            return;
        serverSocket.close();
        serverSocket = null;
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
