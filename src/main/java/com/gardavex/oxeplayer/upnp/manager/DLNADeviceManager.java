/*
 * Finds media renderers over SSDP and sends them SOAP control calls. startDiscovery runs search on
 * a new thread, which sends an M-SEARCH to each target and then reads replies until the socket is
 * closed. Each new LOCATION's description is fetched once, and the listener gets a map of id, name
 * and each version-1 service's absolute control URL. send takes such a map and a service name,
 * posts the action and returns the reply body.
 */
package com.gardavex.oxeplayer.upnp.manager;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.regex.*;

/** UPnP control point. A renderer is a map of its "id", "name" and services' control URLs. */
public class DLNADeviceManager {
    private static final DLNADeviceManager INSTANCE = new DLNADeviceManager();
    /**
     * Socket of the latest search; closing it makes that thread's blocked receive throw, which
     * ends the thread.
     */
    private volatile DatagramSocket socket;

    public static DLNADeviceManager getInstance() { return INSTANCE; }

    /** Searches off the main thread, at property "oxe.ssdp" (host:port list) or the SSDP group. */
    public void startDiscovery(Consumer<Map<String, String>> listener) {
        stopDiscovery();
        new Thread(() -> {
            // The socket is published to the field and also closed by try-with-resources when
            // search exits; any IOException, including the one close causes, ends the thread
            // quietly.
            try (DatagramSocket s = socket = new DatagramSocket()) {
                search(s, listener);
            } catch (IOException e) {
            }
        }).start();
    }

    public void stopDiscovery() { if (socket != null) socket.close(); }

    private static void search(DatagramSocket s, Consumer<Map<String, String>> listener) throws IOException {
        for (String target : System.getProperty("oxe.ssdp", "239.255.255.250:1900").split(",")) {
            byte[] m = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes();
            s.send(new DatagramPacket(m, m.length, new InetSocketAddress(target.split(":")[0], Integer.parseInt(target.split(":")[1]))));
        }
        Set<String> seen = new HashSet<>();
        while (true) {
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            s.receive(answer);
            String location = find("(?i)LOCATION: *(\\S+)", new String(answer.getData(), 0, answer.getLength()));
            // Replies without a LOCATION header are skipped, and a location already seen is
            // fetched only once, even when a device answers several searches.
            if (location == null || !seen.add(location)) continue;
            try {
                String xml = read(new URL(location).openStream());
                // Map.of rejects nulls, so a description lacking UDN or friendlyName throws, is
                // caught below, and that device is not reported.
                Map<String, String> device = new HashMap<>(Map.of("id", find("<UDN>(.*?)<", xml), "name", find("<friendlyName>(.*?)<", xml)));
                Matcher c = Pattern.compile(":service:(\\w+):1<.*?<controlURL>([^<]*)<", Pattern.DOTALL).matcher(xml);
                while (c.find()) device.put(c.group(1), new URL(new URL(location), c.group(2)).toString());
                listener.accept(device);
            } catch (Exception e) {
            }
        }
    }

    /** Sends a SOAP action; args are name, value pairs. */
    public String send(Map<String, String> device, String service, String action, String... args) throws IOException {
        String type = "urn:schemas-upnp-org:service:" + service + ":1", xml = "<InstanceID>0</InstanceID>";
        // Appends argument elements after a fixed InstanceID of 0, escaping & and < in values,
        // e.g. ("Speed", "1") adds <Speed>1</Speed>; an odd count of args throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i += 2) xml += String.format("<%s>%s</%1$s>", args[i], args[i + 1].replace("&", "&amp;").replace("<", "&lt;"));
        HttpURLConnection conn = (HttpURLConnection) new URL(device.get(service)).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml");
        conn.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        conn.getOutputStream().write(String.format("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:%s xmlns:u=\"%s\">%s</u:%1$s></s:Body></s:Envelope>", action, type, xml).getBytes("UTF-8"));
        // getInputStream throws for an HTTP error status, so a SOAP fault reaches the caller as an
        // IOException.
        return read(conn.getInputStream());
    }

    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
