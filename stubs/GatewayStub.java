/*
 * Stand-in for the payment gateway, a billing service, so the plug-in can be tried on this machine.
 * Start it with `java stubs/GatewayStub.java <port>`; it listens on 127.0.0.1 and takes the form that
 * WechatNotifyModel.toSK003 posts. A well-formed SK003 query (appId and mhtOrderNo given) is answered
 * unpaid, tradeStatus A004, with the order number echoed; any other query gets an error answer.
 * It never answers paid.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GatewayStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            String answer;
            if (!"SK003".equals(form.get("funcode"))) {
                answer = "{\"errorCode\":\"ER01\",\"respMsg\":\"unknown funcode\"}";
            } else if (form.getOrDefault("appId", "").isBlank() || form.getOrDefault("mhtOrderNo", "").isBlank()) {
                answer = "{\"errorCode\":\"ER02\",\"respMsg\":\"appId and mhtOrderNo are required\"}";
            } else {
                String order = form.get("mhtOrderNo").replace("\\", "\\\\").replace("\"", "\\\"");
                answer = "{\"tradeStatus\":\"A004\",\"mhtOrderNo\":\"" + order + "\"}";
            }
            System.out.println(form + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("gateway stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
