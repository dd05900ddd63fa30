/*
 * Stand-in for the app's own web server (not the real service): the /mapp/* calls that answer
 * JSON or a short text (search, rankings, crests, celebrities, posts, accounts). Every answer is
 * computed from the data set and the request; errors are the bodies the callers test for ("fail").
 */
package standin.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * Answers the /mapp/ calls: handle strips the "/mapp/" prefix, switches on the rest and returns
 * null for a name it does not know. Each handler reads request parameters, reads or changes the
 * shared Store, and replies either with JSON built from insertion-ordered maps (lists wrapped as
 * {"list": ...}) or with a text body such as "success", "fail", "mailaddress-error" or "same".
 * Most calls made for a user first check email and hashedPassword through Store.auth. Paged lists
 * use pageOf with a page parameter that falls back to 1, and rankings use byCount, highest count
 * first, with zero counts left out.
 */
final class MappApi {

    static final String FAIL = "fail";
    static final String SUCCESS = "success";

    private MappApi() {
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Req.Resp list(List<?> l) {
        return Req.Resp.json(map("list", l));
    }

    static int page(Req r) {
        try {
            return Math.max(1, Integer.parseInt(r.trimmed("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static <T> List<T> pageOf(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** Katakana to hiragana, so that a reading matches either way. */
    static String hiragana(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(c >= 'ァ' && c <= 'ヶ' ? (char) (c - 0x60) : c);
        }
        return sb.toString();
    }

    static int length(String s) {
        return s.codePointCount(0, s.length());
    }

    static Req.Resp handle(Store s, Req r) {
        String name = r.path.substring("/mapp/".length());
        switch (name) {
            // accounts
            case "isPremiumJSON.htm": return isPremium(s, r);
            case "userLogin.htm": return Req.Resp.text(s.auth(r.param("email"), r.param("hashedPassword")) != null ? SUCCESS : FAIL);
            case "userMyPageJSON.htm": return myPage(s, r);
            case "userMyPage.htm": return saveUser(s, r, false);
            case "userRegist.htm": return saveUser(s, r, true);
            case "userMyPageImage.htm": return profileImage(s, r);
            case "purchaseGooglePlay.htm": return purchase(s, r);
            // surnames
            case "searchResultJSON.htm": return searchResult(s, r);
            case "searchListJSON.htm": return searchList(s, r);
            case "searchDetailJSON.htm": return searchDetail(s, r);
            case "prefectureRankingJSON.htm": return prefectureRanking(s, r);
            case "myojiPrefectureRankingJSON.htm": return myojiPrefectureRanking(s, r);
            case "myojiAccessJSON.htm": return myojiAccess(s);
            case "halfYearAccessJSON.htm": return periodList(s, "ranking", MappApi::surnameWinner);
            case "halfYearAccessRankingJSON.htm": return halfYearRanking(s, r);
            case "rareNameJSON.htm": return rareNames(s, r);
            case "worldRankingMasterJSON.htm": return worldMaster(s);
            case "worldRankingJSON.htm": return worldRanking(s, r);
            // full names
            case "myojiNamaeRankingJSON.htm": return fullNameRanking(s);
            case "myojiNamaeAccessRankingJSON.htm": return fullNameAccess(s);
            case "myojiNamaeAccessHalfYearJSON.htm": return periodList(s, "ranking", MappApi::fullNameWinner);
            case "myojiNamaeAccessRankingHalfYearJSON.htm": return fullNameHalfYear(s, r);
            case "fullNameSearchResultJSON.htm": return fullNameSearch(s, r);
            case "fullNameUpload.htm": return fullNameUpload(s, r);
            // celebrities
            case "myojiCelebrityJSON.htm": return celebritiesOf(s, r);
            case "celebrityAccessDailyJSON.htm": return celebrityDaily(s);
            case "todaysCelebrityJSON.htm": return todaysCelebrities(s, r);
            case "myojiCelebrityAccessJSON.htm": return periodList(s, "id", MappApi::celebrityWinner);
            case "myojiCelebrityAccessRankingJSON.htm": return celebrityHalfYear(s, r);
            case "celebrityJSON.htm": return celebrity(s, r);
            case "celebrityCheckJSON.htm": return celebrityCheck(s, r);
            case "celebrityEdit.htm": return celebrityEdit(s, r);
            case "celebrityListJSON.htm": return celebrityList(s, r);
            case "celebrityDelete.htm": return celebrityDelete(s, r);
            case "myojiCelebrityAccessCount.htm": return celebrityAccessCount(s, r);
            // crests
            case "kamonFamousJSON.htm": return kamonFamous(s, r);
            case "kamonSearchResultJSON.htm": return kamonSearch(s, r);
            case "kamonDetailJSON.htm": return kamonDetail(s, r);
            case "kamonYuraiListJSON.htm": return kamonYuraiList(s, r);
            case "kamonYuraiPost.htm": return kamonYuraiPost(s, r);
            case "kamonYuraiDelete.htm": return kamonYuraiDelete(s, r);
            case "kamonYuraiPostImage.htm": return kamonYuraiPostImage(s, r);
            // origins and the rest
            case "yuraiJSON.htm": return yuraiOf(s, r);
            case "yuraiListJSON.htm": return yuraiList(s, r);
            case "yuraiPost.htm": return yuraiPost(s, r);
            case "yuraiDelete.htm": return yuraiDelete(s, r);
            case "wanted.htm": return wanted(s, r);
            case "buttonLinkAccessUpdate.htm": return buttonClick(s, r);
            case "userPushRegist.htm": return pushRegist(s, r);
            case "userPushList.htm": return Req.Resp.text(String.join("\n", s.pushTokens.keySet()));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private static Req.Resp isPremium(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        if (u == null) {
            return Req.Resp.text(FAIL);
        }
        return Req.Resp.json(map("isPremium", u.premium ? "1" : "0", "userId", Integer.toString(u.userId)));
    }

    private static Req.Resp myPage(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        if (u == null) {
            return Req.Resp.text(FAIL);
        }
        return Req.Resp.json(map("EMAIL", u.email, "NICKNAME", u.nickname, "AGE", u.age, "SEX", u.sex, "JOB", u.job,
                "IMAGEFILENAME", u.imageFileName, "USERID", Integer.toString(u.userId),
                "isPremium", u.premium ? "true" : "false", "EMAILVALIDFLG", u.emailValidFlg,
                "QUESTION1", u.questions[0], "ANSWER1", u.answers[0], "QUESTION2", u.questions[1],
                "ANSWER2", u.answers[1], "QUESTION3", u.questions[2], "ANSWER3", u.answers[2]));
    }

    /** userMyPage.htm (update, authenticated by originEmail/originHashedPassword) and userRegist.htm (new). */
    private static Req.Resp saveUser(Store s, Req r, boolean create) {
        Store.User u = null;
        if (!create) {
            u = s.auth(r.param("originEmail"), r.param("originHashedPassword"));
            if (u == null) {
                return Req.Resp.text(FAIL);
            }
        }
        String email = r.trimmed("email");
        String nickname = r.trimmed("nickname");
        String hashed = r.trimmed("hashedPassword");
        String age = r.trimmed("age");
        String sex = r.trimmed("sex");
        String job = r.trimmed("job");
        if (!email.contains("@") || nickname.isEmpty() || (create && hashed.isEmpty())
                || !age.matches("\\d{1,3}") || !(sex.equals("0") || sex.equals("1")) || !job.matches("\\d{1,2}")) {
            return Req.Resp.text(FAIL);
        }
        for (String k : new String[]{"emailValidFlg", "question1", "answer1", "question2", "answer2", "question3", "answer3"}) {
            if (!r.has(k)) {
                return Req.Resp.text(FAIL);
            }
        }
        Store.User other = s.userByEmail(email);
        if (other != null && other != u) {
            return Req.Resp.text("mailaddress-error");
        }
        if (create) {
            u = new Store.User();
            u.userId = s.nextUserId++;
            s.users.add(u);
        }
        u.email = email;
        u.nickname = nickname;
        if (!hashed.isEmpty()) {
            u.hashedPassword = hashed.toLowerCase(Locale.ROOT);
        }
        u.age = age;
        u.sex = sex;
        u.job = String.format("%02d", Integer.parseInt(job));
        u.emailValidFlg = "1".equals(r.trimmed("emailValidFlg")) ? "1" : "0";
        for (int i = 0; i < 3; i++) {
            u.questions[i] = r.trimmed("question" + (i + 1)).matches("\\d+") ? r.trimmed("question" + (i + 1)) : "0";
            u.answers[i] = r.trimmed("answer" + (i + 1));
        }
        if (create) {
            s.tree.addSelf(u);
        }
        return Req.Resp.text(SUCCESS);
    }

    /** The profile picture: the caller sends only userId, and the name of the picture it replaces. */
    private static Req.Resp profileImage(Store s, Req r) {
        Req.FilePart f = r.files.get("image");
        Store.User u;
        try {
            u = s.userById(Integer.parseInt(r.trimmed("userId")));
        } catch (NumberFormatException e) {
            u = null;
        }
        if (u == null || f == null || !Images.isPicture(f.data) || !u.imageFileName.equals(r.trimmed("oldImageFileName"))) {
            return Req.Resp.text(FAIL);
        }
        String name = s.newImageName("profile" + u.userId + "_", ".jpg");
        s.images.remove("/profileImages/" + u.imageFileName);
        s.images.put("/profileImages/" + name, f.data);
        u.imageFileName = name;
        return Req.Resp.text(SUCCESS);
    }

    private static Req.Resp purchase(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        if (u == null || r.trimmed("orderId").isEmpty() || r.trimmed("productId").isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (String k : new String[]{"orderId", "productId", "purchaseTime", "signedData", "signature"}) {
            p.put(k, r.trimmed(k));
        }
        p.put("userId", Integer.toString(u.userId));
        s.purchases.add(p);
        u.premium = true;
        return Req.Resp.text(SUCCESS);
    }

    // ---------------------------------------------------------------- surnames

    private static Map<String, Object> kamonYuraiJson(Store.KamonYurai k, boolean withMyoji) {
        Map<String, Object> m = map("id", Integer.toString(k.id));
        if (withMyoji) {
            m.put("myoji", k.myoji);
        }
        m.put("kamonId", Integer.toString(k.kamonId));
        m.put("kamonName", k.kamonName);
        m.put("prefectureId", k.prefectureId);
        m.put("comment", k.comment);
        m.put("createdDate", Long.toString(k.createdDate));
        m.put("nickname", k.nickname);
        return m;
    }

    private static List<Store.KamonYurai> newestFirst(List<Store.KamonYurai> l) {
        List<Store.KamonYurai> c = new ArrayList<>(l);
        c.sort(Comparator.comparingLong((Store.KamonYurai k) -> -k.createdDate).thenComparingInt(k -> -k.id));
        return c;
    }

    private static Req.Resp searchResult(Store s, Req r) {
        String kanji = r.trimmed("myojiKanji");
        if (kanji.isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        boolean withImages = "true".equals(r.trimmed("kamonYuraiImageContain"));
        Store.Surname sn = s.surnameByKanji.get(kanji);
        String newChar = "true".equals(r.trimmed("searchOldChar")) ? s.newChars(kanji) : kanji;
        boolean hasNew = !newChar.equals(kanji) && s.surnameByKanji.containsKey(newChar);
        if (sn == null) {
            return Req.Resp.json(hasNew ? map("newChar", newChar) : map());
        }
        sn.access.hit();
        List<Map<String, Object>> ky = new ArrayList<>();
        for (Store.KamonYurai k : newestFirst(s.kamonYurai)) {
            if (k.myoji.equals(kanji) && (withImages || k.kamonId != 0)) {
                ky.add(kamonYuraiJson(k, false));
            }
        }
        List<Map<String, Object>> famous = new ArrayList<>();
        for (Store.Kamon k : s.kamons) {
            if (k.famous.contains(kanji)) {
                famous.add(map("KAMONID", Integer.toString(k.id), "KAMONNAME", k.name));
            }
        }
        boolean hasPrefRank = false;
        for (long c : sn.pref) {
            hasPrefRank |= c > 0;
        }
        List<Store.Message> thread = s.threads.get(kanji);
        Map<String, Object> out = map("MYOJIKANJI", sn.kanji, "MYOJIKANA", sn.kana, "COMMENTS", sn.comments,
                "MYOJIID", Integer.toString(sn.id), "COUNT", Long.toString(sn.total), "RANK", Integer.toString(sn.rank),
                "UPDATEDDATE", Long.toString(sn.updatedDate), "nickname", sn.updatedBy,
                "HAS_PREFECTURE_RANK", hasPrefRank ? "1" : "0",
                "snsThreadExist", thread != null && !thread.isEmpty() ? "1" : "0",
                "kamonYuraiList", ky, "kamonFamousList", famous);
        if (hasNew) {
            out.put("newChar", newChar);
        }
        return Req.Resp.json(out);
    }

    private static Map<String, Object> surnameRow(Store.Surname sn) {
        return map("myojiKanji", sn.kanji, "myojiKana", sn.kana, "count", Long.toString(sn.total),
                "rank", Integer.toString(sn.rank));
    }

    private static Req.Resp searchList(Store s, Req r) {
        String keyword = r.trimmed("keyword");
        if (keyword.isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        String kind = r.trimmed("kind");
        String reading = hiragana(keyword);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Surname sn : s.surnames) {
            boolean ok;
            if (kind.equals("1")) {
                ok = sn.kana.startsWith(reading);
            } else if (kind.equals("2")) {
                ok = sn.kanji.contains(keyword);
            } else if (kind.equals("3")) {
                ok = sn.kana.equals(reading);
            } else {
                ok = sn.kanji.startsWith(keyword);
            }
            if (ok) {
                rows.add(surnameRow(sn));
            }
        }
        return list(pageOf(rows, page(r), 100));
    }

    private static Req.Resp searchDetail(Store s, Req r) {
        String kanji = r.trimmed("myojiKanji");
        String kana = hiragana(r.trimmed("myojiKana"));
        String len = r.trimmed("myojiLength");
        String ch = r.trimmed("myojiChar");
        String pos = r.trimmed("myojiCharPosition");
        if (kanji.isEmpty() && kana.isEmpty() && len.isEmpty() && ch.isEmpty() && pos.isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Surname sn : s.surnames) {
            boolean ok = sn.kanji.contains(kanji) && sn.kana.startsWith(kana);
            if (!len.isEmpty()) {
                ok &= len.matches("\\d") && length(sn.kanji) == Integer.parseInt(len);
            }
            if (!ch.isEmpty()) {
                int[] cps = sn.kanji.codePoints().toArray();
                if (pos.isEmpty()) {
                    ok &= sn.kanji.contains(ch);
                } else if (pos.equals("9")) {
                    ok &= sn.kanji.endsWith(ch);
                } else if (pos.matches("[1-5]")) {
                    int i = Integer.parseInt(pos) - 1;
                    ok &= i < cps.length && new String(cps, i, cps.length - i).startsWith(ch);
                } else {
                    ok = false;
                }
            }
            if (ok) {
                rows.add(surnameRow(sn));
            }
        }
        return list(rows);
    }

    private static Req.Resp prefectureRanking(Store s, Req r) {
        String pref = r.trimmed("prefecture");
        int idx = pref.isEmpty() ? -1 : Store.prefIndex(pref);
        if (!pref.isEmpty() && idx < 0) {
            return Req.Resp.text(FAIL);
        }
        ToLongFunction<Store.Surname> count = idx < 0 ? sn -> sn.total : sn -> sn.pref[idx];
        List<Store.Surname> sorted = new ArrayList<>(s.surnames);
        sorted.removeIf(sn -> count.applyAsLong(sn) <= 0);
        sorted.sort(Comparator.comparingLong(sn -> -count.applyAsLong(sn)));
        List<Map<String, Object>> rows = new ArrayList<>();
        int[] ranks = new int[sorted.size()];
        Store.assignRanks(sorted, count, (sn, rank) -> ranks[sorted.indexOf(sn)] = rank);
        for (int i = 0; i < sorted.size() && i < 20; i++) {
            rows.add(map("RANK", Integer.toString(ranks[i]), "MYOJIKANJI", sorted.get(i).kanji,
                    "COUNT", Long.toString(count.applyAsLong(sorted.get(i)))));
        }
        return list(rows);
    }

    private static Req.Resp myojiPrefectureRanking(Store s, Req r) {
        Store.Surname sn = s.surnameByKanji.get(r.trimmed("myojiKanji"));
        if (sn == null) {
            return Req.Resp.text(FAIL);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < 47; i++) {
            long mine = sn.pref[i];
            int rank = 0;
            if (mine > 0) {
                rank = 1;
                for (Store.Surname o : s.surnames) {
                    if (o.pref[i] > mine) {
                        rank++;
                    }
                }
            }
            out.put(Store.PREF_CODES[i] + "RANK", rank);
            out.put(Store.PREF_CODES[i] + "COUNT", mine);
        }
        return Req.Resp.json(out);
    }

    /** Items sorted by a count, highest first, leaving out those with none. */
    static <T> List<T> byCount(List<T> items, ToLongFunction<T> count) {
        List<T> l = new ArrayList<>(items);
        l.removeIf(x -> count.applyAsLong(x) <= 0);
        l.sort(Comparator.comparingLong(x -> -count.applyAsLong(x)));
        return l;
    }

    private static Req.Resp myojiAccess(Store s) {
        List<Store.Surname> daily = byCount(s.surnames, sn -> sn.access.today());
        List<Store.Surname> monthly = byCount(s.surnames, sn -> sn.access.thisMonth());
        int n = Math.min(30, Math.min(daily.size(), monthly.size()));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            rows.add(map("RANK", Integer.toString(i + 1), "MYOJIDAILY", daily.get(i).kanji,
                    "MYOJIMONTHLY", monthly.get(i).kanji));
        }
        return list(rows);
    }

    interface Winner {
        String of(Store s, String periodKey);
    }

    private static String surnameWinner(Store s, String key) {
        List<Store.Surname> l = byCount(s.surnames, sn -> sn.access.period(key));
        return l.isEmpty() ? null : l.get(0).kanji + "さん";
    }

    private static String fullNameWinner(Store s, String key) {
        List<Store.FullName> l = byCount(s.fullNames, f -> f.access.period(key));
        return l.isEmpty() ? null : l.get(0).myoji + " " + l.get(0).namae + "さん";
    }

    private static String celebrityWinner(Store s, String key) {
        List<Store.Celebrity> l = byCount(s.celebrities, c -> c.access.period(key));
        return l.isEmpty() ? null : l.get(0).f.get("myojiKanji") + " " + l.get(0).f.get("name") + "さん";
    }

    /** The half-year periods, newest first (the callers ask by id = count - spinner position). */
    private static Req.Resp periodList(Store s, String idKey, Winner winner) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.periods.size() - 1; i >= 0; i--) {
            Store.Period p = s.periods.get(i);
            String top = winner.of(s, p.key);
            rows.add(map(idKey, Integer.toString(p.id), "rankingName", p.name,
                    "comments", top == null ? p.name + "のアクセスはありません。" : p.name + "の1位は" + top + "でした。"));
        }
        return list(rows);
    }

    private static Req.Resp halfYearRanking(Store s, Req r) {
        Store.Period p = s.periodById(r.trimmed("id"));
        if (p == null) {
            return Req.Resp.text(FAIL);
        }
        List<Store.Surname> l = byCount(s.surnames, sn -> sn.access.period(p.key));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < l.size() && i < 30; i++) {
            rows.add(map("rank", Integer.toString(i + 1), "myojiKanji", l.get(i).kanji));
        }
        return list(rows);
    }

    private static Req.Resp rareNames(Store s, Req r) {
        Map<String, Object> kind = null;
        for (Map<String, Object> k : s.rareKinds) {
            if (String.valueOf(k.get("rareNameKind")).equals(r.trimmed("rareNameKind"))) {
                kind = k;
            }
        }
        if (kind == null) {
            return Req.Resp.text(FAIL);
        }
        String rule = String.valueOf(kind.get("rule"));
        Object value = kind.get("value");
        long[] people = new long[47];
        for (Store.Surname sn : s.surnames) {
            for (int i = 0; i < 47; i++) {
                people[i] += sn.pref[i];
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Surname sn : s.surnames) {
            boolean ok;
            switch (rule) {
                case "length": ok = length(sn.kanji) == ((Number) value).intValue(); break;
                case "minLength": ok = length(sn.kanji) >= ((Number) value).intValue(); break;
                case "maxCount": ok = sn.total <= ((Number) value).longValue(); break;
                case "topPrefecture": {
                    // the prefecture where the surname has its largest share of the people
                    int best = 0;
                    for (int i = 1; i < 47; i++) {
                        if ((double) sn.pref[i] / Math.max(1, people[i]) > (double) sn.pref[best] / Math.max(1, people[best])) {
                            best = i;
                        }
                    }
                    ok = best == Store.prefIndex(String.valueOf(value)) && sn.pref[best] > 0;
                    break;
                }
                default: ok = false;
            }
            if (ok) {
                rows.add(map("myojiKanji", sn.kanji, "rank", Integer.toString(sn.rank), "count", Long.toString(sn.total)));
            }
        }
        return list(rows);
    }

    private static Req.Resp worldMaster(Store s) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Country c : s.countries) {
            rows.add(map("COUNTRYCD", c.cd, "COUNTRYNAME", c.name, "COMMENT", c.comment, "AREA", c.area));
        }
        return list(rows);
    }

    private static Req.Resp worldRanking(Store s, Req r) {
        String cd = r.trimmed("country").isEmpty() ? "US" : r.trimmed("country");
        for (Store.Country c : s.countries) {
            if (c.cd.equals(cd)) {
                List<Object[]> sorted = new ArrayList<>(c.surnames);
                sorted.sort(Comparator.comparingLong(o -> -(Long) o[2]));
                List<Map<String, Object>> rows = new ArrayList<>();
                int[] ranks = new int[sorted.size()];
                Store.assignRanks(sorted, o -> (Long) o[2], (o, rank) -> ranks[sorted.indexOf(o)] = rank);
                for (int i = 0; i < sorted.size(); i++) {
                    long count = (Long) sorted.get(i)[2];
                    rows.add(map("RANK", Integer.toString(ranks[i]), "SURNAME", sorted.get(i)[0],
                            "COUNT", Long.toString(count), "KANA", sorted.get(i)[1],
                            "PERCENT", String.format(Locale.ROOT, "%.2f", count * 100.0 / c.population)));
                }
                return list(rows);
            }
        }
        return Req.Resp.text(FAIL);
    }

    // ---------------------------------------------------------------- full names

    private static List<Store.FullName> fullNamesByCount(Store s) {
        return byCount(s.fullNames, f -> f.count);
    }

    private static int fullNameRank(Store s, Store.FullName f) {
        int rank = 1;
        for (Store.FullName o : s.fullNames) {
            if (o.count > f.count) {
                rank++;
            }
        }
        return rank;
    }

    private static Req.Resp fullNameRanking(Store s) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Store.FullName> l = fullNamesByCount(s);
        for (int i = 0; i < l.size() && i < 20; i++) {
            Store.FullName f = l.get(i);
            rows.add(map("RANK", Integer.toString(fullNameRank(s, f)), "MYOJIKANJI", f.myoji, "NAMAE", f.namae,
                    "COUNT", Long.toString(f.count)));
        }
        return list(rows);
    }

    private static Req.Resp fullNameAccess(Store s) {
        List<Store.FullName> daily = byCount(s.fullNames, f -> f.access.today());
        List<Store.FullName> monthly = byCount(s.fullNames, f -> f.access.thisMonth());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 10 && i < daily.size() && i < monthly.size(); i++) {
            rows.add(map("RANK", Integer.toString(i + 1), "MYOJIDAILY", daily.get(i).myoji, "NAMAEDAILY", daily.get(i).namae,
                    "MYOJIMONTHLY", monthly.get(i).myoji, "NAMAEMONTHLY", monthly.get(i).namae));
        }
        return list(rows);
    }

    private static Req.Resp fullNameHalfYear(Store s, Req r) {
        Store.Period p = s.periodById(r.trimmed("id"));
        if (p == null) {
            return Req.Resp.text(FAIL);
        }
        List<Store.FullName> l = byCount(s.fullNames, f -> f.access.period(p.key));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < l.size() && i < 30; i++) {
            rows.add(map("RANK", Integer.toString(i + 1), "MYOJIKANJI", l.get(i).myoji, "NAMAE", l.get(i).namae,
                    "COUNT", Long.toString(l.get(i).count)));
        }
        return list(rows);
    }

    private static Store.FullName fullName(Store s, String myoji, String namae) {
        for (Store.FullName f : s.fullNames) {
            if (f.myoji.equals(myoji) && f.namae.equals(namae)) {
                return f;
            }
        }
        return null;
    }

    private static Req.Resp fullNameSearch(Store s, Req r) {
        Store.FullName f = fullName(s, r.trimmed("myojiKanji"), r.trimmed("namae"));
        if (f == null) {
            return Req.Resp.text(FAIL);
        }
        f.access.hit();
        return Req.Resp.json(map("COUNT", Long.toString(f.count), "RANK", Integer.toString(fullNameRank(s, f)),
                "MYOJIKANJI", f.myoji, "NAMAE", f.namae));
    }

    private static Req.Resp fullNameUpload(Store s, Req r) {
        String myoji = r.trimmed("myojiKanji");
        String namae = r.trimmed("namae");
        if (myoji.isEmpty() || namae.isEmpty() || !r.trimmed("count").matches("\\d{1,9}")) {
            return Req.Resp.text(FAIL);
        }
        Store.FullName f = fullName(s, myoji, namae);
        if (f == null) {
            f = new Store.FullName();
            f.myoji = myoji;
            f.namae = namae;
            s.fullNames.add(f);
        }
        f.count = Long.parseLong(r.trimmed("count"));
        f.access.hit();
        return Req.Resp.text(SUCCESS);
    }

    // ---------------------------------------------------------------- celebrities

    private static Map<String, Object> celebrityRow(Store.Celebrity c) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"myojiKanji", "name", "birthYear", "birthMonth", "birthDay", "genre", "comment",
                "celebrityId", "twitterUrl", "facebookUrl", "siteUrl"}) {
            m.put(k, c.f.get(k));
        }
        return m;
    }

    private static Req.Resp celebritiesOf(Store s, Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Celebrity c : s.celebrities) {
            if (c.f.get("myojiKanji").equals(r.trimmed("myojiKanji"))) {
                rows.add(celebrityRow(c));
            }
        }
        return list(rows);
    }

    private static Req.Resp celebrityDaily(Store s) {
        List<Store.Celebrity> l = byCount(s.celebrities, c -> c.access.today());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < l.size() && i < 30; i++) {
            Map<String, Object> row = celebrityRow(l.get(i));
            row.put("rank", Integer.toString(i + 1));
            rows.add(row);
        }
        return list(rows);
    }

    private static Req.Resp todaysCelebrities(Store s, Req r) {
        LocalDate today = LocalDate.now(Store.ZONE);
        String month = r.trimmed("month").isEmpty() ? Integer.toString(today.getMonthValue()) : r.trimmed("month");
        String day = r.trimmed("day").isEmpty() ? Integer.toString(today.getDayOfMonth()) : r.trimmed("day");
        if (!month.matches("\\d{1,2}") || !day.matches("\\d{1,2}")) {
            return Req.Resp.text(FAIL);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Celebrity c : s.celebrities) {
            if (Integer.parseInt(c.f.get("birthMonth")) == Integer.parseInt(month)
                    && Integer.parseInt(c.f.get("birthDay")) == Integer.parseInt(day)) {
                rows.add(celebrityRow(c));
            }
        }
        return list(rows);
    }

    private static Req.Resp celebrityHalfYear(Store s, Req r) {
        Store.Period p = s.periodById(r.trimmed("id"));
        if (p == null) {
            return Req.Resp.text(FAIL);
        }
        List<Store.Celebrity> l = byCount(s.celebrities, c -> c.access.period(p.key));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < l.size() && i < 30; i++) {
            Store.Celebrity c = l.get(i);
            rows.add(map("rank", Integer.toString(i + 1), "myojiKanji", c.f.get("myojiKanji"), "name", c.f.get("name"),
                    "birthYear", c.f.get("birthYear"), "birthMonth", c.f.get("birthMonth"),
                    "birthDay", c.f.get("birthDay"), "celebrityId", c.f.get("celebrityId"), "genre", c.f.get("genre")));
        }
        return list(rows);
    }

    private static Req.Resp celebrity(Store s, Req r) {
        Store.Celebrity c = s.celebrityById(r.trimmed("celebrityId"));
        if (c == null) {
            return Req.Resp.text(FAIL);
        }
        Map<String, Object> m = map("CELEBRITYID", c.f.get("celebrityId"));
        for (String k : new String[]{"myojiKanji", "name", "myojiYomi", "namaeYomi", "birthYear", "birthMonth",
                "birthDay", "deathYear", "deathMonth", "deathDay", "genre", "comment", "twitterUrl", "facebookUrl",
                "siteUrl"}) {
            m.put(k.toUpperCase(Locale.ROOT), c.f.get(k));
        }
        return Req.Resp.json(m);
    }

    private static Req.Resp celebrityCheck(Store s, Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Celebrity c : s.celebrities) {
            if (c.f.get("myojiKanji").equals(r.trimmed("myojiKanji")) && c.f.get("name").equals(r.trimmed("name"))) {
                rows.add(celebrityRow(c));
            }
        }
        return list(rows);
    }

    private static String number(String v) {
        return v.isEmpty() ? "0" : v.matches("\\d{1,4}") ? Integer.toString(Integer.parseInt(v)) : null;
    }

    private static Req.Resp celebrityEdit(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        String genre = r.trimmed("genre");
        if (u == null || r.trimmed("myojiKanji").isEmpty() || r.trimmed("name").isEmpty() || !genre.matches("0[1-9]|1[01]")) {
            return Req.Resp.text(FAIL);
        }
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : new String[]{"myojiKanji", "name", "myojiYomi", "namaeYomi", "comment", "twitterUrl",
                "facebookUrl", "siteUrl"}) {
            f.put(k, r.trimmed(k));
        }
        for (String k : new String[]{"birthYear", "birthMonth", "birthDay", "deathYear", "deathMonth", "deathDay"}) {
            String v = number(r.trimmed(k));
            if (v == null) {
                return Req.Resp.text(FAIL);
            }
            f.put(k, v);
        }
        f.put("genre", genre);
        String id = r.trimmed("celebrityId");
        Store.Celebrity target = id.isEmpty() ? null : s.celebrityById(id);
        if (!id.isEmpty() && target == null) {
            return Req.Resp.text(FAIL);
        }
        for (Store.Celebrity c : s.celebrities) {
            if (c != target && c.f.get("myojiKanji").equals(f.get("myojiKanji")) && c.f.get("name").equals(f.get("name"))
                    && c.f.get("birthYear").equals(f.get("birthYear")) && c.f.get("birthMonth").equals(f.get("birthMonth"))
                    && c.f.get("birthDay").equals(f.get("birthDay"))) {
                return Req.Resp.text("same");
            }
        }
        if (target == null) {
            target = new Store.Celebrity();
            target.id = s.nextCelebrityId++;
            target.createdUserId = u.userId;
            s.celebrities.add(target);
        }
        target.f.putAll(f);
        target.f.put("celebrityId", Integer.toString(target.id));
        return Req.Resp.text(SUCCESS);
    }

    private static Req.Resp celebrityList(Store s, Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Celebrity c : s.celebrities) {
            if (Integer.toString(c.createdUserId).equals(r.trimmed("createdUserId"))) {
                rows.add(celebrityRow(c));
            }
        }
        return list(rows);
    }

    private static Req.Resp celebrityDelete(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        Store.Celebrity c = s.celebrityById(r.trimmed("celebrityId"));
        if (u == null || c == null || c.createdUserId != u.userId) {
            return Req.Resp.text(FAIL);
        }
        s.celebrities.remove(c);
        return Req.Resp.text(SUCCESS);
    }

    private static Req.Resp celebrityAccessCount(Store s, Req r) {
        Store.Celebrity c = s.celebrityById(r.trimmed("celebrityId"));
        if (c == null) {
            return Req.Resp.text(FAIL);
        }
        c.access.hit();
        return Req.Resp.text(SUCCESS);
    }

    // ---------------------------------------------------------------- crests

    private static int genre(Req r) {
        try {
            int g = Integer.parseInt(r.trimmed("genre"));
            return g >= 0 && g <= 7 ? g : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Req.Resp kamonFamous(Store s, Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Kamon k : s.kamons) {
            for (String f : k.famous) {
                rows.add(map("KAMONID", Integer.toString(k.id), "KAMONNAME", k.name, "FAMOUS", f));
            }
        }
        return list(pageOf(rows, page(r), 50));
    }

    private static boolean kamonMatches(Store.Kamon k, String keyword, int genre) {
        boolean ok = genre == 0 || k.genres[genre - 1];
        if (!keyword.isEmpty()) {
            ok &= k.name.contains(keyword) || k.famous.contains(keyword)
                    || k.motifs.stream().anyMatch(mo -> mo.contains(keyword) || keyword.contains(mo));
        }
        return ok;
    }

    private static boolean kamonYuraiMatches(Store.KamonYurai k, String keyword, int genre) {
        boolean ok = genre == 0 || k.genres[genre - 1];
        if (!keyword.isEmpty()) {
            ok &= k.kamonName.contains(keyword) || k.myoji.contains(keyword);
        }
        return ok;
    }

    private static Req.Resp kamonSearch(Store s, Req r) {
        String keyword = r.trimmed("keyword");
        int genre = genre(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Kamon k : s.kamons) {
            if (kamonMatches(k, keyword, genre)) {
                rows.add(map("KAMONID", Integer.toString(k.id), "KAMONNAME", k.name, "FAMOUS", String.join(",", k.famous)));
            }
        }
        List<Map<String, Object>> images = new ArrayList<>();
        if ("true".equals(r.trimmed("kamonYuraiImageContain"))) {
            for (Store.KamonYurai k : newestFirst(s.kamonYurai)) {
                if (k.kamonId == 0 && kamonYuraiMatches(k, keyword, genre)) {
                    images.add(map("id", Integer.toString(k.id), "kamonName", k.kamonName, "myoji", k.myoji));
                }
            }
        }
        List<Map<String, Object>> page = pageOf(rows, page(r), 50);
        if (page.isEmpty() && images.isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        return Req.Resp.json(map("list", page, "kamonYuraiList", images));
    }

    private static Req.Resp kamonDetail(Store s, Req r) {
        for (Store.Kamon k : s.kamons) {
            if (k.name.equals(r.trimmed("kamonName"))) {
                Map<String, Object> m = map("KAMONID", Integer.toString(k.id), "KAMONNAME", k.name);
                for (int i = 0; i < 7; i++) {
                    m.put("GENRE" + Store.KAMON_GENRES[i].toUpperCase(Locale.ROOT), k.genres[i] ? "1" : "0");
                }
                m.put("FAMOUS", String.join(",", k.famous));
                List<Map<String, Object>> detail = new ArrayList<>();
                for (String mo : k.motifs) {
                    detail.add(map("KAMONDETAILNAME", mo, "KAMONDESCRIPTION", s.motifs.getOrDefault(mo, "")));
                }
                m.put("KAMONDETAIL", detail);
                List<Map<String, Object>> posts = new ArrayList<>();
                for (Store.KamonYurai y : newestFirst(s.kamonYurai)) {
                    if (y.kamonId == k.id) {
                        posts.add(map("id", Integer.toString(y.id), "myoji", y.myoji, "prefectureId", y.prefectureId,
                                "comment", y.comment, "createdDate", Long.toString(y.createdDate), "nickname", y.nickname));
                    }
                }
                m.put("yuraiList", posts);
                return Req.Resp.json(m);
            }
        }
        return Req.Resp.text(FAIL);
    }

    private static Req.Resp kamonYuraiList(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        boolean withImages = "true".equals(r.trimmed("kamonYuraiImageContain"));
        String keyword = r.trimmed("keyword");
        int genre = genre(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.KamonYurai k : newestFirst(s.kamonYurai)) {
            if ((withImages || k.kamonId != 0) && kamonYuraiMatches(k, keyword, genre)) {
                Map<String, Object> row = kamonYuraiJson(k, true);
                row.put("isOwn", u != null && u.userId == k.userId ? "1" : "0");
                rows.add(row);
            }
        }
        return list(pageOf(rows, page(r), 50));
    }

    private static Req.Resp kamonYuraiPost(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        Store.Kamon kamon;
        try {
            kamon = s.kamonById(Integer.parseInt(r.trimmed("kamonId")));
        } catch (NumberFormatException e) {
            kamon = null;
        }
        int pref = prefId(r.trimmed("prefectureId"));
        if (u == null || kamon == null || r.trimmed("myojiKanji").isEmpty() || r.trimmed("yurai").isEmpty() || pref == 0) {
            return Req.Resp.text(FAIL);
        }
        Store.KamonYurai k = newKamonYurai(s, u.userId, u.nickname, r.trimmed("myojiKanji"), pref, r.trimmed("yurai"));
        k.kamonId = kamon.id;
        k.kamonName = kamon.name;
        System.arraycopy(kamon.genres, 0, k.genres, 0, 7);
        return Req.Resp.text(SUCCESS);
    }

    private static int prefId(String v) {
        if (!v.matches("\\d{1,2}")) {
            return 0;
        }
        int p = Integer.parseInt(v);
        return p >= 1 && p <= 47 ? p : 0;
    }

    private static Store.KamonYurai newKamonYurai(Store s, int userId, String nickname, String myoji, int pref,
                                                  String text) {
        Store.KamonYurai k = new Store.KamonYurai();
        k.id = s.nextKamonYuraiId++;
        k.userId = userId;
        k.nickname = nickname;
        k.myoji = myoji;
        k.prefectureId = String.format("%02d", pref);
        k.comment = Store.brText(text);
        k.createdDate = System.currentTimeMillis();
        s.kamonYurai.add(k);
        return k;
    }

    /** upload.example/mapp/kamonYuraiPostImage.htm: a crest story with a picture of the crest. */
    private static Req.Resp kamonYuraiPostImage(Store s, Req r) {
        Store.User u = null;
        if (!r.trimmed("email").isEmpty()) {
            u = s.auth(r.param("email"), r.param("hashedPassword"));
            if (u == null) {
                return Req.Resp.text(FAIL);
            }
        }
        String nickname = u != null ? u.nickname : r.trimmed("nickname");
        Req.FilePart image = r.files.get("image");
        int pref = prefId(r.trimmed("prefectureId"));
        if (nickname.isEmpty() || r.trimmed("myojiKanji").isEmpty() || r.trimmed("kamonName").isEmpty() || r.trimmed("yurai").isEmpty()
                || pref == 0 || image == null || !Images.isPicture(image.data)) {
            return Req.Resp.text(FAIL);
        }
        Store.KamonYurai k = newKamonYurai(s, u != null ? u.userId : 0, nickname, r.trimmed("myojiKanji"), pref, r.trimmed("yurai"));
        k.kamonId = 0;
        k.kamonName = r.trimmed("kamonName");
        for (int i = 0; i < 7; i++) {
            String g = Store.KAMON_GENRES[i];
            k.genres[i] = "1".equals(r.trimmed("genre" + Character.toUpperCase(g.charAt(0)) + g.substring(1)));
        }
        s.images.put("/images/kamonYurai/" + k.id + ".jpg", image.data);
        return Req.Resp.text(SUCCESS);
    }

    private static Req.Resp kamonYuraiDelete(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        for (Store.KamonYurai k : s.kamonYurai) {
            if (Integer.toString(k.id).equals(r.trimmed("id"))) {
                if (u == null || u.userId != k.userId) {
                    return Req.Resp.text(FAIL);
                }
                s.kamonYurai.remove(k);
                s.images.remove("/images/kamonYurai/" + k.id + ".jpg");
                return Req.Resp.text(SUCCESS);
            }
        }
        return Req.Resp.text(FAIL);
    }

    // ---------------------------------------------------------------- origins and the rest

    private static List<Store.Yurai> yuraiNewestFirst(Store s) {
        List<Store.Yurai> l = new ArrayList<>(s.yurai);
        l.sort(Comparator.comparingLong((Store.Yurai y) -> -y.createdDate).thenComparingInt(y -> -y.id));
        return l;
    }

    private static Map<String, Object> yuraiRow(Store.Yurai y, Store.User u, boolean withMyoji) {
        Map<String, Object> m = map("id", Integer.toString(y.id));
        if (withMyoji) {
            m.put("myoji", y.myoji);
        }
        m.put("yurai", y.yurai);
        m.put("createdDate", Long.toString(y.createdDate));
        m.put("nickname", y.nickname);
        m.put("isOwn", u != null && u.userId == y.userId ? "1" : "0");
        m.put("imageName", y.imageName);
        return m;
    }

    private static Req.Resp yuraiOf(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Yurai y : yuraiNewestFirst(s)) {
            if (y.myoji.equals(r.trimmed("myojiKanji"))) {
                rows.add(yuraiRow(y, u, false));
            }
        }
        return list(rows);
    }

    private static Req.Resp yuraiList(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Yurai y : yuraiNewestFirst(s)) {
            rows.add(yuraiRow(y, u, true));
        }
        return list(pageOf(rows, page(r), 50));
    }

    private static Req.Resp yuraiPost(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        Req.FilePart image = r.files.get("image");
        if (u == null || r.trimmed("myojiKanji").isEmpty() || r.trimmed("yurai").isEmpty()
                || (image != null && !Images.isPicture(image.data))) {
            return Req.Resp.text(FAIL);
        }
        Store.Yurai y = new Store.Yurai();
        y.id = s.nextYuraiId++;
        y.myoji = r.trimmed("myojiKanji");
        y.yurai = Store.brText(r.trimmed("yurai"));
        y.createdDate = System.currentTimeMillis();
        y.nickname = u.nickname;
        y.userId = u.userId;
        if (image != null) {
            y.imageName = s.newImageName("yurai" + y.id + "_", ".jpg");
            s.images.put("/images/yurai/" + y.imageName, image.data);
        }
        s.yurai.add(y);
        return Req.Resp.text(SUCCESS);
    }

    private static Req.Resp yuraiDelete(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        for (Store.Yurai y : s.yurai) {
            if (Integer.toString(y.id).equals(r.trimmed("id"))) {
                if (u == null || u.userId != y.userId) {
                    return Req.Resp.text(FAIL);
                }
                s.yurai.remove(y);
                s.images.remove("/images/yurai/" + y.imageName);
                return Req.Resp.text(SUCCESS);
            }
        }
        return Req.Resp.text(FAIL);
    }

    private static Req.Resp wanted(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        if (u == null || r.trimmed("myojiKanji").isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        s.wanted.merge(r.trimmed("myojiKanji"), 1, Integer::sum);
        return Req.Resp.text(SUCCESS);
    }

    private static Req.Resp buttonClick(Store s, Req r) {
        if (r.trimmed("buttonName").isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : new String[]{"appName", "buttonName", "accessDate"}) {
            m.put(k, r.trimmed(k));
        }
        s.buttonClicks.add(m);
        return Req.Resp.text(SUCCESS);
    }

    private static Req.Resp pushRegist(Store s, Req r) {
        if (r.trimmed("regId").isEmpty()) {
            return Req.Resp.text(FAIL);
        }
        s.pushTokens.put(r.trimmed("regId"), r.trimmed("appName"));
        return Req.Resp.text(SUCCESS);
    }
}
