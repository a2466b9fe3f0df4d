/*
 * Tests StreamRequest against temporary files, a loopback HTTP site and a one-shot raw socket
 * server. Before each test a RequestServer starts on a free port and its address goes into the
 * request.server property, which answer() can later replace. run() starts a request, waits for it
 * and checks that no request is left pending. Each test then reads what reached the VM: the
 * invoked entries from the log, ints popped with ipop, and references drained by pushed().
 * pushed() empties the reference stack, so results left from one request are still there for the
 * next.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.LogicalDocument;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.RequestServer;
import unnamed.StreamRequest;

public class RequestTest extends Started {
  private RequestServer server;
  /**
   * VM string reference passed as each request's listener; pushed() shows it as "L", so the
   * expected lists can say where the listener was pushed.
   */
  private int listener;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port, so runs never clash over a fixed one; address()
    // then reports the port chosen.
    server = new RequestServer(0);
    new Thread(server).start();
    // StreamRequest reads its server from this property; answer() overwrites it for a single test.
    System.setProperty("request.server", server.address());
    listener = vm.wrapString("listener");
  }

  @After
  public void stopServer() throws IOException {
    server.close();
  }

  private static String file(String name, String text) throws IOException {
    File file = File.createTempFile("request", name);
    Files.writeString(file.toPath(), text);
    return file.toURI().toString();
  }

  /**
   * Waits at most ten seconds, so a stuck request cannot hang the suite; the pendingRequests check
   * shows the request removed itself whether it ended well, failed or was cancelled.
   */
  private void run(StreamRequest request) throws InterruptedException {
    request.start();
    request.join(10000);
    assertTrue(LogicalDocument.pendingRequests.isEmpty());
  }

  /** Everything on the reference stack, in push order; the listener stands as "L". */
  private List<Object> pushed() {
    List<Object> values = new ArrayList<>();
    while (true) {
      int ref;
      try {
        // apop throws IllegalStateException on an empty stack, and that is the only way out of the
        // loop; values come off top first and are reversed, so the list starts with the oldest
        // push.
        ref = vm.apop();
      } catch (IllegalStateException empty) {
        Collections.reverse(values);
        return values;
      }
      // Reference 0 gets type 0 without asking the VM; types 1, 2 and 4 become a string, UTF-8
      // decoded bytes and a string list, and any other value stays the raw int.
      int type = ref == 0 ? 0 : vm.getNativeType(ref);
      values.add(ref == listener ? "L" : type == 1 ? vm.loadString(ref) : type == 2
          ? new String(vm.getNativeBytes(ref), StandardCharsets.UTF_8) : type == 4 ? strings(ref) : ref);
    }
  }

  private List<String> strings(int array) {
    int size = vm.getNativeArraySize(array);
    // Copies the array's element references into the static BreamVM.intCode, which the loop then
    // reads as string references.
    vm.attachNativeIntCode(array, size);
    List<String> strings = new ArrayList<>();
    for (int ref : BreamVM.intCode) {
      strings.add(vm.loadString(ref));
    }
    return strings;
  }

  @Test
  public void rawAnswerComesInChunks() throws Exception {
    StringBuilder text = new StringBuilder();
    // Numbered lines up to 25 KB: with chunks of at most 10240 characters the body needs at least
    // three chunks, so the entries run 7, three or more 8s, then 9, hence at least five.
    while (text.length() < 25 * 1024) {
      text.append("line ").append(text.length()).append('\n');
    }
    run(new StreamRequest(file(".txt", text.toString()), listener, 0, null, true));
    List<Integer> entries = entries();
    assertEquals(7, (int) entries.get(0));
    assertEquals(9, (int) entries.get(entries.size() - 1));
    assertTrue(entries.size() >= 5);
    assertEquals(200, vm.ipop());
    List<Object> pushed = pushed();
    assertEquals("text/plain", pushed.get(0));
    assertTrue(((List<?>) pushed.get(1)).contains("content-length"));
    StringBuilder body = new StringBuilder();
    // From index 3 the stack alternates chunk and listener, with one last value; chunk i=3 matches
    // entry 1 and i=5 entry 2, hence (i - 1) / 2.
    for (int i = 3; i < pushed.size() - 1; i += 2) {
      assertEquals(8, (int) entries.get((i - 1) / 2));
      body.append(pushed.get(i));
      assertTrue(((String) pushed.get(i)).length() <= 10240);
      assertEquals("L", pushed.get(i + 1));
    }
    // The joined chunks must equal the file, so no chunk was lost, repeated or reordered.
    assertEquals(text.toString(), body.toString());
  }

  @Test
  public void taggedAnswerComesAsRecords() throws Exception {
    String url = file(".xml", "<a x=\"1\" y=\"2\"><b>hi</b></a>");
    // The extra "text/xml" argument makes the answer come as records instead of text chunks.
    run(new StreamRequest(url, listener, 0, null, true, "text/xml"));
    assertEquals(List.of(25, 26, 27, 27, 28, 29, 29, 30), entries());
    assertEquals(200, vm.ipop());
    List<Object> pushed = pushed();
    // After the first three values: the open of a with its attributes flattened into name, value
    // pairs; b with 0 where it has no attributes; the text; the closes of b and a; each followed
    // by the listener, then one last listener.
    assertEquals(List.of("L", "a", List.of("x", "1", "y", "2"), "L", "b", 0, "L", "hi", "L", "b", "L", "a", "L", "L"),
        pushed.subList(3, pushed.size()));
  }

  @Test
  public void missingFileFails() throws Exception {
    run(new StreamRequest(new File("/no/such/file").toURI().toString(), listener, 0, null, true));
    assertEquals(List.of(10), entries());
    assertEquals(0, vm.ipop());
    // A failed request pushes status 0, the exception's class name and the listener.
    assertEquals(List.of("java.io.EOFException", "L"), pushed());
  }

  /** Presses a key on another thread: a VM left locked would hold it forever. */
  private void pressKey() throws Exception {
    within(() -> MiniView.instance.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
  }

  @Test
  public void requestsWithoutListenerLeaveTheVmFree() throws Exception {
    // Requests built from a URL alone have no listener; each must let the VM go, or the key press
    // after it would block until within() times out.
    run(new StreamRequest(file(".txt", "small")));
    pressKey();
    run(new StreamRequest(new File("/no/such/file").toURI().toString()));
    pressKey();
    // Only two entries, one for each key press, so neither request invoked the VM.
    assertEquals(List.of(42, 42), entries());
  }

  @Test
  public void cancelledRequestSendsNothing() throws Exception {
    StreamRequest request = new StreamRequest(file(".txt", "text"), listener, 0, null, true);
    // Cancelling before start must stop the request before anything reaches the VM.
    request.cancel();
    run(request);
    assertEquals(List.of(), entries());
  }

  @Test
  public void headersAndPostReachTheSite() throws Exception {
    HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The handler echoes the method, both headers and the body with status 201, so one string
    // shows that all of them arrived.
    site.createContext("/", exchange -> {
      byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-One") + " "
          + exchange.getRequestHeaders().getFirst("X-Two") + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(201, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    site.start();
    try {
      vm.allocateNativeArrayData(5);
      // Name, value pairs; the fifth string has no value and must not keep the two full pairs from
      // being sent.
      for (String s : new String[] {"X-One", "1", "X-Two", "2", "odd"}) {
        vm.addNativeString(s);
      }
      int headers = vm.wrapNativeArrayData();
      // A non-null body makes the request a POST, as the echoed "POST" confirms.
      run(new StreamRequest("http://localhost:" + site.getAddress().getPort() + "/", listener, headers, "posted", true));
    } finally {
      // Stopped in finally so the port is released even when the request fails.
      site.stop(0);
    }
    assertEquals(201, vm.ipop());
    List<Object> pushed = pushed();
    assertEquals("POST 1 2 posted", pushed.get(3));
  }

  /** A server that gives one fixed answer. */
  private void answer(byte[] answer) throws IOException {
    // Backlog 1 and a single accept: it serves exactly one request, then both sockets close.
    ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (ServerSocket s = fake; Socket c = s.accept()) {
        DataInputStream in = new DataInputStream(c.getInputStream());
        // Reads and discards the whole request before answering; the last block is skipped by its
        // own int length prefix.
        in.readUTF();
        in.readByte();
        in.readUTF();
        in.skipBytes(9);
        in.skipBytes(in.readInt());
        c.getOutputStream().write(answer);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }).start();
    // Replaces the address set in startServer, so the next request goes to this socket.
    System.setProperty("request.server", "localhost:" + fake.getLocalPort());
  }

  /**
   * Answer frame: encoding byte, status 200, an empty string, the text/xml content type, a zero
   * short, then each tag as one byte.
   */
  private static byte[] frame(int encoding, int... tags) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(encoding);
    out.writeShort(200);
    out.writeUTF("");
    out.writeUTF("text/xml");
    out.writeShort(0);
    for (int tag : tags) {
      out.writeByte(tag);
    }
    return bytes.toByteArray();
  }

  @Test
  public void protocolFaultsAreReported() throws Exception {
    answer(frame(1, 1, 9, 5));
    // With encoding 1 and tag 9 in the stream, the failure message names the tag: "Protocol error
    // (9)".
    run(new StreamRequest("file:/x", listener, 0, null, true, "text/xml"));
    assertEquals(List.of(25, 26, 31), entries());
    assertEquals(0, vm.ipop());
    assertEquals("Protocol error (9)", pushed().get(4));
    // This request's results are not drained, so the pops after the next request also see them.
    answer(frame(2));
    run(new StreamRequest("file:/x", listener, 0, null, true));
    answer(frame(0));
    run(new StreamRequest("file:/x", listener, 0, null, true, "text/xml"));
    // The plain request on frame(2) added entry 10, and the tagged one on frame(0) added 31.
    assertEquals(List.of(25, 26, 31, 10, 31), entries());
    assertEquals(0, vm.ipop());
    // pushed() here drains what both the second and third requests left.
    assertEquals(List.of("Unsupported encoding", "L"), pushed().subList(2, 4));
    // ints(2) returns the two ints left below the last status, oldest first.
    assertArrayEquals(new int[] {200, 0}, ints(2));
  }
}
