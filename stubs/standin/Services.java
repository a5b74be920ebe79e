package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Data.Address;
import standin.Data.User;
import standin.StandInServer.FilePart;
import standin.StandInServer.Reply;
import standin.StandInServer.Req;

/**
 * Part of the stand-in server (see StandInServer): the servers beside the realty API: the sign-in service (login, passport profile), location
 * (areas, address suggestions), geo (address details, cities), mcc (info, files, feedback) and the
 * captcha picture.
 */
final class Services {
    private final StandInServer server;
    private final Data data;
    /** mcc upload sessions: uuid → file key → file name. */
    private final Map<String, Map<String, String>> uploads = new LinkedHashMap<>();
    /** Received feedback, each as its fields. */
    final List<Map<String, Object>> feedback = new ArrayList<>();
    private long counter;

    Services(final StandInServer server) {
        this.server = server;
        this.data = server.data;
    }

    private static Map<String, Object> ok() {
        return StandInServer.envelope(0, "", "");
    }

    // ------------------------------------------------------------------ sign-in service

    /** Login: envelope 0, "status" 0 with token and user id, or the status the app shows. */
    Reply login(final Req r) {
        final String email = r.get("email");
        final String password = r.get("password");
        User user = null;
        for (User u : data.users) {
            if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                user = u;
            }
        }
        final long status;
        if (email == null || password == null) {
            status = 4;
        } else if (user == null) {
            status = 3;
        } else if (!user.password.equals(password)) {
            status = 2;
        } else if (user.state.equals("inactive")) {
            status = 5;
        } else if (user.state.equals("banned")) {
            status = 6;
        } else {
            status = 0;
        }
        final Map<String, Object> out = ok();
        out.put("status", status);
        if (status == 0) {
            out.put("token", user.token);
            out.put("user_id", user.id);
        }
        return Reply.json(out);
    }

    /** The passport profile of the token's user. */
    Reply profile(final Req r) {
        if (!"Profile".equals(r.get("action"))) {
            return StandInServer.null404();
        }
        final String token = r.get("token");
        User user = null;
        for (User u : data.users) {
            if (u.token.equals(token) && u.state.equals("ok")) {
                user = u;
            }
        }
        if (user == null) {
            return Reply.json(StandInServer.envelope(2, "Неверный токен", ""));
        }
        final Map<String, Object> p = new LinkedHashMap<>();
        for (String k : new String[] {"FirstName", "LastName", "MidName", "Birthday"}) {
            p.put(k, user.f.getOrDefault(k, ""));
        }
        p.put("Gender", Realty.parseLong(user.f.getOrDefault("Gender", "0"), 0));
        p.put("Avatar", server.imageJson("u" + user.id + "-a.png", 200, 200));
        p.put("AvatarSmall", server.imageJson("u" + user.id + "-b.png", 50, 50));
        p.put("Photo", server.imageJson("u" + user.id + "-c.png", 400, 400));
        final Map<String, Object> out = ok();
        out.put("profile", p);
        return Reply.json(out);
    }

    // ------------------------------------------------------------------ location and geo

    /** Districts of a city. */
    Reply areas(final Req r) {
        final String parent = r.get("parent", "");
        final List<Object> list = new ArrayList<>();
        for (Data.Area a : data.areas) {
            if (a.city.equals(parent)) {
                final Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", a.id);
                m.put("name", a.name);
                m.put("parent", a.city);
                list.add(m);
            }
        }
        final Map<String, Object> out = ok();
        out.put("count", (long) list.size());
        out.put("list", list);
        return Reply.json(out);
    }

    /** Names of the ancestors below the country, nearest first ("Челябинск г", "Челябинская обл"). */
    private List<Object> parents(final Address a) {
        final List<Object> list = new ArrayList<>();
        Address p = data.addresses.get(a.parent());
        while (p != null && Data.level(p.code) > 1) {
            list.add(p.fullName());
            p = data.addresses.get(p.parent());
        }
        return list;
    }

    private static boolean typeIn(final Address a, final String typeIn) {
        if (typeIn == null) {
            return true;
        }
        for (String t : typeIn.split(",")) {
            if (t.trim().equalsIgnoreCase(a.socr)) {
                return true;
            }
        }
        return false;
    }

    Reply inline(final Req r) {
        final String type = r.get("type", "");
        final String parent = r.get("parent", "");
        final String prefix = Data.prefix(parent);
        final String typeIn = r.get("type_in");
        final int limit = (int) Realty.parseLong(r.get("limit", "20"), 20);
        final List<Object> list = new ArrayList<>();
        int count = 0;
        final Map<String, Object> out = ok();
        if (type.equals("query_suggest")) {
            String text = r.get("query", "").trim();
            String house = null;
            final Matcher m = Pattern.compile("^(.*?)[,\\s]+(\\d+[а-яА-Яa-zA-Z]?(?:/\\d+)?)$").matcher(text);
            if (!"true".equals(r.get("without_house")) && m.matches()) {
                text = m.group(1);
                house = m.group(2).toLowerCase();
            }
            final String[] words = text.toLowerCase().split("[\\s,.]+");
            for (Address a : data.addresses.values()) {
                final String hay = (a.socr + " " + a.name).toLowerCase();
                boolean match = !text.isEmpty() && !prefix.isEmpty() && a.code.startsWith(prefix)
                        && !a.code.equals(parent) && typeIn(a, typeIn);
                for (String w : words) {
                    match &= hay.contains(w);
                }
                if (!match) {
                    continue;
                }
                if (count++ >= limit) {
                    continue;
                }
                final Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", a.code);
                item.put("name", a.displayName());
                item.put("type", (long) Data.level(a.code));
                item.put("parent", parents(a));
                item.put("level", (long) Data.level(a.code));
                item.put("normal", house == null ? a.displayName() : a.displayName() + ", " + house);
                if (house != null) {
                    item.put("house", house);
                }
                list.add(item);
            }
        } else if (type.equals("subordinate_objects")) {
            final String query = r.get("query", "").toLowerCase();
            final boolean tree = "1".equals(r.get("tree"));
            final Map<String, Object> types = new LinkedHashMap<>();
            for (Address a : data.addresses.values()) {
                final boolean under = tree ? !prefix.isEmpty() && a.code.startsWith(prefix) && !a.code.equals(parent)
                        : a.parent().equals(parent);
                if (!under || !typeIn(a, typeIn) || !a.name.toLowerCase().contains(query)) {
                    continue;
                }
                if (count++ >= limit && limit > 0) {
                    continue;
                }
                final Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", a.code);
                item.put("name", a.name);
                item.put("type", (long) Data.level(a.code));
                item.put("parent", a.parent());
                list.add(item);
                final Map<String, Object> socr = new LinkedHashMap<>();
                socr.put("SocrId", (long) types.size() + 1);
                socr.put("SocrLevel", (long) Data.level(a.code));
                socr.put("SocrType", (long) Data.level(a.code));
                socr.put("SocrSourceId", 0L);
                socr.put("SocrAbbr", a.socr);
                socr.put("SocrText", a.socr);
                types.putIfAbsent(a.socr, socr);
            }
            out.put("types", types);
        } else {
            return Reply.status(400, "unknown type");
        }
        out.put("count", (long) count);
        out.put("list", list);
        return Reply.json(out);
    }

    Reply address(final Req r) {
        final String type = r.get("type", "");
        final String code = r.get("code", "");
        final List<Object> list = new ArrayList<>();
        if (type.equals("details")) {
            final Address a = data.addresses.get(code);
            if (a != null) {
                list.add(details(a));
            }
        } else if (type.equals("city_list")) {
            final String query = r.get("query", "").toLowerCase();
            final String prefix = Data.prefix(code);
            for (Address a : data.addresses.values()) {
                if (Data.level(a.code) == 4 && !prefix.isEmpty() && a.code.startsWith(prefix)
                        && a.name.toLowerCase().contains(query)) {
                    final Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", a.code);
                    item.put("name", a.name);
                    item.put("parent", parents(a));
                    list.add(item);
                }
            }
        } else {
            return Reply.status(400, "unknown type");
        }
        final Map<String, Object> out = ok();
        out.put("count", (long) list.size());
        out.put("list", list);
        return Reply.json(out);
    }

    private Map<String, Object> details(final Address a) {
        final int level = Data.level(a.code);
        final long[] seg = new long[7];
        for (int i = 0; i < 7; i++) {
            seg[i] = Long.parseLong(a.code.substring(Data.OFFSETS[i], Data.OFFSETS[i + 1]));
        }
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("Code", a.code);
        m.put("ObjectID", (long) new ArrayList<>(data.addresses.keySet()).indexOf(a.code) + 1);
        m.put("Type", (long) level);
        m.put("IsVisible", 1L);
        m.put("code", (long) level);
        m.put("ContinentCode", seg[0]);
        m.put("CountryCode", seg[1]);
        m.put("RegionCode", seg[2]);
        m.put("DistrictCode", seg[3]);
        m.put("CityCode", seg[4]);
        m.put("VillageCode", seg[5]);
        m.put("StreetCode", seg[6]);
        m.put("ActualCode", 0L);
        m.put("Important", level == 4 ? 1L : 0L);
        m.put("weight", 0L);
        m.put("Name", a.name);
        final List<Object> up = parents(a);
        final List<String> chain = new ArrayList<>();
        for (int i = up.size() - 1; i >= 0; i--) {
            chain.add((String) up.get(i));
        }
        chain.add(a.fullName());
        m.put("normalized", String.join(", ", chain));
        m.put("NormalizedStreet", level == 6 ? a.displayName() : "");
        m.put("NormalizedDistrict", level == 3 ? a.fullName() : "");
        m.put("NormalizedRegion", nameAt(a, 2));
        m.put("NormalizedCountry", nameAt(a, 1));
        m.put("Parent", up.isEmpty() ? "" : up.get(0));
        m.put("Progenitor", up.isEmpty() ? "" : up.get(up.size() - 1));
        m.put("Socr", a.socr);
        m.put("FullName", a.fullName());
        return m;
    }

    private String nameAt(final Address a, final int level) {
        for (Address p = a; p != null; p = data.addresses.get(p.parent())) {
            if (Data.level(p.code) == level) {
                return p.fullName();
            }
            if (Data.level(p.code) < level) {
                break;
            }
        }
        return "";
    }

    // ------------------------------------------------------------------ mcc

    Reply mcc(final Req r) {
        final String path = r.path.replaceFirst("^/api/", "").replaceFirst("/$", "");
        final String v = r.get("v");
        final Map<String, Object> out;
        if (!path.matches("info/(appConfig|services|termsOfUse|addressFieldRealtyConfig)|files/(upload|delete)|feedback/add")) {
            return StandInServer.null404();
        }
        if (v == null) {
            out = StandInServer.envelope(6, "Не указана версия API", "");
        } else if (!v.equals("1")) {
            out = StandInServer.envelope(3, "Неверная версия API", "");
        } else if ((path.startsWith("info/") || path.equals("feedback/add")) && r.get("form_factor") == null) {
            out = StandInServer.envelope(4, "Не указан форм-фактор", "");
        } else if (r.get("form_factor") != null && !r.get("form_factor").matches("[12]")) {
            out = StandInServer.envelope(1103, "Неверный форм-фактор", "");
        } else {
            switch (path) {
                case "info/appConfig": out = appConfig(r); break;
                case "info/services": out = servicesList(); break;
                case "info/termsOfUse":
                    out = ok();
                    out.put("text", data.config.getOrDefault("terms", ""));
                    break;
                case "info/addressFieldRealtyConfig": out = addressFields(r); break;
                case "files/upload": out = upload(r); break;
                case "files/delete": out = deleteFile(r); break;
                default: out = sendFeedback(r);
            }
        }
        return Reply.json(out);
    }

    private Map<String, Object> appConfig(final Req r) {
        final String versionCode = r.get("version_code");
        if (versionCode == null) {
            return StandInServer.envelope(1401, "Не указан код версии", "");
        }
        final Map<String, Object> out = ok();
        for (String k : new String[] {"domain", "domainUrl", "regionDomain", "regionDomainUrl", "cityCode", "cityName",
                "regionName", "supportPhoneFriendly", "supportPhone", "supportEmail", "registerUrl", "forgotUrl",
                "shareApplicationUrl", "updateTitle", "updateText", "supportPhoneHours"}) {
            out.put(k, data.config.getOrDefault(k, ""));
        }
        final long last = Realty.parseLong(data.config.getOrDefault("lastVersion", "0"), 0);
        out.put("lastVersion", last);
        final List<Object> messages = new ArrayList<>();
        if (Realty.parseLong(versionCode, last) < last) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("messageId", "update-" + last);
            m.put("text", data.config.getOrDefault("updateText", ""));
            m.put("buttonCaption", "Обновить");
            m.put("buttonAction", "url");
            m.put("buttonUrl", data.config.getOrDefault("shareApplicationUrl", ""));
            m.put("cancelButtonCaption", "Позже");
            m.put("neverShowAnymore", false);
            m.put("messageTimeout", 0L);
            messages.add(m);
        }
        out.put("messages", messages);
        return out;
    }

    private Map<String, Object> servicesList() {
        final Map<String, Object> out = ok();
        final List<Object> services = new ArrayList<>();
        for (String[] s : data.services) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", s[0]);
            m.put("title", s[1]);
            m.put("url", s[2]);
            services.add(m);
        }
        final List<Object> apps = new ArrayList<>();
        for (String[] s : data.applications) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", s[0]);
            m.put("title", s[1]);
            m.put("url", s[2]);
            m.put("shop_url", s[3]);
            m.put("reference", s[4]);
            apps.add(m);
        }
        out.put("services", services);
        out.put("applications", apps);
        return out;
    }

    private Map<String, Object> addressFields(final Req r) {
        final String deal = r.get("deal");
        final String rubric = r.get("rubric");
        final String sub = r.get("subrubric");
        final String form = r.get("form_type");
        if (deal == null) {
            return StandInServer.envelope(1404, "Не указан тип сделки", "");
        }
        if (rubric == null) {
            return StandInServer.envelope(1402, "Не указана рубрика", "");
        }
        final String path = deal + "/" + rubric + (sub == null ? "" : "/" + sub);
        if (!data.rubrics.containsKey(path)) {
            return sub == null ? StandInServer.envelope(1403, "Не указана подрубрика", "")
                    : StandInServer.envelope(1406, "Неверная рубрика", "");
        }
        if (form == null) {
            return StandInServer.envelope(1405, "Не указан тип формы", "");
        }
        if (!form.matches("search|add|edit")) {
            return StandInServer.envelope(1407, "Неверный тип формы", "");
        }
        final boolean search = form.equals("search");
        final boolean land = rubric.equals("land");
        final Map<String, Object> out = ok();
        out.put("city", 2L);
        out.put("city_hint", "Город");
        out.put("city_title", "Город");
        out.put("address", search ? 1L : 2L);
        out.put("address_hint", search ? "Улицы" : "Улица");
        out.put("address_title", "Адрес");
        out.put("house", search || land ? 0L : 1L);
        out.put("house_hint", "Дом");
        out.put("house_title", "Дом");
        out.put("without_house", search || land);
        out.put("type_in", data.config.getOrDefault("typeIn", ""));
        out.put("type_in_city_important", data.config.getOrDefault("typeInCity", ""));
        out.put("type_in_city_query", data.config.getOrDefault("typeInCity", ""));
        return out;
    }

    private Map<String, Object> upload(final Req r) {
        final String uuid = r.get("uuid");
        final FilePart file = r.file("file");
        if (uuid == null) {
            return StandInServer.envelope(1010, "Не указан uuid", "");
        }
        try {
            UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return StandInServer.envelope(1102, "Неверный uuid", "");
        }
        if (r.get("type") == null || !r.get("type").matches("\\d+")) {
            return StandInServer.envelope(1103, "Неверный тип файла", "");
        }
        if (file == null || file.bytes.length == 0) {
            return StandInServer.envelope(1105, "Файл не получен", "");
        }
        final String key = "f" + (++counter) + Long.toHexString(System.nanoTime() & 0xffffL);
        final String url = server.putImage(key, file.mime, file.bytes);
        final BufferedImage img = readImage(file.bytes);
        final String thumb = img == null ? url : server.putImage(key + "-t.png", "image/png", StandInServer.png(scale(img, 120)));
        uploads.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).put(key, file.fileName);
        final Map<String, Object> out = ok();
        out.put("uuid", uuid);
        out.put("key", key);
        out.put("url", url);
        out.put("urlThumb", thumb);
        return out;
    }

    private static BufferedImage readImage(final byte[] bytes) {
        try {
            return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static BufferedImage scale(final BufferedImage img, final int max) {
        final double k = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        final int w = Math.max(1, (int) (img.getWidth() * k));
        final int h = Math.max(1, (int) (img.getHeight() * k));
        final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private Map<String, Object> deleteFile(final Req r) {
        final Map<String, String> files = uploads.get(r.get("uuid", ""));
        if (files == null) {
            return StandInServer.envelope(1011, "Файлы не найдены", "");
        }
        if (files.remove(r.get("key", "")) == null) {
            return StandInServer.envelope(-1, "Файл не найден", "");
        }
        return ok();
    }

    private Map<String, Object> sendFeedback(final Req r) {
        final String email = r.get("email");
        final String deviceInfo = r.get("device_info");
        final String uuid = r.get("uploader_uuid");
        if ("1".equals(r.get("is_auth")) && data.users.stream().noneMatch(u -> u.id.equals(r.get("user_id")))) {
            return StandInServer.envelope(1005, "Неизвестный пользователь", "");
        }
        if (r.get("author") == null) {
            return StandInServer.envelope(1006, "Укажите имя", "");
        }
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return StandInServer.envelope(1007, "Неверный e-mail", "");
        }
        if (r.get("description") == null) {
            return StandInServer.envelope(1008, "Напишите сообщение", "");
        }
        if (deviceInfo != null && !deviceInfo.trim().matches("(?s)\\{.*}")) {
            return StandInServer.envelope(1013, "Неверные сведения об устройстве", "");
        }
        final List<String> keys = r.all("uploader_sorting[]");
        if (uuid != null && !uploads.containsKey(uuid)) {
            return StandInServer.envelope(1010, "Неизвестный uuid", "");
        }
        for (String key : keys) {
            if (uuid == null || !uploads.get(uuid).containsKey(key)) {
                return StandInServer.envelope(1011, "Файлы не найдены", "");
            }
        }
        final Map<String, Object> record = new LinkedHashMap<>();
        for (String[] p : r.params) {
            record.put(p[0], p[1]);
        }
        record.put("files", keys);
        feedback.add(record);
        return ok();
    }

    // ------------------------------------------------------------------ captcha

    /** The picture of an issued captcha: its digits drawn as seven-segment figures. */
    Reply captchaImage(final Req r) {
        final String id = r.path.replaceFirst("^.*/captcha/", "").replaceFirst("\\.png$", "");
        final String code = server.realty.captchas.get(id);
        if (code == null) {
            return StandInServer.null404();
        }
        final BufferedImage img = new BufferedImage(30 * code.length() + 20, 60, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf0f0e8));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        final java.util.Random noise = new java.util.Random(id.hashCode());
        g.setColor(new Color(0xb0b0b0));
        for (int i = 0; i < 6; i++) {
            g.drawLine(noise.nextInt(img.getWidth()), noise.nextInt(60), noise.nextInt(img.getWidth()), noise.nextInt(60));
        }
        g.setColor(new Color(0x203060));
        final int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        for (int i = 0; i < code.length(); i++) {
            final int bits = segments[code.charAt(i) - '0'];
            final int x = 12 + i * 30;
            final int y = 10 + noise.nextInt(6);
            final int w = 18;
            final int h = 18;
            final int t = 4;
            if ((bits & 1) != 0) g.fillRect(x, y, w, t);
            if ((bits & 2) != 0) g.fillRect(x + w - t, y, t, h);
            if ((bits & 4) != 0) g.fillRect(x + w - t, y + h, t, h);
            if ((bits & 8) != 0) g.fillRect(x, y + 2 * h - t, w, t);
            if ((bits & 16) != 0) g.fillRect(x, y + h, t, h);
            if ((bits & 32) != 0) g.fillRect(x, y, t, h);
            if ((bits & 64) != 0) g.fillRect(x, y + h - t / 2, w, t);
        }
        g.dispose();
        return Reply.bytes("image/png", StandInServer.png(img));
    }
}
