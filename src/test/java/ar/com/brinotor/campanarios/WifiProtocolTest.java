/*
 * Exercises WifiProtocol, the line-framed text protocol that reads and changes a board's Wi-Fi
 * settings, against scripted replies instead of a live link. talkingTo gives each protocol streams
 * that decode every request line it writes, log it in requests and queue the encoded replies for
 * it to read back on the same thread. talkingToBoard takes those replies from BoardStandIn. Frame
 * and credential rules are checked as static calls, then status, scan and apply are driven through
 * whole exchanges, including damaged or out-of-order replies.
 */
package ar.com.brinotor.campanarios;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class WifiProtocolTest {
  private final BoardStandIn board = new BoardStandIn();
  /** Every request body the board received, in order. */
  private final List<String> requests = new ArrayList<>();

  /** A protocol whose requests the board answers as reply says, on the caller's thread. */
  private WifiProtocol talkingTo(Function<String[], List<String>> reply) {
    StringBuilder replies = new StringBuilder(), request = new StringBuilder();
    int[] read = new int[1];
    InputStream input = new InputStream() {
      @Override public int available() { return replies.length() - read[0]; }
      @Override public int read() { return read[0] < replies.length() ? replies.charAt(read[0]++) : -1; }
    };
    OutputStream output = new OutputStream() {
      @Override public void write(int value) {
        if (value != '\n') { request.append((char) value); return; }
        String[] frame = WifiProtocol.decode(request.toString());
        request.setLength(0);
        requests.add(String.join(" ", frame));
        // Replies are queued as soon as the request's newline is written, so they are already
        // waiting when the protocol reads.
        for (String body : reply.apply(frame)) replies.append(WifiProtocol.encode(body));
      }
    };
    return new WifiProtocol(input, output);
  }

  private WifiProtocol talkingToBoard() { return talkingTo(board::answer); }

  private static String hex(String text) {
    StringBuilder out = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02X", b));
    return out.toString();
  }

  @Test public void framesCarryTheirCrc8AndDamagedFramesAreRejected() {
    // A frame is the body, an asterisk, two hex digits of CRC-8 and a newline.
    assertEquals("A*C0\n", WifiProtocol.encode("A"));
    String frame = WifiProtocol.encode("wf_ack 0A1B2C3D s16").trim();
    assertArrayEquals(new String[] {"wf_ack", "0A1B2C3D", "s16"}, WifiProtocol.decode(frame));
    // A changed body character, a missing check digit, an empty body and a five-word body all
    // decode to null.
    assertNull(WifiProtocol.decode(frame.replace("s16", "s17")));
    assertNull(WifiProtocol.decode(frame.substring(0, frame.length() - 1)));
    assertNull(WifiProtocol.decode("*00"));
    assertNull(WifiProtocol.decode(WifiProtocol.encode("a b c d e").trim()));
    // A body may be up to 72 characters. Going to 73, embedding a newline or using a non-ASCII
    // character throws.
    WifiProtocol.encode("x".repeat(72));
    assertThrows(IllegalArgumentException.class, () -> WifiProtocol.encode("x".repeat(73)));
    assertThrows(IllegalArgumentException.class, () -> WifiProtocol.encode("wf_get\n"));
    assertThrows(IllegalArgumentException.class, () -> WifiProtocol.encode("señal"));
  }

  @Test public void credentialsKeepTheBoardsLimits() {
    // SSIDs are 1 to 32 UTF-8 bytes and passwords are empty or 8 to 63 characters. Seventeen ñ
    // take 34 bytes, and a NUL in either value is refused.
    WifiProtocol.credentials("x".repeat(32), "");
    WifiProtocol.credentials("x", "12345678");
    WifiProtocol.credentials("x", "x".repeat(63));
    for (String[] bad : new String[][] {{"", ""}, {"ñ".repeat(17), ""}, {"x", "1234567"}, {"x", "x".repeat(64)}, {"a\0b", ""}, {"x", "1234567\0"}}) {
      assertThrows(IllegalArgumentException.class, () -> WifiProtocol.credentials(bad[0], bad[1]));
    }
  }

  @Test public void statusNeedsIdWifiAndGateAndTakesSsidChunksInOrder() throws IOException {
    Map<String, String> status = talkingTo(request -> List.of("wf_id CP-00000000ABCD", "wf_state connected online -60",
        "wf_noise 1", "wf_gate closed", "wf_net 0 4142", "wf_net 2 43", "wf_end")).status();
    assertEquals("CP-00000000ABCD", status.get("id"));
    assertEquals("closed", status.get("gate"));
    assertEquals("ABC", status.get("ssid"));

    requests.clear();
    WifiProtocol noGate = talkingTo(request -> List.of("wf_id CP-00000000ABCD", "wf_state connected online -60", "wf_end"));
    // Without a wf_gate line status fails, and only after sending three requests.
    assertThrows(WifiProtocol.RequestException.class, noGate::status);
    assertEquals(3, requests.size());
    // It also fails on a gap in the offsets (0, then 3 after only two bytes) or on 33 bytes in
    // all, which is over the 32-byte SSID limit.
    for (String[] chunks : new String[][] {{"wf_net 0 4142", "wf_net 3 43"}, {"wf_net 0 " + hex("x".repeat(16)), "wf_net 16 " + hex("x".repeat(17))}}) {
      WifiProtocol broken = talkingTo(request -> List.of("wf_id CP-00000000ABCD", "wf_state connected online -60",
          "wf_gate open", chunks[0], chunks[1], "wf_end"));
      assertThrows(WifiProtocol.RequestException.class, broken::status);
    }
  }

  @Test public void scanTakesIdsInOrderAndOnlyTheKnownSecurityKinds() throws IOException {
    List<WifiProtocol.Network> networks = talkingTo(request -> {
      // frames left over from an earlier request, before this scan's scanning reply
      List<String> replies = new ArrayList<>(List.of("wf_ap 0 -40 open", "wf_name 0 0 " + hex("Vieja")));
      replies.addAll(board.answer(request));
      return replies;
    }).scan();
    // The stale frames ahead of this session's scanning reply are ignored, so only the board's
    // three networks come back.
    assertEquals(3, networks.size());
    assertEquals("Campanario", networks.get(0).ssid);
    assertEquals("unsupported", networks.get(2).security);

    // Each pair breaks one rule. Ids must start at 0, the security kind must be known, name chunks
    // must start at offset 0, and a name may not hold a NUL byte.
    String[][] broken = {{"wf_ap 1 -40 open", "wf_name 1 0 41"}, {"wf_ap 0 -40 wep", "wf_name 0 0 41"}, {"wf_ap 0 -40 open", "wf_name 0 1 41"}, {"wf_ap 0 -40 open", "wf_name 0 0 00"}};
    for (String[] frames : broken) {
      WifiProtocol scan = talkingTo(request -> List.of("wf_scan " + request[1] + " scanning", frames[0], frames[1], "wf_done " + request[1] + " 1"));
      assertThrows(WifiProtocol.RequestException.class, scan::scan);
    }
    // Networks come back strongest first. A name that is not valid UTF-8, here a lone byte E9,
    // leaves its network unsupported even though the board reported it open.
    List<WifiProtocol.Network> sorted = talkingTo(request -> List.of("wf_scan " + request[1] + " scanning",
        "wf_ap 0 -80 open", "wf_name 0 0 E9", "wf_ap 1 -40 open", "wf_name 1 0 41", "wf_done " + request[1] + " 2")).scan();
    assertEquals("A", sorted.get(0).ssid);
    assertEquals("unsupported", sorted.get(1).security);
    for (String[] error : new String[][] {{"locked", "scan_unsupported"}, {"busy", "scan_busy"}}) {
      IOException failed = assertThrows(IOException.class, talkingTo(request -> List.of("wf_error " + request[1] + " " + error[0]))::scan);
      assertEquals(error[1], failed.getMessage());
    }
  }

  @Test public void applySendsTheCredentialsInChunksAndReportsTheBoardsOutcome() throws IOException {
    WifiProtocol protocol = talkingToBoard();
    // The 20-byte SSID goes out in two wf_ssid chunks at offsets 0 and 16. The board does not see
    // that network, so the outcome is failed.
    assertEquals("failed", protocol.apply("Campanario de la Sal", ""));
    assertEquals(List.of("0", "16"), requests.stream().filter(r -> r.startsWith("wf_ssid")).map(r -> r.split(" ")[2]).toList());
    // The board's Campanario needs a password of 8 to 63 characters, so an empty one fails and
    // campanas-2026 is saved.
    assertEquals("failed", protocol.apply("Campanario", ""));
    assertEquals("saved", protocol.apply("Campanario", "campanas-2026"));
    assertEquals("Campanario", protocol.status().get("ssid"));

    board.gate = "closed";
    requests.clear();
    // With the gate closed, apply stops after its wf_get and reports locked without starting a
    // change.
    assertEquals("locked", protocol.apply("Campanario", "campanas-2026"));
    assertEquals(List.of("wf_get"), requests);
    board.gate = "open";
    // Each row holds the request to refuse, the reply command, its reason and what apply then
    // reports. A denied wf_apply becomes unconfirmed, and the other reasons pass through as they
    // are.
    String[][] refusals = {{"wf_begin", "wf_error", "busy", "busy"}, {"wf_ssid", "wf_error", "invalid", "invalid"},
        {"wf_check", "wf_result", "storage", "storage"}, {"wf_apply", "wf_error", "denied", "unconfirmed"}};
    for (String[] refusal : refusals) {
      WifiProtocol refused = talkingTo(request -> request[0].equals(refusal[0])
          ? List.of(refusal[1] + " " + request[1] + " " + refusal[2]) : board.answer(request));
      assertEquals(refusal[3], refused.apply("Campanario", "campanas-2026"));
    }
  }
}
