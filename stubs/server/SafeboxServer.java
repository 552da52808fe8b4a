// Stands in for the vendor's cloud API (HTTP) and the Wi-Fi safes (UDP; TCP as the first safe's own hotspot).
package safebox;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SafeboxServer {
    static class Account {
        String code, phone, pass, name, sex = "", age = "", pending;
        final Set<String> uuids = new HashSet<>();
        final Map<String, String> devices = new LinkedHashMap<>(); // device code -> nickname
    }

    static class Safe {
        String pwd, temp;
        long tempUntil;
        boolean locked, alarm;
        int tries;
        final List<String[]> log = new ArrayList<>(); // time, statusName, type (0 open/lock, 1 alarm)
    }

    record Sms(String code, long until) {}

    private static final Set<String> PUBLIC = Set.of("/user/vcode.do", "/user/regist.do", "/user/login.do",
            "/user/anomaly_verify.do", "/user/updPass.do", "/device/getTime.do", "/shuffling/shuffling.do");
    private final Map<String, Account> accounts = new HashMap<>(), byCode = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, Safe> safes = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private final HttpServer http;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private volatile boolean running = true;

    public static SafeboxServer start(int httpPort, int udpPort, int tcpPort, String... safes) throws IOException {
        return new SafeboxServer(httpPort, udpPort, tcpPort, safes);
    }

    private SafeboxServer(int httpPort, int udpPort, int tcpPort, String... list) throws IOException {
        for (String s : list) {
            int i = s.indexOf(':');
            if (i < 1) throw new IllegalArgumentException("safe must be CODE:PASSWORD: " + s);
            safes.computeIfAbsent(s.substring(0, i), k -> new Safe()).pwd = s.substring(i + 1);
        }
        int[] colors = {0xE53935, 0x1E88E5, 0x43A047};
        for (int i = 1; i <= 3; i++) images.put("/img/" + i + ".png", png(720, 300, colors[i - 1], i));
        images.put("/img/head.png", png(200, 200, 0x9E9E9E, 1));
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.createContext("/", this::serve);
        http.start();
        udp = new DatagramSocket(udpPort);
        tcp = new ServerSocket(tcpPort);
        daemon(this::udpLoop);
        daemon(this::tcpLoop);
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int udpPort() { return udp.getLocalPort(); }
    public int tcpPort() { return tcp.getLocalPort(); }
    public synchronized String smsCode(String phone) { Sms s = sms.get(phone); return s == null ? null : s.code; }

    public void stop() {
        running = false;
        http.stop(0);
        udp.close();
        try { tcp.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] a) throws IOException {
        int h = 8080, u = 8890, t = 8899;
        List<String> s = new ArrayList<>();
        for (int i = 0; i < a.length; i += 2) {
            String v = i + 1 < a.length ? a[i + 1] : "";
            switch (a[i]) {
                case "--http" -> h = Integer.parseInt(v);
                case "--udp" -> u = Integer.parseInt(v);
                case "--tcp" -> t = Integer.parseInt(v);
                case "--safe" -> s.add(v);
                default -> throw new IllegalArgumentException("usage: --http P --udp P --tcp P --safe CODE:PASSWORD ...");
            }
        }
        SafeboxServer x = start(h, u, t, s.toArray(new String[0]));
        System.out.println("Safebox stand-in: http " + x.httpPort() + ", udp " + x.udpPort() + ", tcp (hotspot of the first safe) "
                + x.tcpPort() + ", safes " + x.safes.keySet());
    }

    // ---------------- cloud API ----------------

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json;charset=UTF-8";
        byte[] body = images.get(path);
        if (body != null) type = "image/png";
        else {
            String json = api(path, ex);
            body = json == null ? null : json.getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    private String api(String path, HttpExchange ex) {
        if (!path.matches("/(user|device|shuffling)/\\w+\\.do")) return null;
        Headers h = ex.getRequestHeaders();
        String nonce = h.getFirst("nonce"), ts = h.getFirst("timestamp"), uc = h.getFirst("userCode"), sign = h.getFirst("sign");
        String signed = "nonce=" + nonce + "&timestamp=" + ts + (uc == null ? "" : "&userCode=" + uc) + "&key=qixinsafebox";
        if (nonce == null || ts == null || !md5(signed).equalsIgnoreCase(sign)) return fail("签名错误");
        try {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), aes(false, "Sbx#Req!Key2016a", URLDecoder.decode(kv.substring(i + 1), UTF_8)));
            }
            String host = h.getFirst("Host") == null ? "127.0.0.1:" + httpPort() : h.getFirst("Host");
            synchronized (this) {
                Account u = uc == null ? null : byCode.get(aes(false, "Sbx#Req!Key2016a", uc));
                if (u == null && !PUBLIC.contains(path)) return fail("请先登录");
                return route(path, q, u, "http://" + host);
            }
        } catch (RuntimeException e) {
            return fail("参数错误");
        }
    }

    private String route(String path, Map<String, String> q, Account u, String base) {
        String phone = q.getOrDefault("userPhone", "").trim(), dev = q.getOrDefault("deviceCode", "").trim();
        Account a = accounts.get(phone);
        switch (path) {
            case "/user/vcode.do":
                if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号码");
                sendSms(phone);
                return ok("短信发送成功");
            case "/user/regist.do":
                if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号码");
                if (a != null) return fail("该手机号已注册");
                if (q.getOrDefault("userPass", "").isEmpty()) return fail("请输入密码");
                if (!smsOk(phone, q.get("code"))) return fail("验证码错误");
                a = new Account();
                a.phone = phone;
                a.pass = q.get("userPass");
                a.name = "用户" + phone.substring(7);
                do a.code = "U" + (100000000 + rnd.nextInt(900000000)); while (byCode.containsKey(a.code));
                accounts.put(phone, a);
                byCode.put(a.code, a);
                return ok("注册成功");
            case "/user/login.do": {
                if (a == null) return fail("该手机号未注册");
                if (!a.pass.equals(q.get("userPass"))) return fail("密码错误");
                String uuid = q.getOrDefault("MOBILE_UUID", "");
                if (a.uuids.isEmpty()) a.uuids.add(uuid);
                if (!a.uuids.contains(uuid)) {
                    a.pending = uuid;
                    sendSms(phone);
                    return fail("发现异常登录");
                }
                return ok("登录成功", new String[]{"USERCODE", a.code});
            }
            case "/user/anomaly_verify.do":
                if (a == null || a.pending == null) return fail("请先登录");
                if (!smsOk(phone, q.get("code"))) return fail("验证码错误");
                a.uuids.add(a.pending);
                a.uuids.add(q.getOrDefault("MOBILE_UUID", ""));
                a.pending = null;
                return ok("验证成功", new String[]{"USERCODE", a.code});
            case "/user/updPass.do":
                if (a == null) return fail("该手机号未注册");
                if (q.getOrDefault("userPass", "").isEmpty()) return fail("请输入密码");
                if (!smsOk(phone, q.get("code"))) return fail("验证码错误");
                a.pass = q.get("userPass");
                return ok("修改成功");
            case "/user/info.do":
                return ok("查询成功", new String[]{"PHONE", u.phone, "SEX", u.sex, "NAME", u.name, "HEAD", base + "/img/head.png",
                        "AGE", u.age, "DEVICE_COUNT", "" + u.devices.size()});
            case "/user/update.do": {
                String name = q.get("name"), age = q.get("age"), sex = q.get("sex");
                if (name == null && age == null && sex == null) return fail("参数错误");
                if (name != null && name.trim().isEmpty()) return fail("昵称不能为空");
                if (age != null && !age.matches("\\d{1,3}")) return fail("请输入正确的年龄");
                if (sex != null && !sex.matches("[01]")) return fail("参数错误");
                if (name != null) u.name = name.trim();
                if (age != null) u.age = age;
                if (sex != null) u.sex = sex;
                return ok("修改成功");
            }
            case "/user/suggestion.do":
            case "/user/repair.do": {
                String c = q.getOrDefault("content", "").trim();
                if (c.isEmpty()) return fail("内容不能为空");
                boolean repair = path.contains("repair");
                System.out.println((repair ? "Repair request from " : "Suggestion from ") + u.phone + ": " + c);
                return ok(repair ? "报修已提交,客服将尽快与您联系" : "提交成功,感谢您的反馈");
            }
            case "/device/getDeviceList.do": {
                if (!"1".equals(q.getOrDefault("deviceType", "1")) || u.devices.isEmpty()) return fail("您还没有绑定设备,请先添加设备");
                List<String[]> rows = new ArrayList<>();
                u.devices.forEach((c, n) -> rows.add(device(c, n)));
                return json("1", "查询成功", rows);
            }
            case "/device/bind_device.do": {
                if (dev.isEmpty()) return fail("设备编号不能为空");
                if (u.devices.containsKey(dev)) return fail("该设备已绑定");
                if (u.devices.size() >= 6) return fail("最多绑定6台设备");
                String n = q.getOrDefault("deviceName", "").trim();
                u.devices.put(dev, n.isEmpty() ? dev : n);
                return ok("绑定成功");
            }
            case "/device/getTime.do": {
                long t = now();
                return ok("查询成功", new String[]{"second", "" + t / 1000, "ms", "" + t % 1000});
            }
            case "/shuffling/shuffling.do": {
                List<String[]> rows = new ArrayList<>();
                for (int i = 1; i <= 3; i++) rows.add(new String[]{"PATH", base + "/img/" + i + ".png"});
                return json("1", "查询成功", rows);
            }
        }
        if (!u.devices.containsKey(dev)) return path.startsWith("/device/") ? fail("该设备未绑定") : null;
        switch (path) {
            case "/device/unBind.do":
                u.devices.remove(dev);
                return ok("解绑成功");
            case "/device/updDeviceName.do": {
                String n = q.getOrDefault("deviceName", "").trim();
                if (n.isEmpty()) return fail("设备名称不能为空");
                u.devices.put(dev, n);
                return ok("修改成功");
            }
            case "/device/findDevice.do":
                return ok("查询成功", device(dev, u.devices.get(dev)));
            case "/device/getAlarm.do": {
                int page = Integer.parseInt(q.getOrDefault("currentPage", "1")), size = Integer.parseInt(q.getOrDefault("showCount", "20"));
                String type = q.getOrDefault("type", "0");
                Safe s = safes.get(dev);
                List<String[]> rows = new ArrayList<>();
                for (int i = s == null ? -1 : s.log.size() - 1, n = 0; i >= 0 && rows.size() < size; i--) {
                    String[] r = s.log.get(i);
                    if (r[2].equals(type) && n++ >= (page - 1) * size) rows.add(new String[]{"time", r[0], "statusName", r[1], "status", r[2]});
                }
                return json("1", "查询成功", rows);
            }
        }
        return null;
    }

    private String[] device(String code, String nick) {
        Safe s = safes.get(code);
        int all = s == null ? 0 : s.log.size(), alarms = 0;
        for (int i = 0; i < all; i++) if (s.log.get(i)[2].equals("1")) alarms++;
        return new String[]{"deviceCode", code, "deviceName", "智能保险箱", "nickName", nick, "status", s == null ? "0" : "1",
                "electric", "6", "work", s != null && s.alarm ? "1" : "0", "reportNum", "" + all,
                "reportNumOfPromt", "" + (all - alarms), "reportNumOfAlarm", "" + alarms};
    }

    private void sendSms(String phone) {
        Sms s = sms.get(phone);
        if (s == null || now() > s.until) sms.put(phone, s = new Sms(String.format("%06d", rnd.nextInt(1000000)), now() + 300000));
        System.out.println("SMS to " + phone + ": " + s.code + " (验证码,5分钟内有效)");
    }

    private boolean smsOk(String phone, String code) {
        Sms s = sms.get(phone);
        if (s == null || now() > s.until || !s.code.equals(code)) return false;
        sms.remove(phone);
        return true;
    }

    private static String ok(String msg, String[]... rows) { return json("1", msg, List.of(rows)); }

    private static String fail(String msg) { return json("0", msg, List.of()); }

    private static String json(String code, String msg, List<String[]> rows) {
        StringBuilder sb = new StringBuilder("{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\",\"data\":[");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            sb.append(i > 0 ? ",{" : "{");
            for (int j = 0; j < r.length; j += 2)
                sb.append(j > 0 ? "," : "").append('"').append(aes(true, "Sbx#Rsp!Key2016b", r[j])).append("\":\"")
                        .append(aes(true, "Sbx#Rsp!Key2016b", r[j + 1])).append('"');
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    static String aes(boolean encrypt, String key, String s) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
            return encrypt ? Base64.getEncoder().encodeToString(c.doFinal((s == null ? "" : s).getBytes(UTF_8)))
                    : new String(c.doFinal(Base64.getDecoder().decode(s)), UTF_8);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Instant, not System.currentTimeMillis: Robolectric fakes the latter in classes it loads.
    private static long now() { return Instant.now().toEpochMilli(); }

    private static byte[] png(int w, int h, int rgb, int dots) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        for (int i = 0; i < dots; i++) g.fillOval(w / 2 - (2 * dots - 1) * h / 8 + i * h / 2, h * 3 / 8, h / 4, h / 4);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // ---------------- the safes ----------------

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (running) try {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            byte[] r = answer(frame(new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()))), null);
            if (r != null) udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
        } catch (IOException ignored) { }
    }

    private void tcpLoop() {
        while (running) try {
            Socket c = tcp.accept();
            daemon(() -> {
                try (c) {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    OutputStream out = c.getOutputStream();
                    Safe hotspot = safes.isEmpty() ? null : safes.values().iterator().next();
                    while (true) {
                        byte[] r = answer(frame(in), hotspot);
                        if (r != null) { out.write(r); out.flush(); }
                    }
                } catch (IOException ignored) { }
            });
        } catch (IOException ignored) { }
    }

    /** One SockUtils frame: [5E 01 C0 00 lenH lenL, code, 14 zero bytes] 02 type 50 01 00 00 lenH lenL data sum time(7) 03. */
    private static Object[] frame(DataInputStream in) throws IOException {
        int b = in.readUnsignedByte();
        String code = null;
        if (b == 0x5E) {
            in.readFully(new byte[5]);
            StringBuilder sb = new StringBuilder();
            while ((b = in.readUnsignedByte()) != 0) sb.append((char) b);
            code = sb.toString();
            in.readFully(new byte[13]);
            b = in.readUnsignedByte();
        }
        if (b != 2) throw new IOException("not a frame");
        byte[] h = new byte[7];
        in.readFully(h);
        byte[] d = new byte[(h[5] & 255) << 8 | h[6] & 255];
        in.readFully(d);
        int sum = 0;
        for (byte x : h) sum += x & 255;
        for (byte x : d) sum += x & 255;
        int check = in.readUnsignedByte();
        in.readFully(new byte[8]);
        return (sum & 255) == check ? new Object[]{code, h[0] & 255, d} : null;
    }

    private synchronized byte[] answer(Object[] f, Safe hotspot) {
        String code = f == null ? null : (String) f[0];
        Safe s = f == null ? null : code == null || code.isEmpty() ? hotspot : safes.get(code);
        if (s == null) return null; // no safe behind this code: offline, never answers
        int type = (Integer) f[1];
        byte[] d = (byte[]) f[2];
        int r;
        try {
            switch (type) {
                case 0x82 -> r = 1;
                case 0x83 -> r = s.locked ? 1 : 2;
                case 0x14 -> {
                    String pw = field(d, 0);
                    if (!s.locked && pw.equals(s.temp) && now() < s.tempUntil) {
                        s.temp = null;
                        r = log(s, "0", "临时密码开箱");
                    } else r = s.locked || !check(s, pw) ? 0 : log(s, "0", "开箱");
                }
                case 0x09 -> {
                    String pw = field(d, 0);
                    int action = d[1 + pw.length()];
                    if (action < 1 || action > 2 || !check(s, pw)) r = 0;
                    else {
                        s.locked = action == 1;
                        r = log(s, "0", s.locked ? "锁定密码" : "解锁密码");
                    }
                }
                case 0x0A -> {
                    if (!check(s, field(d, 0))) r = 0;
                    else {
                        s.alarm = false;
                        r = log(s, "1", "解除报警");
                    }
                }
                case 0x04, 0x05 -> {
                    String old = field(d, 0), nw = field(d, 1 + old.length());
                    if (s.locked || nw.isEmpty() || !check(s, old)) r = 0;
                    else if (type == 4) {
                        s.temp = nw;
                        s.tempUntil = now() + 120000;
                        r = log(s, "0", "临时授权");
                    } else {
                        s.pwd = nw;
                        s.temp = null;
                        r = log(s, "0", "修改密码");
                    }
                }
                default -> { return null; }
            }
        } catch (RuntimeException e) {
            r = 0;
        }
        byte[] out = {2, (byte) type, 0x50, 1, 0, 0, 0, 1, (byte) r, 0, 3};
        for (int i = 1; i < 9; i++) out[9] += out[i];
        return out;
    }

    private static String field(byte[] d, int at) { return new String(d, at + 1, d[at] & 255, ISO_8859_1); }

    private boolean check(Safe s, String pw) {
        if (pw.equals(s.pwd)) {
            s.tries = 0;
            return true;
        }
        log(s, "1", "密码错误");
        if (++s.tries >= 3 && !s.alarm) {
            s.alarm = true;
            log(s, "1", "连续3次密码错误,触发报警");
        }
        return false;
    }

    private int log(Safe s, String type, String what) {
        s.log.add(new String[]{LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), what, type});
        return 1;
    }
}
