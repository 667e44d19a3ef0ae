// Stand-in for the app's own backend (it can't be had): the invented data set it serves.
package jp.co.renbezo.stub.server;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in backend (part of the stand-in server for the app's own backend, which can't be had):
 * the small invented data set it serves. Songs with readings, artists, tie-ups, albums, genres,
 * lyrics of four kinds (standard, ruby in hiragana, translation, synced), videos, listening
 * places, and the play-count model the rankings are computed from. All names and texts are made up.
 */
final class Catalog {

    /** Service type codes of the lyric kinds, as the app reads them. */
    static final String TYPE_STANDARD = "003000101";
    static final String TYPE_STANDARD_PLUS = "003000901";
    static final String TYPE_RUBY = "003000902";
    static final String TYPE_TRANSLATION = "003000903";
    static final String TYPE_SYNC = "003000904";

    static final class Artist {
        final int groupId;
        final int seq;
        final String name;
        final String ruby;

        Artist(int groupId, int seq, String name, String ruby) {
            this.groupId = groupId;
            this.seq = seq;
            this.name = name;
            this.ruby = ruby;
        }
    }

    static final class Tieup {
        final int id;
        final String name;

        Tieup(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Album {
        final String name;
        final String ruby;
        final String jan;
        final String artistName;
        final String releaseDate;
        /** tracks that are not songs of the catalog */
        final String[] otherTracks;

        Album(String name, String ruby, String jan, String artistName, String releaseDate, String... otherTracks) {
            this.name = name;
            this.ruby = ruby;
            this.jan = jan;
            this.artistName = artistName;
            this.releaseDate = releaseDate;
            this.otherTracks = otherTracks;
        }

        /** Track titles in order: the catalog's songs of this album, then the others. */
        List<String> tracks() {
            List<String> t = new ArrayList<>();
            for (Song s : SONGS) {
                if (s.album == this) {
                    t.add(s.title);
                }
            }
            t.addAll(Arrays.asList(otherTracks));
            return t;
        }
    }

    static final class Genre {
        final int id;
        final String name;
        final Genre parent;
        final List<Genre> children = new ArrayList<>();

        Genre(int id, String name, Genre parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
            if (parent != null) {
                parent.children.add(this);
            }
        }
    }

    static final class Video {
        final String id;
        final String title;
        final String channelTitle;
        final String channelId;
        final String description;
        final String duration;
        final long viewCount;
        final boolean embeddable;

        Video(String id, String title, String channelTitle, String channelId, String description,
                String duration, long viewCount, boolean embeddable) {
            this.id = id;
            this.title = title;
            this.channelTitle = channelTitle;
            this.channelId = channelId;
            this.description = description;
            this.duration = duration;
            this.viewCount = viewCount;
            this.embeddable = embeddable;
        }
    }

    static final class Song {
        final long no;
        final String title;
        final String titleRuby;
        final Artist artist;
        final Tieup[] tieups;
        final Album album;
        final Genre[] genres;
        final String lyricist;
        final String composer;
        /** yyyyMMdd */
        final String releaseDate;
        /** yyyyMMdd: the day the lyrics went into the service */
        final String svcStartDate;
        /** plays per hour at the middle of the last month */
        final int playsPerHour;
        /** -1..1: how the plays rose (positive) or fell over the last month */
        final double trend;
        final String[] standard;
        /** revised standard lyrics (type 003000901) or null */
        String[] standardPlus;
        String[] ruby;
        String[] translation;
        boolean synced;
        String movieId;
        /** the video's lyric offset in ms before anyone sent one */
        int videoShift;
        /** listening places: latitude, longitude pairs */
        double[] places = new double[0];
        /** the release as ms since the epoch, once computed (-1: not yet) */
        long releaseMs = -1;

        Song(long no, String title, String titleRuby, Artist artist, Album album, Genre[] genres, Tieup[] tieups,
                String lyricist, String composer, String releaseDate, String svcStartDate, int playsPerHour,
                double trend, String... standard) {
            this.no = no;
            this.title = title;
            this.titleRuby = titleRuby;
            this.artist = artist;
            this.album = album;
            this.genres = genres;
            this.tieups = tieups;
            this.lyricist = lyricist;
            this.composer = composer;
            this.releaseDate = releaseDate;
            this.svcStartDate = svcStartDate;
            this.playsPerHour = playsPerHour;
            this.trend = trend;
            this.standard = standard;
        }

        Song ruby(String... lines) {
            ruby = lines;
            return this;
        }

        Song translation(String... lines) {
            translation = lines;
            return this;
        }

        Song standardPlus(String... lines) {
            standardPlus = lines;
            return this;
        }

        Song synced() {
            synced = true;
            return this;
        }

        Song video(String id, int shift) {
            movieId = id;
            videoShift = shift;
            return this;
        }

        Song places(double... latLng) {
            places = latLng;
            return this;
        }

        /** The service types this song has, as listed to the app. */
        List<String> serviceTypes() {
            List<String> types = new ArrayList<>();
            types.add(TYPE_STANDARD);
            if (ruby != null) {
                types.add(TYPE_RUBY);
            }
            if (translation != null) {
                types.add(TYPE_TRANSLATION);
            }
            if (synced) {
                types.add(TYPE_SYNC);
            }
            return types;
        }

        /** Synced lyrics: one "[mm:ss.xx]line" per line, 6 s apart from 0:15, UTF-8, Base64. */
        String syncData() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < standard.length; i++) {
                int ms = 15000 + i * 6000;
                sb.append(String.format(Locale.US, "[%02d:%02d.%02d]%s\n", ms / 60000, ms / 1000 % 60, ms % 1000 / 10,
                        standard[i]));
            }
            return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Whether this song is in the genre or one of its sub-genres. */
        boolean inGenre(int genreId) {
            for (Genre g : genres) {
                for (Genre p = g; p != null; p = p.parent) {
                    if (p.id == genreId) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    static String html(String[] lines) {
        return lines == null ? "" : String.join("<br>", lines);
    }

    /** Text as compared by search and matching: NFKC, lower case, katakana as hiragana, no spaces or dots. */
    static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String n = Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (Character.isWhitespace(c) || c == '・' || c == '･') {
                continue;
            }
            sb.append(c >= 'ァ' && c <= 'ヶ' ? (char) (c - 0x60) : c);
        }
        return sb.toString();
    }

    // ---- the data ----

    static final Map<Integer, Genre> GENRES = new LinkedHashMap<>();
    static final List<Genre> TOP_GENRES = new ArrayList<>();
    static final List<Song> SONGS = new ArrayList<>();
    static final List<Video> VIDEOS = new ArrayList<>();
    /** Version of the genre tree. */
    static final long GENRE_VERSION = 20250301L;
    /**
     * Service settings in the config: terms version (the terms as first published), notice version
     * (the notice's date), the lowest supported OS and app versions, the date support ends
     * ("yyyy-MM-dd HH:mm:ss", "" = none), the message shown then, the store page of the app, and the
     * lowest versions and store pages of the partner apps.
     */
    static final Map<String, String> SERVICE_SETTINGS = new LinkedHashMap<>();

    static {
        SERVICE_SETTINGS.put("LicenseVer", "0");
        SERVICE_SETTINGS.put("InfoVer", "20250301");
        SERVICE_SETTINGS.put("SupportOsVersion", "4.1");
        SERVICE_SETTINGS.put("SupportAppVersion", "4.0.0");
        SERVICE_SETTINGS.put("UnsupportAnnounceDate", "");
        SERVICE_SETTINGS.put("OsUnsupportMessage", "この環境でのサポートは終了しました。最新の環境・バージョンでご利用ください。");
        SERVICE_SETTINGS.put("AppUpdateUrl", "market://details?id=jp.co.renbezo.jml");
        // 連携アプリ(キョクナビ、カラオケ＋)の対応バージョンとストアページ
        SERVICE_SETTINGS.put("InteractionKyokunaviVer", "3.0.0");
        SERVICE_SETTINGS.put("InteractionKyokunaviUrl", "market://details?id=jp.co.renbezo.spnavi");
        SERVICE_SETTINGS.put("InteractionKaraokeVer", "2.0.0");
        SERVICE_SETTINGS.put("InteractionKaraokeUrl", "market://details?id=jp.co.renbezo.karaokeplus");
    }

    private static Genre genre(int id, String name, Genre parent) {
        Genre g = new Genre(id, name, parent);
        GENRES.put(id, g);
        if (parent == null) {
            TOP_GENRES.add(g);
        }
        return g;
    }

    private static final Genre JPOP = genre(10000001, "J-POP", null);
    private static final Genre MALE = genre(20000101, "男性アーティスト", JPOP);
    private static final Genre FEMALE = genre(20000102, "女性アーティスト", JPOP);
    private static final Genre GROUP = genre(20000103, "グループ", JPOP);
    private static final Genre ANIME_GAME = genre(10000002, "アニメ・ゲーム", null);
    private static final Genre ANIME = genre(20000201, "アニメ", ANIME_GAME);
    private static final Genre GAME = genre(20000202, "ゲーム", ANIME_GAME);
    private static final Genre WESTERN = genre(10000003, "洋楽", null);
    private static final Genre ENKA = genre(10000005, "演歌・歌謡曲", null);
    private static final Genre VOCALOID = genre(10000017, "ボーカロイド", null);

    private static final Artist SORA = new Artist(1001, 1, "星野ソラ", "ホシノソラ");
    private static final Artist CANARIA = new Artist(1002, 1, "夜明けのカナリア", "ヨアケノカナリア");
    private static final Artist HARUTO = new Artist(1003, 1, "青井ハルト", "アオイハルト");
    private static final Artist HARUTO_SORA = new Artist(1003, 2, "青井ハルト feat. 星野ソラ", "アオイハルトフィーチャリングホシノソラ");
    private static final Artist MIRAI = new Artist(1004, 1, "ミライノート", "ミライノート");
    private static final Artist LANTERNS = new Artist(1005, 1, "The Paper Lanterns", "ザペーパーランタンズ");
    private static final Artist SHIZUKA = new Artist(1006, 1, "北村しずか", "キタムラシズカ");
    private static final Artist YUJI = new Artist(1007, 1, "南ユウジ", "ミナミユウジ");

    private static final Tieup DRAMA = new Tieup(5001, "ドラマ「春風の約束」");
    private static final Tieup ATELIER = new Tieup(5002, "アニメ「星降る街のアトリエ」");
    private static final Tieup CAR_CM = new Tieup(5003, "CM「ミナトモータース」");
    private static final Tieup MOVIE = new Tieup(5004, "映画「夏の終わりに」");
    private static final Tieup NEON_GAME = new Tieup(5005, "ゲーム「ネオンシティ・ランナー」");

    private static final Album SORA_NOTE = new Album("ソラノート", "ソラノート", "4900000000011", "星野ソラ", "20240410", "白いノート");
    private static final Album CANARIA_ALBUM = new Album("カナリア", "カナリア", "4900000000028", "夜明けのカナリア", "20250115", "朝焼けインスト");
    private static final Album HARUTO_SEASON = new Album("ハルトの季節", "ハルトノキセツ", "4900000000035", "青井ハルト", "20230801", "冬の駅", "約束");
    private static final Album DENSHI = new Album("電子の庭", "デンシノニワ", "4900000000042", "ミライノート", "20250201", "起動音");
    private static final Album LANTERN_ROADS = new Album("Lantern Roads", "ランタンロード", "4900000000059", "The Paper Lanterns", "20240920", "Old Harbor");
    private static final Album SHIZUKA_ENKA = new Album("しずか 演歌選", "シズカエンカセン", "4900000000066", "北村しずか", "20220615", "雪国慕情");
    private static final Album ATELIER_OST = new Album("星降る街のアトリエ オリジナルサウンドトラック", "ホシフルマチノアトリエオリジナルサウンドトラック", "4900000000073", "V.A.", "20250115", "アトリエの午後");
    private static final Album YUJI_COVERS = new Album("ユウジ 歌謡カバーズ", "ユウジカヨウカバーズ", "4900000000097", "南ユウジ", "20210901");
    private static final Album SORA_SINGLE = new Album("さよならの代わりに", "サヨナラノカワリニ", "4900000000080", "星野ソラ", "20250310");

    private static Song song(long no, String title, String ruby, Artist artist, Album album, Genre[] genres,
            Tieup[] tieups, String lyricist, String composer, String release, String svcStart, int perHour,
            double trend, String... lines) {
        Song s = new Song(no, title, ruby, artist, album, genres, tieups, lyricist, composer, release, svcStart,
                perHour, trend, lines);
        SONGS.add(s);
        return s;
    }

    private static Genre[] g(Genre... genres) {
        return genres;
    }

    private static Tieup[] t(Tieup... tieups) {
        return tieups;
    }

    static {
        song(100001, "空色メロディ", "ソライロメロディ", SORA, SORA_NOTE, g(FEMALE), t(DRAMA), "星野ソラ", "森田ケイ",
                "20240410", "20240412", 30, 0.2,
                "空色のメロディ 風にのせて", "君の名前を そっと呼んだ", "春風が 街をぬけてく", "明日へ続く 道の上で")
                .ruby("そらいろのめろでぃ かぜにのせて", "きみのなまえを そっとよんだ", "はるかぜが まちをぬけてく", "あしたへつづく みちのうえで")
                .translation("sorairo no merodi kaze ni nosete", "kimi no namae wo sotto yonda", "harukaze ga machi wo nuketeku", "ashita e tsuzuku michi no ue de")
                .synced().video("mv100001Ofc", 300).places(35.6812, 139.7671, 35.6586, 139.7454);
        song(100002, "ひかりの轍", "ヒカリノワダチ", SORA, SORA_NOTE, g(FEMALE), t(), "星野ソラ", "星野ソラ",
                "20240410", "20240412", 12, -0.1,
                "雨あがりの 坂道に", "ひかりの轍が のびていく", "振り向かずに 歩いてゆこう", "小さな夢を 胸に抱いて")
                .ruby("あめあがりの さかみちに", "ひかりのわだちが のびていく", "ふりむかずに あるいてゆこう", "ちいさなゆめを むねにだいて")
                .places(34.6937, 135.5023);
        song(100003, "夜明けのカナリア", "ヨアケノカナリア", CANARIA, CANARIA_ALBUM, g(ANIME, GROUP), t(ATELIER), "高瀬リク", "夜明けのカナリア",
                "20250115", "20250120", 45, 0.6,
                "夜明けのカナリア 歌い出す", "眠れる街に 火を灯す", "星降る夜を 越えたなら", "新しい朝が 待っている")
                .ruby("よあけのかなりあ うたいだす", "ねむれるまちに ひをともす", "ほしふるよるを こえたなら", "あたらしいあさが まっている")
                .translation("yoake no kanaria utaidasu", "nemureru machi ni hi wo tomosu", "hoshi furu yoru wo koeta nara", "atarashii asa ga matteiru")
                .synced().video("mv100003Ofc", 0).places(35.4437, 139.6380, 43.0618, 141.3545, 33.5902, 130.4017);
        song(100004, "ハルカゼ・ドライブ", "ハルカゼドライブ", CANARIA, CANARIA_ALBUM, g(GROUP), t(CAR_CM), "高瀬リク", "夜明けのカナリア",
                "20250115", "20250120", 20, 0.1,
                "窓を開けて 海沿いへ", "ハルカゼ・ドライブ どこまでも", "ラジオから 流れる歌", "二人の声が 重なった")
                .ruby("まどをあけて うみぞいへ", "はるかぜどらいぶ どこまでも", "らじおから ながれるうた", "ふたりのこえが かさなった")
                .synced().video("mv100004Ofc", -200).places(35.3192, 139.5467);
        song(100005, "君と見た花火", "キミトミタハナビ", HARUTO, HARUTO_SEASON, g(MALE), t(MOVIE), "青井ハルト", "青井ハルト",
                "20230801", "20250301", 25, 0.0,
                "君と見た花火 夏の空", "消えないように 目を閉じた", "終わりの夜に 手をふれば", "光の粒が 降りそそぐ")
                .standardPlus("君と見た花火 夏の夜空", "消えないように 目を閉じた", "終わりの夜に 手をふれば", "光の粒が 降りそそぐ")
                .ruby("きみとみたはなび なつのよぞら", "きえないように めをとじた", "おわりのよるに てをふれば", "ひかりのつぶが ふりそそぐ")
                .translation("kimi to mita hanabi natsu no yozora", "kienai you ni me wo tojita", "owari no yoru ni te wo fureba", "hikari no tsubu ga furisosogu")
                .synced().video("mv100005Ofc", 500).places(35.7100, 139.8107, 34.3853, 132.4553);
        song(100006, "青い自転車", "アオイジテンシャ", HARUTO, HARUTO_SEASON, g(MALE), t(), "青井ハルト", "森田ケイ",
                "20230801", "20250301", 6, -0.3,
                "青い自転車 坂をくだる", "風の匂いが 変わる頃", "あの角を 曲がったら", "君の町が 見えてくる");
        song(100007, "デジタル・ハート", "デジタルハート", MIRAI, DENSHI, g(VOCALOID, GAME), t(NEON_GAME), "ミライノート", "ミライノート",
                "20250201", "20250205", 35, 0.8,
                "光る画面の 向こう側", "デジタル・ハート 鳴り響く", "ネオンの街を 駆け抜けて", "0と1の 恋をする")
                .ruby("ひかるがめんの むこうがわ", "でじたるはーと なりひびく", "ねおんのまちを かけぬけて", "ぜろといちの こいをする")
                .translation("hikaru gamen no mukougawa", "dejitaru haato narihibiku", "neon no machi wo kakenukete", "zero to ichi no koi wo suru")
                .synced().video("mv100007Ofc", 0).places(35.6984, 139.7731, 34.6661, 135.5063);
        song(100008, "ガラスの月", "ガラスノツキ", MIRAI, DENSHI, g(VOCALOID), t(), "ミライノート", "ミライノート",
                "20250201", "20250205", 15, 0.3,
                "ガラスの月が 割れた夜", "言葉のかけら 拾い集め", "透明な声で 歌うよ", "届かなくても かまわない")
                .ruby("がらすのつきが われたよる", "ことばのかけら ひろいあつめ", "とうめいなこえで うたうよ", "とどかなくても かまわない")
                .synced().video("mv100008Ofc", 0);
        song(100009, "Paper Lantern Night", "ペーパーランタンナイト", LANTERNS, LANTERN_ROADS, g(WESTERN), t(), "J. Carter", "J. Carter",
                "20240920", "20241001", 18, 0.1,
                "Paper lanterns in the night", "Floating softly out of sight", "Every wish we wrote in light", "Carries us till morning bright")
                .translation("夜に浮かぶ 紙の灯り", "そっと見えなくなるまで漂う", "光で書いた 願いのすべてが", "明るい朝まで 僕らを運ぶ")
                .synced().video("mv100009Ofc", 100).places(34.9858, 135.7588);
        song(100010, "Morning Train", "モーニングトレイン", LANTERNS, LANTERN_ROADS, g(WESTERN), t(), "M. Hale", "J. Carter",
                "20240920", "20241001", 8, -0.2,
                "Catch the morning train", "Leave behind the rain", "Every station has a name", "Nothing stays the same")
                .translation("朝の列車に乗って", "雨を置いていこう", "どの駅にも名前がある", "何ひとつ同じままではいない");
        song(100011, "港町しぐれ", "ミナトマチシグレ", SHIZUKA, SHIZUKA_ENKA, g(ENKA), t(), "川村ゆき", "長岡修",
                "20220615", "20250301", 5, 0.0,
                "港町しぐれ 傘もなく", "別れの汽笛 胸に沁む", "帰らぬ人を 待つ夜は", "灯りがひとつ 揺れるだけ")
                .ruby("みなとまちしぐれ かさもなく", "わかれのきてき むねにしむ", "かえらぬひとを まつよるは", "あかりがひとつ ゆれるだけ")
                .synced().video("mv100011Ofc", 0).places(41.7687, 140.7288);
        song(100012, "ふるさとの灯", "フルサトノヒ", SHIZUKA, SHIZUKA_ENKA, g(ENKA), t(), "川村ゆき", "長岡修",
                "20220615", "20250301", 3, -0.1,
                "遠いふるさとの 灯りが見える", "母の背中に 雪が舞う", "いつか帰ると 誓った道を", "今もひとりで 歩いてる")
                .ruby("とおいふるさとの あかりがみえる", "ははのせなかに ゆきがまう", "いつかかえると ちかったみちを", "いまもひとりで あるいてる");
        song(100013, "星降る街で", "ホシフルマチデ", HARUTO_SORA, ATELIER_OST, g(ANIME), t(ATELIER), "星野ソラ", "青井ハルト",
                "20250115", "20250120", 28, 0.5,
                "星降る街で また会おう", "絵の具の空に 願いを描く", "君の笑顔が 道しるべ", "夜が明けても 忘れない")
                .ruby("ほしふるまちで またあおう", "えのぐのそらに ねがいをえがく", "きみのえがおが みちしるべ", "よるがあけても わすれない")
                .translation("hoshi furu machi de mata aou", "enogu no sora ni negai wo egaku", "kimi no egao ga michishirube", "yoru ga aketemo wasurenai")
                .synced().video("mv100013Ofc", 0).places(35.0116, 135.7681);
        song(100014, "ネオンの雨", "ネオンノアメ", MIRAI, DENSHI, g(VOCALOID, GAME), t(NEON_GAME), "ミライノート", "ミライノート",
                "20250201", "20250205", 22, 0.2,
                "ネオンの雨に 濡れながら", "止まらない鼓動 数えてる", "画面越しの 君の声", "今夜だけは 離さない")
                .ruby("ねおんのあめに ぬれながら", "とまらないこどう かぞえてる", "がめんごしの きみのこえ", "こんやだけは はなさない")
                .synced().video("mv100014Ofc", 0);
        song(100015, "さよならの代わりに", "サヨナラノカワリニ", SORA, SORA_SINGLE, g(FEMALE), t(DRAMA), "星野ソラ", "森田ケイ",
                "20250310", "20250312", 10, 0.9,
                "さよならの代わりに 笑ってみせた", "春風の中 君が遠ざかる", "ありがとうを 言えないまま", "桜の道に 立ち尽くす")
                .ruby("さよならのかわりに わらってみせた", "はるかぜのなか きみがとおざかる", "ありがとうを いえないまま", "さくらのみちに たちつくす")
                .translation("sayonara no kawari ni waratte miseta", "harukaze no naka kimi ga toozakaru", "arigatou wo ienai mama", "sakura no michi ni tachitsukusu")
                .video("mv100015Ofc", 0).places(35.6762, 139.6503);
        // 同じ曲名の別の歌手による歌(カバー): 曲名だけで紐付けると候補が二つになる。再生数はなし
        song(100016, "港町しぐれ", "ミナトマチシグレ", YUJI, YUJI_COVERS, g(), t(), "川村ゆき", "長岡修",
                "20210901", "20210901", 0, 0.0,
                "港町しぐれ 肩を濡らし", "遠い汽笛を 聞いていた", "戻らぬ船を 待ちながら", "灯りを消せずに 夜が明ける");

        // 練習曲集: 聴かれることの少ない 120 曲(検索結果とランキングが何ページにもなる)
        Artist etude = new Artist(1008, 1, "エチュード・アンサンブル", "エチュードアンサンブル");
        Album etudes = new Album("練習曲集", "レンシュウキョクシュウ", "4900000000103", "エチュード・アンサンブル", "20150401");
        for (int i = 1; i <= 120; i++) {
            song(100100 + i, "練習曲 " + i, "レンシュウキョク" + i, etude, etudes, g(), t(), "作者不詳", "作者不詳",
                    "20150401", "20200401", 1, 0.0, "練習曲 " + i + " の旋律");
        }

        // 公式動画(歌詞のある曲の動画)と、その他の動画
        for (Song s : SONGS) {
            if (s.movieId != null) {
                VIDEOS.add(new Video(s.movieId, s.artist.name + "「" + s.title + "」Music Video",
                        s.artist.name + " Official", "UC" + s.artist.groupId + "official",
                        s.artist.name + "の「" + s.title + "」公式ミュージックビデオ。" + s.album.name + "収録。",
                        "PT" + (3 + s.no % 3) + "M" + (10 + s.no % 40) + "S", s.playsPerHour * 12000L, true));
            }
        }
        VIDEOS.add(new Video("mv100003Liv", "夜明けのカナリア「夜明けのカナリア」Live at 港の見える丘ホール",
                "夜明けのカナリア Official", "UC1002official", "ツアー最終日のライブ映像。", "PT4M48S", 210000L, true));
        VIDEOS.add(new Video("mv100005Liv", "青井ハルト「君と見た花火」弾き語りライブ",
                "青井ハルト Official", "UC1003official", "弾き語りライブ映像(埋め込み不可)。", "PT5M02S", 98000L, false));
        VIDEOS.add(new Video("mv100007Cvr", "デジタル・ハート 歌ってみた", "ちいさなスタジオ", "UCsmallstudio",
                "ミライノートさんのデジタル・ハートを歌ってみました。", "PT3M41S", 45000L, true));
    }

    static Song song(long no) {
        for (Song s : SONGS) {
            if (s.no == no) {
                return s;
            }
        }
        return null;
    }

    static Video video(String id) {
        for (Video v : VIDEOS) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    static List<Album> albums() {
        List<Album> list = new ArrayList<>();
        for (Song s : SONGS) {
            if (!list.contains(s.album)) {
                list.add(s.album);
            }
        }
        return list;
    }

    // ---- plays ----

    /**
     * Plays of the song in the hour that is hoursAgo before the hour hourNow (hours since the epoch):
     * its rate, raised or lowered along the month by its trend, varied per hour, none before release.
     */
    static int playsInHour(Song s, long hourNow, int hoursAgo) {
        long hour = hourNow - hoursAgo;
        if (s.releaseMs < 0) {
            s.releaseMs = releaseMillis(s);
        }
        if (hour * 3600000L < s.releaseMs) {
            return 0;
        }
        double month = Math.min(hoursAgo, 1440) / 720.0; // 0 = now, 1 = a month ago, 2 = two months ago
        double rate = s.playsPerHour * Math.max(0.0, 1.0 + s.trend * (0.5 - month));
        long h = (hour * 31 + s.no) * 0x9E3779B97F4A7C15L;
        double vary = 0.75 + 0.5 * ((h >>> 11) % 1000) / 1000.0;
        return (int) Math.round(rate * vary);
    }

    private static long releaseMillis(Song s) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
            f.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
            return f.parse(s.releaseDate).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private Catalog() {
    }
}
