/*
 * Stand-in for the app's own web server (not the real service): the pages the app shows in a
 * WebView (message board, column, share boxes, a surname's prefecture table, unregistering, the
 * family-tree scroll page) and the small off-server files (settings.json, the notice page and the
 * banner pages the callers read with jsoup). Plain HTML built from the data set and the request.
 */
package standin.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Pages {

    private Pages() {
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Text kept with "<br/>" line ends, shown as HTML. */
    static String escBr(String s) {
        return esc(s.replace("<br/>", "\n")).replace("\n", "<br/>");
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String num(long n) {
        return NumberFormat.getNumberInstance(Locale.JAPAN).format(n);
    }

    static String date(long millis) {
        return DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(Store.ZONE).format(Instant.ofEpochMilli(millis));
    }

    static Req.Resp page(String title, String body) {
        return Req.Resp.html("<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n" + body
                + "\n</body></html>\n");
    }

    /** A share box: the text to share and a mail link that carries it. */
    static Req.Resp share(String title, String text) {
        return page(title, "<p id=\"shareText\">" + esc(text) + "</p>\n<p><a href=\"mailto:?subject=" + enc(title)
                + "&amp;body=" + enc(text) + "\">この内容を送る</a></p>");
    }

    static String surnameLink(String kanji) {
        return "<a href=\"searchResult.htm?myojiKanji=" + enc(kanji) + "\">" + esc(kanji) + "</a>";
    }

    // ---------------------------------------------------------------- /mapp/*.htm pages

    static Req.Resp handle(Store s, Req r) {
        String name = r.path.substring("/mapp/".length());
        switch (name) {
            case "searchResultSns.htm": return searchResultSns(s, r);
            case "prefectureRankingSns.htm": return prefectureRankingSns(s);
            case "rankingDailySns.htm": return rankingDailySns(s);
            case "halfYearAccessRankingSns.htm": return halfYearSns(s);
            case "rareNameSns.htm": return rareNameSns(s);
            case "kamonDetailSns.htm": return kamonDetailSns(s, r);
            case "fullNameSearchResultSns.htm": return fullNameSns(s, r);
            case "myojiPrefectureRanking.htm": return myojiPrefectureRanking(s, r);
            case "sns/snsThreadList.htm": return snsThreadList(s, r);
            case "columnTop.htm": return columnTop(s);
            case "searchResult.htm": return searchResultPage(s, r);
            case "userRegist.htm":
            case "userRegistPremium.htm":
                if (r.has("email") && name.equals("userRegist.htm")) {
                    return null; // the sign-up call (MappApi) takes it
                }
                return page("会員登録", "<p>会員登録はアプリの登録画面から行えます。</p>");
            case "userUnregist.htm": return unregist(s, r);
            case "userUnregistCompleted.htm": return unregistCompleted(s, r);
            case "familyTreeRollIntro.htm": return rollIntro(s, r);
            default: return null;
        }
    }

    private static Req.Resp searchResultSns(Store s, Req r) {
        Store.Surname sn = s.surnameByKanji.get(r.trimmed("myojiKanji"));
        if (sn == null) {
            return share("名字を共有", r.trimmed("myojiKanji") + "さんの名字の情報はまだありません。");
        }
        return share("名字を共有", sn.kanji + "（" + sn.kana + "）さんは全国" + num(sn.rank) + "位、およそ" + num(sn.total) + "人です。");
    }

    private static Req.Resp prefectureRankingSns(Store s) {
        StringBuilder sb = new StringBuilder("全国の名字ランキング：");
        for (int i = 0; i < 3 && i < s.surnames.size(); i++) {
            sb.append(i == 0 ? "" : "、").append(s.surnames.get(i).rank).append("位 ").append(s.surnames.get(i).kanji);
        }
        return share("名字ランキングを共有", sb.toString());
    }

    private static Req.Resp rankingDailySns(Store s) {
        List<Store.Surname> l = MappApi.byCount(s.surnames, sn -> sn.access.today());
        StringBuilder sb = new StringBuilder("今日よく調べられている名字：");
        for (int i = 0; i < 3 && i < l.size(); i++) {
            sb.append(i == 0 ? "" : "、").append(i + 1).append("位 ").append(l.get(i).kanji);
        }
        return share("アクセスランキングを共有", sb.toString());
    }

    private static Req.Resp halfYearSns(Store s) {
        if (s.periods.isEmpty()) {
            return share("半期ランキングを共有", "半期ランキングはまだありません。");
        }
        Store.Period p = s.periods.get(s.periods.size() - 1);
        List<Store.Surname> l = MappApi.byCount(s.surnames, sn -> sn.access.period(p.key));
        StringBuilder sb = new StringBuilder(p.name + "のアクセスランキング：");
        for (int i = 0; i < 3 && i < l.size(); i++) {
            sb.append(i == 0 ? "" : "、").append(i + 1).append("位 ").append(l.get(i).kanji);
        }
        return share("半期ランキングを共有", sb.toString());
    }

    private static Req.Resp rareNameSns(Store s) {
        Store.Surname rarest = null;
        for (Store.Surname sn : s.surnames) {
            if (rarest == null || sn.total < rarest.total) {
                rarest = sn;
            }
        }
        return share("珍しい名字を共有", rarest == null ? "珍しい名字" : "珍しい名字：" + rarest.kanji + "（" + rarest.kana
                + "）さんは全国におよそ" + num(rarest.total) + "人。");
    }

    private static Req.Resp kamonDetailSns(Store s, Req r) {
        for (Store.Kamon k : s.kamons) {
            if (k.name.equals(r.trimmed("kamonName"))) {
                return share("家紋を共有", "家紋「" + k.name + "」" + (k.famous.isEmpty() ? ""
                        : "：" + String.join("・", k.famous) + "家などが用いる。"));
            }
        }
        return share("家紋を共有", "家紋「" + r.trimmed("kamonName") + "」の情報はまだありません。");
    }

    private static Req.Resp fullNameSns(Store s, Req r) {
        for (Store.FullName f : s.fullNames) {
            if (f.myoji.equals(r.trimmed("myojiKanji")) && f.namae.equals(r.trimmed("namae"))) {
                return share("同姓同名を共有", f.myoji + " " + f.namae + "さんの同姓同名ランキングは" + num(rank(s, f)) + "位です。");
            }
        }
        return share("同姓同名を共有", r.trimmed("myojiKanji") + " " + r.trimmed("namae") + "さんの同姓同名はまだ登録されていません。");
    }

    private static int rank(Store s, Store.FullName f) {
        int rank = 1;
        for (Store.FullName o : s.fullNames) {
            if (o.count > f.count) {
                rank++;
            }
        }
        return rank;
    }

    /** A surname's table of prefectures: rank, count and a bar for its share of each prefecture. */
    private static Req.Resp myojiPrefectureRanking(Store s, Req r) {
        Store.Surname sn = s.surnameByKanji.get(r.trimmed("myojiKanji"));
        if (sn == null) {
            return page("都道府県別ランキング", "<p>" + esc(r.trimmed("myojiKanji")) + "さんの都道府県別の情報はありません。</p>");
        }
        long max = 1;
        for (long c : sn.pref) {
            max = Math.max(max, c);
        }
        StringBuilder sb = new StringBuilder("<table id=\"prefectureTable\">\n<tr><th>都道府県</th><th>順位</th><th>人数</th><th></th></tr>\n");
        for (int i = 0; i < 47; i++) {
            int rank = 0;
            if (sn.pref[i] > 0) {
                rank = 1;
                for (Store.Surname o : s.surnames) {
                    if (o.pref[i] > sn.pref[i]) {
                        rank++;
                    }
                }
            }
            int width = (int) (sn.pref[i] * 100 / max);
            sb.append("<tr id=\"").append(Store.PREF_CODES[i]).append("\"><td>").append(Store.PREF_NAMES[i])
                    .append("</td><td>").append(rank == 0 ? "-" : rank + "位").append("</td><td>")
                    .append(sn.pref[i] == 0 ? "調査中" : "およそ" + num(sn.pref[i]) + "人")
                    .append("</td><td><div style=\"background:#c62828;height:10px;width:").append(width)
                    .append("px\"></div></td></tr>\n");
        }
        sb.append("</table>");
        return page(sn.kanji + "さん都道府県別ランキング", sb.toString());
    }

    private static Req.Resp snsThreadList(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        String myoji = r.trimmed("myojiNamae");
        String auth = u == null ? "" : "&amp;email=" + enc(r.trimmed("email")) + "&amp;hashedPassword=" + enc(r.trimmed("hashedPassword"));
        String notice = "";
        if (r.method.equals("POST") && !myoji.isEmpty()) {
            if (u == null) {
                notice = "<p>書き込むにはログインが必要です。</p>";
            } else if (r.trimmed("message").isEmpty()) {
                notice = "<p>メッセージを入力してください。</p>";
            } else {
                Store.Message m = new Store.Message();
                m.nickname = u.nickname;
                m.text = Store.brText(r.trimmed("message"));
                m.createdDate = System.currentTimeMillis();
                s.threads.computeIfAbsent(myoji, k -> new ArrayList<>()).add(m);
                notice = "<p>書き込みました。</p>";
            }
        }
        StringBuilder sb = new StringBuilder(notice);
        if (myoji.isEmpty()) {
            sb.append("<ul id=\"threads\">\n");
            for (Map.Entry<String, List<Store.Message>> e : s.threads.entrySet()) {
                sb.append("<li><a href=\"snsThreadList.htm?myojiNamae=").append(enc(e.getKey())).append(auth).append("\">")
                        .append(esc(e.getKey())).append("さん名字伝言板</a>（").append(e.getValue().size())
                        .append("件） ").append(surnameLink(e.getKey()).replace("searchResult.htm", "../searchResult.htm"))
                        .append("</li>\n");
            }
            sb.append("</ul>\n");
        } else {
            sb.append("<p>").append(surnameLink(myoji).replace("searchResult.htm", "../searchResult.htm"))
                    .append("さんの名字を調べる</p>\n<ul id=\"messages\">\n");
            for (Store.Message m : s.threads.getOrDefault(myoji, new ArrayList<>())) {
                sb.append("<li>").append(escBr(m.text)).append("<br/><small>").append(esc(m.nickname)).append("さん ")
                        .append(date(m.createdDate)).append("</small></li>\n");
            }
            sb.append("</ul>\n");
            if (u != null) {
                sb.append("<form method=\"post\" action=\"snsThreadList.htm?myojiNamae=").append(enc(myoji)).append(auth)
                        .append("\"><textarea name=\"message\"></textarea><input type=\"submit\" value=\"書き込む\"></form>\n")
                        .append("<p><a href=\"snsThreadList.htm?").append(auth.isEmpty() ? "" : auth.substring(5))
                        .append("\">伝言板の一覧へ</a></p>\n");
            }
        }
        if (u == null) {
            sb.append("<p>書き込むには<a href=\"../userRegist.htm\">無料会員登録</a>が必要です。</p>\n");
        }
        return page(myoji.isEmpty() ? "名字伝言板" : myoji + "さん名字伝言板", sb.toString());
    }

    /** Columns computed from the data set; every surname links to its result. */
    private static Req.Resp columnTop(Store s) {
        StringBuilder sb = new StringBuilder("<h2>全国に多い名字トップ10</h2>\n<ol id=\"top10\">\n");
        for (int i = 0; i < 10 && i < s.surnames.size(); i++) {
            Store.Surname sn = s.surnames.get(i);
            sb.append("<li>").append(surnameLink(sn.kanji)).append("（").append(esc(sn.kana)).append("）およそ")
                    .append(num(sn.total)).append("人</li>\n");
        }
        sb.append("</ol>\n<h2>読みの難しい名字</h2>\n<ul id=\"rare\">\n");
        for (Store.Surname sn : s.surnames) {
            if (MappApi.length(sn.kanji) >= 3 && sn.total < 20000) {
                sb.append("<li>").append(surnameLink(sn.kanji)).append("は「").append(esc(sn.kana)).append("」と読みます。</li>\n");
            }
        }
        sb.append("</ul>\n<h2>最近投稿された名字の由来</h2>\n<ul id=\"recent\">\n");
        List<Store.Yurai> l = new ArrayList<>(s.yurai);
        l.sort((a, b) -> Long.compare(b.createdDate, a.createdDate));
        for (int i = 0; i < 5 && i < l.size(); i++) {
            sb.append("<li>").append(surnameLink(l.get(i).myoji)).append("：").append(escBr(l.get(i).yurai)).append("</li>\n");
        }
        sb.append("</ul>");
        return page("名字のコラム", sb.toString());
    }

    private static Req.Resp searchResultPage(Store s, Req r) {
        Store.Surname sn = s.surnameByKanji.get(r.trimmed("myojiKanji"));
        if (sn == null) {
            return page("名字検索", "<p>" + esc(r.trimmed("myojiKanji")) + "さんの名字の情報はまだありません。</p>");
        }
        return page(sn.kanji + "さんの名字", "<p>読み：" + esc(sn.kana) + "</p><p>全国順位：" + num(sn.rank) + "位</p><p>人数：およそ"
                + num(sn.total) + "人</p><p>" + esc(sn.comments) + "</p>");
    }

    private static Req.Resp unregist(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        if (u == null) {
            return page("会員の退会", "<p>ログイン情報を確認できませんでした。ログインしなおしてからお試しください。</p>");
        }
        return page("会員の退会", "<p>" + esc(u.nickname) + "さんの会員登録を削除します。家系図のデータも削除され、元に戻せません。</p>\n"
                + "<p><a id=\"unregist\" href=\"userUnregistCompleted.htm?email=" + enc(r.trimmed("email")) + "&amp;hashedPassword="
                + enc(r.trimmed("hashedPassword")) + "\">退会する</a></p>");
    }

    private static Req.Resp unregistCompleted(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        if (u == null) {
            return page("会員の退会", "<p>この会員登録はすでに削除されているか、ログイン情報が違います。</p>");
        }
        s.tree.removeUser(s, u.userId);
        s.images.remove("/profileImages/" + u.imageFileName);
        s.users.remove(u);
        return page("会員の退会", "<p id=\"completed\">退会が完了しました。ご利用ありがとうございました。</p>");
    }

    private static Req.Resp rollIntro(Store s, Req r) {
        Store.User u = s.auth(r.param("email"), r.param("hashedPassword"));
        StringBuilder sb = new StringBuilder("<p>家系図を巻物に仕立てるサービスのご案内です。</p>\n");
        if (u == null) {
            sb.append("<p>ご利用には<a href=\"userRegist.htm\">無料会員登録</a>が必要です。</p>");
        } else {
            int count = 0;
            for (Map<String, String> p : s.tree.persons.values()) {
                if (FamilyTree.owner(p) == u.userId) {
                    count++;
                }
            }
            sb.append("<p id=\"treeCount\">").append(esc(u.nickname)).append("さんの家系図には").append(count)
                    .append("人が登録されています。</p>\n");
            if (u.premium) {
                sb.append("<p>お申し込みは<a href=\"inquiryUser.htm\">お問い合わせ</a>からどうぞ。</p>");
            } else {
                sb.append("<p>お申し込みには<a href=\"userRegistPremium.htm\">プレミアム会員登録</a>が必要です。</p>");
            }
        }
        return page("家系図巻物", sb.toString());
    }

    // ---------------------------------------------------------------- off-server files

    /** settings.json: the three settings the app reads, from the data set's settings file. */
    static Req.Resp settings(Store s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("showAppsWebView", Boolean.TRUE.equals(s.settings.get("showAppsWebView")));
        out.put("showCollapsibleBanner", Boolean.TRUE.equals(s.settings.get("showCollapsibleBanner")));
        Object max = s.settings.get("maxCollapsibleBanner");
        out.put("maxCollapsibleBanner", max instanceof Number ? ((Number) max).intValue() : 10000);
        return Req.Resp.json(out);
    }

    /** The notice page: the newest notice that has started (div#message3, div#url3). */
    static Req.Resp notice(Store s) {
        String today = LocalDate.now(Store.ZONE).toString();
        Map<String, Object> best = null;
        for (Map<String, Object> n : s.notices) {
            String from = Store.str(n, "from", "");
            if (from.compareTo(today) <= 0 && (best == null || from.compareTo(Store.str(best, "from", "")) >= 0)) {
                best = n;
            }
        }
        String body = best == null ? "<div id=\"message3\"></div><div id=\"url3\"></div>"
                : "<div id=\"message3\">" + esc(Store.str(best, "message", "")) + "</div>\n<div id=\"url3\">"
                + esc(Store.str(best, "url", "")) + "</div>";
        return Req.Resp.html("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>お知らせ</title></head><body>\n"
                + body + "\n</body></html>\n");
    }

    /**
     * The app maker's help page (www.app-developer.example): each entry of the data set as a section that the
     * app opens by its id (#faq6-6, ...), and the sign-up links that the app's help screen takes over.
     */
    static Req.Resp help(Store s) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> h : s.help) {
            sb.append("<h2 id=\"").append(esc(Store.str(h, "id", ""))).append("\">").append(esc(Store.str(h, "question", "")))
                    .append("</h2>\n<p>").append(esc(Store.str(h, "answer", ""))).append("</p>\n");
        }
        sb.append("<p><a href=\"https://").append(StandInServer.SERVER_HOST).append("/mapp/userRegist.htm\">無料会員登録</a></p>\n")
                .append("<p><a href=\"https://").append(StandInServer.SERVER_HOST).append("/mapp/userRegistPremium.htm\">プレミアム会員登録</a></p>");
        return page("使い方・Q&A", sb.toString());
    }

    private static Map<String, Object> bannerPage(Store s, String host, String path) {
        for (Map<String, Object> p : s.bannerPages) {
            if (host.equals(p.get("host")) && path.equals(p.get("path"))) {
                return p;
            }
        }
        return null;
    }

    /** A banner page: for each slot of the data set, divs {id}image, {id}url and {id}analytics. */
    static Req.Resp banners(Store s, Req r) {
        Map<String, Object> p = bannerPage(s, r.host, r.path);
        if (p == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>banner</title></head><body>\n");
        for (Map<String, Object> slot : Store.list(p.get("slots"))) {
            String id = Store.str(slot, "id", "");
            sb.append("<div id=\"").append(esc(id)).append("image\">https://").append(esc(r.host))
                    .append("/android/images/banner/").append(esc(id)).append(".png</div>\n")
                    .append("<div id=\"").append(esc(id)).append("url\">").append(esc(Store.str(slot, "url", ""))).append("</div>\n")
                    .append("<div id=\"").append(esc(id)).append("analytics\">").append(esc(Store.str(slot, "analytics", "")))
                    .append("</div>\n");
        }
        return Req.Resp.html(sb.append("</body></html>\n").toString());
    }

    /** The picture of a banner slot: /android/images/banner/{id}.png on the banner page's host. */
    static Req.Resp bannerImage(Store s, Req r) {
        String id = r.path.substring("/android/images/banner/".length()).replace(".png", "");
        int n = 0;
        for (Map<String, Object> p : s.bannerPages) {
            if (!r.host.equals(p.get("host"))) {
                continue;
            }
            for (Map<String, Object> slot : Store.list(p.get("slots"))) {
                n++;
                if (id.equals(Store.str(slot, "id", ""))) {
                    return Req.Resp.image("image/png", Images.banner(Store.str(slot, "color", "#888888"), n));
                }
            }
        }
        return null;
    }
}
