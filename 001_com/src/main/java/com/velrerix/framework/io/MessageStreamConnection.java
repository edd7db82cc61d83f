/*
 * Runs a message protocol over a Bluetooth stream connection with two threads. run reads and
 * decodes messages for the AppController, and the inner Writer drains a queue filled by send,
 * writing each encoded message in 50-byte chunks. open must be called before send, because it
 * creates the streams, the Writer and the reader thread. Types 5, 6 and 7, type 3 with a body byte
 * other than 1, and type 2 with status -1 end the loops on whichever side handles them. paused and
 * disconnecting are static and shared by every instance; close stops and joins both threads before
 * closing the streams.
 */
package com.velrerix.framework.io;

import com.velrerix.cocktailmanager.AppController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;

public final class MessageStreamConnection implements Runnable {
    private StreamConnection connection = null;
    private DataInputStream input = null;
    /**
     * Outgoing messages in send order; Vector's synchronized methods let send add while the writer
     * thread reads the head.
     */
    Vector queue = new Vector();

    private Thread readerThread = null;
    /**
     * Loop flags for the reader and writer threads, volatile because other threads clear them to
     * end the loops.
     */
    private volatile boolean reading;
    private Writer writer = null;
    private volatile boolean writing;
    /**
     * Static, so it affects every instance's writer: while set, no queued message is started and a
     * chunked send halts between chunks.
     */
    private static volatile boolean paused = false;
    private DataOutputStream output = null;
    private AppController listener = null;
    private byte[] buffer = null;
    /**
     * Set by a writer after it sends a closing message, so the reader treats the I/O error that
     * follows as an expected disconnect instead of reporting it.
     */
    public static boolean disconnecting = false;
    /**
     * Bytes per write; open fixes it at 50, and buffer holds one chunk.
     */
    public int chunkSize = 0;

    public MessageStreamConnection(StreamConnection connection) {
        this.connection = connection;
    }

    public static final void setPaused(boolean paused) {
        MessageStreamConnection.paused = paused;
    }

    /**
     * Returns 0 on success, -4 on an I/O failure and -3 otherwise; a null listener gives -3 before
     * anything is opened.
     */
    public final int open(AppController listener) {
        try {
            if (listener == null) {
                throw new Exception("MessageListener is null");
            }
            // Set before the reader thread starts, because run calls it as soon as a message
            // arrives.
            this.listener = listener;
            this.input = connection.openDataInputStream();
            reading = true;
            output = connection.openDataOutputStream();
            writer = new Writer();

            readerThread = new Thread(this);
            readerThread.start();
            disconnecting = false;
            AppController.resume = false;
            chunkSize = Integer.parseInt(LocalDevice.getProperty("bluetooth.l2cap.receiveMTU.max"));

            // the reported MTU is read, but a fixed chunk size is used
            chunkSize = 50;

            buffer = new byte[chunkSize];
            return 0;
        } catch (IOException ioe) {//io error
            return -4;
        } catch (Exception e) {
            return -3;
        }
    }

    // Sends queued messages on its own thread, splitting large ones into chunks.
    private final class Writer implements Runnable {
        Thread thread = null;

