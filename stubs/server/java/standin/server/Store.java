/*
 * Stand-in for the app's own web server (not the real service): the data set (read from the files
 * in stubs/server/data at start) and everything posted since (accounts, posts, family trees,
 * uploaded images, push tokens), all held in memory. Callers hold Store.LOCK.
 */
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

final class Store {

    static final Object LOCK = new Object();
    static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");

    /** Prefecture codes in the order the app uses (index 0 = 北海道 = prefectureId 1). */
    static final String[] PREF_CODES = {"HOKKAIDO", "AOMORI", "IWATE", "MIYAGI", "AKITA", "YAMAGATA", "FUKUSHIMA",
            "IBARAKI", "TOCHIGI", "GUNMA", "SAITAMA", "CHIBA", "TOKYO", "KANAGAWA", "NIIGATA", "TOYAMA", "ISHIKAWA",
            "FUKUI", "YAMANASHI", "NAGANO", "GIFU", "SHIZUOKA", "AICHI", "MIE", "SHIGA", "KYOTO", "OSAKA", "HYOGO",
            "NARA", "WAKAYAMA", "TOTTORI", "SHIMANE", "OKAYAMA", "HIROSHIMA", "YAMAGUCHI", "TOKUSHIMA", "KAGAWA",
            "EHIME", "KOCHI", "FUKUOKA", "SAGA", "NAGASAKI", "KUMAMOTO", "OITA", "MIYAZAKI", "KAGOSHIMA", "OKINAWA"};
    static final String[] PREF_NAMES = {"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県",
            "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
            "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県",
            "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
            "鹿児島県", "沖縄県"};
    static final String[] KAMON_GENRES = {"plants", "animals", "nature", "buildings", "item", "character", "pattern"};

    // ---------------------------------------------------------------- records

    /** Access counts: seeded from the data set, plus what arrives while the stand-in runs. */
    static final class Access {
        long daily;
        long monthly;
        final Map<String, Long> periods = new HashMap<>();
        String liveDay = "";
        long liveDaily;
        String liveMonth = "";
        long liveMonthly;

        void hit() {
            LocalDate today = LocalDate.now(ZONE);
            String day = today.toString();
            String month = day.substring(0, 7);
            if (!day.equals(liveDay)) {
                liveDay = day;
                liveDaily = 0;
            }
            if (!month.equals(liveMonth)) {
                liveMonth = month;
                liveMonthly = 0;
            }
            liveDaily++;
            liveMonthly++;
        }

        long today() {
            return daily + (LocalDate.now(ZONE).toString().equals(liveDay) ? liveDaily : 0);
        }

        long thisMonth() {
            return monthly + (LocalDate.now(ZONE).toString().startsWith(liveMonth) && !liveMonth.isEmpty() ? liveMonthly : 0);
        }

        long period(String key) {
            return periods.getOrDefault(key, 0L);
        }
    }

    static final class Surname {
        int id;
        String kanji;
        String kana;
        String comments;
        String updatedBy;
        long updatedDate;
        final long[] pref = new long[47];
        long total;
        int rank;
        final Access access = new Access();
    }

    static final class User {
        int userId;
        String email;
        String hashedPassword;
        String nickname;
        String age;
        String sex;
        String job;
        String emailValidFlg;
        String[] questions = {"0", "0", "0"};
        String[] answers = {"", "", ""};
        boolean premium;
        String imageFileName = "";
    }

    static final class Kamon {
        int id;
        String name;
        final boolean[] genres = new boolean[7];
        final List<String> famous = new ArrayList<>();
        final List<String> motifs = new ArrayList<>();
    }

    /** A crest story ("みんなの家紋のはなし"); kamonId 0 = a story with an uploaded crest image. */
    static final class KamonYurai {
        int id;
        int kamonId;
        String kamonName;
        String myoji;
        String prefectureId;
        String comment;
        long createdDate;
        String nickname;
        int userId;
        final boolean[] genres = new boolean[7];
    }

