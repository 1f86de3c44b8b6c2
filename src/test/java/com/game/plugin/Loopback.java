package com.game.plugin;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A file server on this machine's loopback address, honouring "Range: bytes=N-" as a download
 * server does. ranges holds each request's Range header (or null). With stallAfter, it sends that
 * many bytes of the body, then nothing more for 45 s or until it is closed.
 */
public final class Loopback implements AutoCloseable {
    public final List<String> ranges = new ArrayList<>();
    public int stallAfter = Integer.MAX_VALUE;
    private final CountDownLatch closed = new CountDownLatch(1);
    private final HttpServer server;

    public Loopback(byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = Math.min(body.length - from, stallAfter);
                out.write(body, from, sent);
                out.flush();
                if (sent < body.length - from && !closed.await(45, TimeUnit.SECONDS)) {
                    out.write(body, from + sent, body.length - from - sent);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Started from a daemon thread, so its own threads are daemons too and Host.settle does
        // not wait for them.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public String url(String name) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        closed.countDown();
        server.stop(0);
    }
}
