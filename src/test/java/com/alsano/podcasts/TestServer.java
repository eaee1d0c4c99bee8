/*
 * Runs a local HTTP server for tests. serve maps a path to a body and returns its URL, and the one
 * handler records every request before answering 200 with that body, sent in timed parts, or 404
 * when the path has none. wav builds silent audio to serve.
 */
package com.alsano.podcasts;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** An HTTP server on 127.0.0.1 serving fixed bodies, recording each request's headers and body. */
public class TestServer implements AutoCloseable {
  public final List<Map<String, List<String>>> requestHeaders = new CopyOnWriteArrayList<>();
  public final List<byte[]> requestBodies = new CopyOnWriteArrayList<>();
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
  private final HttpServer server;

  public TestServer() throws IOException {
    // Port 0 lets the system pick a free port, which url reads back, and backlog 0 takes the
    // system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      requestHeaders.add(exchange.getRequestHeaders());
      requestBodies.add(exchange.getRequestBody().readAllBytes());
      byte[] body = bodies.get(exchange.getRequestURI().getPath());
      // A length of -1 sends the 404 with no body; an empty served body gives length 0, which
      // HttpServer treats as a chunked response, here with nothing written.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        try (OutputStream out = exchange.getResponseBody()) {
          // Sent in a few parts, a moment apart, as a slow network would.
          int part = Math.max(1, body.length / 4);
          for (int offset = 0; offset < body.length; offset += part) {
            out.write(body, offset, Math.min(part, body.length - offset));
            out.flush();
            // The wait also follows the last part, and it is zero until a test sets
            // chunkDelayMillis.
            sleep(chunkDelayMillis);
          }
        }
      }
      exchange.close();
    });
    server.start();
  }

  /** Real time between the parts of a response body. */
  public volatile long chunkDelayMillis;

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public String serve(String path, byte[] body) {
    // Serving a path again replaces its body for later requests.
    bodies.put(path, body);
    return url(path);
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** A silent WAV of the given length: 1000 frames a second, 8 bits, mono. */
  public static byte[] wav(int seconds) {
    AudioFormat format = new AudioFormat(1000, 8, 1, false, false);
    // One unsigned byte per frame, so wav(3) writes 3000 sample bytes of 128, the midpoint of the
    // unsigned range, plus the WAVE header.
    byte[] samples = new byte[seconds * 1000];
    java.util.Arrays.fill(samples, (byte) 128);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(samples), format, samples.length),
          AudioFileFormat.Type.WAVE, out);
    } catch (IOException e) {
      // An encoding failure fails the test instead of being declared by every caller.
      throw new AssertionError(e);
    }
    return out.toByteArray();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
