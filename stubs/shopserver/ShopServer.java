/*
 * Stand-in for the shop's server, which can't be had here. It answers the app's form POSTs under
 * /api/... from the data in stubs/shop.json and the request, and serves the pictures, music and
 * update file that its answers name, at the address that the request came to.
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ShopServer {

    static class Data {
        Version version;
        List<User> users;
        List<Shop> shops;
        List<GoodsClass> classes;
        List<Series> goods;
    }

    static class Version {
        String latest;
        String force;
    }

    static class User {
        String tel;
        String password;
        List<String> music;
        @SerializedName("screen_saver")
        List<String> screenSaver;
    }

    static class Shop {
        String id;
        String name;
    }

    static class GoodsClass {
        String id;
        String name;
        int type;
        List<GoodsClass> children;
    }

    /** count goods of one kind, numbered from 1, whose images are the colours in turn. */
    static class Series {
        String name;
        int count;
        @SerializedName("class")
        String goodsClass;
        String shop;
        List<String> images;
        String qrcode;
    }

    static class Goods {
        String id;
        String name;
        String goodsClass;
        int type;
        Shop shop;
        List<String> colours;
        String qrcode;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final List<Goods> goods = new ArrayList<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private HttpServer server;
    /** The version that get_latest_version offers, and "1" when it is forced. */
    public volatile String latestVersion;
    public volatile String forceUpdate;

    public ShopServer(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        latestVersion = data.version.latest;
        forceUpdate = data.version.force;
        int id = 1001;
        for (Series series : data.goods) {
            for (int n = 1; n <= series.count; n++) {
                Goods g = new Goods();
                g.id = String.valueOf(id++);
                g.name = series.count > 1 ? series.name + " " + n : series.name;
                g.goodsClass = series.goodsClass;
                g.type = parentOf(series.goodsClass).type;
                g.shop = shop(series.shop);
                g.colours = new ArrayList<>(series.images);
                Collections.rotate(g.colours, n - 1);
                g.qrcode = series.qrcode != null ? series.qrcode : "goods_id=" + g.id;
                goods.add(g);
            }
        }
    }

    /** Starts on the loopback port given, 0 for a free one, and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private GoodsClass parentOf(String childId) {
        for (GoodsClass c : data.classes) {
            for (GoodsClass child : c.children) {
                if (child.id.equals(childId)) {
                    return c;
                }
            }
        }
        throw new IllegalArgumentException("no class " + childId);
    }

    private Shop shop(String id) {
        for (Shop shop : data.shops) {
            if (shop.id.equals(id)) {
                return shop;
            }
        }
        throw new IllegalArgumentException("no shop " + id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        String contentType;
        if (path.startsWith("/img/")) {
            body = png(Integer.parseInt(name.replace(".png", ""), 16));
            contentType = "image/png";
        } else if (path.startsWith("/music/")) {
            body = wav(220 + 110 * Math.abs(name.hashCode() % 5));
            contentType = "audio/wav";
        } else if (path.startsWith("/download/")) {
            body = ("nkjgshow update " + name).getBytes(StandardCharsets.UTF_8);
            contentType = "application/vnd.android.package-archive";
        } else {
            Map<String, String> params = form(exchange);
            Object reply = reply(name, params, base);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private Object reply(String name, Map<String, String> p, String base) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("err", "0");
        int type = Integer.parseInt(p.getOrDefault("type", "1"));
        User user = tokens.get(p.getOrDefault("user_token", ""));
        switch (name) {
            case "tv_login":
                for (User u : data.users) {
                    if (u.tel.equals(p.get("tel")) && u.password.equals(p.get("password"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, u);
                        reply.put("user_token", token);
                        return reply;
                    }
                }
                reply.put("err", "100");
                return reply;
            case "get_first_class":
            case "get_second_class":
                List<Map<String, String>> list = new ArrayList<>();
                for (GoodsClass c : data.classes) {
                    if (name.equals("get_first_class") && c.type == type) {
                        list.add(classJson(c));
                    } else if (c.id.equals(p.get("goods_class_id"))) {
                        for (GoodsClass child : c.children) {
                            list.add(classJson(child));
                        }
                    }
                }
                reply.put("data", list);
                return reply;
            case "tv_goods_list":
                if (user == null) {
                    reply.put("err", "233");
                    return reply;
                }
                reply.put("list", goodsList(p, type, base));
                return reply;
            case "tv_dealer_info":
                if (user == null) {
                    reply.put("err", "233");
                    return reply;
                }
                Map<String, List<String>> dealer = new LinkedHashMap<>();
                dealer.put("music_urls", urls(base + "/music/", user.music, ".wav"));
                dealer.put("screen_saver", urls(base + "/img/", user.screenSaver, ".png"));
                reply.put("data", dealer);
                return reply;
            case "get_latest_version":
                Map<String, String> version = new LinkedHashMap<>();
                version.put("server_version", latestVersion);
                version.put("force_update", forceUpdate);
                version.put("download_url", base + "/download/nkjgshow-" + latestVersion + ".apk");
                reply.put("data", version);
                return reply;
            default:
                return null;
        }
    }

    private static Map<String, String> classJson(GoodsClass c) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("goods_class_id", c.id);
        json.put("goods_class_name", c.name);
        return json;
    }

    private static List<String> urls(String prefix, List<String> names, String suffix) {
        List<String> urls = new ArrayList<>();
        for (String name : names) {
            urls.add(prefix + name + suffix);
        }
        return urls;
    }

    /**
     * The goods of the shop mode: of one shop after last_factory_goods_id, or whose name holds
     * the keyword, or of one class, a page_num long page at a time (page counts from 1).
     */
    private List<Map<String, Object>> goodsList(Map<String, String> p, int type, String base) {
        List<Goods> found = new ArrayList<>();
        for (Goods g : goods) {
            if (g.type == type && (p.containsKey("shop_id") ? g.shop.id.equals(p.get("shop_id"))
                    : p.containsKey("keyword") ? g.name.contains(p.get("keyword"))
                    : g.goodsClass.equals(p.get("goods_class_id")))) {
                found.add(g);
            }
        }
        int pageNum = Integer.parseInt(p.getOrDefault("page_num", "50"));
        int from = (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * pageNum;
        if (p.containsKey("shop_id")) {
            from = 0;
            String last = p.getOrDefault("last_factory_goods_id", "");
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).id.equals(last)) {
                    from = i + 1;
                }
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Goods g : found.subList(Math.min(from, found.size()), Math.min(from + pageNum, found.size()))) {
            Map<String, Object> json = new LinkedHashMap<>();
            List<String> images = urls(base + "/img/", g.colours, ".png");
            json.put("factory_goods_id", g.id);
            json.put("goods_name", g.name);
            json.put("shop_id", g.shop.id);
            json.put("shop_name", g.shop.name);
            json.put("mall_name", g.shop.name);
            json.put("mobile_img_url", images.get(0));
            json.put("high_quality_img_list", images);
            json.put("details", g.name + "：尺寸、材质与保养说明。");
            json.put("introduce", g.shop.name + "出品的" + g.name + "。");
            json.put("qrcode_param", g.qrcode);
            list.add(json);
        }
        return list;
    }

    /** A 64 x 64 PNG of one RGB colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 64; y++) {
                deflater.write(0);
                for (int x = 0; x < 64; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    /** Half a second of a sine tone, 8-bit mono at 8 kHz. */
    static byte[] wav(int hertz) {
        int samples = 4000;
        byte[] wav = new byte[44 + samples];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / 8000)));
        }
        return wav;
    }

    /** Serves stubs/shop.json on the port given (8080 without one) until stopped. */
    public static void main(String[] args) throws IOException {
        int port = new ShopServer("stubs/shop.json").start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop server stand-in on http://127.0.0.1:" + port);
    }
}