    /** A surname origin post ("みんなの名字の由来"). */
    static final class Yurai {
        int id;
        String myoji;
        String yurai;
        long createdDate;
        String nickname;
        int userId;
        String imageName = "";
    }

    static final class Celebrity {
        int id;
        final Map<String, String> f = new LinkedHashMap<>();
        int createdUserId;
        final Access access = new Access();
    }

    static final class FullName {
        String myoji;
        String namae;
        long count;
        final Access access = new Access();
    }

    static final class Country {
        String cd;
        String name;
        String area;
        String comment;
        long population;
        final List<Object[]> surnames = new ArrayList<>();
    }

    static final class Message {
        String nickname;
        String text;
        long createdDate;
    }

    static final class Period {
        int id;
        String key;
        String name;
    }

    // ---------------------------------------------------------------- state

    final List<Surname> surnames = new ArrayList<>();
    final Map<String, Surname> surnameByKanji = new HashMap<>();
    final Map<String, String> oldChars = new LinkedHashMap<>();
    final List<Period> periods = new ArrayList<>();
    final List<Map<String, Object>> rareKinds = new ArrayList<>();
    final List<Kamon> kamons = new ArrayList<>();
    final Map<String, String> motifs = new LinkedHashMap<>();
    final List<KamonYurai> kamonYurai = new ArrayList<>();
    final List<Yurai> yurai = new ArrayList<>();
    final List<Celebrity> celebrities = new ArrayList<>();
    final List<FullName> fullNames = new ArrayList<>();
    final List<Country> countries = new ArrayList<>();
    final List<User> users = new ArrayList<>();
    final Map<String, List<Message>> threads = new LinkedHashMap<>();
    final List<Map<String, Object>> bannerPages = new ArrayList<>();
    final List<Map<String, Object>> notices = new ArrayList<>();
    final List<Map<String, Object>> help = new ArrayList<>();
    Map<String, Object> settings = new LinkedHashMap<>();

    final Map<String, Integer> wanted = new LinkedHashMap<>();
    final List<Map<String, String>> purchases = new ArrayList<>();
    final List<Map<String, String>> buttonClicks = new ArrayList<>();
    final Map<String, String> pushTokens = new LinkedHashMap<>();

    /** Uploaded and generated images by path ("/images/kamon/1.png", "/familyTree/uploadImages/x.jpg", ...). */
    final Map<String, byte[]> images = new HashMap<>();

    final FamilyTree tree = new FamilyTree();

    int nextUserId = 1;
    int nextKamonYuraiId = 1;
    int nextYuraiId = 1;
    int nextCelebrityId = 1;
    int nextImageNo = 1;

    // ---------------------------------------------------------------- loading

    static Store load(Path dir) throws IOException {
        Store s = new Store();
        s.loadSurnames(dir);
        s.loadPeriods(dir);
        s.loadMisc(dir);
        s.loadUsers(dir);
        s.loadKamon(dir);
        s.loadPosts(dir);
        s.loadCelebrities(dir);
        s.loadFullNames(dir);
        s.loadCountries(dir);
        s.tree.load(s, json(dir, "family_tree.json"));
        Images.seed(s);
        return s;
    }

