package com.zalbebex.chat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 测试用的线路 API：只在 127.0.0.1 上监听，按测试给定的状态码和 JSON 回答，并记录请求次数。
 * 创建时把应用的线路 API 设置指向它。
 */
final class TestRouteApi implements AutoCloseable {
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;
    private volatile int status = 200;
    private volatile String body = "";

    TestRouteApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/appinfo.php", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            requests.incrementAndGet();
        });
        server.start();
        System.setProperty("zalbebex.route_api_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/appinfo.php?v=2.1.0");
    }

    TestRouteApi answer(int status, String body) {
        this.status = status;
        this.body = body;
        return this;
    }

    /** 成功的回答：data.routes 与 default_route_id */
    TestRouteApi routes(int defaultRouteId, String... routes) {
        return answer(200, "{\"success\":true,\"data\":{\"routes\":[" + String.join(",", routes)
                + "],\"default_route_id\":" + defaultRouteId + "}}");
    }

    static String route(int id, String url, String status) {
        return "{\"id\":" + id + ",\"name\":\"线路" + id + "\",\"url\":\"" + url
                + "\",\"description\":\"说明" + id + "\",\"status\":\"" + status + "\",\"priority\":" + id + "}";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