        Writer() {
            MessageStreamConnection.this.writing = true;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Only queues the message; the writer thread sends it later, so a failure shows up through
         * onConnectionError and not here.
         */
        public final void send(final Message message) {
            queue.addElement(message);
        }

        public final void run() {
            Message	msg = null;
            byte[] packet = null;
            int msgLength = 0;
            int pos = 0;

            try {
                while (MessageStreamConnection.this.writing == true) {
                    // With nothing queued the thread sleeps 50 ms; while paused it loops without
                    // sleeping.
                    if (paused == false) {
                        if (MessageStreamConnection.this.queue.size() > 0) {
                            synchronized (this) {
                                // Drains the whole queue in one pass, removing each message only
                                // after it is written, so an error during a send leaves that
                                // message at the head.
                                do {
                                    msg = (Message) MessageStreamConnection.this.queue.elementAt(0);

                                    packet = msg.encode();
                                    msgLength = packet.length;

                                    // Example with chunkSize 50 and a 120-byte packet: bytes 0-49
                                    // and 50-99 go out as full chunks, then, since 100+50 exceeds
                                    // 120, the last 20 bytes follow; a 100-byte packet ends with a
                                    // zero-length write.
                                    if (msgLength > chunkSize){
                                        //send the packet in chunks
                                        while (MessageStreamConnection.this.writing == true) {
                                            // pos keeps its value while paused, so sending resumes
                                            // at the next unsent chunk.
                                            if (paused == true) {
                                                //stop chunked transmission
                                                continue;
                                            }else {
                                                System.arraycopy(packet, pos, buffer, 0, chunkSize);
                                                MessageStreamConnection.this.output.write(buffer);
                                                MessageStreamConnection.this.output.flush();
                                                pos = pos + chunkSize;
                                                if (pos + chunkSize > msgLength){
                                                    //send the remainder as the last chunk
                                                    byte[] lastChunk = new byte[msgLength - pos];
                                                    System.arraycopy(packet, pos, lastChunk, 0, msgLength - pos);
                                                    MessageStreamConnection.this.output.write(lastChunk);
                                                    MessageStreamConnection.this.output.flush();
                                                    //finished chunk transmission
                                                    break;
                                                }
                                            }
                                        }
                                        //reset chunk variables
                                        pos = 0;
                                    } else {
                                        //send the packet through
                                    MessageStreamConnection.this.output.write(packet);
                                    MessageStreamConnection.this.output.flush();
                                    }

                                    MessageStreamConnection.this.queue.removeElementAt(0);

                                    // After sending a closing message the writer stops and sets
                                    // disconnecting; the casts expect type 3 to carry a Byte and
                                    // type 2 an Object[] with a Byte at index 1, and any other
                                    // body throws into the catch below.
                                    if (msg.type == 3 && (((Byte)msg.body).byteValue() != 1)) {
                                        //error disconnecting
                                        MessageStreamConnection.this.writing = false;
                                        disconnecting = true;
                                    } else if (msg.type == 2) {
                                        byte status = ((Byte)((Object[])msg.body)[1]).byteValue();
                                        if (status == -1) {
                                            //bluetooth failure
                                            MessageStreamConnection.this.writing = false;
                                            disconnecting = true;
                                        }
                                    } else if ( msg.type == 5 || msg.type == 7 || msg.type == 6) {
                                        //unexpected disconnect
                                        MessageStreamConnection.this.writing = false;
                                        disconnecting = true;
                                    }
                                } while (MessageStreamConnection.this.queue.size() > 0);
                            } // end synchronized
                        } else {
                            Thread.sleep(50);
                        }
                    }
                }
            } catch (IOException ioe) {
                // Errors are reported only while a listener is set; close clears it first, so
                // failures during shutdown are not reported.
                if (listener != null) {
                    listener.onConnectionError(-4);
                }
                writing = false;
            } catch (Exception e) {
                if (listener != null) {
                    listener.onConnectionError(-3);
                }
                writing = false;
            }
        }

        /**
         * Waits for the writer thread, which ends once writing is false or an error leaves its
         * loop.
         */
        public final void join() {
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The order matters: the listener is cleared and reading stopped, then the input is closed so
     * that a blocked read fails and the reader can be joined; only then is the writer stopped and
     * joined before its output stream is closed.
     */
    public final synchronized void close() {
        try {
            listener = null;
            reading = false;

            if (this.input != null) {
                this.input.close();
                this.input = null;
            }

            if (readerThread != null) {
                readerThread.join();
                readerThread = null;
            }

            writing = false;
            
            if (writer!= null) {
                writer.join();
                output.close();
                output = null;
            }

            if (connection != null) {
                connection.close();
                connection = null;
            }
            
        } catch (Exception e) {
        } finally {
            // Closes whatever the try left open when an exception cut it short.
            try {
                if (this.input != null) {
                    this.input.close();
                }
                this.input = null;
            } catch (Exception e) {
            }
            try {
                if (output != null) {
                    output.close();
                }
                output = null;
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    /**
     * Decodes one message at a time, forwards it to the listener, then sleeps 50 ms before the
     * next read.
     */
    public final void run() {
        Message msg = null;
        while (this.reading == true) {
            try {
                msg = MessageCodec.decode(input);
                if (msg != null) {
                    // A closing message from the peer stops both loops and is still delivered to
                    // the listener; then the listener is dropped and AppController.resume is set.
                    if (msg.type == 5 || msg.type == 7 || msg.type == 6 ) {
                        //Device disconnecting
                        writing = false;
                        this.reading = false;
                        this.listener.handleMessage(msg);
                        this.listener = null;
                        AppController.resume = true;
                    } else if (msg.type == 3 && (((Byte)msg.body).byteValue() != 1)) {
                        //error disconnecting
                        writing = false;
                        this.reading = false;
                        this.listener.handleMessage(msg);
                        this.listener = null;
                        AppController.resume = true;
                    } else if (msg.type == 2) {
                        byte status = ((Byte)((Object[])msg.body)[1]).byteValue();
                        if (status == -1) {
                            //bluetooth failure
                            writing = false;
                            this.reading = false;
                            this.listener.handleMessage(msg);
                            this.listener = null;
                            AppController.resume = true;
                        } else {
                            this.listener.handleMessage(msg);
                        }
                    } else if (msg.type != 0) {
                        // Messages of type 0 are read but never forwarded.
                        this.listener.handleMessage(msg);
                    }
                }
                Thread.sleep(50);
            } catch (IOException ioe) {
                // If a writer's closing message set disconnecting, the error is expected and only
                // resume is set; otherwise it is reported as -4.
                reading = false;
                if (disconnecting == true) {
                    AppController.resume = true;    
                } else {
                    if(listener != null){
                        listener.onConnectionError(-4);
                    }
                }
            } catch (Exception e) {
                this.reading = false;
                if (disconnecting == true) {
                    AppController.resume = true;    
                } else {
                    if(listener != null){
                        this.listener.onConnectionError(-3);
                    }
                }
            }
        }
    }

    /**
     * Requires open to have run, since open creates writer.
     */
    public final void send(Message message) {
        writer.send(message);
    }
}
