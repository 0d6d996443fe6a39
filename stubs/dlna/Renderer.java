// Stand-in for a DLNA renderer (TV), run as java stubs/dlna/Renderer.java PORT NAME; keeps action arguments, and Play, Pause or Stop as "state".
package dlna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class Renderer {
    public final Map<String, String> values = new ConcurrentHashMap<>();
    public final DatagramSocket ssdp;

    public static void main(String[] args) throws IOException {
        new Renderer(Integer.parseInt(args[0]), args[1]);
    }

    public Renderer(int port, String name) throws IOException {
        String description = "<root><device><friendlyName>" + name + "</friendlyName><UDN>uuid:" + name + "</UDN>"
                + "AVTransport RenderingControl".replaceAll("\\w+", "<service><serviceType>urn:schemas-upnp-org:service:$0:1</serviceType><controlURL>/$0</controlURL></service>") + "</device></root>";
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String action = exchange.getRequestHeaders().getFirst("SOAPACTION"), out = description;
            if (action != null) {
                action = action.replaceAll(".*#|\"", "");
                Matcher m = Pattern.compile("<(\\w+)>([^<]*)</").matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                while (m.find()) values.put(m.group(1), m.group(2));
                if (action.matches("Play|Pause|Stop")) values.put("state", action);
                System.out.println(name + ": " + action + " " + values);
                out = action.equals("GetVolume") ? "<CurrentVolume>" + values.get("DesiredVolume") + "</CurrentVolume>" : "";
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(out.getBytes("UTF-8"));
            exchange.close();
        });
        http.start();
        ssdp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/\r\n\r\n").getBytes();
        new Thread(() -> {
            DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
            try {
                while (true) {
                    ssdp.receive(search);
                    // Answers every datagram at once with only a LOCATION header, unlike a UPnP
                    // device, which replies only to matching M-SEARCH requests, after a random
                    // delay up to MX, with ST, USN and other headers.
                    ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                }
            } catch (IOException e) {
            }
        }).start();
    }
}
