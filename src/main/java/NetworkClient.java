import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NetworkClient {
    protected static HttpConnection connection;
    private static ScriptReader receiver;
    protected static DataInputStream inputStream;
    protected static OutputStream outputStream;
    private static byte[] sendBuffer;
    private static byte[] smallBuffer;
    private static short responseLength;
    protected static char requestType;
    protected static char playerId;
    private static byte[] dataHeader;
    private static StringBuffer outQueue;
    private static short queueSize;
    private static char[] queueBuffer;
    protected static boolean keepAlive;
    protected static boolean threadRunning;
    private static long lastTime;
    protected static short retryCount;
    protected static long timeoutMark;

    static {
        keepAlive = true;
        threadRunning = false;
        retryCount = 0;
        timeoutMark = -1;
        sendBuffer = new byte[1200];
        smallBuffer = new byte[2];
        dataHeader = "DATA\r\n".getBytes();
        outQueue = new StringBuffer(600);
        queueBuffer = new char[600];
        queueSize = 0;
    }

    protected NetworkClient() {
    }

    protected static void closeStreams() {
        try {
            inputStream.close();
            outputStream.close();
            sendBuffer = null;
            inputStream = null;
            outputStream = null;
            receiver = null;
        } catch (Exception e) {
        }
    }

    protected static void queueConnectChars(char[] data, short length) {
        outQueue.delete(0, outQueue.length());
        receiver = new ScriptReader();
        outQueue.append((char) length);
        outQueue.append(data, 0, length);
        queueSize = 1;
    }

    protected static void sendPacket(char[] data, short length, short params) {
        retryCount = 0;
        while (true) {
            boolean exit = false;
            try {
                retryCount = (short) (retryCount + 1);
                connection = (HttpConnection) Connector.open(GameConfig.connectUrl, Connector.READ_WRITE, true);
                connection.setRequestProperty("X-Online-Host", "http://203.0.113.20:8080");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", String.valueOf((length + 4) * 2));
                outputStream = connection.openOutputStream();
                outputStream.write(dataHeader, 0, 6);
                Codec.shortToBytes((short) ((length + 3) * 2), sendBuffer);
                outputStream.write(sendBuffer, 0, 2);
                Codec.shortToBytes(params, sendBuffer);
                outputStream.write(sendBuffer, 0, 2);
                Codec.charToBytes(requestType, sendBuffer);
                outputStream.write(sendBuffer, 0, 2);
                Codec.charToBytes(playerId, sendBuffer);
                outputStream.write(sendBuffer, 0, 2);
                Codec.charsToBytes(length, data, sendBuffer);
                outputStream.write(sendBuffer, 0, length * 2);
                outputStream.flush();
                timeoutMark = -1;
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e) {
                }
            } catch (Exception e) {
                timeoutMark = -1;
                System.gc();
                lastTime = System.currentTimeMillis();
                if (data[1] == Constants.REQUEST_POLL) {
                    exit = true;
                } else if (Constants.STATE_CONNECTING == Wonder.state) {
                    if (retryCount <= 3) {
                        if (retryCount == 2 && GameConfig.connectUrl.equals("http://10.0.0.172:80")) {
                            GameConfig.connectUrl = "http://10.0.0.172:8080";
                        }
                        Wonder.messageView.append("\u8fde\u63a5\u5c1d\u8bd5\u4e2d...");
                    } else {
                        Wonder.messageView.handleStatus(Constants.STATUS_NO_NETWORK);
                        exit = true;
                    }
                } else if (retryCount >= 2) {
                    Wonder.state = Constants.STATE_CONNECTION_LOST;
                    exit = true;
                }
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e2) {
                }
                try {
                    connection.close();
                    connection = null;
                } catch (Exception e3) {
                }
                if (exit) {
                    return;
                }
                continue;
            }
            if (Constants.STATE_EXIT == Wonder.state) {
                return;
            }
            try {
                inputStream = connection.openDataInputStream();
                responseLength = (short) connection.getLength();
                receiver.parse(inputStream, responseLength);
            } catch (Exception e4) {
                System.gc();
                if (Wonder.state == Constants.STATE_BATTLE) {
                    ChatScreen.battleActive = true;
                }
            }
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception e5) {
            }
            try {
                connection.close();
                connection = null;
            } catch (Exception e6) {
            }
            lastTime = System.currentTimeMillis();
            System.gc();
            return;
        }
    }

    protected static void queueChars(char[] data, short length) {
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }
        synchronized (outQueue) {
            if (queueSize < 20) {
                outQueue.append((char) length);
                outQueue.append(data, 0, length);
                queueSize = (short) (queueSize + 1);
            }
        }
    }

    protected static void startSender() {
        if (threadRunning) {
            return;
        }
        threadRunning = true;
        Thread sender = new Thread() {
            public short index;
            public short length;
            public short count;

            public void run() {
                while (true) {
                    try {
                        if (Constants.STATE_EXIT == Wonder.state) {
                            threadRunning = false;
                            return;
                        } else if (Constants.STATE_CONNECTION_LOST == Wonder.state) {
                            queueBuffer[0] = '\u0002';
                            queueBuffer[1] = (char) Constants.REQUEST_RECONNECT;
                            queueBuffer[2] = Wonder.world.getPlayer().key;
                            NetworkClient.sendPacket(queueBuffer, (short) 3, (short) 1);
                            Wonder.state = Constants.stateGame;
                        } else {
                            this.length = (short) outQueue.length();
                            if (this.length > 0) {
                                try {
                                    while (receiver.busy) {
                                        Thread.sleep(100);
                                    }
                                } catch (Exception e) {
                                }
                                synchronized (outQueue) {
                                    // what was queued while waiting goes too, as the count does
                                    this.length = (short) outQueue.length();
                                    for (this.index = 0; this.index < this.length; this.index = (short) (this.index + 1)) {
                                        queueBuffer[this.index] = outQueue.charAt(this.index);
                                    }
                                    outQueue.delete(0, this.length);
                                    this.count = queueSize;
                                    queueSize = 0;
                                }
                                NetworkClient.sendPacket(queueBuffer, this.length, this.count);
                                Thread.sleep(4000);
                            } else if (!NetworkClient.keepAlive) {
                                queueBuffer[0] = '\u0002';
                                queueBuffer[1] = (char) Constants.REQUEST_POLL;
                                queueBuffer[2] = Wonder.world.getPlayer().key;
                                NetworkClient.sendPacket(queueBuffer, (short) 3, (short) 1);
                                Thread.sleep(2000);
                            }
                        }
                    } catch (Exception e2) {
                    }
                }
            }
        };
        keepAlive = true;
        sender.start();
        sender.setPriority(Thread.MIN_PRIORITY);
    }
}
