package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.Data.Advert;
import standin.Data.User;
import standin.StandInServer.Reply;
import standin.StandInServer.Req;

/**
 * Part of the stand-in server (see StandInServer): the realty API (api.example/service/api/realty/, action=...): search, details, favourites, own
 * adverts with their photos, saved queries and the captcha, on the loaded adverts.
 */
final class Realty {
    /** An application error: the envelope's code and message. */
    static final class ApiError extends RuntimeException {
        final long code;

        ApiError(final long code, final String message) {
            super(message);
            this.code = code;
        }
    }

    /** What one token keeps: favourites (ad → remark) and saved queries. */
    static final class Session {
        final Map<Long, String> favorites = new LinkedHashMap<>();
        final List<Query> queries = new ArrayList<>();
    }

    /** A saved search. */
    static final class Query {
        long id;
        String name;
        String deal;
        String rubric;
        String subrubric;
        long created;
        List<String[]> params;
    }

    static final Set<String> DOUBLES = Set.of("Price", "MapX", "MapY", "SpanX", "SpanY", "LandArea", "BuildingArea");
    static final Set<String> LONGS = Set.of("PriceUnit", "LandmarkID", "BuildingType", "Series", "BuildingStage",
            "RoomCount", "Floors", "Floor", "Important", "Owner", "GardenType", "HouseType", "Ownership",
            "CommerceType", "Decoration", "Windows", "Lavatory", "Lifetime", "AreaUnit");
    /** Parameters that are no filters. */
    static final Set<String> CONTROL = Set.of("action", "v", "regid", "token", "deal", "rubric", "subrubric",
            "order", "dir", "limit", "page", "ss_key", "query", "name", "queryid", "advid", "AdvID", "AdvIDs[]",
            "QueryIDs[]", "Period", "LastDate", "uuid", "key", "Remark", "captcha_code", "uploader_uuid",
            "uploader_sorting[]", "Nearby", "Country", "PriceUnit", "AreaUnit");
    /** Names of the common filters in the summaries. */
    static final Map<String, String> LABELS = Map.ofEntries(Map.entry("Price", "цена"), Map.entry("RoomCount", "комнат"),
            Map.entry("BuildingArea", "площадь"), Map.entry("LandArea", "участок"), Map.entry("Floor", "этаж"),
            Map.entry("Floors", "этажей в доме"), Map.entry("Address", "адрес"), Map.entry("Area", "район"),
            Map.entry("Options", "удобства"), Map.entry("Owner", "продавец"), Map.entry("BuildingType", "дом"),
            Map.entry("CommerceType", "тип помещения"), Map.entry("WithPhoto", "с фото"), Map.entry("Date", "подано"));
    static final int MAX_PHOTOS = 9;
    static final int MAX_QUERIES = 50;

    private final StandInServer server;
    private final Data data;
    private final Random random = new Random();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<Long>> snapshots = new HashMap<>();
    private final Map<String, List<String>> photoSessions = new HashMap<>();
    private final Map<String, int[]> uploadedSizes = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    private String lastCaptcha;
    private long nextAdvId;
    private long nextQueryId = 1;
    private long counter;
    /** The error code Config answers with; 0: none. */
    long configError;

    Realty(final StandInServer server) {
        this.server = server;
        this.data = server.data;
        for (Advert a : data.adverts) {
            nextAdvId = Math.max(nextAdvId, a.id + 1);
        }
        for (Data.SavedQuery saved : data.queries) {
            final Query q = new Query();
            q.id = nextQueryId++;
            q.name = saved.name;
            final String[] path = saved.path.split("/");
            q.deal = path[0];
            q.rubric = path.length > 1 ? path[1] : null;
            q.subrubric = path.length > 2 ? path[2] : null;
            q.created = now();
            q.params = new ArrayList<>(saved.params);
            for (User u : data.users) {
                if (u.id.equals(saved.user)) {
                    session(u).queries.add(q);
                }
            }
        }
    }

    Reply handle(final Req r) {
        final String action = r.get("action");
        if (action == null) {
            return StandInServer.null404();
        }
        final Reply reply = Reply.json(new LinkedHashMap<>());
        Map<String, Object> out = StandInServer.envelope(0, "", "3");
        try {
            switch (action) {
                case "Config": config(out); break;
                case "Rubrics": rubrics(out); break;
                case "ListSnapshot": list(r, out, "search"); break;
                case "FavoritesSnapshot": list(r, out, "favorites"); break;
                case "MySnapshot": list(r, out, "my"); break;
                case "Details": details(r, out); break;
                case "Favorites_Add": favoriteAdd(r, out); break;
                case "Favorites_Remove": favoriteRemove(r, out); break;
                case "Favorites_Remark": remark(r, out); break;
                case "My_Stat": stat(r, out); break;
                case "My_Profile": profile(r, out); break;
                case "My_Add": save(r, out, false); break;
                case "My_Edit": save(r, out, true); break;
                case "My_Hide": bulk(r, out, "hided"); break;
                case "My_Show": bulk(r, out, "showed"); break;
                case "My_Prolong": bulk(r, out, "updated"); break;
                case "My_Delete": bulk(r, out, "deleted"); break;
                case "My_Queries": queries(r, out); break;
                case "My_Queries_Save": querySave(r, out); break;
                case "My_Queries_Delete": queryDelete(r, out); break;
                case "QueryDetails": queryDetails(r, out); break;
                case "QueryCountNew": queryCount(r, out); break;
                case "CaptchaURI": captcha(out, reply); break;
                case "Photos_PrepareEdit": photosPrepare(r, out); break;
                case "Photos_Upload": photoUpload(r, out); break;
                case "Photos_Delete": photoDelete(r, out); break;
                default: return StandInServer.null404();
            }
        } catch (ApiError e) {
            out = StandInServer.envelope(e.code, e.getMessage(), "3");
        }
        final Reply done = Reply.json(out);
        done.headers.putAll(reply.headers);
        return done;
    }