    static Object json(Path dir, String name) throws IOException {
        return Json.parse(Files.readString(dir.resolve(name), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    static String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return v == null ? def : String.valueOf(v);
    }

    static long time(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    static List<String[]> csv(Path dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    /** Reads "key,daily,monthly,<period>,..." rows into the Access of each keyed record. */
    private void readAccess(List<String[]> rows, int keyColumns, Map<String, Access> byKey) {
        String[] header = rows.get(0);
        for (String[] r : rows.subList(1, rows.size())) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < keyColumns; i++) {
                key.append(i == 0 ? "" : "\t").append(r[i]);
            }
            Access a = byKey.get(key.toString());
            if (a == null) {
                continue;
            }
            for (int i = keyColumns; i < header.length; i++) {
                long v = Long.parseLong(r[i].trim());
                if (header[i].equals("daily")) {
                    a.daily = v;
                } else if (header[i].equals("monthly")) {
                    a.monthly = v;
                } else if (!header[i].equals("count")) {
                    a.periods.put(header[i], v);
                }
            }
        }
    }

    private void loadSurnames(Path dir) throws IOException {
        int id = 1;
        for (Map<String, Object> m : list(json(dir, "surnames.json"))) {
            Surname s = new Surname();
            s.id = id++;
            s.kanji = str(m, "myojiKanji", "");
            s.kana = str(m, "myojiKana", "");
            s.comments = str(m, "comments", "");
            s.updatedBy = str(m, "updatedBy", "");
            s.updatedDate = time(str(m, "updatedDate", "2024-01-01T00:00:00+09:00"));
            surnames.add(s);
            surnameByKanji.put(s.kanji, s);
        }
        List<String[]> rows = csv(dir, "prefecture_counts.csv");
        for (String[] r : rows.subList(1, rows.size())) {
            Surname s = surnameByKanji.get(r[0]);
            if (s == null) {
                continue;
            }
            for (int i = 0; i < 47; i++) {
                s.pref[i] = Long.parseLong(r[i + 1].trim());
                s.total += s.pref[i];
            }
        }
        surnames.sort(Comparator.comparingLong((Surname s) -> -s.total).thenComparingInt(s -> s.id));
        assignRanks(surnames, s -> s.total, (s, r) -> s.rank = r);
        Map<String, Access> byKey = new HashMap<>();
        for (Surname s : surnames) {
            byKey.put(s.kanji, s.access);
        }
        readAccess(csv(dir, "surname_access.csv"), 1, byKey);
    }

    interface RankSetter<T> {
        void set(T item, int rank);
    }

    /** Competition ranking (1, 2, 2, 4) over a list already sorted by value, highest first. */
    static <T> void assignRanks(List<T> sorted, ToLongFunction<T> value, RankSetter<T> setter) {
        int rank = 0;
        long last = Long.MIN_VALUE;
        for (int i = 0; i < sorted.size(); i++) {
            long v = value.applyAsLong(sorted.get(i));
            if (i == 0 || v != last) {
                rank = i + 1;
                last = v;
            }
            setter.set(sorted.get(i), rank);
        }
    }

    private void loadPeriods(Path dir) throws IOException {
        int id = 1;
        for (Map<String, Object> m : list(json(dir, "periods.json"))) {
            Period p = new Period();
            p.id = id++;
            p.key = str(m, "key", "");
            p.name = str(m, "rankingName", p.key);
            periods.add(p);
        }
    }

    private void loadMisc(Path dir) throws IOException {
        for (Map.Entry<String, Object> e : map(json(dir, "oldchars.json")).entrySet()) {
            oldChars.put(e.getKey(), String.valueOf(e.getValue()));
        }
        rareKinds.addAll(list(json(dir, "rare_kinds.json")));
        settings = map(json(dir, "settings.json"));
        notices.addAll(list(json(dir, "notices.json")));
        help.addAll(list(json(dir, "help.json")));
        bannerPages.addAll(list(json(dir, "banners.json")));
        for (Map<String, Object> t : list(json(dir, "sns.json"))) {
            List<Message> msgs = new ArrayList<>();
            for (Map<String, Object> m : list(t.get("messages"))) {
                Message msg = new Message();
                msg.nickname = str(m, "nickname", "");
                msg.text = str(m, "text", "");
                msg.createdDate = time(str(m, "createdDate", "2024-01-01T00:00:00+09:00"));
                msgs.add(msg);
            }
            threads.put(str(t, "myoji", ""), msgs);
        }
    }

    private void loadUsers(Path dir) throws IOException {
        for (Map<String, Object> m : list(json(dir, "users.json"))) {
            User u = new User();
            u.userId = Integer.parseInt(str(m, "userId", "0"));
            u.email = str(m, "email", "");
            u.hashedPassword = str(m, "hashedPassword", "");
            u.nickname = str(m, "nickname", "");
            u.age = str(m, "age", "0");
            u.sex = str(m, "sex", "0");
            u.job = str(m, "job", "99");
            u.emailValidFlg = str(m, "emailValidFlg", "0");
            for (int i = 0; i < 3; i++) {
                u.questions[i] = str(m, "question" + (i + 1), "0");
                u.answers[i] = str(m, "answer" + (i + 1), "");
            }
            u.premium = Boolean.TRUE.equals(m.get("premium"));
            u.imageFileName = str(m, "imageFileName", "");
            users.add(u);
            nextUserId = Math.max(nextUserId, u.userId + 1);
        }
    }

    private void loadKamon(Path dir) throws IOException {
        Map<String, Object> root = map(json(dir, "kamon.json"));
        for (Map<String, Object> m : list(root.get("crests"))) {
            Kamon k = new Kamon();
            k.id = Integer.parseInt(str(m, "kamonId", "0"));
            k.name = str(m, "kamonName", "");
            setGenres(k.genres, m.get("genres"));
            for (Object f : (List<?>) m.get("famous")) {
                k.famous.add(String.valueOf(f));
            }
            for (Object f : (List<?>) m.get("motifs")) {
                k.motifs.add(String.valueOf(f));
            }
            kamons.add(k);
        }
        for (Map.Entry<String, Object> e : map(root.get("motifs")).entrySet()) {
            motifs.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    static void setGenres(boolean[] flags, Object names) {
        if (names == null) {
            return;
        }
        for (Object g : (List<?>) names) {
            for (int i = 0; i < KAMON_GENRES.length; i++) {
                if (KAMON_GENRES[i].equals(g)) {
                    flags[i] = true;
                }
            }
        }
    }

    private void loadPosts(Path dir) throws IOException {
        for (Map<String, Object> m : list(json(dir, "kamon_yurai.json"))) {
            KamonYurai k = new KamonYurai();
            k.id = Integer.parseInt(str(m, "id", "0"));
            k.kamonId = Integer.parseInt(str(m, "kamonId", "0"));
            k.kamonName = str(m, "kamonName", "");
            k.myoji = str(m, "myoji", "");
            k.prefectureId = str(m, "prefectureId", "00");
            k.comment = brText(str(m, "comment", ""));
            k.createdDate = time(str(m, "createdDate", "2024-01-01T00:00:00+09:00"));
            k.userId = Integer.parseInt(str(m, "userId", "0"));
            User u = userById(k.userId);
            k.nickname = u != null ? u.nickname : str(m, "nickname", "");
            if (k.kamonId != 0) {
                Kamon kamon = kamonById(k.kamonId);
                if (kamon != null) {
                    System.arraycopy(kamon.genres, 0, k.genres, 0, 7);
                }
            } else {
                setGenres(k.genres, m.get("genres"));
                images.put("/images/kamonYurai/" + k.id + ".jpg",
                        Images.jpegCrest(str(m, "imageColor", "#444444"), k.id));
            }
            kamonYurai.add(k);
            nextKamonYuraiId = Math.max(nextKamonYuraiId, k.id + 1);
        }
        for (Map<String, Object> m : list(json(dir, "yurai.json"))) {
            Yurai y = new Yurai();
            y.id = Integer.parseInt(str(m, "id", "0"));
            y.myoji = str(m, "myoji", "");
            y.yurai = brText(str(m, "yurai", ""));
            y.createdDate = time(str(m, "createdDate", "2024-01-01T00:00:00+09:00"));
            y.userId = Integer.parseInt(str(m, "userId", "0"));
            User u = userById(y.userId);
            y.nickname = u != null ? u.nickname : str(m, "nickname", "");
            yurai.add(y);
            nextYuraiId = Math.max(nextYuraiId, y.id + 1);
        }
    }

    private void loadCelebrities(Path dir) throws IOException {
        Map<String, Access> byKey = new HashMap<>();
        for (Map<String, Object> m : list(json(dir, "celebrities.json"))) {
            Celebrity c = new Celebrity();
            c.id = Integer.parseInt(str(m, "celebrityId", "0"));
            for (String k : new String[]{"myojiKanji", "name", "myojiYomi", "namaeYomi", "birthYear", "birthMonth",
                    "birthDay", "deathYear", "deathMonth", "deathDay", "genre", "comment", "twitterUrl", "facebookUrl",
                    "siteUrl"}) {
                c.f.put(k, str(m, k, ""));
            }
            c.f.put("celebrityId", Integer.toString(c.id));
            c.createdUserId = Integer.parseInt(str(m, "createdUserId", "0"));
            celebrities.add(c);
            byKey.put(Integer.toString(c.id), c.access);
            nextCelebrityId = Math.max(nextCelebrityId, c.id + 1);
        }
        readAccess(csv(dir, "celebrity_access.csv"), 1, byKey);
    }

    private void loadFullNames(Path dir) throws IOException {
        List<String[]> rows = csv(dir, "fullnames.csv");
        Map<String, Access> byKey = new HashMap<>();
        for (String[] r : rows.subList(1, rows.size())) {
            FullName f = new FullName();
            f.myoji = r[0];
            f.namae = r[1];
            f.count = Long.parseLong(r[2].trim());
            fullNames.add(f);
            byKey.put(f.myoji + "\t" + f.namae, f.access);
        }
        readAccess(rows, 2, byKey);
    }

    private void loadCountries(Path dir) throws IOException {
        for (Map<String, Object> m : list(json(dir, "countries.json"))) {
            Country c = new Country();
            c.cd = str(m, "countryCd", "");
            c.name = str(m, "countryName", "");
            c.area = str(m, "area", "");
            c.comment = str(m, "comment", "");
            c.population = Long.parseLong(str(m, "population", "1"));
            for (Object o : (List<?>) m.get("surnames")) {
                List<?> l = (List<?>) o;
                c.surnames.add(new Object[]{String.valueOf(l.get(0)), String.valueOf(l.get(1)),
                        ((Number) l.get(2)).longValue()});
            }
            countries.add(c);
        }
    }

    // ---------------------------------------------------------------- look-ups

    /** Texts are kept with "<br/>" for line ends, as the callers expect them. */
    static String brText(String s) {
        return s.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br/>");
    }

    User userById(int id) {
        for (User u : users) {
            if (u.userId == id) {
                return u;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The account whose email and hashed password (SHA-256 hex of the password) match, or null. */
    User auth(String email, String hashedPassword) {
        if (email == null || hashedPassword == null || email.isEmpty() || hashedPassword.isEmpty()) {
            return null;
        }
        User u = userByEmail(email.trim());
        return u != null && u.hashedPassword.equalsIgnoreCase(hashedPassword.trim()) ? u : null;
    }

    Kamon kamonById(int id) {
        for (Kamon k : kamons) {
            if (k.id == id) {
                return k;
            }
        }
        return null;
    }

    Celebrity celebrityById(String id) {
        for (Celebrity c : celebrities) {
            if (Integer.toString(c.id).equals(id)) {
                return c;
            }
        }
        return null;
    }

    Period periodById(String id) {
        for (Period p : periods) {
            if (Integer.toString(p.id).equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The prefecture index (0-46) of a code such as "TOKYO", or -1. */
    static int prefIndex(String code) {
        for (int i = 0; i < PREF_CODES.length; i++) {
            if (PREF_CODES[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /** The surname written with current characters in place of the old forms ("髙橋" gives "高橋"). */
    String newChars(String kanji) {
        StringBuilder sb = new StringBuilder();
        kanji.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            sb.append(oldChars.getOrDefault(ch, ch));
        });
        return sb.toString();
    }

    static ZonedDateTime now() {
        return ZonedDateTime.now(ZONE);
    }

    synchronized String newImageName(String prefix, String ext) {
        return prefix + System.currentTimeMillis() + "_" + (nextImageNo++) + ext;
    }
}
