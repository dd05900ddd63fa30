/*
 * Stand-in for the app's own web server (not the real service): the family trees and /familyTree/*.
 * A session (cookie JSESSIONID, made by /familyTree/login.htm) tells whose tree a call works on.
 * Persons, spouse pairs, events and links live in memory, seeded from family_tree.json; every
 * account's tree starts with one person, the user.
 */
package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FamilyTree {

    static final String[] PERSON_KEYS = {"personId", "createdUserId", "myojiKanji", "oldMyojiKanji", "oldMyojiKanji2",
            "namae", "myojiYomi", "namaeYomi", "sex", "birthYear", "birthMonth", "birthDay", "deathYear", "deathMonth",
            "deathDay", "deathUnknown", "birthCountry", "birthPrefecture", "birthAddress", "image1", "image3",
            "privateFlg", "adoptedFlg", "officialFlg", "boldFlg", "job", "comments", "relationship",
            "realRelationship", "kaimyo", "diedAge", "fatherId", "motherId", "realFatherId", "realMotherId",
            "disAdoptedFatherId", "disAdoptedMotherId", "disAdoptedFatherId2", "disAdoptedMotherId2"};
    static final String[] EVENT_KEYS = {"personId", "branchNo", "eventKind", "eventName", "eventYear", "eventMonth",
            "eventDay", "spouseId", "image1", "comments", "privateFlg"};
    static final String[] PARENT_KEYS = {"fatherId", "motherId", "realFatherId", "realMotherId",
            "disAdoptedFatherId", "disAdoptedMotherId", "disAdoptedFatherId2", "disAdoptedMotherId2"};
    static final Map<String, String> EVENT_NAMES = Map.of("01", "入学", "02", "卒業", "03", "就職", "04", "退職",
            "05", "結婚", "06", "離婚", "99", "その他");
    static final String UNKNOWN_MYOJI = "不明";

    final Map<Integer, Map<String, String>> persons = new LinkedHashMap<>();
    /** userId to the personId of the user's own person. */
    final Map<Integer, Integer> selfPerson = new HashMap<>();
    /** {husbandId, wifeId, createdUserId} */
    final List<int[]> spouses = new ArrayList<>();
    final List<Map<String, String>> events = new ArrayList<>();
    final List<Map<String, String>> links = new ArrayList<>();
    final Map<String, Integer> sessions = new HashMap<>();
    int nextPersonId = 1;
    private final SecureRandom random = new SecureRandom();

    private static final Map<String, String> FAIL = Map.of("result", "fail");

    // ---------------------------------------------------------------- state

    void load(Store s, Object json) {
        Map<String, Object> root = Store.map(json);
        for (Map<String, Object> m : Store.list(root.get("persons"))) {
            int id = Integer.parseInt(Store.str(m, "personId", "0"));
            Map<String, String> p = blank(id, Integer.parseInt(Store.str(m, "createdUserId", "0")));
            for (String k : PERSON_KEYS) {
                if (m.containsKey(k) && !k.equals("personId") && !k.equals("createdUserId")) {
                    p.put(k, Store.str(m, k, ""));
                }
            }
            persons.put(id, p);
            if (Boolean.TRUE.equals(m.get("self"))) {
                selfPerson.put(Integer.parseInt(p.get("createdUserId")), id);
            }
            nextPersonId = Math.max(nextPersonId, id + 1);
        }
        for (Map<String, Object> m : Store.list(root.get("spouses"))) {
            spouses.add(new int[]{Integer.parseInt(Store.str(m, "husbandId", "0")),
                    Integer.parseInt(Store.str(m, "wifeId", "0")), Integer.parseInt(Store.str(m, "createdUserId", "0"))});
        }
        for (Map<String, Object> m : Store.list(root.get("events"))) {
            Map<String, String> e = new LinkedHashMap<>();
            for (String k : EVENT_KEYS) {
                e.put(k, Store.str(m, k, ""));
            }
            e.put("comments", Store.brText(e.get("comments")));
            e.put("branchNo", Integer.toString(nextBranchNo(e.get("personId"))));
            events.add(e);
        }
        for (Store.User u : s.users) {
            if (!selfPerson.containsKey(u.userId)) {
                addSelf(u);
            }
        }
    }

    Map<String, String> blank(int personId, int userId) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String k : PERSON_KEYS) {
            p.put(k, "");
        }
        p.put("personId", Integer.toString(personId));
        p.put("createdUserId", Integer.toString(userId));
        p.put("myojiKanji", UNKNOWN_MYOJI);
        p.put("sex", "0");
        p.put("birthYear", "1");
        p.put("birthMonth", "0");
        p.put("birthDay", "0");
        p.put("deathUnknown", "0");
        p.put("birthPrefecture", "00");
        p.put("privateFlg", "0");
        p.put("adoptedFlg", "0");
        p.put("officialFlg", "0");
        p.put("boldFlg", "0");
        return p;
    }

    /** A new account's tree: one person, the user (name unknown but the nickname). */
    void addSelf(Store.User u) {
        int id = nextPersonId++;
        Map<String, String> p = blank(id, u.userId);
        p.put("namae", u.nickname);
        p.put("sex", "1".equals(u.sex) ? "1" : "0");
        p.put("relationship", "本人");
        persons.put(id, p);
        selfPerson.put(u.userId, id);
    }

    void removeUser(Store s, int userId) {
        for (Integer id : new ArrayList<>(persons.keySet())) {
            if (owner(persons.get(id)) == userId) {
                deletePerson(s, id);
            }
        }
        selfPerson.remove(userId);
        sessions.values().removeIf(v -> v == userId);
    }

    private int nextBranchNo(String personId) {
        int max = 0;
        for (Map<String, String> e : events) {
            if (e.get("personId").equals(personId) && !e.get("branchNo").isEmpty()) {
                max = Math.max(max, Integer.parseInt(e.get("branchNo")));
            }
        }
        return max + 1;
    }

    static int owner(Map<String, String> p) {
        return Integer.parseInt(p.get("createdUserId"));
    }

    private Map<String, String> person(String id) {
        try {
            return persons.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<String, String> ownPerson(String id, Store.User u) {
        Map<String, String> p = id == null ? null : person(id);
        return p != null && owner(p) == u.userId ? p : null;
    }

    private void deletePerson(Store s, int id) {
        Map<String, String> p = persons.remove(id);
        if (p == null) {
            return;
        }
        s.images.remove("/familyTree/uploadImages/" + p.get("image1"));
        s.images.remove("/familyTree/uploadImages/" + p.get("image3"));
        String sid = Integer.toString(id);
        for (Map<String, String> other : persons.values()) {
            for (String k : PARENT_KEYS) {
                if (sid.equals(other.get(k))) {
                    other.put(k, "");
                }
            }
        }
        spouses.removeIf(sp -> sp[0] == id || sp[1] == id);
        events.removeIf(e -> e.get("personId").equals(sid));
        for (Map<String, String> e : events) {
            if (sid.equals(e.get("spouseId"))) {
                e.put("spouseId", "");
            }
        }
        links.removeIf(l -> l.get("fromPersonId").equals(sid) || l.get("toPersonId").equals(sid));
    }

    private boolean hasSpouse(int a, int b) {
        for (int[] sp : spouses) {
            if ((sp[0] == a && sp[1] == b) || (sp[0] == b && sp[1] == a)) {
                return true;
            }
        }
        return false;
    }

    private void addSpouse(Map<String, String> a, Map<String, String> b) {
        int ia = Integer.parseInt(a.get("personId"));
        int ib = Integer.parseInt(b.get("personId"));
        if (ia == ib || hasSpouse(ia, ib)) {
            return;
        }
        boolean aIsHusband = !"1".equals(a.get("sex")) || "1".equals(b.get("sex"));
        spouses.add(aIsHusband ? new int[]{ia, ib, owner(a)} : new int[]{ib, ia, owner(a)});
    }

    /** A copy fit for the viewer: another user's private person shows as an unknown person. */
    private Map<String, String> view(Map<String, String> p, Store.User viewer) {
        Map<String, String> c = new LinkedHashMap<>(p);
        if ("1".equals(p.get("privateFlg")) && (viewer == null || viewer.userId != owner(p))) {
            for (String k : new String[]{"oldMyojiKanji", "oldMyojiKanji2", "namae", "myojiYomi", "namaeYomi",
                    "deathYear", "deathMonth", "deathDay", "birthAddress", "image1", "image3", "job", "comments",
                    "relationship", "realRelationship", "kaimyo", "diedAge"}) {
                c.put(k, "");
            }
            c.put("myojiKanji", UNKNOWN_MYOJI);
            c.put("birthYear", "1");
            c.put("birthMonth", "0");
            c.put("birthDay", "0");
            c.put("birthPrefecture", "00");
        }
        return c;
    }

    private boolean visible(Map<String, String> p, Store.User viewer) {
        return !"1".equals(p.get("privateFlg")) || (viewer != null && viewer.userId == owner(p));
    }

    // ---------------------------------------------------------------- requests

    Store.User sessionUser(Store s, Req r) {
        String sid = r.cookies.get("JSESSIONID");
        Integer uid = sid == null ? null : sessions.get(sid);
        return uid == null ? null : s.userById(uid);
    }

    Req.Resp handle(Store s, Req r) {
        String name = r.path.substring("/familyTree/".length());
        if (name.equals("login.htm")) {
            return login(s, r);
        }
        if (name.equals("searchPersonJSON.htm")) {
            return search(r);
        }
        Store.User u = sessionUser(s, r);
        if (name.equals("familyTreePersonJSON.htm")) {
            Map<String, String> p = person(r.trimmed("personId"));
            if (p == null || !visible(p, u)) {
                return Req.Resp.json(FAIL);
            }
            return Req.Resp.json(view(p, u));
        }
        if (u == null) {
            return Req.Resp.json(FAIL);
        }
        switch (name) {
            case "familyTreePersons3JSON.htm": return persons(r, u);
            case "familyTreeSpouseJSON.htm": return spouseList(r);
            case "familyTreePersonEventJSON.htm": return eventList(r, u);
            case "timelineJSON.htm": return timeline(r, u);
            case "insertPerson.htm": return insertPerson(s, r, u);
            case "updatePerson.htm": return updatePerson(s, r, u);
            case "insertPersonEvent.htm": return saveEvent(s, r, u, true);
            case "updatePersonEvent.htm": return saveEvent(s, r, u, false);
            case "registPersonRelations.htm": return relations(r, u);
            case "updatePersonLink.htm": return link(r, u);
            default: return Req.Resp.notFound();
        }
    }

    private Req.Resp login(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        if (u == null) {
            return Req.Resp.json(FAIL);
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02X", x));
        }
        sessions.put(sid.toString(), u.userId);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("result", "success");
        m.put("userId", Integer.toString(u.userId));
        return Req.Resp.json(m).header("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; HttpOnly");
    }

    /** A userId parameter; -1 when it is missing or not a number. */
    private static int userIdParam(Req r, String name) {
        try {
            return Integer.parseInt(r.trimmed(name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whose tree a call works on: the session user's, or (treeNo != 0) selectedUserId's. */
    private static int treeOwner(Req r, Store.User u) {
        String treeNo = r.trimmed("treeNo");
        if (!treeNo.isEmpty() && !treeNo.equals("0")) {
            return userIdParam(r, "selectedUserId");
        }
        return u.userId;
    }

    private Req.Resp persons(Req r, Store.User u) {
        int owner = userIdParam(r, "createdUserId");
        if (owner < 0) {
            return Req.Resp.json(FAIL);
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> p : persons.values()) {
            if (owner(p) == owner) {
                list.add(view(p, u));
            }
        }
        return Req.Resp.json(Map.of("list", list));
    }

    private Req.Resp spouseList(Req r) {
        int owner = userIdParam(r, "createdUserId");
        if (owner < 0) {
            return Req.Resp.json(FAIL);
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (int[] sp : spouses) {
            if (sp[2] == owner) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("husbandId", Integer.toString(sp[0]));
                m.put("wifeId", Integer.toString(sp[1]));
                m.put("createdUserId", Integer.toString(sp[2]));
                list.add(m);
            }
        }
        return Req.Resp.json(Map.of("list", list));
    }

    private List<Map<String, String>> eventsOf(String personId, Store.User viewer, Map<String, String> p) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> e : events) {
            if (e.get("personId").equals(personId)
                    && (!"1".equals(e.get("privateFlg")) || (viewer != null && viewer.userId == owner(p)))) {
                list.add(new LinkedHashMap<>(e));
            }
        }
        list.sort(Comparator.comparingLong(FamilyTree::eventDay));
        return list;
    }

    private static long eventDay(Map<String, String> e) {
        return num(e.get("eventYear")) * 10000L + num(e.get("eventMonth")) * 100L + num(e.get("eventDay"));
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private Req.Resp eventList(Req r, Store.User u) {
        Map<String, String> p = person(r.trimmed("personId"));
        if (p == null || !visible(p, u)) {
            return Req.Resp.json(FAIL);
        }
        return Req.Resp.json(Map.of("list", eventsOf(p.get("personId"), u, p)));
    }

    /** "yyyy-MM-dd" for the timeline; an unknown month or day (0) counts as the first. */
    private static String date(String y, String m, String d) {
        int yy = Math.max(1, num(y));
        int mm = Math.max(1, Math.min(12, num(m)));
        int dd = Math.max(1, Math.min(java.time.YearMonth.of(yy, mm).lengthOfMonth(), num(d)));
        return String.format("%04d-%02d-%02d", yy, mm, dd);
    }

    private Req.Resp timeline(Req r, Store.User u) {
        int owner = treeOwner(r, u);
        List<Map<String, String>> ps = new ArrayList<>();
        for (Map<String, String> p : persons.values()) {
            if (owner(p) == owner && visible(p, u) && num(p.get("birthYear")) > 1) {
                ps.add(p);
            }
        }
        ps.sort(Comparator.comparingLong(p -> num(p.get("birthYear")) * 10000L + num(p.get("birthMonth")) * 100L
                + num(p.get("birthDay"))));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> p : ps) {
            List<Map<String, String>> ev = new ArrayList<>();
            ev.add(Map.of("startdate", date(p.get("birthYear"), p.get("birthMonth"), p.get("birthDay")), "title", "誕生"));
            for (Map<String, String> e : eventsOf(p.get("personId"), u, p)) {
                String title = e.get("eventName").isEmpty() ? EVENT_NAMES.getOrDefault(e.get("eventKind"), "")
                        : e.get("eventName");
                ev.add(Map.of("startdate", date(e.get("eventYear"), e.get("eventMonth"), e.get("eventDay")),
                        "title", title));
            }
            if (!p.get("deathYear").isEmpty() && num(p.get("deathYear")) > 0) {
                ev.add(Map.of("startdate", date(p.get("deathYear"), p.get("deathMonth"), p.get("deathDay")),
                        "title", "死去"));
            } else if (!"1".equals(p.get("deathUnknown"))) {
                ev.add(Map.of("startdate", "today", "title", ""));
            }
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("id", "familyTimeline-" + p.get("personId"));
            line.put("title", UNKNOWN_MYOJI.equals(p.get("myojiKanji")) && !p.get("namae").isEmpty()
                    ? p.get("namae") : p.get("myojiKanji") + " " + p.get("namae"));
            line.put("sex", p.get("sex"));
            line.put("events", ev);
            out.add(line);
        }
        return Req.Resp.json(out);
    }

    /** Copies the person fields of an insert or update request; false when a value is not acceptable. */
    private boolean readFields(Req r, Map<String, String> p, Store.User u) {
        for (String k : new String[]{"oldMyojiKanji", "oldMyojiKanji2", "namae", "myojiYomi", "namaeYomi",
                "birthCountry", "birthAddress", "job", "realRelationship", "kaimyo", "diedAge", "relationship"}) {
            if (r.has(k)) {
                p.put(k, r.trimmed(k));
            }
        }
        if (r.has("comments")) {
            p.put("comments", Store.brText(r.trimmed("comments")));
        }
        String myoji = r.trimmed("myojiKanji");
        p.put("myojiKanji", myoji.isEmpty() ? UNKNOWN_MYOJI : myoji);
        String sex = r.trimmed("sex");
        if (!sex.equals("0") && !sex.equals("1")) {
            return false;
        }
        p.put("sex", sex);
        String[][] dates = {{"birthYear", "1"}, {"birthMonth", "0"}, {"birthDay", "0"},
                {"deathYear", ""}, {"deathMonth", ""}, {"deathDay", ""}};
        for (String[] d : dates) {
            String v = r.trimmed(d[0]);
            if (v.isEmpty()) {
                v = d[1];
            } else if (!v.matches("\\d{1,4}")) {
                return false;
            } else {
                v = Integer.toString(Integer.parseInt(v));
            }
            p.put(d[0], v);
        }
        if (num(p.get("birthMonth")) > 12 || num(p.get("birthDay")) > 31) {
            return false;
        }
        p.put("deathUnknown", "1".equals(r.trimmed("deathUnknown")) ? "1" : "0");
        int pref = num(r.trimmed("birthPrefecture"));
        p.put("birthPrefecture", String.format("%02d", pref >= 0 && pref <= 47 ? pref : 0));
        p.put("privateFlg", "1".equals(r.trimmed("private")) ? "1" : "0");
        p.put("adoptedFlg", "1".equals(r.trimmed("adopted")) ? "1" : "0");
        p.put("boldFlg", "1".equals(r.trimmed("bold")) ? "1" : "0");
        for (String k : new String[]{"fatherId", "motherId", "realFatherId", "realMotherId"}) {
            if (!r.has(k)) {
                continue;
            }
            String v = r.trimmed(k);
            if (v.isEmpty() || v.equals("0")) {
                p.put(k, "");
            } else if (ownPerson(v, u) != null && !v.equals(p.get("personId"))) {
                p.put(k, v);
            } else {
                return false;
            }
        }
        return true;
    }

    /** Stores an uploaded picture; "" when the part is missing, null when it is no picture. */
    private static String storeImage(Store s, Req r, String part) {
        Req.FilePart f = r.files.get(part);
        if (f == null || f.data.length == 0) {
            return "";
        }
        if (!Images.isPicture(f.data)) {
            return null;
        }
        String name = s.newImageName("ft", Images.contentType(f.data, f.fileName).equals("image/png") ? ".png" : ".jpg");
        s.images.put("/familyTree/uploadImages/" + name, f.data);
        return name;
    }

    private static boolean otherTree(Req r, Store.User u) {
        return treeOwner(r, u) != u.userId;
    }

    private Req.Resp insertPerson(Store s, Req r, Store.User u) {
        if (otherTree(r, u)) {
            return Req.Resp.json(FAIL);
        }
        int id = nextPersonId;
        Map<String, String> p = blank(id, u.userId);
        if (!readFields(r, p, u)) {
            return Req.Resp.json(FAIL);
        }
        String image1 = storeImage(s, r, "inputFile1");
        String image3 = storeImage(s, r, "inputFile3");
        if (image1 == null || image3 == null) {
            return Req.Resp.json(FAIL);
        }
        p.put("image1", image1);
        p.put("image3", image3);
        nextPersonId++;
        persons.put(id, p);

        boolean normal = true;
        String relation = r.trimmed("relation");
        Map<String, String> sel = ownPerson(r.trimmed("selectedPersonId"), u);
        String sid = Integer.toString(id);
        switch (relation) {
            case "father":
            case "mother":
            case "realFather":
            case "realMother": {
                String key = relation + "Id";
                if (sel == null || !sel.get(key).isEmpty()) {
                    normal = false;
                    break;
                }
                sel.put(key, sid);
                String otherKey = key.equals("fatherId") ? "motherId" : key.equals("motherId") ? "fatherId"
                        : key.equals("realFatherId") ? "realMotherId" : "realFatherId";
                Map<String, String> other = person(sel.get(otherKey));
                if (other != null) {
                    addSpouse(p, other);
                }
                break;
            }
            case "spouse":
                if (sel == null) {
                    normal = false;
                } else {
                    addSpouse(sel, p);
                }
                break;
            case "child":
            case "sibling":
                if (p.get("fatherId").isEmpty() && p.get("motherId").isEmpty()) {
                    normal = false;
                }
                break;
            default:
                break;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("result", normal ? "success" : "abnormal");
        m.put("personId", sid);
        return Req.Resp.json(m);
    }

    private Req.Resp updatePerson(Store s, Req r, Store.User u) {
        if (otherTree(r, u)) {
            return Req.Resp.json(FAIL);
        }
        Map<String, String> p = ownPerson(r.trimmed("personId"), u);
        if (p == null) {
            return Req.Resp.json(FAIL);
        }
        int id = Integer.parseInt(p.get("personId"));
        if ("1".equals(r.trimmed("delFlg"))) {
            if (selfPerson.getOrDefault(u.userId, -1) == id) {
                return Req.Resp.json(FAIL);
            }
            deletePerson(s, id);
            return Req.Resp.json(Map.of("result", "success", "personId", Integer.toString(id)));
        }
        Map<String, String> copy = new LinkedHashMap<>(p);
        if (!readFields(r, copy, u)) {
            return Req.Resp.json(FAIL);
        }
        String image1 = storeImage(s, r, "inputFileUpdate1");
        String image3 = storeImage(s, r, "inputFileUpdate3");
        if (image1 == null || image3 == null) {
            return Req.Resp.json(FAIL);
        }
        String[][] imgs = {{"image1", image1, "image1Delete"}, {"image3", image3, "image3Delete"}};
        for (String[] im : imgs) {
            if (!im[1].isEmpty() || "1".equals(r.trimmed(im[2]))) {
                s.images.remove("/familyTree/uploadImages/" + p.get(im[0]));
                copy.put(im[0], im[1]);
            }
        }
        p.putAll(copy);
        return Req.Resp.json(Map.of("result", "success", "personId", Integer.toString(id)));
    }

    private Req.Resp saveEvent(Store s, Req r, Store.User u, boolean insert) {
        if (otherTree(r, u)) {
            return Req.Resp.json(FAIL);
        }
        Map<String, String> p = ownPerson(r.trimmed("personId"), u);
        if (p == null) {
            return Req.Resp.json(FAIL);
        }
        String pid = p.get("personId");
        Map<String, String> e = null;
        if (!insert) {
            for (Map<String, String> x : events) {
                if (x.get("personId").equals(pid) && x.get("branchNo").equals(r.trimmed("branchNo"))) {
                    e = x;
                }
            }
            if (e == null) {
                return Req.Resp.json(FAIL);
            }
            if ("1".equals(r.trimmed("delFlg"))) {
                events.remove(e);
                s.images.remove("/familyTree/uploadImages/" + e.get("image1"));
                Map<String, String> spouse = ownPerson(r.trimmed("spouseId"), u);
                if ("05".equals(e.get("eventKind")) && spouse != null) {
                    int a = Integer.parseInt(pid);
                    int b = Integer.parseInt(spouse.get("personId"));
                    spouses.removeIf(sp -> (sp[0] == a && sp[1] == b) || (sp[0] == b && sp[1] == a));
                }
                return Req.Resp.json(Map.of("result", "success"));
            }
        }
        String kind = r.trimmed("eventKind");
        if (!EVENT_NAMES.containsKey(kind)) {
            return Req.Resp.json(FAIL);
        }
        for (String k : new String[]{"eventYear", "eventMonth", "eventDay"}) {
            if (!r.trimmed(k).matches("\\d{1,4}")) {
                return Req.Resp.json(FAIL);
            }
        }
        String spouseId = r.trimmed("spouse");
        Map<String, String> spouse = null;
        if (!spouseId.isEmpty()) {
            spouse = ownPerson(spouseId, u);
            if (spouse == null) {
                return Req.Resp.json(FAIL);
            }
        }
        String image = storeImage(s, r, insert ? "inputFileEvent1" : "inputFileUpdateEvent1");
        if (image == null) {
            return Req.Resp.json(FAIL);
        }
        Map<String, String> ev = e != null ? e : new LinkedHashMap<>();
        if (e == null) {
            for (String k : EVENT_KEYS) {
                ev.put(k, "");
            }
            ev.put("personId", pid);
            ev.put("branchNo", Integer.toString(nextBranchNo(pid)));
        }
        ev.put("eventKind", kind);
        ev.put("eventName", r.trimmed("eventName"));
        ev.put("eventYear", Integer.toString(num(r.trimmed("eventYear"))));
        ev.put("eventMonth", Integer.toString(num(r.trimmed("eventMonth"))));
        ev.put("eventDay", Integer.toString(num(r.trimmed("eventDay"))));
        ev.put("spouseId", spouseId);
        ev.put("comments", Store.brText(r.trimmed("comments")));
        ev.put("privateFlg", "1".equals(r.trimmed("private")) ? "1" : "0");
        if (!image.isEmpty() || "1".equals(r.trimmed("image1Delete"))) {
            s.images.remove("/familyTree/uploadImages/" + ev.get("image1"));
            ev.put("image1", image);
        }
        if (e == null) {
            events.add(ev);
        }
        if ("05".equals(kind) && spouse != null) {
            addSpouse(p, spouse);
        }
        return Req.Resp.json(Map.of("result", "success", "branchNo", ev.get("branchNo")));
    }

    private Req.Resp relations(Req r, Store.User u) {
        if (otherTree(r, u)) {
            return Req.Resp.json(FAIL);
        }
        Map<String, String> p = ownPerson(r.trimmed("selectedPersonId"), u);
        if (p == null) {
            return Req.Resp.json(FAIL);
        }
        String[][] keys = {{"father", "fatherId"}, {"mother", "motherId"}, {"realFather", "realFatherId"},
                {"realMother", "realMotherId"}};
        Map<String, String> update = new LinkedHashMap<>();
        for (String[] k : keys) {
            String v = r.trimmed(k[0]);
            if (v.isEmpty() || v.equals("0")) {
                update.put(k[1], "");
            } else if (ownPerson(v, u) != null && !v.equals(p.get("personId"))) {
                update.put(k[1], v);
            } else {
                return Req.Resp.json(FAIL);
            }
        }
        List<Map<String, String>> newSpouses = new ArrayList<>();
        for (String v : r.trimmed("spouse").split(",")) {
            if (v.isBlank() || v.trim().equals("0")) {
                continue;
            }
            Map<String, String> sp = ownPerson(v, u);
            if (sp == null || sp == p) {
                return Req.Resp.json(FAIL);
            }
            newSpouses.add(sp);
        }
        p.putAll(update);
        int id = Integer.parseInt(p.get("personId"));
        spouses.removeIf(sp -> sp[0] == id || sp[1] == id);
        for (Map<String, String> sp : newSpouses) {
            addSpouse(p, sp);
        }
        return Req.Resp.json(Map.of("result", "success"));
    }

    private Req.Resp link(Req r, Store.User u) {
        Map<String, String> from = ownPerson(r.trimmed("fromPersonId"), u);
        Map<String, String> to = person(r.trimmed("toPersonId"));
        String state = r.trimmed("stateFlg");
        if (from == null || to == null || owner(to) == u.userId || !(state.equals("0") || state.equals("1")
                || state.equals("9"))) {
            return Req.Resp.json(FAIL);
        }
        Map<String, String> l = null;
        for (Map<String, String> x : links) {
            if (x.get("fromPersonId").equals(from.get("personId")) && x.get("toPersonId").equals(to.get("personId"))) {
                l = x;
            }
        }
        if (l == null) {
            l = new LinkedHashMap<>();
            l.put("fromPersonId", from.get("personId"));
            l.put("toPersonId", to.get("personId"));
            links.add(l);
        }
        l.put("stateFlg", state);
        l.put("userId", Integer.toString(u.userId));
        return Req.Resp.json(Map.of("result", "success"));
    }

    private Req.Resp search(Req r) {
        String[] textKeys = {"myojiKanji", "oldMyojiKanji", "namae"};
        String[] numKeys = {"birthYear", "birthMonth", "birthDay", "deathYear", "deathMonth", "deathDay", "birthPrefecture"};
        boolean any = false;
        for (String k : textKeys) {
            any |= !r.trimmed(k).isEmpty();
        }
        for (String k : numKeys) {
            any |= !r.trimmed(k).isEmpty();
        }
        List<Map<String, String>> out = new ArrayList<>();
        if (any) {
            for (Map<String, String> p : persons.values()) {
                if ("1".equals(p.get("privateFlg"))) {
                    continue;
                }
                boolean ok = true;
                if (!r.trimmed("myojiKanji").isEmpty()) {
                    ok &= p.get("myojiKanji").contains(r.trimmed("myojiKanji"));
                }
                if (!r.trimmed("oldMyojiKanji").isEmpty()) {
                    ok &= p.get("oldMyojiKanji").contains(r.trimmed("oldMyojiKanji"))
                            || p.get("oldMyojiKanji2").contains(r.trimmed("oldMyojiKanji"));
                }
                if (!r.trimmed("namae").isEmpty()) {
                    ok &= p.get("namae").contains(r.trimmed("namae"));
                }
                for (String k : numKeys) {
                    if (!r.trimmed(k).isEmpty()) {
                        ok &= !p.get(k).isEmpty() && num(p.get(k)) == num(r.trimmed(k));
                    }
                }
                if (ok) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("personId", p.get("personId"));
                    m.put("createdUserId", p.get("createdUserId"));
                    m.put("birth", num(p.get("birthYear")) + "/" + num(p.get("birthMonth")) + "/" + num(p.get("birthDay")));
                    m.put("myojiKanji", p.get("myojiKanji"));
                    m.put("namae", p.get("namae"));
                    m.put("death", p.get("deathYear").isEmpty() ? ""
                            : num(p.get("deathYear")) + "/" + num(p.get("deathMonth")) + "/" + num(p.get("deathDay")));
                    m.put("comments", p.get("comments").replace("<br/>", " "));
                    out.add(m);
                }
            }
        }
        return Req.Resp.json(Map.of("aaData", out));
    }
}
