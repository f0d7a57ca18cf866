// Stand-in for the framework class com.wade.log.LogFactory (the framework itself is not available).
package com.wade.log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import com.valvalio.service.util.DataCompatibility;

/**
 * Client of the log server. A record travels as the UTF-8 text {@code <type>|<data as JSON>}:
 * one datagram over UDP, or one line (ended by "\n") on its own connection over TCP.
 */
public final class LogFactory {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int TCP_TIMEOUT = 3000;

    private LogFactory() {
    }

    public static void sendLog(InetAddress addr, int port, Protocal protocal, ILogData logData) throws IOException {
        if (addr == null || protocal == null) {
            throw new IllegalArgumentException("log server address or protocol missing for type " + logData.getType());
        }
        String text = logData.getType() + "|" + DataCompatibility.toString(logData.getData());
        if (protocal == Protocal.UDP) {
            byte[] bytes = text.getBytes(UTF8);
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.send(new DatagramPacket(bytes, bytes.length, addr, port));
            } finally {
                socket.close();
            }
        } else {
            byte[] bytes = (text + "\n").getBytes(UTF8);
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(addr, port), TCP_TIMEOUT);
                socket.setSoTimeout(TCP_TIMEOUT);
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } finally {
                socket.close();
            }
        }
    }
}
