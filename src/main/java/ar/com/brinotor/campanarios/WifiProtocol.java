/*
 * Talks a line-based protocol with a device over a pair of streams to read its Wi-Fi status, scan
 * for networks and send new credentials. Every frame is a printable-ASCII body of up to 72
 * characters, then '*', a two-digit hex CRC-8 and a newline. encode and decode build and check
 * frames, and read assembles incoming bytes into frames, skipping any that fail to decode. status,
 * scan and apply each send a request and then read frames until an expected reply or a deadline.
 * scan and apply tag their exchanges with a random 8-character session so that replies for other
 * sessions are ignored. The partial line and the drop flag persist across read calls.
 */
package ar.com.brinotor.campanarios;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class WifiProtocol {
    /**
     * One scan result; security is "open", "password" or "unsupported", and rssi lies between -127
     * and 0.
     */
    static final class Network { final String ssid; final int rssi; final String security; Network(String ssid, int rssi, String security) { this.ssid = ssid; this.rssi = rssi; this.security = security; } }
    /**
     * Marks protocol-level failures: timeouts, malformed replies and device error codes. Transport
     * failures such as "disconnected" or "cancelled" are plain IOExceptions, and status and apply
     * only retry or map errors of this type.
     */
    static final class RequestException extends IOException { RequestException(String message) { super(message); } RequestException(String message, Throwable cause) { super(message, cause); } }
    private final InputStream input; private final OutputStream output;
    /**
     * line holds the bytes of the frame being assembled, and dropping marks a line already judged
     * invalid; both carry over between read calls, so a frame split across calls is still joined.
     */
    private final StringBuilder line = new StringBuilder(); private boolean dropping;
    WifiProtocol(InputStream input, OutputStream output) { this.input = input; this.output = output; }
    // CRC-8 (polynomial 0x07) over the ASCII frame body
    static int checksum(String body) {
        int crc = 0;
        // Each byte is folded in MSB-first; for example the body "A" (0x41) shifts through 0x82,
        // 0x03, 0x06 and on to 0xC0, so encode("A") yields "A*C0\n".
        for (byte raw : body.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= raw & 0xff;
            for (int i = 0; i < 8; i++) crc = ((crc << 1) ^ ((crc & 0x80) != 0 ? 0x07 : 0)) & 0xff;
        }
        return crc;
    }
    static String encode(String body) {
        // The 72-character limit plus "*XX" gives the 75-character maximum that decode and read
        // enforce; an empty body fails the regex.
        if (body.length() > 72 || !body.matches("[ -~]+")) throw new IllegalArgumentException("frame");
        return body + String.format(Locale.ROOT, "*%02X\n", checksum(body));
    }
    static String[] decode(String frame) {
        int marker = frame.lastIndexOf('*');
        // Requires a non-empty body and exactly two characters after the last '*', which rejects
        // frames where '*' appears only inside the body.
        if (marker < 1 || marker != frame.length() - 3 || frame.length() > 75) return null;
        try {
            String body = frame.substring(0, marker);
            if (checksum(body) != Integer.parseInt(frame.substring(marker + 1), 16)) return null;
            // Splitting on single spaces keeps empty tokens for doubled spaces; more than four
            // tokens is treated as an invalid frame.
            String[] tokens = body.split(" ");
            return tokens.length <= 4 ? tokens : null;
        } catch (NumberFormatException error) { return null; }
    }
    static byte[][] credentials(String ssid, String password) {
        byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        // The SSID must be 1 to 32 UTF-8 bytes and contain no NUL; the password must be empty,
        // meaning an open network, or 8 to 63 bytes. Non-ASCII text counts by bytes, so "café" is
        // 5 bytes.
        if (s.length < 1 || s.length > 32 || ssid.indexOf(0) >= 0 || password.indexOf(0) >= 0 || (p.length != 0 && (p.length < 8 || p.length > 63))) throw new IllegalArgumentException("credentials");
        return new byte[][] { s, p };
    }
    private void send(String body) throws IOException { output.write(encode(body).getBytes(StandardCharsets.US_ASCII)); output.flush(); }
    private String[] read(long deadline) throws IOException {
        while (System.nanoTime() < deadline) {
            // The stream is polled through available() every 15 ms, so interruption and the
            // deadline are checked between reads instead of blocking indefinitely.
            if (Thread.currentThread().isInterrupted()) throw new IOException("cancelled");
            if (input.available() == 0) {
                try { Thread.sleep(15); } catch (InterruptedException cause) { Thread.currentThread().interrupt(); throw new IOException("cancelled"); }
                continue;
            }
            int value = input.read(); if (value < 0) throw new IOException("disconnected");
            // Carriage returns are ignored so CRLF line endings decode the same as LF.
            if (value == '\r') continue;
            if (value == '\n') {
                // A line that was being dropped, or that fails its checksum, is discarded silently
                // and reading continues until a good frame or the deadline.
                String[] result = dropping ? null : decode(line.toString());
                line.setLength(0); dropping = false; if (result != null) return result; continue;
            }
            // oversized or non-printable lines are discarded up to the next newline
            if (value < 32 || value > 126 || line.length() >= 75) { dropping = true; continue; }
            if (!dropping) line.append((char) value);
        }
        throw new RequestException("timeout");
    }
    Map<String, String> status() throws IOException {
        // Retries up to three times in total, but only on RequestException (timeout or a malformed
        // reply); a disconnect or cancellation propagates at once.
        for (int attempt = 0; ; attempt++) try { return statusOnce(); } catch (RequestException error) { if (attempt == 2) throw error; }
    }
    private Map<String, String> statusOnce() throws IOException {
        send("wf_get"); Map<String, String> values = new LinkedHashMap<>(); byte[] buffer = new byte[32]; int length = 0;
        // The four-second deadline covers the whole reply sequence through wf_end, not each frame.
        long deadline = System.nanoTime() + 4_000_000_000L;
        for (;;) {
            String[] parts = read(deadline);
            // A malformed wf_id is ignored here, and its absence is then caught at wf_end as a
            // protocol error.
            if (parts[0].equals("wf_id") && parts.length == 2 && parts[1].matches("CP-[0-9A-F]{12}")) values.put("id", parts[1]);
            else if (parts[0].equals("wf_state") && parts.length == 4) {
                values.put("wifi", parts[1]); values.put("api", parts[2]); values.put("rssi", parts[3]);
            } else if (parts[0].equals("wf_panel") && parts.length == 4) {
                values.put("mode", parts[1]); values.put("work", parts[2]); values.put("bells", parts[3]);
            } else if (parts[0].equals("wf_ip") && parts.length == 2) values.put("ip", parts[1]);
            else if (parts[0].equals("wf_gate") && parts.length == 2) values.put("gate", parts[1]);
            else if (parts[0].equals("wf_net") && parts.length == 3) {
                // SSID arrives as consecutive hex chunks at increasing offsets
                try {
                    int offset = Integer.parseInt(parts[1]);
                    int count = parts[2].length() / 2;
                    // Chunks must arrive in order with no gaps: each offset must equal the bytes
                    // collected so far, and the total may not exceed 32 bytes.
                    if (offset < 0 || offset != length || !parts[2].matches("[0-9A-Fa-f]+") || parts[2].length() % 2 != 0 || offset + count > buffer.length) throw new NumberFormatException();
                    for (int i = 0; i < count; i++) buffer[offset + i] = (byte) Integer.parseInt(parts[2].substring(i * 2, i * 2 + 2), 16);
                    length += count;
                } catch (NumberFormatException error) { throw new RequestException("protocol"); }
            } else if (parts[0].equals("wf_end")) {
                // id, wifi and gate are required; an SSID with no wf_net chunks becomes the empty
                // string.
                if (!values.containsKey("id") || !values.containsKey("wifi") || !values.containsKey("gate")) throw new RequestException("protocol");
                values.put("ssid", new String(buffer, 0, length, StandardCharsets.UTF_8)); return values;
            }
        }
    }
    private void acknowledged(String request, String session, String expected) throws IOException {
        // Sends the request up to three times with six seconds each, retrying only on timeout. A
        // wf_error reply ends the loop immediately with the device's code as the message.
        for (int attempt = 0; attempt < 3; attempt++) {
            send(request); long deadline = System.nanoTime() + 6_000_000_000L;
            try {
                for (;;) {
                    String[] parts = read(deadline);
                    // Frames for another session, or acks naming a different step, are skipped, so
                    // a late ack from an earlier resend cannot satisfy this step.
                    if (parts.length < 3 || !parts[1].equals(session)) continue;
                    if (parts[0].equals("wf_error")) throw new RequestException(parts[2]);
                    if (parts[0].equals("wf_ack") && parts[2].equals(expected)) return;
                }
            } catch (IOException error) { if (!"timeout".equals(error.getMessage()) || attempt == 2) throw error; }
        }
    }
    List<Network> scan() throws IOException {
        // The session is the first 8 hex digits of a random UUID, uppercased.
        String session = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.ROOT);
        send("wf_scan " + session); List<Network> results = new ArrayList<>();
        ByteArrayOutputStream name = new ByteArrayOutputStream(32); int id = -1, rssi = 0; String security = ""; boolean ready = false;
        long deadline = System.nanoTime() + 45_000_000_000L;
        while (true) {
            // A read timeout is renamed "scan_timeout" as a plain IOException, so it is not a
            // RequestException.
            String[] parts; try { parts = read(deadline); } catch (IOException error) { if ("timeout".equals(error.getMessage())) throw new IOException("scan_timeout"); throw error; }
            if (parts.length == 3 && parts[0].equals("wf_error") && parts[1].equals(session)) throw new IOException(parts[2].equals("locked") || parts[2].equals("invalid") ? "scan_unsupported" : "scan_" + parts[2]);
            if (parts.length == 3 && parts[0].equals("wf_scan") && parts[1].equals(session) && parts[2].equals("scanning")) { ready = true; continue; }
            // Records that arrive before the device confirms "scanning" for this session are
            // ignored.
            if (!ready) continue;
            try {
                if (parts.length == 4 && parts[0].equals("wf_ap")) {
                    // A new wf_ap first stores the previous record. Ids must then run 0, 1, 2 and
                    // so on, matching the count already stored, with at most 24 networks.
                    if (id >= 0) results.add(scanNetwork(name, rssi, security)); id = Integer.parseInt(parts[1]); rssi = Integer.parseInt(parts[2]); security = parts[3]; name.reset();
                    if (id != results.size() || id >= 24 || rssi > 0 || rssi < -127 || (!security.equals("open") && !security.equals("password") && !security.equals("unsupported"))) throw new RequestException("protocol");
                } else if (parts.length == 4 && parts[0].equals("wf_name")) {
                    // Name chunks must belong to the current record and continue at its current
                    // byte count, with at most 16 bytes per frame and 32 in total.
                    if (id < 0 || Integer.parseInt(parts[1]) != id || Integer.parseInt(parts[2]) != name.size() || !parts[3].matches("[0-9A-Fa-f]+") || parts[3].length() > 32 || parts[3].length() % 2 != 0 || name.size() + parts[3].length() / 2 > 32) throw new RequestException("protocol");
                    for (int i = 0; i < parts[3].length(); i += 2) { int b = Integer.parseInt(parts[3].substring(i, i + 2), 16); if (b == 0) throw new RequestException("protocol"); name.write(b); }
                } else if (parts.length == 3 && parts[0].equals("wf_done") && parts[1].equals(session)) {
                    // The device's final count must equal the number of records collected; results
                    // are then ordered strongest first, since -40 sorts before -70.
                    if (id >= 0) results.add(scanNetwork(name, rssi, security)); if (Integer.parseInt(parts[2]) != results.size()) throw new RequestException("protocol");
                    results.sort((left, right) -> Integer.compare(right.rssi, left.rssi)); return results;
                }
            } catch (NumberFormatException error) { throw new RequestException("protocol", error); }
        }
    }
    private static Network scanNetwork(ByteArrayOutputStream name, int rssi, String security) throws IOException {
        if (name.size() == 0) throw new RequestException("protocol");
        // Invalid UTF-8 decodes with replacement characters, so re-encoding no longer matches the
        // raw bytes.
        byte[] raw = name.toByteArray(); String ssid = new String(raw, StandardCharsets.UTF_8);
        // names that are not valid UTF-8 cannot be sent back, so they are marked unsupported
        return new Network(ssid, rssi, Arrays.equals(raw, ssid.getBytes(StandardCharsets.UTF_8)) ? security : "unsupported");
    }
    private void chunks(String session, byte[] data, boolean password) throws IOException {
        // Sixteen bytes per frame keeps a chunk at 32 hex digits, within the 72-character body
        // limit. An empty password sends no wf_pass frames at all.
        for (int offset = 0; offset < data.length; offset += 16) {
            // The expected ack carries the running byte total, the chunk's end: a 20-byte SSID
            // sends offsets 0 and 16 and expects s16, then s20.
            int end = Math.min(data.length, offset + 16); StringBuilder hex = new StringBuilder();
            for (int i = offset; i < end; i++) hex.append(String.format(Locale.ROOT, "%02X", data[i] & 0xff));
            acknowledged((password ? "wf_pass " : "wf_ssid ") + session + " " + offset + " " + hex, session, (password ? "p" : "s") + end);
        }
    }
    String apply(String ssid, String password) throws IOException {
        // Invalid credentials throw IllegalArgumentException before any frame is sent.
        byte[][] credentials = credentials(ssid, password);
        String session = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.ROOT);
        try {
            // A gate other than "open" returns "locked" without starting a session.
            if (!"open".equals(status().get("gate"))) return "locked";
            acknowledged("wf_begin " + session + " " + credentials[0].length + " " + credentials[1].length, session, "begin");
            // Each chunk waits for its own ack, so the SSID is fully acknowledged before any
            // password bytes go out.
            chunks(session, credentials[0], false); chunks(session, credentials[1], true);
            acknowledged("wf_apply " + session, session, "testing");
            long deadline = System.nanoTime() + 35_000_000_000L;
            // Polls for up to 35 seconds by resending wf_check; a six-second read timeout skips
            // the pause and resends at once, while a "testing" result or an unrelated frame pauses
            // 300 ms first.
            while (System.nanoTime() < deadline) {
                send("wf_check " + session);
                String[] result;
                try {
                    result = read(Math.min(deadline, System.nanoTime() + 6_000_000_000L));
                } catch (RequestException error) { if (!"timeout".equals(error.getMessage())) throw error; continue; }
                if (result.length == 3 && result[0].equals("wf_result") && result[1].equals(session) && !result[2].equals("testing")) return result[2];
                if (result.length == 3 && result[0].equals("wf_error") && result[1].equals(session)) throw new RequestException(result[2]);
                try { Thread.sleep(300); } catch (InterruptedException cause) { Thread.currentThread().interrupt(); throw new IOException("cancelled"); }
            }
            return "unconfirmed";
        } catch (RequestException error) { return switch (error.getMessage()) { case "locked", "busy", "invalid" -> error.getMessage(); default -> "unconfirmed"; }; }
        finally { Arrays.fill(credentials[1], (byte) 0); }
    }
}