    /** Adds copies of the advert under new ids, each 1000 dearer than the one before. */
    void copy(final long id, final int copies) {
        final Advert a = advert(id);
        Double price = number(a.f.get("Price"));
        for (int i = 0; i < copies; i++) {
            final Advert c = new Advert();
            c.id = nextAdvId++;
            c.path = a.path;
            c.user = a.user;
            c.created = a.created;
            c.updated = a.updated;
            c.valid = a.valid;
            c.views = a.views;
            c.visible = a.visible;
            c.moderate = a.moderate;
            c.f.putAll(a.f);
            c.phones.addAll(a.phones);
            c.photos.addAll(a.photos);
            c.options.addAll(a.options);
            if (price != null) {
                price += 1000;
                c.f.put("Price", String.valueOf(price.longValue()));
            }
            data.adverts.add(c);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The token's user; a token nobody holds gives code 2, and so does none when one is required. */
    private User user(final Req r, final boolean required) {
        final String token = r.get("token");
        if (token == null) {
            if (required) {
                throw new ApiError(2, "Необходимо войти");
            }
            return null;
        }
        for (User u : data.users) {
            if (token.equals(u.token) && u.state.equals("ok")) {
                return u;
            }
        }
        throw new ApiError(2, "Необходимо войти заново");
    }

    private Session session(final User u) {
        return u == null ? null : sessions.computeIfAbsent(u.token, k -> new Session());
    }

    private Advert advert(final long id) {
        for (Advert a : data.adverts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    private Advert own(final User u, final String id) {
        final Advert a = id == null ? null : advert(parseLong(id, -1));
        if (a == null) {
            throw new ApiError(21, "Объявление не найдено");
        }
        if (!a.user.equals(u.id)) {
            throw new ApiError(23, "Нет доступа к объявлению");
        }
        return a;
    }

    static long parseLong(final String s, final long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static Double number(final String s) {
        if (s == null) {
            return null;
        }
        try {
            return Double.valueOf(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String newKey(final String prefix) {
        return prefix + (++counter) + Long.toHexString(random.nextLong() & 0xffffffL);
    }

    private int leafIndex(final String path) {
        int i = 0;
        for (String p : data.rubrics.keySet()) {
            if (p.equals(path)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** The request's rubric path (deal/rubric/subrubric), any part may be missing. */
    private static String[] rubricOf(final Req r) {
        return new String[] {r.get("deal"), r.get("rubric"), r.get("subrubric")};
    }

    private static boolean inRubric(final Advert a, final String[] rubric) {
        final String[] seg = a.path.split("/");
        for (int i = 0; i < rubric.length; i++) {
            if (rubric[i] != null && (i >= seg.length || !seg[i].equals(rubric[i]))) {
                return false;
            }
        }
        return true;
    }

    private String dictTitle(final String dict, final String id) {
        final Map<String, String[]> d = data.dicts.get(dict);
        final String[] e = d == null || id == null ? null : d.get(id);
        return e == null ? id : e[0];
    }

    private static String group(final double v) {
        final String s = String.format("%,.0f", v).replace(',', ' ').replace('\u00a0', ' ');
        return v == Math.rint(v) ? s : String.format("%.1f", v);
    }

    // ------------------------------------------------------------------ filters

    /** Whether the advert passes every filter parameter of the list. */
    private boolean matches(final Advert a, final List<String[]> params) {
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String[] p : params) {
            if (!CONTROL.contains(p[0]) && !p[1].isEmpty() && !p[1].equals("null")) {
                groups.computeIfAbsent(p[0], k -> new ArrayList<>()).add(p[1]);
            }
        }
        final long now = now();
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            final String name = g.getKey().replace("[]", "");
            final List<String> values = g.getValue();
            final String v = values.get(values.size() - 1);
            final boolean ok;
            switch (name) {
                case "Address":
                    ok = values.stream().anyMatch(x -> addressMatches(a, x));
                    break;
                case "Options":
                    ok = a.options.containsAll(values);
                    break;
                case "WithPhoto":
                    ok = !v.equals("1") || !a.photos.isEmpty();
                    break;
                case "DateNew":
                    ok = !v.equals("1") || a.created >= now - Data.DAY;
                    break;
                case "Date": {
                    final Map<String, String[]> d = data.dicts.get("Date");
                    final long days = d != null && d.containsKey(v) ? parseLong(d.get(v)[1], 0) : 0;
                    ok = days <= 0 || Math.max(a.created, a.updated) >= now - days * Data.DAY;
                    break;
                }
                case "Phone": {
                    final String digits = v.replaceAll("\\D", "");
                    ok = a.phones.stream().anyMatch(p -> (p[0] + p[1]).contains(digits));
                    break;
                }
                default:
                    if (name.matches("Map[XY]M(in|ax)") || name.endsWith("_min") || name.endsWith("_max")) {
                        final Double have = num(a, name.substring(0, name.length() - (name.startsWith("Map") ? 3 : 4)));
                        final Double bound = number(v);
                        ok = bound == null || have != null
                                && (name.toLowerCase().endsWith("min") ? have >= bound : have <= bound);
                    } else {
                        final String have = a.f.get(name);
                        ok = have != null && values.stream().anyMatch(x -> same(have, x));
                    }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static Double num(final Advert a, final String field) {
        return number(a.f.get(field));
    }

    private static boolean same(final String a, final String b) {
        final Double x = number(a);
        final Double y = number(b);
        return x != null && y != null ? x.equals(y) : a.equalsIgnoreCase(b);
    }

    /** "code" or "code|house": the advert's address lies under the code (and has that house). */
    private static boolean addressMatches(final Advert a, final String value) {
        final String[] parts = value.split("\\|", 2);
        final String code = a.f.getOrDefault("Address", "");
        final String prefix = Data.prefix(parts[0]);
        if (prefix.isEmpty() || !code.startsWith(prefix)) {
            return false;
        }
        return parts.length < 2 || parts[1].isEmpty()
                || parts[1].replace(" ", "").equalsIgnoreCase(a.f.getOrDefault("House", "").replace(" ", ""));
    }

    private Comparator<Advert> order(final String order, final String dir) {
        final String field = order == null ? "DateUpdate" : order;
        Comparator<Advert> c = (x, y) -> {
            final Object a = sortValue(x, field);
            final Object b = sortValue(y, field);
            if (a instanceof Double && b instanceof Double) {
                return Double.compare((Double) a, (Double) b);
            }
            return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        };
        final boolean desc = dir == null ? order == null : dir.equalsIgnoreCase("desc");
        if (desc) {
            c = c.reversed();
        }
        return c.thenComparing((x, y) -> Long.compare(x.id, y.id));
    }

    private Object sortValue(final Advert a, final String field) {
        switch (field) {
            case "DateUpdate": return (double) a.updated;
            case "DateCreate": return (double) a.created;
            case "opt_Photo": return (double) a.photos.size();
            case "opt_Address": return addressLine(a);
            case "Phone": return a.phones.isEmpty() ? "" : a.phones.get(0)[0] + a.phones.get(0)[1];
            case "Price": {
                final Double p = num(a, "Price");
                return p == null ? -1.0 : p;
            }
            default: {
                final Double d = num(a, field);
                return d != null ? (Object) d : a.f.getOrDefault(field, "");
            }
        }
    }

    /** A short human summary of the rubric and filters. */
    private String describe(final String[] rubric, final List<String[]> params) {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> leaf : data.rubrics.entrySet()) {
            final String[] seg = leaf.getKey().split("/");
            int n = 0;
            while (n < rubric.length && n < seg.length && rubric[n] != null && rubric[n].equals(seg[n])) {
                n++;
            }
            if (n > 0 && (n == rubric.length || rubric[n] == null)) {
                sb.append(String.join(", ", java.util.Arrays.copyOf(leaf.getValue(), n)));
                break;
            }
        }
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String[] p : params) {
            if (!CONTROL.contains(p[0]) && !p[1].isEmpty()) {
                // The four MapX/MapY bounds are one map area.
                groups.computeIfAbsent(p[0].startsWith("Map") ? "Map" : p[0].replace("[]", ""), k -> new ArrayList<>()).add(p[1]);
            }
        }
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            final String name = g.getKey();
            if (name.equals("Map")) {
                sb.append(sb.length() > 0 ? "; " : "").append("область на карте");
                continue;
            }
            final List<String> titles = new ArrayList<>();
            for (String v : g.getValue()) {
                if (name.equals("Address")) {
                    final Data.Address ad = data.addresses.get(v.split("\\|")[0]);
                    titles.add(ad == null ? v : ad.displayName() + (v.contains("|") ? ", " + v.split("\\|")[1] : ""));
                } else if (name.equals("Area")) {
                    titles.add(data.areas.stream().filter(x -> x.id.equals(v)).map(x -> x.name).findFirst().orElse(v));
                } else {
                    titles.add(dictTitle(name, v));
                }
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            final String field = name.replaceFirst("_(min|max)$", "");
            sb.append(LABELS.getOrDefault(field, field));
            if (name.endsWith("_min")) {
                sb.append(" от ").append(titles.get(0));
            } else if (name.endsWith("_max")) {
                sb.append(" до ").append(titles.get(0));
            } else {
                sb.append(": ").append(String.join(", ", titles));
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ advert JSON

    private String addressLine(final Advert a) {
        final Data.Address ad = data.addresses.get(a.f.getOrDefault("Address", ""));
        final String house = a.f.getOrDefault("House", "");
        if (ad == null) {
            return house;
        }
        return house.isEmpty() ? ad.displayName() : ad.displayName() + ", " + house;
    }

    private Map<String, Object> photoJson(final String key) {
        final int[] size = uploadedSizes.getOrDefault(key, new int[] {640, 480});
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("large", server.imageJson(key + "-l.png", size[0], size[1]));
        m.put("small", server.imageJson(key + "-s.png", uploadedSizes.containsKey(key) ? size[0] : 160,
                uploadedSizes.containsKey(key) ? size[1] : 120));
        m.put("Description", "");
        return m;
    }

    private Map<String, Object> photoLink(final String key) {
        final Map<String, Object> m = new LinkedHashMap<>();
        photoJson(key);
        m.put("key", key);
        m.put("url", server.base() + "/img/" + key + "-l.png");
        m.put("url_preview", server.base() + "/img/" + key + "-s.png");
        return m;
    }

    private Map<String, Object> advertJson(final Advert a, final User u) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("AdvID", a.id);
        m.put("Rubric", (long) leafIndex(a.path) + 1);
        for (Map.Entry<String, String> e : a.f.entrySet()) {
            final String k = e.getKey();
            final Double d = number(e.getValue());
            if (DOUBLES.contains(k) && d != null) {
                m.put(k, d);
            } else if (LONGS.contains(k) && d != null) {
                m.put(k, d.longValue());
            } else {
                m.put(k, e.getValue());
            }
        }
        final String[] path = a.path.split("/");
        m.put("opt_Address", addressLine(a));
        data.areas.stream().filter(x -> x.id.equals(a.f.get("Area"))).findFirst()
                .ifPresent(x -> m.put("AreaValue", x.name));
        m.put("opt_Title", String.join(", ", data.rubrics.getOrDefault(a.path, path)));
        final Double price = num(a, "Price");
        final String unit = dictTitle("PriceUnit", a.f.getOrDefault("PriceUnit", "1"));
        m.put("Price", price == null ? -1.0 : price);
        m.put("PriceForTitle", price == null ? null : group(price) + " " + unit);
        m.put("PriceCommonTitle", price == null ? null : "Цена");
        m.put("PriceCommonValue", price == null ? null : group(price));
        m.put("PriceCommonSuffix", price == null ? null : unit);
        final Double area = num(a, "BuildingArea");
        final boolean perMeter = price != null && area != null && area > 0;
        m.put("PriceUnitTitle", perMeter ? "Цена за м²" : null);
        m.put("PriceUnitValue", perMeter ? group(Math.round(price / area)) : null);
        m.put("PriceUnitSuffix", perMeter ? unit : null);
        if (area != null) {
            m.put("BuildingAreaTitle", "Площадь");
            m.put("BuildingAreaValue", group(area) + " м²");
        }
        final Double land = num(a, "LandArea");
        if (land != null) {
            m.put("LandAreaTitle", "Участок");
            m.put("LandAreaValue", group(land) + " " + dictTitle("AreaUnit", a.f.getOrDefault("AreaUnit", "1")));
        }
        final List<Object> phones = new ArrayList<>();
        for (String[] p : a.phones) {
            final Map<String, Object> ph = new LinkedHashMap<>();
            ph.put("Code", p[0]);
            ph.put("Number", p[1]);
            ph.put("Extra", p[2]);
            phones.add(ph);
        }
        m.put("Phone", phones);
        final List<Object> photos = new ArrayList<>();
        for (String key : a.photos) {
            photos.add(photoJson(key));
        }
        m.put("Photo", photos);
        m.put("Options", new ArrayList<>(a.options));
        m.put("DateCreate", a.created);
        m.put("DateUpdate", a.updated);
        m.put("DateValid", a.valid);
        final Map<String, Object> date = new LinkedHashMap<>();
        date.put("1", new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(a.updated * 1000)));
        m.put("Date", date);
        m.put("Views", a.views);
        m.put("Visible", (long) a.visible);
        m.put("Moderate", (long) a.moderate);
        m.put("IsNew", a.created >= now() - Data.DAY ? 1L : 0L);
        // 0 = open (AdvShort.isOpenState), 2 = expired; hidden is told by Visible.
        m.put("opt_InState", a.valid < now() ? 2L : 0L);
        final Session s = session(u);
        m.put("IsFavorite", s != null && s.favorites.containsKey(a.id));
        m.put("FavRemark", s != null && s.favorites.containsKey(a.id) ? s.favorites.get(a.id) : "");
        m.put("IsMy", u != null && a.user.equals(u.id));
        final User owner = data.users.stream().filter(x -> x.id.equals(a.user)).findFirst().orElse(null);
        if (owner != null && !owner.f.getOrDefault("Firm", "").isEmpty()) {
            final Map<String, Object> firm = new LinkedHashMap<>();
            firm.put("Name", owner.f.get("Firm"));
            m.put("Firm", firm);
        }
        return m;
    }

    // ------------------------------------------------------------------ actions

    private void config(final Map<String, Object> out) {
        if (configError != 0) {
            throw new ApiError(configError, "Ошибка сервера");
        }
        final Map<String, Object> arrays = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String[]>> d : data.dicts.entrySet()) {
            final Map<String, Object> entries = new LinkedHashMap<>();
            long order = 0;
            for (Map.Entry<String, String[]> e : d.getValue().entrySet()) {
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("b", e.getValue()[0]);
                entry.put("s", e.getValue()[0]);
                entry.put("adress", 0L);
                entry.put("h", e.getValue()[1]);
                entry.put("c", ++order);
                entries.put(e.getKey(), entry);
            }
            arrays.put(d.getKey(), entries);
        }
        out.put("arrays", arrays);
        final Map<String, Object> ranges = new LinkedHashMap<>();
        for (String name : new String[] {"CommerceType", "Decoration"}) {
            final Map<String, Object> range = new LinkedHashMap<>();
            range.put("*", ids(name));
            ranges.put(name, range);
        }
        final Map<String, Object> options = new LinkedHashMap<>();
        for (String leaf : data.rubrics.keySet()) {
            final String[] seg = leaf.split("/");
            if (seg.length == 3) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> outer = (Map<String, Object>) options.computeIfAbsent(seg[0], k -> new LinkedHashMap<>());
                @SuppressWarnings("unchecked")
                final Map<String, Object> inner = (Map<String, Object>) outer.computeIfAbsent(seg[1], k -> new LinkedHashMap<>());
                inner.put(seg[2], ids("Options"));
            }
        }
        ranges.put("Options", options);
        out.put("ranges", ranges);
        out.put("ParentLocation", data.config.get("regionCode"));
        out.put("DefaultLocation", data.config.get("cityCode"));
        out.put("guest_access", true);
        for (String k : new String[] {"countryCode", "regionCode", "cityCode", "defaultCityName"}) {
            out.put(k, data.config.get(k));
        }
        out.put("defaultCityCode", data.config.get("cityCode"));
        out.put("captchaRequired", Boolean.parseBoolean(data.config.get("captchaRequired")));
        out.put("allowAnonymous", true);
        out.put("complaintsEnabled", false);
    }

    private List<Object> ids(final String dict) {
        final List<Object> list = new ArrayList<>();
        for (String id : data.dicts.getOrDefault(dict, Map.of()).keySet()) {
            list.add(parseLong(id, 0));
        }
        return list;
    }

    private void rubrics(final Map<String, Object> out) {
        final List<Object> stat = new ArrayList<>();
        final Map<String, Object> root = new LinkedHashMap<>();
        root.put("subrubrics", new ArrayList<Object>());
        for (Map.Entry<String, String[]> leaf : data.rubrics.entrySet()) {
            final long count = data.adverts.stream()
                    .filter(a -> a.visible == 1 && a.path.equals(leaf.getKey())).count();
            final Map<String, Object> s = new LinkedHashMap<>();
            s.put("p", leaf.getKey());
            s.put("c", count);
            stat.add(s);
            final String[] seg = leaf.getKey().split("/");
            Map<String, Object> node = root;
            for (int i = 0; i < seg.length; i++) {
                node.putIfAbsent("default", seg[i]);
                @SuppressWarnings("unchecked")
                final List<Object> children = (List<Object>) node.computeIfAbsent("subrubrics", k -> new ArrayList<>());
                Map<String, Object> child = null;
                for (Object o : children) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> c = (Map<String, Object>) o;
                    if (seg[i].equals(c.get("#"))) {
                        child = c;
                    }
                }
                if (child == null) {
                    child = new LinkedHashMap<>();
                    child.put("#", seg[i]);
                    child.put("title", leaf.getValue()[Math.min(i, leaf.getValue().length - 1)]);
                    children.add(child);
                }
                if (i == seg.length - 1) {
                    child.put("path", leaf.getKey());
                }
                node = child;
            }
        }
        stripMarks(root);
        out.put("stat", stat);
        out.put("rubrics", root);
    }

    @SuppressWarnings("unchecked")
    private static void stripMarks(final Map<String, Object> node) {
        node.remove("#");
        for (Object o : (List<Object>) node.getOrDefault("subrubrics", List.of())) {
            stripMarks((Map<String, Object>) o);
        }
    }

    private void list(final Req r, final Map<String, Object> out, final String kind) {
        final User u = user(r, !kind.equals("search"));
        final Session s = session(u);
        String[] rubric = rubricOf(r);
        List<String[]> filters = r.params;
        final String queryId = r.get("query");
        if (queryId != null) {
            final Query q = query(user(r, true), queryId);
            rubric = new String[] {q.deal, q.rubric, q.subrubric};
            filters = q.params;
        }
        final int page = (int) Math.max(1, parseLong(r.get("page", "1"), 1));
        final int limit = (int) Math.min(500, Math.max(1, parseLong(r.get("limit", "50"), 50)));
        String key = r.get("ss_key");
        List<Long> ids = page > 1 && key != null ? snapshots.get(key) : null;
        if (ids == null) {
            final List<Advert> pool = new ArrayList<>();
            for (Advert a : data.adverts) {
                final boolean in = kind.equals("search") ? a.visible == 1 && a.valid >= now()
                        : kind.equals("favorites") ? s.favorites.containsKey(a.id) : a.user.equals(u.id);
                if (in && inRubric(a, rubric) && matches(a, filters)) {
                    pool.add(a);
                }
            }
            pool.sort(order(r.get("order"), r.get("dir")));
            ids = new ArrayList<>();
            for (Advert a : pool) {
                ids.add(a.id);
            }
            key = newKey("ss");
            snapshots.put(key, ids);
        }
        final List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * limit; i < ids.size() && i < page * limit; i++) {
            final Advert a = advert(ids.get(i));
            if (a != null) {
                items.add(advertJson(a, u));
            }
        }
        out.put("AdvShort", items);
        out.put("page", (long) page);
        out.put("total", (long) ids.size());
        out.put("total_found", (long) ids.size());
        out.put("count", (long) items.size());
        out.put("query_desc", describe(rubric, filters));
        out.put("ss_key", key);
    }

    private void details(final Req r, final Map<String, Object> out) {
        final User u = user(r, false);
        final Advert a = advert(parseLong(r.get("advid", r.get("AdvID", "")), -1));
        if (a == null || (a.visible != 1 || a.valid < now()) && (u == null || !a.user.equals(u.id))) {
            throw new ApiError(21, "Объявление не найдено или снято с публикации");
        }
        if (u == null || !a.user.equals(u.id)) {
            a.views++;
        }
        out.put("Adv", advertJson(a, u));
    }

    private long favoriteCount(final Session s, final String[] rubric) {
        return s.favorites.keySet().stream().map(this::advert).filter(a -> a != null && inRubric(a, rubric)).count();
    }

    private void favoriteAdd(final Req r, final Map<String, Object> out) {
        final Session s = session(user(r, true));
        final Advert a = advert(parseLong(r.get("AdvID", ""), -1));
        if (a == null) {
            throw new ApiError(21, "Объявление не найдено");
        }
        final boolean added = !s.favorites.containsKey(a.id);
        s.favorites.putIfAbsent(a.id, "");
        out.put("added", added);
        out.put("count", favoriteCount(s, rubricOf(r)));
    }

    private void favoriteRemove(final Req r, final Map<String, Object> out) {
        final Session s = session(user(r, true));
        final List<Object> removed = new ArrayList<>();
        for (String id : r.all("AdvIDs[]")) {
            final long n = parseLong(id, -1);
            final Map<String, Object> one = new LinkedHashMap<>();
            one.put(String.valueOf(n), s.favorites.remove(n) != null);
            removed.add(one);
        }
        out.put("removed", removed);
        out.put("count", favoriteCount(s, rubricOf(r)));
    }

    private void remark(final Req r, final Map<String, Object> out) {
        final Session s = session(user(r, true));
        final long id = parseLong(r.get("AdvID", ""), -1);
        if (advert(id) == null) {
            throw new ApiError(21, "Объявление не найдено");
        }
        if (!s.favorites.containsKey(id)) {
            throw new ApiError(30, "Объявления нет в избранном");
        }
        s.favorites.put(id, r.get("Remark", ""));
        out.put("saved", true);
    }

    private void stat(final Req r, final Map<String, Object> out) {
        final User u = user(r, true);
        final Session own = session(u);
        final List<Object> stat = new ArrayList<>();
        final Map<String, Object> limits = new LinkedHashMap<>();
        long count = 0;
        long active = 0;
        for (String leaf : data.rubrics.keySet()) {
            long n = 0;
            long on = 0;
            long fav = 0;
            long declined = 0;
            for (Advert a : data.adverts) {
                if (a.user.equals(u.id) && a.path.equals(leaf)) {
                    n++;
                    on += a.visible == 1 && a.valid >= now() ? 1 : 0;
                    declined += a.moderate == 2 ? 1 : 0;
                }
                // "favorites": the user's own favourites in the rubric (FavRubricsFragment).
                if (a.path.equals(leaf) && own.favorites.containsKey(a.id)) {
                    fav++;
                }
            }
            count += n;
            active += on;
            if (n > 0 || fav > 0) {
                final Map<String, Object> s = new LinkedHashMap<>();
                s.put("rubric", leaf);
                s.put("count", n);
                s.put("favorites", fav);
                s.put("active", on);
                s.put("decline", declined);
                stat.add(s);
            }
        }
        // The app reads a rubric's entry as what may still be placed there (AddFormFragment,
        // MyAdsFragment.checkLimits); the only cap here is the user's overall limit.
        for (String leaf : data.rubrics.keySet()) {
            limits.put(leaf, Math.max(0, u.limit - active));
        }
        out.put("stat", stat);
        out.put("limit_rubrics", limits);
        out.put("count", count);
        out.put("limit", (long) u.limit);
        out.put("active", active);
    }

    private void profile(final Req r, final Map<String, Object> out) {
        final User u = user(r, true);
        final Map<String, Object> p = new LinkedHashMap<>();
        p.put("UserID", u.id);
        p.put("FirmID", 0L);
        p.put("Notify", 1L);
        p.put("Ban", u.f.getOrDefault("Ban", "0").equals("1") ? 1L : 0L);
        p.put("BanTill", 0L);
        p.put("Name", (u.f.getOrDefault("FirstName", "") + " " + u.f.getOrDefault("LastName", "")).trim());
        p.put("Firm", u.f.getOrDefault("Firm", ""));
        p.put("Contacts", u.f.getOrDefault("Contacts", ""));
        p.put("LogoLarge", "");
        p.put("LogoSmall", "");
        p.put("Status", 1L);
        p.put("LastUpdate", now());
        p.put("ImportSource", "");
        p.put("ImportDate", 0L);
        p.put("About", "");
        p.put("Email", u.email);
        final List<Object> phones = new ArrayList<>();
        final String[] ph = Data.split(u.f.getOrDefault("Phone", "||"));
        if (!ph[1].isEmpty()) {
            final Map<String, Object> one = new LinkedHashMap<>();
            one.put("Code", ph[0]);
            one.put("Number", ph[1]);
            one.put("Extra", ph.length > 2 ? ph[2] : "");
            phones.add(one);
        }
        p.put("Phone", phones);
        p.put("Url", "");
        p.put("Important", 0L);
        p.put("Tariff", 0L);
        p.put("TariffTill", 0L);
        p.put("Type", 1L);
        p.put("ExcelUpload", false);
        p.put("ManagerID", 0L);
        out.put("profile", p);
    }

    /** My_Add (edit false) and My_Edit: the form's fields become the advert's. */
    private void save(final Req r, final Map<String, Object> out, final boolean edit) {
        final User u = user(r, edit);
        if (u != null && u.f.getOrDefault("Ban", "0").equals("1")) {
            throw new ApiError(26, "Пользователь заблокирован");
        }
        final Advert a;
        if (edit) {
            a = own(u, r.get("AdvID"));
        } else {
            if (u == null && Boolean.parseBoolean(data.config.get("captchaRequired"))) {
                final String id = r.cookies.getOrDefault("captcha_id", lastCaptcha);
                final String code = id == null ? null : captchas.get(id);
                if (code == null || !code.equalsIgnoreCase(r.get("captcha_code", "").trim())) {
                    throw new ApiError(27, "Неверно введён код с картинки");
                }
                captchas.remove(id);
            }
            if (u != null) {
                final long active = data.adverts.stream()
                        .filter(x -> x.user.equals(u.id) && x.visible == 1 && x.valid >= now()).count();
                if (active >= u.limit) {
                    throw new ApiError(25, "Достигнут лимит объявлений");
                }
            }
            a = new Advert();
        }
        final String path = String.join("/", java.util.Arrays.stream(rubricOf(r))
                .filter(x -> x != null).toArray(String[]::new));
        if (!data.rubrics.containsKey(path)) {
            throw new ApiError(20, "Рубрика не найдена");
        }
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<Integer, String[]> phones = new java.util.TreeMap<>();
        final List<String> options = new ArrayList<>();
        for (String[] p : r.params) {
            final java.util.regex.Matcher m = java.util.regex.Pattern.compile("Phone\\[(\\d+)]\\[(\\w+)]").matcher(p[0]);
            if (m.matches()) {
                final String[] ph = phones.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new String[] {"", "", ""});
                ph[m.group(2).equals("Code") ? 0 : m.group(2).equals("Number") ? 1 : 2] = p[1];
            } else if (p[0].equals("Options[]")) {
                if (!p[1].isEmpty()) {
                    options.add(p[1]);
                }
            } else if (!CONTROL.contains(p[0]) || p[0].equals("PriceUnit") || p[0].equals("AreaUnit")) {
                fields.put(p[0].replace("[]", ""), p[1]);
            }
        }
        String address = fields.getOrDefault("Address", "");
        if (address.contains("|")) {
            fields.putIfAbsent("House", address.split("\\|", 2)[1]);
            address = address.split("\\|", 2)[0];
            fields.put("Address", address);
        }
        final Data.Address place = data.addresses.get(address);
        if (place == null) {
            throw new ApiError(30, "Укажите адрес");
        }
        if (phones.values().stream().allMatch(p -> p[1].isEmpty()) && fields.getOrDefault("Email", "").isEmpty()) {
            throw new ApiError(30, "Укажите телефон или e-mail");
        }
        if (!fields.containsKey("MapX") && place.lon != 0) {
            final int house = (int) parseLong(fields.getOrDefault("House", "0").replaceAll("\\D.*", ""), 0);
            fields.put("MapX", String.valueOf(place.lon + house * 0.0004));
            fields.put("MapY", String.valueOf(place.lat + house * 0.0002));
        }
        final List<String> photos = new ArrayList<>();
        final String uuid = r.get("uploader_uuid");
        if (uuid != null) {
            final List<String> session = photoSessions.getOrDefault(uuid, List.of());
            final List<String> sorting = r.all("uploader_sorting[]");
            for (String key : sorting.isEmpty() ? session : sorting) {
                if (session.contains(key) && !photos.contains(key)) {
                    photos.add(key);
                }
            }
        }
        final long now = now();
        if (!edit) {
            a.id = nextAdvId++;
            a.user = u == null ? "" : u.id;
            a.created = now;
            data.adverts.add(a);
        } else if (uuid == null) {
            photos.addAll(a.photos);
        }
        if (!edit || r.get("Period") != null) {
            a.valid = now + period(r);
        }
        a.path = path;
        a.updated = now;
        a.f.clear();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getValue().isEmpty()) {
                a.f.put(e.getKey(), e.getKey().equals("House") ? e.getValue().toLowerCase().replace(" ", "") : e.getValue());
            }
        }
        a.phones.clear();
        for (String[] p : phones.values()) {
            if (!p[1].isEmpty()) {
                a.phones.add(p);
            }
        }
        a.options.clear();
        a.options.addAll(options);
        a.photos.clear();
        a.photos.addAll(photos);
        out.put("AdvID", a.id);
    }

    /** The time span of the Period chosen (1-based in prolongDays, the app's prolong_titles). */
    private long period(final Req r) {
        final String[] days = data.config.getOrDefault("prolongDays", "7,14,30").split("\\s*,\\s*");
        final int index = (int) parseLong(r.get("Period", "1"), 1) - 1;
        if (index < 0 || index >= days.length) {
            throw new ApiError(30, "Неверный срок публикации");
        }
        return parseLong(days[index], 7) * Data.DAY;
    }

    private void bulk(final Req r, final Map<String, Object> out, final String key) {
        final User u = user(r, true);
        final long period = key.equals("updated") ? period(r) : 0;
        long n = 0;
        for (String id : r.all("AdvIDs[]")) {
            final Advert a = advert(parseLong(id, -1));
            if (a == null || !a.user.equals(u.id) || !inRubric(a, rubricOf(r))) {
                continue;
            }
            n++;
            switch (key) {
                case "hided": a.visible = 0; break;
                case "showed": a.visible = 1; break;
                case "updated":
                    a.valid = Math.max(now(), a.valid) + period;
                    a.visible = 1;
                    break;
                default:
                    data.adverts.remove(a);
                    for (Session s : sessions.values()) {
                        s.favorites.remove(a.id);
                    }
            }
        }
        out.put(key, n);
    }

    private Query query(final User u, final String id) {
        for (Query q : session(u).queries) {
            if (String.valueOf(q.id).equals(id)) {
                return q;
            }
        }
        throw new ApiError(22, "Сохранённый запрос не найден");
    }

    private Map<String, Object> queryJson(final Query q, final boolean all) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("QueryID", q.id);
        m.put("Name", q.name);
        m.put("Subscribe", 0L);
        m.put("DeliveryDate", q.created);
        m.put("deal", q.deal == null ? "" : q.deal);
        m.put("rubric", q.rubric == null ? "" : q.rubric);
        m.put("subrubric", q.subrubric == null ? "" : q.subrubric);
        m.put("TextQuery", describe(new String[] {q.deal, q.rubric, q.subrubric}, q.params));
        final Map<String, Object> params = new LinkedHashMap<>();
        if (all) {
            final StringBuilder url = new StringBuilder();
            for (String[] p : q.params) {
                url.append(url.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
                final String name = p[0].replace("[]", "");
                final Object have = params.get(name);
                if (p[0].endsWith("[]") || have != null) {
                    @SuppressWarnings("unchecked")
                    final List<Object> list = have instanceof List ? (List<Object>) have : new ArrayList<>();
                    if (have instanceof String) {
                        list.add(have);
                    }
                    list.add(p[1]);
                    params.put(name, list);
                } else {
                    params.put(name, p[1]);
                }
            }
            params.put("url", url.toString());
        } else {
            final Map<String, Double> box = new LinkedHashMap<>();
            for (String[] p : q.params) {
                if (p[0].matches("Map[XY]M(in|ax)") && number(p[1]) != null) {
                    box.put(p[0], number(p[1]));
                }
            }
            if (box.size() == 4) {
                params.putAll(box);
            }
        }
        m.put("params", params);
        return m;
    }

    private void queries(final Req r, final Map<String, Object> out) {
        final List<Object> list = new ArrayList<>();
        for (Query q : session(user(r, true)).queries) {
            list.add(queryJson(q, false));
        }
        out.put("queries", list);
    }

    private void querySave(final Req r, final Map<String, Object> out) {
        final User u = user(r, true);
        final Session s = session(u);
        if (s.queries.size() >= MAX_QUERIES) {
            throw new ApiError(28, "Не удалось сохранить запрос");
        }
        final Query q = new Query();
        q.id = nextQueryId++;
        q.deal = r.get("deal");
        q.rubric = r.get("rubric");
        q.subrubric = r.get("subrubric");
        q.created = now();
        q.params = new ArrayList<>();
        for (String[] p : r.params) {
            if (!CONTROL.contains(p[0]) && !p[1].isEmpty() || p[0].equals("PriceUnit") || p[0].equals("AreaUnit")) {
                q.params.add(p);
            }
        }
        final String desc = describe(rubricOf(r), q.params);
        q.name = r.get("name", desc);
        s.queries.add(q);
        final long count = data.adverts.stream()
                .filter(a -> a.visible == 1 && inRubric(a, rubricOf(r)) && matches(a, q.params)).count();
        out.put("QueryID", q.id);
        out.put("query_desc", q.name);
        out.put("Count", count);
    }

    private void queryDelete(final Req r, final Map<String, Object> out) {
        final Session s = session(user(r, true));
        final List<String> ids = r.all("QueryIDs[]");
        out.put("deleted", s.queries.removeIf(q -> ids.contains(String.valueOf(q.id))));
    }

    private void queryDetails(final Req r, final Map<String, Object> out) {
        out.put("query", queryJson(query(user(r, true), r.get("queryid", r.get("query", ""))), true));
    }

    private void queryCount(final Req r, final Map<String, Object> out) {
        final Query q = query(user(r, true), r.get("query", ""));
        final long last = parseLong(r.get("LastDate", "0"), 0);
        final String[] rubric = {q.deal, q.rubric, q.subrubric};
        out.put("count", data.adverts.stream().filter(a -> a.visible == 1 && Math.max(a.created, a.updated) > last
                && inRubric(a, rubric) && matches(a, q.params)).count());
    }

    private void captcha(final Map<String, Object> out, final Reply reply) {
        final String id = newKey("c");
        captchas.put(id, String.format("%05d", random.nextInt(100000)));
        lastCaptcha = id;
        reply.headers.put("Set-Cookie", "captcha_id=" + id + "; Path=/");
        out.put("URI", "/captcha/" + id + ".png");
    }

    private void photosPrepare(final Req r, final Map<String, Object> out) {
        final Advert a = own(user(r, true), r.get("AdvID"));
        final String uuid = java.util.UUID.randomUUID().toString();
        photoSessions.put(uuid, new ArrayList<>(a.photos));
        final List<Object> photos = new ArrayList<>();
        for (String key : a.photos) {
            photos.add(photoLink(key));
        }
        out.put("uploader_uuid", uuid);
        out.put("photos", photos);
    }

    private void photoUpload(final Req r, final Map<String, Object> out) {
        final String uuid = r.get("uuid");
        final StandInServer.FilePart file = r.file("file");
        if (uuid == null || file == null) {
            throw new ApiError(30, "Не передан файл");
        }
        final List<String> session = photoSessions.computeIfAbsent(uuid, k -> new ArrayList<>());
        if (session.size() >= MAX_PHOTOS) {
            throw new ApiError(29, "Достигнут предел числа фотографий");
        }
        final BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(file.bytes));
        } catch (IOException e) {
            throw new ApiError(30, "Файл не является изображением");
        }
        if (img == null) {
            throw new ApiError(30, "Файл не является изображением");
        }
        final String key = newKey("p");
        final String mime = file.mime.startsWith("image/") ? file.mime : "image/png";
        server.putImage(key + "-l.png", mime, file.bytes);
        server.putImage(key + "-s.png", mime, file.bytes);
        uploadedSizes.put(key, new int[] {img.getWidth(), img.getHeight()});
        session.add(key);
        out.putAll(photoLink(key));
    }

    private void photoDelete(final Req r, final Map<String, Object> out) {
        final List<String> session = photoSessions.get(r.get("uuid", ""));
        if (session == null || !session.remove(r.get("key", ""))) {
            throw new ApiError(30, "Фотография не найдена");
        }
    }
}
