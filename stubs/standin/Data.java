package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer). The stand-in's data, read from a plain text file (see data.txt): sections "[kind arg]" followed
 * by "key = value" lines; "#" starts a comment line; multi-part values are split on "|".
 */
final class Data {
    static final long DAY = 86400;

    /** One address of the 22-digit code table. */
    static final class Address {
        String code;
        String socr;
        String name;
        double lon;
        double lat;

        /** The code with its last non-zero segment zeroed: the parent's code. */
        String parent() {
            final int level = level(code);
            return level <= 0 ? "" : code.substring(0, OFFSETS[level]) + "0".repeat(22 - OFFSETS[level]);
        }

        /** "Челябинск г" style, as the app shows parents. */
        String fullName() {
            return name + " " + socr;
        }

        /** "ул Кирова" style, as a street is written in an address line. */
        String displayName() {
            return level(code) == 6 ? socr + " " + name : name;
        }
    }

    /** A district of a city (location "area"). */
    static final class Area {
        String id;
        String city;
        String name;
    }

    /** A user of the sign-in service. */
    static final class User {
        String id;
        String email;
        String password;
        String token;
        /** ok, inactive or banned. */
        String state = "ok";
        int limit = 5;
        final Map<String, String> f = new LinkedHashMap<>();
    }

    /** An advert; f holds the plain Adv JSON fields (as text), the rest is kept apart. */
    static final class Advert {
        long id;
        String path = "";
        String user = "";
        long created;
        long updated;
        long valid;
        long views;
        int visible = 1;
        int moderate;
        final Map<String, String> f = new LinkedHashMap<>();
        final List<String[]> phones = new ArrayList<>();
        final List<String> photos = new ArrayList<>();
        final List<String> options = new ArrayList<>();
    }

    /** A saved search of a user: its rubric path and the filter parameters as sent. */
    static final class SavedQuery {
        String user = "";
        String name = "";
        String path = "";
        final List<String[]> params = new ArrayList<>();
    }

    static final int[] OFFSETS = {0, 3, 6, 9, 12, 15, 18, 22};

    final Map<String, String> config = new LinkedHashMap<>();
    /** Leaf rubric path → titles of its segments. */
    final Map<String, String[]> rubrics = new LinkedHashMap<>();
    /** Dictionary name → id → {title, code}. */
    final Map<String, Map<String, String[]>> dicts = new LinkedHashMap<>();
    final Map<String, Address> addresses = new LinkedHashMap<>();
    final List<Area> areas = new ArrayList<>();
    final List<User> users = new ArrayList<>();
    final List<Advert> adverts = new ArrayList<>();
    final List<String[]> services = new ArrayList<>();
    final List<String[]> applications = new ArrayList<>();
    final List<SavedQuery> queries = new ArrayList<>();

    /** Index of the last non-zero segment of a 22-digit code, -1 for an all-zero or bad code. */
    static int level(final String code) {
        if (code == null || code.length() != 22) {
            return -1;
        }
        for (int i = OFFSETS.length - 2; i >= 0; i--) {
            if (!code.substring(OFFSETS[i], OFFSETS[i + 1]).matches("0+")) {
                return i;
            }
        }
        return -1;
    }

    /** The code cut after its last non-zero segment: a prefix every code under it starts with. */
    static String prefix(final String code) {
        final int level = level(code);
        return level < 0 ? "" : code.substring(0, OFFSETS[level + 1]);
    }

    static String[] split(final String value) {
        final String[] parts = value.split("\\|", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    static Data load(final Path file) throws IOException {
        final Data data = new Data();
        final long now = System.currentTimeMillis() / 1000;
        String kind = "";
        String arg = "";
        Object current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                final String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                kind = head[0];
                arg = head.length > 1 ? head[1] : "";
                current = null;
                if (kind.equals("user")) {
                    current = new User();
                    data.users.add((User) current);
                } else if (kind.equals("advert")) {
                    current = new Advert();
                    data.adverts.add((Advert) current);
                } else if (kind.equals("query")) {
                    current = new SavedQuery();
                    data.queries.add((SavedQuery) current);
                } else if (kind.equals("dict")) {
                    data.dicts.put(arg, new LinkedHashMap<>());
                }
                continue;
            }
            final int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IOException("no '=' in line: " + line);
            }
            final String key = line.substring(0, eq).trim();
            final String value = line.substring(eq + 1).trim();
            final String[] parts = split(value);
            switch (kind) {
                case "config":
                    data.config.put(key, value);
                    break;
                case "rubrics":
                    data.rubrics.put(key, value.split("\\s*/\\s*"));
                    break;
                case "dict":
                    data.dicts.get(arg).put(key, new String[] {parts[0], parts.length > 1 ? parts[1] : key});
                    break;
                case "addresses": {
                    final Address a = new Address();
                    a.code = key;
                    a.socr = parts[0];
                    a.name = parts[1];
                    if (parts.length > 3) {
                        a.lon = Double.parseDouble(parts[2]);
                        a.lat = Double.parseDouble(parts[3]);
                    }
                    data.addresses.put(key, a);
                    break;
                }
                case "areas": {
                    final Area a = new Area();
                    a.id = key;
                    a.city = parts[0];
                    a.name = parts[1];
                    data.areas.add(a);
                    break;
                }
                case "services":
                    data.services.add(new String[] {key, parts[0], parts[1]});
                    break;
                case "applications":
                    data.applications.add(new String[] {key, parts[0], parts[1], parts[2], parts[3]});
                    break;
                case "user": {
                    final User u = (User) current;
                    switch (key) {
                        case "UserID": u.id = value; break;
                        case "email": u.email = value; break;
                        case "password": u.password = value; break;
                        case "token": u.token = value; break;
                        case "state": u.state = value; break;
                        case "limit": u.limit = Integer.parseInt(value); break;
                        default: u.f.put(key, value);
                    }
                    break;
                }
                case "advert": {
                    final Advert a = (Advert) current;
                    switch (key) {
                        case "AdvID": a.id = Long.parseLong(value); break;
                        case "path": a.path = value; break;
                        case "User": a.user = value; break;
                        case "Created": a.created = now - Long.parseLong(value) * DAY; break;
                        case "Updated": a.updated = now - Long.parseLong(value) * DAY; break;
                        case "Valid": a.valid = now + Long.parseLong(value) * DAY; break;
                        case "Views": a.views = Long.parseLong(value); break;
                        case "Visible": a.visible = Integer.parseInt(value); break;
                        case "Moderate": a.moderate = Integer.parseInt(value); break;
                        case "Phone": a.phones.add(new String[] {parts[0], parts[1], parts[2]}); break;
                        case "Photos":
                            for (int i = 1; i <= Integer.parseInt(value); i++) {
                                a.photos.add("a" + a.id + "-" + i);
                            }
                            break;
                        case "Options":
                            for (String o : value.split("\\s*,\\s*")) {
                                a.options.add(o);
                            }
                            break;
                        default: a.f.put(key, value);
                    }
                    break;
                }
                case "query": {
                    final SavedQuery q = (SavedQuery) current;
                    switch (key) {
                        case "User": q.user = value; break;
                        case "Name": q.name = value; break;
                        case "path": q.path = value; break;
                        default: q.params.add(new String[] {key, value});
                    }
                    break;
                }
                default:
                    throw new IOException("unknown section [" + kind + "]");
            }
        }
        return data;
    }
}
