/*
 * Each service is bound to the mediabox address. The UDP ones go through serve, which gives each
 * socket a daemon thread that replies with whatever its Answer returns. The HTTP server holds the
 * description that the SSDP reply points to. main then blocks on standard input, so the parent
 * process decides how long the host lives.
 */
package com.evletor.wifiguard;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The mediabox test host's services, run in its network namespace (tools/netns/bin/java): a
 * Bonjour service, a UPnP device answering M-SEARCH with its description, a NetBIOS name, and a
 * Wake-on-LAN port that prints the MAC of each magic packet. Prints "ready" once all answer, and
 * ends when its standard input closes.
 */
public class TestHosts {
    static final String ADDRESS = "10.77.0.3";

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(ADDRESS);
        // JmDNS gets the host name mediabox, while the service's instance name is Mediabox.
        // ScanTest expects the lowercase host name.
        JmDNS jmdns = JmDNS.create(address, "mediabox");
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", "Mediabox", 7000, "model=box"));

        // These are the fields ScanTest's UPnP test reads back: the name, maker, model, serial
        // number and the MediaRenderer type.
        byte[] description = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>Living Room TV</friendlyName><manufacturer>Acme</manufacturer>"
                + "<manufacturerURL>http://acme.example/</manufacturerURL><modelName>TV-1</modelName>"
                + "<serialNumber>SN42</serialNumber></device></root>").getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 8080), 0);
        http.createContext("/description.xml", exchange -> {
            exchange.sendResponseHeaders(200, description.length);
            exchange.getResponseBody().write(description);
            exchange.close();
        });
        http.start();

        MulticastSocket ssdp = new MulticastSocket(1900);
        // Joining the SSDP multicast group on the interface that has this address lets the socket
        // receive M-SEARCH queries sent to the group.
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(address));
        // Only datagrams that start with M-SEARCH are answered. The LOCATION header points at the
        // HTTP server above, and the blank line ends the headers. Anything else returns null and
        // gets no reply.
        serve(ssdp, (request, length) -> new String(request, 0, length, StandardCharsets.US_ASCII).startsWith("M-SEARCH")
                ? ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nUSN: uuid:mediabox::upnp:rootdevice\r\n"
                + "LOCATION: http://" + ADDRESS + ":8080/description.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII) : null);
        serve(new DatagramSocket(137, address), TestHosts::nodeStatus);
        serve(new DatagramSocket(9, address), TestHosts::wake);

        System.out.println("ready");
        // read returns -1 at end of input, so the loop ends when the parent closes stdin.
        // System.exit then ends the process even though JmDNS and the HTTP server are still
        // running.
        while (System.in.read() >= 0) {
        }
        System.exit(0);
    }

    interface Answer {
        byte[] to(byte[] request, int length);
    }

    static void serve(DatagramSocket socket, Answer answer) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    byte[] reply = answer.to(buffer, request.getLength());
                    if (reply != null) socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Prints "wake MAC" for a magic packet: six 0xFF bytes, then one MAC sixteen times. */
    static byte[] wake(byte[] packet, int length) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) mac.append(i > 0 ? ":" : "").append(String.format("%02x", packet[6 + i]));
        // A magic packet is exactly 6 + 16 × 6 = 102 bytes.
        boolean magic = length == 102;
        // Bytes 0–5 must be 0xFF, and every later byte must equal the byte at the same place in
        // the first copy. For example, byte 12 must match byte 6, and byte 17 must match byte 11.
        for (int i = 0; i < 102 && magic; i++) magic = packet[i] == (i < 6 ? (byte) 0xFF : packet[6 + (i - 6) % 6]);
        if (magic) System.out.println("wake " + mac);
        return null;
    }

    /** A NetBIOS node status answer naming MEDIABOX, to a query of 12 header and 38 question bytes. */
    static byte[] nodeStatus(byte[] query, int length) {
        // After the 12 header bytes and 34 name bytes, byte 47 is the low byte of the question
        // type. A query shorter than 50 bytes, or with another type, gets no answer.
        if (length < 50 || query[47] != 0x21) return null;
        // The reply is 12 + 34 + 10 + 65 = 121 bytes. Byte 55 below is set to 65, the length of
        // everything from byte 56 to the end.
        byte[] reply = new byte[12 + 34 + 10 + 65];
        // The first two bytes are copied so the reply carries the query's identifier.
        System.arraycopy(query, 0, reply, 0, 2);
        reply[2] = (byte) 0x84;
        reply[7] = 1;
        System.arraycopy(query, 12, reply, 12, 34);
        reply[47] = 0x21;
        reply[49] = 1;
        reply[55] = 65;
        reply[56] = 1;
        // MEDIABOX is padded with spaces to 15 bytes and written at bytes 57 to 71.
        byte[] name = "MEDIABOX       ".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, reply, 57, 15);
        reply[73] = 0x04;
        return reply;
    }
}
