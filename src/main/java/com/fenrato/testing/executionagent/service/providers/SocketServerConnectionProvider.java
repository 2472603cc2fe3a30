package com.fenrato.testing.executionagent.service.providers;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class SocketServerConnectionProvider implements ConnectionProvider {

    private ConnectionProviderDelegate delegate;
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;
    private int port;

    private volatile CommunicationThread commThreadRunnable;
    private volatile Thread commThread;
    private volatile Thread serverThread;

    private static final String TAG = "SocketServerConnectionProvider";

    private static final int READ_CHUNK_SIZE = 8192;

    Handler mainHandler;

    public SocketServerConnectionProvider(int port){
        this.port = port;
        mainHandler = new Handler();
    }

    public ConnectionProviderType getProviderType() {
        return ConnectionProviderType.Server;
    }
    public ConnectionProviderMode getProviderMode() {
        return ConnectionProviderMode.USB;
    }

    public void setDelegate(ConnectionProviderDelegate d)
    {
        this.delegate = d;
    }

    public void start() {
        if (serverThread == null || !serverThread.isAlive()){
            serverThread = new Thread(new ServerThread());
            serverThread.start();
        }
    }

    public void stop() {
        if (this.delegate != null) {
            this.delegate.stopping(this);
        }

        if (serverThread != null && serverThread.isAlive()){
            serverThread.interrupt();

            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException ex) {
                Log.d(TAG, "An exception occurred while closing the server socket.", ex);
            }

            serverThread = null;
        } else { // server thread is not running. dispatch the callback at once
            if (this.delegate != null){
                this.delegate.stopped(this);
            }
        }
    }

    public void sendMessage(final String s) {
        // the client connected now gets the message; with none, it is dropped
        final CommunicationThread communication = commThreadRunnable;
        new Thread() {
            public void run() {
                if (communication != null) {
                    communication.sendMessage(s);
                }
            }
        }.start();
    }

    private class ServerThread implements Runnable {

        @Override
        public void run() {

            try {
                serverSocket = new ServerSocket(port);
            } catch (Exception ex) {
                Log.d(TAG, "An exception occurred while creating the server socket. The requested port may already be in use.", ex);
                serverSocket = null;
                mainHandler.post(new dispatchStoppedOnMainThread());
                return; // unrecoverable error
            }

            Socket s = null;

            // only one client is served at a time
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    s = serverSocket.accept();// waits for a client to be connected

                    if (commThread == null) {
                        clientSocket = s;
                        commThreadRunnable = new CommunicationThread(clientSocket);
                        commThread = new Thread(commThreadRunnable);
                        commThread.start();
                    } else {
                        // only one client is expected using this implemented server
                        // this part should not be reached under normal conditions. However, it is an protection
                        // against multiple connection attempts.
                        Log.i(TAG, "Connection attempt rejected. A client is already connected.");
                        s.close();
                    }
                } catch (SocketException ex) {
                    // do nothing here
                    // when the serverSocket is being closed an exception may occur while waiting for a client to be connected
                } catch (IOException ex) {
                    Log.d(TAG, "An exception occurred in the socket server thread.", ex);
                }
            }

            // the thread is interrupted. interrupt the communication thread and exit
            try {
                if (commThread != null && commThread.isAlive()) {
                    commThread.interrupt();
                    clientSocket.close();
                    commThread = null;
                } else {
                    // there is no active communication thread
                    // because it is not active the interrupted event in the communication thread will not be raised
                    mainHandler.post(new dispatchStoppedOnMainThread());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class CommunicationThread implements Runnable {

        private Socket clientSocket;
        private BufferedInputStream input;
        private BufferedOutputStream output;

        public CommunicationThread(Socket clientSocket) {

            this.clientSocket = clientSocket;

            try {
                this.input = new BufferedInputStream(this.clientSocket.getInputStream());
                this.output = new BufferedOutputStream(clientSocket.getOutputStream());
            } catch (IOException ex) {
                Log.d(TAG, "An exception occurred while creating the socket input/output streams.", ex);
            }
        }

        public synchronized void sendMessage(String s) {
            // each frame starts with the byte length of the UTF-8 data as a 4-byte integer
            byte[] data = s.getBytes(Charset.forName("UTF-8"));
            byte[] sizeBytesInt = ByteBuffer.allocate(4).putInt(data.length).array();

            try {
                output.write(sizeBytesInt);// write the length as integer
                output.write(data);// write the data
                output.flush();
            } catch (IOException ex) {
                Log.d(TAG, "An exception occurred while sending a message.", ex);
            }
        }

        @Override
        public void run() {

            int lengthRead = 0;

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    lengthRead = readFrameSize();
                    if (lengthRead == -1) {
                        mainHandler.post(new dispatchDisconnectOnMainThread());
                        return;
                    }
                    final String message = readFrameData(lengthRead);
                    mainHandler.post(new dispatchMessageOnMainThread(message));
                } catch (OutOfMemoryError ex) {
                    Log.e(TAG, "An exception occurred in the communication thread.", ex);
                    mainHandler.post(new dispatchDisconnectOnMainThread());
                    return; // always disconnect the client on the server on any unhandled exception
                } catch (Exception ex) {
                    Log.e(TAG, "An exception occurred in the communication thread.", ex);
                    mainHandler.post(new dispatchDisconnectOnMainThread());
                    return; // always disconnect the client on the server on any unhandled exception
                }
            }

            // the thread has been interrupted
            mainHandler.post(new dispatchStoppedOnMainThread());
        }

        private int readFrameSize() throws IOException, InvalidFrameException {
            // each frame starts with an int value that holds the number of data bytes that follow,
            // so the buffer for the data can be allocated in advance.

            byte[] sizeBuffer = new byte[4]; // there are 4 bytes in the beginning of the received data that contain the size of the data to be received
            ByteBuffer byteBuffer;
            int readBytesCount = input.read(sizeBuffer, 0, sizeBuffer.length);

            // the 4 bytes may arrive in several reads
            while (readBytesCount > 0 && readBytesCount < sizeBuffer.length) {
                int lengthRead = input.read(sizeBuffer, readBytesCount, sizeBuffer.length - readBytesCount);
                if (lengthRead == -1) {
                    break;
                }
                readBytesCount += lengthRead;
            }

            if (readBytesCount == sizeBuffer.length) {
                byteBuffer = ByteBuffer.wrap(sizeBuffer);
                int size = byteBuffer.getInt();

                if (size <= 0 || size >= Integer.MAX_VALUE) {
                    throw new InvalidFrameException("Invalid frame size. Unexpected frame size value.");
                }

                return size;
            } else if (readBytesCount == -1) { // EOF reached before any byte of the size was read

                // the connection has been closed
                return -1;
            } else {
                throw new InvalidFrameException("Invalid frame size. Unexpected number of bytes has been read.");
            }
        }

        private String readFrameData(int size) throws IOException {
            int lengthRead = 0;
            int remaining = size;
            // the buffer grows with the bytes actually received instead of the announced frame size
            byte[] chunk = new byte[Math.min(size, READ_CHUNK_SIZE)];
            ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);

            while (remaining > 0 && (lengthRead = input.read(chunk, 0, Math.min(remaining, chunk.length))) > 0) {
                data.write(chunk, 0, lengthRead);
                remaining -= lengthRead;

                if (remaining > 0) { // not the whole data has been read
                    Log.i(TAG, "Reading large frame in chunks.");
                }
            }

            if (remaining > 0) {
                throw new EOFException("The connection was closed before the whole frame was read.");
            }

            return new String(data.toByteArray(), "UTF-8");
        }
    }

    class dispatchDisconnectOnMainThread implements Runnable {
        public void run() {
            if (SocketServerConnectionProvider.this.delegate != null) {
                SocketServerConnectionProvider.this.delegate.disconnected(SocketServerConnectionProvider.this);
            }
            try {
                clientSocket.close();
            } catch (IOException ex) {
                Log.d(TAG, "An exception occurred while closing the client socket.", ex);
            }
            clientSocket = null;
            commThread = null;
            commThreadRunnable = null;
        }
    }

    class dispatchStoppedOnMainThread implements Runnable {
        public void run() {
            if (SocketServerConnectionProvider.this.delegate != null) {
                SocketServerConnectionProvider.this.delegate.stopped(SocketServerConnectionProvider.this);
            }
        }
    }

    class dispatchMessageOnMainThread implements Runnable {
        String message;

        public dispatchMessageOnMainThread(String s) {
            message = s;
        }

        public void run() {
            if (SocketServerConnectionProvider.this.delegate != null)
                SocketServerConnectionProvider.this.delegate.messageReceived(SocketServerConnectionProvider.this, message);
        }
    }

    @SuppressWarnings("serial")
    class InvalidFrameException extends Exception {
        public InvalidFrameException(String message) {
            super(message);
        }
    }
}
