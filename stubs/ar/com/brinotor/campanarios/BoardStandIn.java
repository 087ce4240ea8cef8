// Stand-in for the bell controller board, a device that is not rebuilt here: it answers the
// board's side of WifiProtocol's framed serial protocol from what it is sent, with its own few
// visible networks and its own status.
package ar.com.brinotor.campanarios;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public final class BoardStandIn {
    /** The networks the board sees, one of each security kind. */
    private final List<WifiProtocol.Network> visible = Arrays.asList(new WifiProtocol.Network("Campanario", -52, "password"),
        new WifiProtocol.Network("Plaza Abierta", -66, "open"), new WifiProtocol.Network("Torre Norte", -78, "unsupported"));
    private final String id = "CP-0A1B2C3D4E5F";
    /** "open" lets Wi-Fi changes through; "closed" stands for the gate shut on the equipment. */
    public volatile String gate = "open";
    private String wifi = "unconfigured", api = "offline", ip = "0.0.0.0", ssid = ""; private int rssi;
    // the Wi-Fi change in progress: its session, the declared lengths and the bytes received
    private String session; private int ssidLength, passwordLength;
    private final ByteArrayOutputStream ssidBytes = new ByteArrayOutputStream(), passwordBytes = new ByteArrayOutputStream();
    private String result;

    /** Reads request frames until open turns false or the link breaks, answering each in turn. */
    public void serve(InputStream fromApp, OutputStream toApp, BooleanSupplier open) {
        StringBuilder line = new StringBuilder();
        try {
            while (open.getAsBoolean()) {
                if (fromApp.available() == 0) { Thread.sleep(5); continue; }
                int value = fromApp.read(); if (value < 0) return;
                if (value != '\n') { if (value != '\r') line.append((char) value); continue; }
                String[] request = WifiProtocol.decode(line.toString()); line.setLength(0);
                if (request == null) continue;
                for (String reply : answer(request)) toApp.write(WifiProtocol.encode(reply).getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
            }
        } catch (IOException | InterruptedException gone) { /* the app closed its side */ }
    }

    synchronized List<String> answer(String[] request) {
        List<String> replies = new ArrayList<>();
        String command = request[0], requestSession = request.length > 1 ? request[1] : "";
        switch (command) {
            case "wf_get":
                replies.add("wf_id " + id); replies.add("wf_state " + wifi + " " + api + " " + rssi);
                replies.add("wf_panel local idle idle"); replies.add("wf_ip " + ip); replies.add("wf_gate " + gate);
                chunks(replies, "wf_net ", ssid);
                replies.add("wf_end");
                break;
            case "wf_scan":
                replies.add("wf_scan " + requestSession + " scanning");
                for (int i = 0; i < visible.size(); i++) {
                    replies.add("wf_ap " + i + " " + visible.get(i).rssi + " " + visible.get(i).security);
                    chunks(replies, "wf_name " + i + " ", visible.get(i).ssid);
                }
                replies.add("wf_done " + requestSession + " " + visible.size());
                break;
            case "wf_begin":
                if (!gate.equals("open")) { replies.add("wf_error " + requestSession + " locked"); break; }
                try { ssidLength = Integer.parseInt(request[2]); passwordLength = Integer.parseInt(request[3]); }
                catch (RuntimeException malformed) { replies.add("wf_error " + requestSession + " invalid"); break; }
                session = requestSession; ssidBytes.reset(); passwordBytes.reset(); result = null;
                replies.add("wf_ack " + session + " begin");
                break;
            case "wf_ssid": case "wf_pass":
                boolean secret = command.equals("wf_pass"); ByteArrayOutputStream held = secret ? passwordBytes : ssidBytes;
                byte[] chunk = request.length == 4 ? unhex(request[3]) : null;
                if (!requestSession.equals(session) || chunk == null || !request[2].equals(String.valueOf(held.size()))
                    || held.size() + chunk.length > (secret ? passwordLength : ssidLength)) { replies.add("wf_error " + requestSession + " invalid"); break; }
                held.write(chunk, 0, chunk.length);
                replies.add("wf_ack " + session + " " + (secret ? "p" : "s") + held.size());
                break;
            case "wf_apply":
                if (!requestSession.equals(session) || ssidBytes.size() != ssidLength || passwordBytes.size() != passwordLength) { replies.add("wf_error " + requestSession + " invalid"); break; }
                result = test(new String(ssidBytes.toByteArray(), StandardCharsets.UTF_8), passwordBytes.size());
                replies.add("wf_ack " + session + " testing");
                break;
            case "wf_check":
                replies.add(requestSession.equals(session) && result != null ? "wf_result " + session + " " + result : "wf_error " + requestSession + " invalid");
                break;
            default: break;
        }
        return replies;
    }

    /** Joins the network when it is one the board sees and the password fits its security. */
    private String test(String network, int password) {
        for (WifiProtocol.Network candidate : visible) {
            if (!candidate.ssid.equals(network)) continue;
            // Only the password's length is checked: an open network needs none, and a password
            // network needs 8 to 63 bytes. Its content is never compared, so any password of a
            // fitting length gives "saved". A real join on a WPA-style network fails when the
            // passphrase is wrong.
            boolean fits = candidate.security.equals("open") ? password == 0 : candidate.security.equals("password") && password >= 8 && password <= 63;
            if (!fits) break;
            ssid = network; wifi = "connected"; api = "online"; rssi = candidate.rssi; ip = "10.0.0.23";
            return "saved";
        }
        return "failed";
    }

    /** Sends a name as prefix, offset and hex, at most 16 bytes a frame. */
    private static void chunks(List<String> replies, String prefix, String name) {
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < data.length; offset += 16) {
            StringBuilder hex = new StringBuilder();
            for (int i = offset; i < Math.min(data.length, offset + 16); i++) hex.append(String.format(Locale.ROOT, "%02X", data[i] & 0xff));
            replies.add(prefix + offset + " " + hex);
        }
    }

    private static byte[] unhex(String text) {
        if (!text.matches("([0-9A-Fa-f]{2})+")) return null;
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        return data;
    }
}
