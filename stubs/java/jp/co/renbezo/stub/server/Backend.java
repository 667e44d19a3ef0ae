// Stand-in for the app's own backend and the outside APIs it calls (they can't be had): what each endpoint does.
package jp.co.renbezo.stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.renbezo.stub.server.Catalog.Album;
import jp.co.renbezo.stub.server.Catalog.Artist;
import jp.co.renbezo.stub.server.Catalog.Genre;
import jp.co.renbezo.stub.server.Catalog.Song;
import jp.co.renbezo.stub.server.Catalog.Tieup;
import jp.co.renbezo.stub.server.Catalog.Video;
import jp.co.renbezo.stub.server.StubServer.Request;
import jp.co.renbezo.stub.server.StubServer.Response;

/**
 * Stand-in backend (part of the stand-in server for the app's own backend, which can't be had):
 * what each endpoint does, on {@link Catalog} and on what the app sent (search words, plays, sync
 * offsets, push registrations, uploaded logs), kept in memory while the server runs.
 *
 * <p>Map markers (for loader.MapMarkerLoader): POST getProxyUrl() + api_url_map_markers with
 * api_request_key_api_ver "1.0" and, for one song's map, api_request_key_map_markers_sel_song_no
 * = lyric id (no song number = every song). Answer:
 * {"markerList": [{"latitude": 35.68, "longitude": 139.76, "title": song title, "snippet": artist}]}
 * (keys = api_response_key_map_markers_marker_list / _latitude / _longitude / _title / _snippet).
 * The places are where the songs were listened to: the data set's, and those of the song-play
 * logs (group 10200) the app uploads.
 */
final class Backend {

    static final String IMAGE_PATH = "/images/";
    private static final int MONTH_HOURS = 720;

    private final Settings s;

    /** search word → times searched */
    private final Map<String, Integer> searchWords = new LinkedHashMap<>();
    /** plays the app caused: {song number, time} */
    private final List<long[]> plays = new ArrayList<>();
    /** "dv/slc" → sync key → offsets sent, oldest first */
    private final Map<String, Map<String, List<Integer>>> syncReports = new HashMap<>();
    /** push token → UUID of the device that registered it */
    final Map<String, String> registrations = new LinkedHashMap<>();
    /** uploaded log archives, as sent */
    final List<byte[]> uploadedLogs = new ArrayList<>();
    /** listening places from uploaded logs: song number, latitude, longitude */
    private final List<double[]> loggedPlaces = new ArrayList<>();
    /** the service settings the config serves (terms and notice versions, support limits, store pages) */
    final Map<String, String> serviceSettings = new LinkedHashMap<>();

    Backend(Settings settings) {
        this.s = settings;
        serviceSettings.putAll(Catalog.SERVICE_SETTINGS);
        for (Song song : Catalog.SONGS) {
            if (song.movieId != null) {
                report(2, song.no, song.movieId, song.videoShift);
            }
        }
    }

    // ---- search ----

    private static final class Condition {
        final String kind;
        final String word;
        final String match;
        final String option;

        Condition(String kind, String word, String match, String option) {
            this.kind = kind;
            this.word = word == null ? "" : word;
            this.match = match;
            this.option = option;
        }
    }

    synchronized Response contentsList(Request r) throws JSONException {
        int kinds = r.intParam(s.rq("contents_kind_cnt"), 1);
        List<Condition> conditions = new ArrayList<>();
        for (int i = 1; i <= kinds; i++) {
            String kind = r.param(s.rq("contents_kind") + i);
            if (kind == null) {
                return Response.status(400);
            }
            conditions.add(new Condition(kind, r.param(s.rq("contents_word") + i), r.param(s.rq("contents_match") + i),
                    r.param(s.rq("contents_option") + i)));
        }
        Condition current = conditions.get(conditions.size() - 1);
        if (!current.kind.startsWith("sel") && !current.word.trim().isEmpty()) {
            searchWords.merge(current.word.trim(), 1, Integer::sum);
        }
        List<Song> songs = new ArrayList<>();
        for (Song song : Catalog.SONGS) {
            boolean all = true;
            for (Condition c : conditions) {
                all &= matches(song, c);
            }
            if (all) {
                songs.add(song);
            }
        }
        Map<Long, Integer> popularity = playsByWindow(0, MONTH_HOURS);
        String sort = r.param(s.rq("contents_sort"), "popular");
        boolean desc = "desc".equals(r.param(s.rq("contents_order"), "desc"));
        int start = Math.max(1, r.intParam(s.rq("contents_start"), 1));
        int count = r.intParam(s.rq("contents_count"), 100);
        JSONObject res = new JSONObject();
        switch (r.param(s.rq("contents_format"), "all")) {
        case "artist": {
            Map<String, List<Song>> byArtist = new LinkedHashMap<>();
            for (Song song : songs) {
                byArtist.computeIfAbsent(song.artist.groupId + "/" + song.artist.seq, k -> new ArrayList<>()).add(song);
            }
            List<List<Song>> groups = new ArrayList<>(byArtist.values());
            groups.sort(order(sort, desc, g -> sum(g, popularity), g -> latest(g), g -> g.get(0).artist.ruby,
                    g -> g.get(0).artist.ruby));
            JSONArray list = new JSONArray();
            for (List<Song> g : page(groups, start, count)) {
                Artist a = g.get(0).artist;
                list.put(new JSONObject().put(s.rs("contents_artist_name"), a.name)
                        .put(s.rs("contents_group_artist_id"), a.groupId).put(s.rs("contents_artist_seq"), a.seq)
                        .put(s.rs("contents_outside_url_info"), imageInfo(r.base + IMAGE_PATH + "artist/" + a.groupId + ".png")));
            }
            res.put(s.rs("contents_hit_count"), groups.size()).put(s.rs("contents_artist_list"), list);
            break;
        }
        case "tieup": {
            Map<Tieup, List<Song>> byTieup = new LinkedHashMap<>();
            for (Song song : songs) {
                for (Tieup t : song.tieups) {
                    boolean ok = true;
                    for (Condition c : conditions) {
                        ok &= !c.kind.equals("tieup") || textMatch(t.name, c.word, c.match);
                    }
                    if (ok) {
                        byTieup.computeIfAbsent(t, k -> new ArrayList<>()).add(song);
                    }
                }
            }
            List<Map.Entry<Tieup, List<Song>>> tieups = new ArrayList<>(byTieup.entrySet());
            tieups.sort(order(sort, desc, e -> sum(e.getValue(), popularity), e -> latest(e.getValue()),
                    e -> e.getKey().name, e -> e.getKey().name));
            JSONArray list = new JSONArray();
            for (Map.Entry<Tieup, List<Song>> e : page(tieups, start, count)) {
                list.put(new JSONObject().put(s.rs("contents_tieup_name"), e.getKey().name)
                        .put(s.rs("contents_tieup_id"), e.getKey().id));
            }
            res.put(s.rs("contents_hit_count"), tieups.size()).put(s.rs("contents_tieup_list"), list);
            break;
        }
        default: {
            songs.sort(order(sort, desc, song -> popularity.get(song.no), song -> song.releaseDate,
                    song -> song.titleRuby, song -> song.artist.ruby + "\t" + song.titleRuby));
            JSONArray list = new JSONArray();
            for (Song song : page(songs, start, count)) {
                list.put(songJson(r, song, "contents_", s.rs("contents_outside_url_info")));
            }
            res.put(s.rs("contents_hit_count"), songs.size()).put(s.rs("contents_contents_list"), list);
            break;
        }
        }
        return Response.json(res);
    }

    private boolean matches(Song song, Condition c) {
        switch (c.kind) {
        case "compound":
            return songMatch(song, c) || artistMatch(song.artist, c) || tieupMatch(song, c) || lyricMatch(song, c);
        case "song":
            return songMatch(song, c);
        case "artist":
            return artistMatch(song.artist, c);
        case "lyric":
            return lyricMatch(song, c);
        case "tieup":
            return tieupMatch(song, c);
        case "selGroupArtist":
            return String.valueOf(song.artist.groupId).equals(c.word.trim())
                    && (c.option == null || c.option.isEmpty() || String.valueOf(song.artist.seq).equals(c.option.trim()));
        case "selTieup":
            for (Tieup t : song.tieups) {
                if (String.valueOf(t.id).equals(c.word.trim())) {
                    return true;
                }
            }
            return false;
        case "selGenre":
            try {
                return song.inGenre(Integer.parseInt(c.word.trim()));
            } catch (NumberFormatException e) {
                return false;
            }
        default:
            return false;
        }
    }

    private static boolean songMatch(Song song, Condition c) {
        return textMatch(song.title, c.word, c.match) || textMatch(song.titleRuby, c.word, c.match);
    }

    private static boolean artistMatch(Artist a, Condition c) {
        return textMatch(a.name, c.word, c.match) || textMatch(a.ruby, c.word, c.match);
    }

    private static boolean tieupMatch(Song song, Condition c) {
        for (Tieup t : song.tieups) {
            if (textMatch(t.name, c.word, c.match)) {
                return true;
            }
        }
        return false;
    }

    private static boolean lyricMatch(Song song, Condition c) {
        for (String[] lines : new String[][] {song.standard, song.standardPlus, song.ruby, song.translation}) {
            if (lines != null) {
                for (String line : lines) {
                    if (textMatch(line, c.word, c.match)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** front: starts with, exact: equals, otherwise (partial): contains; compared normalized. */
    static boolean textMatch(String text, String word, String match) {
        String w = Catalog.normalize(word);
        if (w.isEmpty()) {
            return false;
        }
        String t = Catalog.normalize(text);
        if ("front".equals(match)) {
            return t.startsWith(w);
        } else if ("exact".equals(match)) {
            return t.equals(w);
        }
        return t.contains(w);
    }

    /** Sort by the key of the sort name (popular, new, songName, artistName), then by first appearance. */
    private static <T> Comparator<T> order(String sort, boolean desc, java.util.function.Function<T, Integer> popular,
            java.util.function.Function<T, String> newest, java.util.function.Function<T, String> songName,
            java.util.function.Function<T, String> artistName) {
        Comparator<T> c;
        switch (sort) {
        case "new":
            c = Comparator.comparing(newest);
            break;
        case "songName":
            c = Comparator.comparing(songName);
            break;
        case "artistName":
            c = Comparator.comparing(artistName);
            break;
        default:
            c = Comparator.comparing(popular);
            break;
        }
        return desc ? c.reversed() : c;
    }

    private static <T> List<T> page(List<T> all, int start, int count) {
        int from = Math.min(start - 1, all.size());
        return all.subList(from, Math.min(all.size(), from + Math.max(0, count)));
    }

    private static int sum(List<Song> songs, Map<Long, Integer> plays) {
        int n = 0;
        for (Song song : songs) {
            n += plays.get(song.no);
        }
        return n;
    }

    private static String latest(List<Song> songs) {
        String d = "";
        for (Song song : songs) {
            d = song.releaseDate.compareTo(d) > 0 ? song.releaseDate : d;
        }
        return d;
    }

    /** A song row as contents_list, ranking_list and up_list give it (keys prefixed by the endpoint). */
    private JSONObject songJson(Request r, Song song, String p, String urlInfoKey) throws JSONException {
        JSONArray types = new JSONArray();
        for (String t : song.serviceTypes()) {
            types.put(new JSONObject().put(s.rs(p + "service_type"), t));
        }
        JSONArray tieups = new JSONArray();
        for (Tieup t : song.tieups) {
            tieups.put(new JSONObject().put(s.rs("tieup_name"), t.name));
        }
        return new JSONObject().put(s.rs(p + "sel_song_no"), song.no).put(s.rs(p + "song_name"), song.title)
                .put(s.rs(p + "artist_name"), song.artist.name).put(s.rs(p + "service_type_list"), types)
                .put(s.rs("tieup_list"), tieups)
                .put(s.rs("album_list"), new JSONArray().put(new JSONObject().put(s.rs("package_name"), song.album.name)))
                .put(urlInfoKey, imageInfo(thumbnail(r, song)));
    }

    private JSONObject imageInfo(String url) throws JSONException {
        return new JSONObject().put(s.rs("lyric_common_youtube_info"),
                new JSONObject().put(s.rs("lyric_common_thumbnail_url"), url));
    }

    private static String thumbnail(Request r, Song song) {
        return r.base + IMAGE_PATH + (song.movieId != null ? "video/" + song.movieId : "album/" + song.album.jan) + ".png";
    }

    synchronized Response suggest(Request r) throws JSONException {
        String word = r.param(s.rq("suggest_word"), "");
        int count = r.intParam(s.rq("suggest_count"), 15);
        Map<Long, Integer> popularity = playsByWindow(0, MONTH_HOURS);
        Map<String, Integer> found = new LinkedHashMap<>();
        String w = Catalog.normalize(word);
        for (Song song : Catalog.SONGS) {
            String[][] candidates = {{song.title, song.titleRuby}, {song.artist.name, song.artist.ruby}};
            List<String[]> all = new ArrayList<>(List.of(candidates));
            for (Tieup t : song.tieups) {
                all.add(new String[] {t.name, t.name});
            }
            for (String[] c : all) {
                if (!w.isEmpty() && (Catalog.normalize(c[0]).startsWith(w) || Catalog.normalize(c[1]).startsWith(w))) {
                    found.merge(c[0], popularity.get(song.no), Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(found.entrySet());
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : page(sorted, 1, count)) {
            list.put(new JSONObject().put(s.rs("suggest_word"), e.getKey()));
        }
        return Response.json(new JSONObject().put(s.rs("suggest_suggest_list"), list));
    }

    /** The words searched most, then the titles and artists played most today. */
    synchronized Response hotTrends(Request r) throws JSONException {
        int count = r.intParam(s.rq("hot_trends_count"), 15);
        Set<String> words = new LinkedHashSet<>();
        List<Map.Entry<String, Integer>> searched = new ArrayList<>(searchWords.entrySet());
        Collections.reverse(searched);
        searched.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        for (Map.Entry<String, Integer> e : searched) {
            words.add(e.getKey());
        }
        Map<Long, Integer> today = playsByWindow(0, 24);
        List<Song> songs = new ArrayList<>(Catalog.SONGS);
        songs.sort(Comparator.comparing((Song song) -> today.get(song.no)).reversed());
        for (Song song : songs) {
            words.add(song.title);
        }
        for (Song song : songs) {
            words.add(song.artist.name);
        }
        JSONArray list = new JSONArray();
        for (String word : page(new ArrayList<>(words), 1, count)) {
            list.put(new JSONObject().put(s.rs("hot_trends_word"), word));
        }
        return Response.json(new JSONObject().put(s.rs("hot_trends_hot_trend_list"), list));
    }

    // ---- lists ----

    synchronized Response genreList(Request r) throws JSONException {
        return Response.json(new JSONObject().put("version", String.valueOf(Catalog.GENRE_VERSION))
                .put(s.rs("genre_genre_list"), genres(Catalog.TOP_GENRES)));
    }

    private JSONArray genres(List<Genre> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (Genre g : list) {
            a.put(new JSONObject().put(s.rs("genre_genre_name"), g.name).put(s.rs("genre_genre_id"), g.id)
                    .put(s.rs("genre_genre_list"), genres(g.children)));
        }
        return a;
    }

    /** Songs ordered by their plays in the period, with their rank in the period before. */
    synchronized Response rankingList(Request r) throws JSONException {
        int hours;
        switch (r.param(s.rq("ranking_list_period"), "daily")) {
        case "hour":
            hours = 1;
            break;
        case "daily":
            hours = 24;
            break;
        case "weekly":
            hours = 24 * 7;
            break;
        case "monthly":
            hours = MONTH_HOURS;
            break;
        default:
            return Response.status(400);
        }
        int genreId = "genre".equals(r.param(s.rq("ranking_list_kind"))) ? r.intParam(s.rq("ranking_list_ranking_id"), 0) : 0;
        int start = Math.max(1, r.intParam(s.rq("ranking_list_start"), 1));
        int count = r.intParam(s.rq("ranking_list_count"), 300);
        int endRank = r.intParam(s.rq("ranking_list_end_rank"), Integer.MAX_VALUE);
        List<Song> songs = new ArrayList<>();
        for (Song song : Catalog.SONGS) {
            if (genreId == 0 || song.inGenre(genreId)) {
                songs.add(song);
            }
        }
        Map<Long, Integer> now = ranks(songs, playsByWindow(0, hours));
        Map<Long, Integer> before = ranks(songs, playsByWindow(hours, hours));
        List<Song> ranked = new ArrayList<>();
        for (Song song : songs) {
            if (now.containsKey(song.no) && now.get(song.no) <= endRank) {
                ranked.add(song);
            }
        }
        ranked.sort(Comparator.comparing((Song song) -> now.get(song.no)));
        JSONArray list = new JSONArray();
        for (Song song : page(ranked, start, count)) {
            list.put(songJson(r, song, "ranking_list_", s.rs("ranking_list_url_info"))
                    .put(s.rs("ranking_list_curr_rank"), now.get(song.no))
                    .put(s.rs("ranking_list_prev_rank"), before.getOrDefault(song.no, 0)));
        }
        return Response.json(new JSONObject().put(s.rs("ranking_list_hit_count"), ranked.size())
                .put(s.rs("ranking_list_genre_ranking_list"), list));
    }

    /** Rank (1 = most plays; equal plays share a rank) of each song that was played. */
    private static Map<Long, Integer> ranks(List<Song> songs, Map<Long, Integer> plays) {
        List<Song> played = new ArrayList<>();
        for (Song song : songs) {
            if (plays.get(song.no) > 0) {
                played.add(song);
            }
        }
        played.sort(Comparator.comparing((Song song) -> plays.get(song.no)).reversed());
        Map<Long, Integer> ranks = new HashMap<>();
        for (int i = 0; i < played.size(); i++) {
            Song song = played.get(i);
            boolean tie = i > 0 && plays.get(song.no).equals(plays.get(played.get(i - 1).no));
            ranks.put(song.no, tie ? ranks.get(played.get(i - 1).no) : i + 1);
        }
        return ranks;
    }

    /** Plays of every song in the hours [from, from + length) before now. */
    private Map<Long, Integer> playsByWindow(int from, int length) {
        long nowMs = System.currentTimeMillis();
        long hourNow = nowMs / 3600000L;
        Map<Long, Integer> result = new HashMap<>();
        for (Song song : Catalog.SONGS) {
            int n = 0;
            for (int h = from; h < from + length; h++) {
                n += Catalog.playsInHour(song, hourNow, h);
            }
            result.put(song.no, n);
        }
        for (long[] play : plays) {
            long ago = nowMs - play[1];
            if (ago >= from * 3600000L && ago < (from + length) * 3600000L && result.containsKey(play[0])) {
                result.merge(play[0], 1, Integer::sum);
            }
        }
        return result;
    }

    /** new: songs that came to the service within 60 days of their release; add: older songs added. */
    synchronized Response upList(Request r) throws JSONException {
        String kind = r.param(s.rq("new_kind"));
        if (!"new".equals(kind) && !"add".equals(kind)) {
            return Response.status(400);
        }
        List<Song> songs = new ArrayList<>();
        for (Song song : Catalog.SONGS) {
            boolean fresh = days(song.releaseDate, song.svcStartDate) <= 60;
            if (fresh == "new".equals(kind)) {
                songs.add(song);
            }
        }
        songs.sort(Comparator.comparing((Song song) -> song.svcStartDate).reversed());
        JSONArray groups = new JSONArray();
        JSONObject group = null;
        String date = null;
        for (Song song : page(songs, Math.max(1, r.intParam(s.rq("new_start"), 1)), r.intParam(s.rq("new_count"), 2500))) {
            if (!song.svcStartDate.equals(date)) {
                date = song.svcStartDate;
                group = new JSONObject().put(s.rs("new_svc_start_date"), date).put(s.rs("new_contents_list"), new JSONArray());
                groups.put(group);
            }
            group.getJSONArray(s.rs("new_contents_list")).put(songJson(r, song, "new_", s.rs("new_outside_url_info")));
        }
        return Response.json(new JSONObject().put(s.rs("new_hit_count"), songs.size()).put(s.rs("new_up_list"), groups));
    }

    private static long days(String from, String to) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
            return (f.parse(to).getTime() - f.parse(from).getTime()) / 86400000L;
        } catch (java.text.ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    synchronized Response mapMarkers(Request r) throws JSONException {
        long no = r.longParam(s.rq("map_markers_sel_song_no"), -1);
        JSONArray list = new JSONArray();
        List<double[]> places = new ArrayList<>(loggedPlaces);
        Collections.reverse(places);
        for (Song song : Catalog.SONGS) {
            for (int i = 0; i + 1 < song.places.length; i += 2) {
                places.add(new double[] {song.no, song.places[i], song.places[i + 1]});
            }
        }
        for (double[] p : places) {
            Song song = Catalog.song((long) p[0]);
            if (song != null && (no < 0 || song.no == no)) {
                list.put(new JSONObject().put(s.rs("map_markers_latitude"), p[1]).put(s.rs("map_markers_longitude"), p[2])
                        .put(s.rs("map_markers_title"), song.title).put(s.rs("map_markers_snippet"), song.artist.name));
            }
        }
        return Response.json(new JSONObject().put(s.rs("map_markers_marker_list"), list));
    }

    // ---- one song ----

    synchronized Response contentsDetail(Request r) throws JSONException {
        Song song = Catalog.song(r.longParam(s.rq("contents_detail_sel_song_no"), -1));
        if (!"selSongNo".equals(r.param(s.rq("contents_detail_kind"))) || song == null) {
            return Response.status(404);
        }
        JSONArray genres = new JSONArray();
        for (Genre g : song.genres) {
            genres.put(new JSONObject().put(s.rs("contents_detail_genre_name"), g.name));
        }
        JSONArray tieups = new JSONArray();
        for (Tieup t : song.tieups) {
            tieups.put(new JSONObject().put(s.rs("contents_detail_tieup_name"), t.name));
        }
        JSONArray interactions = new JSONArray();
        if ("1".equals(r.param(s.rq("contents_detail_interaction_flg")))) {
            interactions.put(new JSONObject().put(s.rs("contents_detail_app_id"), "0000200")
                    .put(s.rs("contents_detail_interaction_navi_group_id"), String.valueOf(song.no + 300000)));
            interactions.put(new JSONObject().put(s.rs("contents_detail_app_id"), "0000300")
                    .put(s.rs("contents_detail_interaction_sel_song_no"), String.valueOf(song.no + 500000)));
            interactions.put(new JSONObject().put(s.rs("contents_detail_app_id"), "0000400")
                    .put(s.rs("contents_detail_interaction_sel_song_no"), String.valueOf(song.no + 700000)));
        }
        JSONObject video = new JSONObject().put(s.rs("lyric_disp_flg"), song.movieId != null && song.synced ? "1" : "0");
        if (song.movieId != null) {
            Integer shift = median(2, song.no, song.movieId);
            video.put(s.rs("lyric_movie_id"), song.movieId)
                    .put(s.rs("lyric_lyricsync_shift_time"), String.valueOf(shift != null ? shift : song.videoShift));
        }
        JSONObject json = new JSONObject().put(s.rs("contents_detail_sel_song_no"), song.no)
                .put(s.rs("contents_detail_song_name"), song.title).put(s.rs("contents_detail_song_name_ruby"), song.titleRuby)
                .put(s.rs("contents_detail_artist_info"), new JSONObject()
                        .put(s.rs("contents_detail_artist_name"), song.artist.name)
                        .put(s.rs("contents_detail_artist_name_ruby"), song.artist.ruby))
                .put(s.rs("contents_detail_album_list"), new JSONArray().put(new JSONObject()
                        .put(s.rs("contents_detail_package_name"), song.album.name)
                        .put(s.rs("contents_detail_package_name_ruby"), song.album.ruby)
                        .put(s.rs("contents_detail_jan_cd"), song.album.jan)))
                .put(s.rs("contents_detail_tieup_list"), tieups)
                .put(s.rs("contents_detail_lyricist"), song.lyricist).put(s.rs("contents_detail_composer"), song.composer)
                .put(s.rs("contents_detail_genre_list"), genres)
                .put(s.rs("contents_detail_interaction_list"), interactions)
                .put(s.rs("lyric_outside_url_info"), new JSONObject().put(s.rs("lyric_youtube_info"), video));
        return Response.json(json);
    }

    /** The song's lyrics of every kind it has; each fetch counts as a play. */
    synchronized Response lyric(Request r) throws JSONException {
        Song song = Catalog.song(r.longParam(s.rq("lyric_sel_song_no"), -1));
        if (!"selSongNo".equals(r.param(s.rq("lyric_kind"))) || song == null) {
            return Response.status(404);
        }
        plays.add(new long[] {song.no, System.currentTimeMillis()});
        JSONArray list = new JSONArray();
        list.put(lyricEntry(Catalog.TYPE_STANDARD, Catalog.html(song.standard)));
        if (song.standardPlus != null) {
            list.put(lyricEntry(Catalog.TYPE_STANDARD_PLUS, Catalog.html(song.standardPlus)));
        }
        if (song.ruby != null) {
            list.put(lyricEntry(Catalog.TYPE_RUBY, Catalog.html(song.ruby)));
        }
        if (song.translation != null) {
            list.put(lyricEntry(Catalog.TYPE_TRANSLATION, Catalog.html(song.translation)));
        }
        if (song.synced) {
            list.put(lyricEntry(Catalog.TYPE_SYNC, song.syncData()));
        }
        return Response.json(new JSONObject().put(s.rs("lyric_lyric_list"), list));
    }

    private JSONObject lyricEntry(String type, String text) throws JSONException {
        return new JSONObject().put(s.rs("lyric_service_type"), type).put(s.rs("lyric_status_code"), "1")
                .put(s.rs("lyric_lyric"), text);
    }

    // ---- links ----

    /** For each title and artist sent, the songs they name. */
    synchronized Response lyricLink(Request r) throws Exception {
        String req = r.param(s.rq("lyric_link_req"));
        if (req == null) {
            return Response.status(400);
        }
        JSONArray items = new JSONObject(req).getJSONArray(s.rq("lyric_link_req_list"));
        JSONArray res = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String title = item.optString(s.rq("lyric_link_song_name"));
            String artist = item.optString(s.rq("lyric_link_artist_name"));
            JSONArray found = new JSONArray();
            for (Song song : Catalog.SONGS) {
                if (linkMatch(song, title, artist)) {
                    found.put(linkJson(song));
                }
            }
            res.put(new JSONObject().put(s.rs("lyric_link_seq"), Integer.parseInt(item.getString(s.rq("lyric_link_seq"))))
                    .put(s.rs("lyric_link_sel_song_no_list"), found));
        }
        return Response.json(new JSONObject().put(s.rs("lyric_link_res_list"), res));
    }

    /** For each song number sent, that song (or -1 when there is none). */
    synchronized Response selSongNoLink(Request r) throws Exception {
        String req = r.param(s.rq("sel_song_no_link_lyric_link_req"));
        if (req == null || !"selSongNo".equals(r.param(s.rq("sel_song_no_link_kind")))) {
            return Response.status(400);
        }
        JSONArray items = new JSONObject(req).getJSONArray(s.rq("sel_song_no_link_req_list"));
        JSONArray res = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Song song = null;
            try {
                song = Catalog.song(Long.parseLong(item.getString(s.rq("sel_song_no_link_sel_song_no"))));
            } catch (NumberFormatException e) {
                // no such song
            }
            JSONObject link = song != null ? linkJson(song) : new JSONObject().put(s.rs("lyric_link_sel_song_no"), -1);
            res.put(new JSONObject().put(s.rs("lyric_link_seq"), Integer.parseInt(item.getString(s.rq("sel_song_no_link_seq"))))
                    .put(s.rs("lyric_link_sel_song_no_list"), new JSONArray().put(link)));
        }
        return Response.json(new JSONObject().put(s.rs("lyric_link_res_list"), res));
    }

    /** The title equals the song's (brackets aside); the artist, when given, is the song's or part of it. */
    private static boolean linkMatch(Song song, String title, String artist) {
        String t = Catalog.normalize(title);
        String bare = Catalog.normalize(title.replaceAll("[(（\\[【〈<].*?[)）\\]】〉>]", ""));
        String st = Catalog.normalize(song.title);
        if (!t.equals(st) && !bare.equals(st)) {
            return false;
        }
        String a = Catalog.normalize(artist);
        String sa = Catalog.normalize(song.artist.name);
        return a.isEmpty() || a.equals("<unknown>") || sa.contains(a) || a.contains(sa);
    }

    /** A linked song, with the keys of both parsers of the link answers. */
    private JSONObject linkJson(Song song) throws JSONException {
        JSONArray types = new JSONArray();
        for (String t : song.serviceTypes()) {
            types.put(new JSONObject().put(s.rs("lyric_link_service_type"), t).put(s.rs("service_type"), t));
        }
        return new JSONObject().put(s.rs("lyric_link_sel_song_no"), song.no).put(s.rs("sel_song_no"), song.no)
                .put(s.rs("lyric_link_song_name"), song.title).put(s.rs("song_name"), song.title)
                .put(s.rs("lyric_link_song_name_ruby_sort"), song.titleRuby).put(s.rs("song_name_ruby"), song.titleRuby)
                .put(s.rs("lyric_link_artist_name"), song.artist.name).put(s.rs("artist_name"), song.artist.name)
                .put(s.rs("lyric_link_artist_name_ruby_sort"), song.artist.ruby).put(s.rs("artist_name_ruby"), song.artist.ruby)
                .put(s.rs("lyric_link_service_type_list"), types).put(s.rs("service_type_list"), types);
    }

    // ---- sync offsets ----

    private void report(int dv, long slc, String key, int shift) {
        syncReports.computeIfAbsent(dv + "/" + slc, k -> new LinkedHashMap<>()).computeIfAbsent(key, k -> new ArrayList<>())
                .add(shift);
    }

    private Integer median(int dv, long slc, String key) {
        Map<String, List<Integer>> byKey = syncReports.get(dv + "/" + slc);
        List<Integer> values = byKey == null ? null : byKey.get(key);
        if (values == null || values.isEmpty()) {
            return null;
        }
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted.get(sorted.size() / 2);
    }

    /** The offsets sent for the song: per key the median, keys sent most often first. */
    synchronized Response getLyricSync(Request r) throws JSONException {
        int dv = r.intParam(s.rq("lyric_get_lyric_sync_song_dv"), 1);
        long slc = r.longParam(s.rq("lyric_get_lyric_sync_slc"), -1);
        if (slc < 0) {
            return Response.status(400);
        }
        Map<String, List<Integer>> byKey = syncReports.getOrDefault(dv + "/" + slc, Collections.emptyMap());
        List<String> keys = new ArrayList<>(byKey.keySet());
        Collections.reverse(keys);
        keys.sort(Comparator.comparing((String k) -> byKey.get(k).size()).reversed());
        JSONArray list = new JSONArray();
        for (String key : page(keys, 1, r.intParam(s.rq("lyric_get_lyric_sync_count"), 10))) {
            list.put(new JSONObject().put(s.rs("lyric_get_lyric_sync_key"), key)
                    .put(s.rs("lyric_get_lyric_sync_lyricsync_shift_time"), median(dv, slc, key)));
        }
        return Response.json(new JSONObject().put(s.rs("lyric_get_lyric_sync_slc"), slc)
                .put(s.rs("lyric_get_lyric_sync_lyricsync_shift_time_list"), list));
    }

    synchronized Response updateLyricSync(Request r) throws JSONException {
        long slc = r.longParam(s.rq("lyric_update_lyric_sync_slc"), -1);
        String key = r.param(s.rq("lyric_update_lyric_sync_key"), "");
        int shift = r.intParam(s.rq("lyric_update_lyric_sync_lyricsync_shift_time"), Integer.MIN_VALUE);
        if (slc < 0 || key.isEmpty() || shift == Integer.MIN_VALUE) {
            return Response.status(400);
        }
        report(r.intParam(s.rq("lyric_update_lyric_sync_song_dv"), 1), slc, key, shift);
        return Response.json(new JSONObject());
    }

    // ---- config, push, logs ----

    synchronized Response config(Request r) throws JSONException {
        long now = System.currentTimeMillis();
        SimpleDateFormat configDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        SimpleDateFormat listDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
        String from = configDate.format(new Date(now - 86400000L));
        String to = configDate.format(new Date(now + 30 * 86400000L));
        String img = r.base + IMAGE_PATH;

        JSONArray banners = new JSONArray();
        String[][] bannerData = {
                {"1", "春の歌詞キャンペーン", r.base + s.pathOf("url_info_top_campaign")},
                {"2", "アニメ「星降る街のアトリエ」特集", r.base + s.pathOf("url_info_top_feature")}};
        for (String[] b : bannerData) {
            banners.put(new JSONObject().put(s.rs("get_config_info_top_banner_image_url"), img + "banner/" + b[0] + ".png")
                    .put(s.rs("get_config_info_top_banner_url"), b[2])
                    .put(s.rs("get_config_info_top_banner_title"), b[1])
                    .put(s.rs("get_config_info_top_banner_start_date"), listDate.format(new Date(now - 86400000L)))
                    .put(s.rs("get_config_info_top_banner_end_date"), listDate.format(new Date(now + 30 * 86400000L)))
                    .put(s.rs("get_config_info_top_banner_id"), b[0]));
        }
        Map<Long, Integer> week = playsByWindow(0, 24 * 7);
        List<Song> weekly = new ArrayList<>(Catalog.SONGS);
        weekly.sort(Comparator.comparing((Song song) -> week.get(song.no)).reversed());
        List<Song> anime = new ArrayList<>();
        for (Song song : weekly) {
            if (song.inGenre(10000002)) {
                anime.add(song);
            }
        }
        List<Song> newest = new ArrayList<>(Catalog.SONGS);
        newest.sort(Comparator.comparing((Song song) -> song.svcStartDate).reversed());

        JSONArray config = new JSONArray();
        config.put(item("CommTiming", "60", from, to));
        config.put(item("InfoTopBanner", new JSONObject().put(s.rs("get_config_info_top_banner_list"), banners).toString(), from, to));
        config.put(item("WebViewInfo", NOTICE_DATE + "," + NOTICE + "," + s.get("url_help_notice"), from, to));
        config.put(item("PushNotification_weekly", pickupList(r, "今週の注目曲", "今週よく聴かれた曲です。", page(weekly, 1, 5))
                .toString(), from, to));
        JSONObject animePickup = pickupList(r, "アニメ・ゲーム特集", "話題のアニメ・ゲームの曲を集めました。", anime)
                .put("imageUrl", img + "pickup/anime.png");
        // 曲のほかに、Webページの行とパートナーアプリの行
        animePickup.getJSONArray("list")
                .put(new JSONObject().put("title", "特集ページ: 星降る街のアトリエ").put("url", r.base + s.pathOf("url_info_top_feature"))
                        .put("id", "feature"))
                .put(new JSONObject().put("title", "キョクナビで見る: 夜明けのカナリア").put("url", "xgi-js-spnavi://navigation")
                        .put("kyokuNaviId", String.valueOf(100003 + 300000)).put("id", "navi"));
        config.put(item("RankingPickup1", animePickup.toString(), from, to));
        config.put(item("RankingPickup2", new JSONObject().put("selSongNo", "100015").put("title", "注目の新曲")
                .put("imageUrl", img + "pickup/new.png").toString(), from, to));
        config.put(item("InfoTop1", new JSONObject().put("url", r.base + s.pathOf("url_info_top_interview"))
                .put("title", "インタビュー: 夜明けのカナリア").put("imageUrl", img + "pickup/interview.png").toString(), from, to));
        config.put(item("InfoTop2", pickupList(r, "新着歌詞", "新しく追加された歌詞です。", page(newest, 1, 5))
                .put("imageUrl", img + "pickup/newest.png").toString(), from, to));
        config.put(item("InfoTop3", new JSONObject().put("selSongNo", "100003").put("title", "今日の一曲")
                .put("imageUrl", img + "pickup/today.png").toString(), from, to));
        for (Map.Entry<String, String> e : serviceSettings.entrySet()) {
            config.put(item(e.getKey(), e.getValue(), from, to));
        }

        String key = r.param("key", "");
        JSONArray result = new JSONArray();
        for (int i = 0; i < config.length(); i++) {
            if (key.isEmpty() || key.equals(config.getJSONObject(i).getString(s.rs("get_config_key")))) {
                result.put(config.getJSONObject(i));
            }
        }
        return Response.json(new JSONObject().put(s.rs("get_config_config"), result));
    }

    static final String NOTICE_DATE = "20250301";
    static final String NOTICE = "歌詞の同期表示に新しい曲が追加されました";

    private JSONObject item(String key, String value, String from, String to) throws JSONException {
        return new JSONObject().put(s.rs("get_config_key"), key).put(s.rs("get_config_value"), value)
                .put("start_date", from).put("end_date", to).put("AppVer_from", "").put("AppVer_to", "");
    }

    private static JSONObject pickupList(Request r, String title, String message, List<Song> songs) throws JSONException {
        JSONArray list = new JSONArray();
        for (Song song : songs) {
            list.put(new JSONObject().put("title", song.title).put("subTitle", song.artist.name)
                    .put("selSongNo", String.valueOf(song.no)).put("imageUrl", thumbnail(r, song))
                    .put("id", String.valueOf(song.no)));
        }
        return new JSONObject().put("title", title).put("listTitle", title).put("listMessage", message).put("list", list);
    }

    synchronized Response registerPush(Request r) throws JSONException {
        String token = r.param("registrationID", "");
        if (token.isEmpty()) {
            return Response.json(new JSONObject().put("error", new JSONObject().put("code", "1")));
        }
        registrations.put(token, r.header(s.rq("header_x_uuid")));
        return Response.json(new JSONObject().put("error", new JSONObject().put("code", "0")));
    }

    /** Keeps the archive, and takes the plays and places of its song-play records (group 10200). */
    synchronized Response uploadLog(Request r) throws Exception {
        byte[] zip = r.files.get("log");
        if (zip == null) {
            return Response.status(400);
        }
        List<JSONObject> records = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                JSONArray log = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("log");
                for (int i = 0; i < log.length(); i++) {
                    records.add(log.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            return Response.status(400);
        }
        uploadedLogs.add(zip);
        for (JSONObject record : records) {
            JSONObject data = record.optJSONObject("data");
            if ("10200".equals(record.optString("group_id")) && data != null) {
                try {
                    long no = Long.parseLong(data.optString("lyric_id"));
                    plays.add(new long[] {no, System.currentTimeMillis()});
                    JSONObject pos = data.optJSONObject("position");
                    if (pos != null) {
                        loggedPlaces.add(new double[] {no, Double.parseDouble(pos.optString("latitude")),
                                Double.parseDouble(pos.optString("longitude"))});
                    }
                } catch (NumberFormatException ignored) {
                    // a record without song number or place
                }
            }
        }
        return Response.json(new JSONObject().put("error", new JSONObject().put("code", "0")));
    }

    // ---- pages and images ----

    synchronized Response page(Request r) throws JSONException {
        if (r.path.startsWith(Pages.SEARCH_PATH)) {
            // the songs whose title or artist hold a word of the query
            StringBuilder hits = new StringBuilder("<ol>");
            for (Song song : Catalog.SONGS) {
                String text = Catalog.normalize(song.title + song.artist.name);
                for (String w : r.param("q", "").split("[\\s+]+")) {
                    if (!Catalog.normalize(w).isEmpty() && text.contains(Catalog.normalize(w))) {
                        hits.append("<li>").append(song.title).append(" / ").append(song.artist.name).append("</li>");
                        break;
                    }
                }
            }
            return Response.html(Pages.page("検索: " + r.param("q", ""), hits + "</ol>"));
        }
        if (r.path.startsWith(Pages.ALBUM_PATH)) {
            String jan = r.path.substring(Pages.ALBUM_PATH.length()).replaceAll("[^0-9].*", "");
            for (Album a : Catalog.albums()) {
                if (a.jan.equals(jan)) {
                    StringBuilder tracks = new StringBuilder("<ol>");
                    for (String t : a.tracks()) {
                        tracks.append("<li>").append(t).append("</li>");
                    }
                    return Response.html(Pages.page(a.name, "<p>" + a.artistName + "</p><img src=\"" + IMAGE_PATH + "album/"
                            + a.jan + ".png\"><p>JAN: " + a.jan + "</p>" + tracks + "</ol>"));
                }
            }
            return Response.status(404);
        }
        for (String setting : Pages.URL_SETTINGS) {
            if (r.path.equals(s.pathOf(setting))) {
                String text = Pages.text(setting);
                if (text != null) {
                    return Response.html(text);
                }
                if (setting.equals("url_help_notice")) {
                    return Response.html(Pages.page("お知らせ", "<h2>" + NOTICE_DATE + "</h2><p>" + NOTICE + "</p>"));
                }
                if (setting.equals("url_inquiry")) {
                    StringBuilder sb = new StringBuilder("<p>お問い合わせ内容をご記入ください。</p><form method=\"post\">");
                    for (Map.Entry<String, String> e : r.params.entrySet()) {
                        sb.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                                .append(e.getValue().replace("\"", "&quot;")).append("\">");
                    }
                    return Response.html(Pages.page("お問い合わせ", sb + "<textarea name=\"body\"></textarea><button>送信</button></form>"));
                }
            }
        }
        return Response.status(404);
    }

    /** A plain PNG of one colour, picked from the image's name. */
    Response image(Request r) throws Exception {
        String name = r.path.substring(IMAGE_PATH.length());
        boolean banner = name.startsWith("banner/") || name.startsWith("pickup/");
        BufferedImage img = new BufferedImage(banner ? 640 : 120, banner ? 200 : 120, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Response(200, "image/png", out.toByteArray());
    }

    // ---- outside APIs ----

    /** Video search: videos whose title, channel or description hold the most words of q. */
    synchronized Response videoSearch(Request r) throws JSONException {
        if (!s.get("api_key_google").equals(r.param("key"))) {
            return videoKeyError();
        }
        List<String> words = new ArrayList<>();
        for (String w : r.param("q", "").split("\\s+")) {
            if (!Catalog.normalize(w).isEmpty()) {
                words.add(Catalog.normalize(w));
            }
        }
        Map<Video, Integer> scores = new HashMap<>();
        for (Video v : Catalog.VIDEOS) {
            String text = Catalog.normalize(v.title + " " + v.channelTitle + " " + v.description);
            int score = 0;
            for (String w : words) {
                score += text.contains(w) ? 1 : 0;
            }
            // videoEmbeddable=true is honoured here without type=video, which the YouTube Data API
            // rejects. Only videos are ever returned, while the real search also gives channels
            // and playlists unless type=video is set.
            if (score > 0 && (v.embeddable || !"true".equals(r.param("videoEmbeddable")))) {
                scores.put(v, score);
            }
        }
        List<Video> found = new ArrayList<>(scores.keySet());
        found.sort(Comparator.comparing((Video v) -> scores.get(v)).thenComparing(v -> v.viewCount).reversed());
        JSONArray items = new JSONArray();
        // Only one page is served: pageToken is ignored and no nextPageToken is sent, while the
        // YouTube Data API pages through larger results.
        for (Video v : page(found, 1, Math.min(50, r.intParam("maxResults", 5)))) {
            items.put(new JSONObject().put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.id))
                    .put("snippet", snippet(r, v)));
        }
        return Response.json(new JSONObject().put("kind", "youtube#searchListResponse")
                .put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", items.length()))
                .put("items", items));
    }

    /** Video details of the ids asked for (unknown ids are left out). */
    synchronized Response videoDetails(Request r) throws JSONException {
        if (!s.get("api_key_google").equals(r.param("key"))) {
            return videoKeyError();
        }
        JSONArray items = new JSONArray();
        for (String id : r.param("id", "").split(",")) {
            Video v = Catalog.video(id.trim());
            if (v != null) {
                // The part parameter is ignored, so snippet, contentDetails and statistics always
                // come back, while the YouTube Data API returns only the parts asked for.
                items.put(new JSONObject().put("kind", "youtube#video").put("id", v.id).put("snippet", snippet(r, v))
                        .put("contentDetails", new JSONObject().put("duration", v.duration))
                        .put("statistics", new JSONObject().put("viewCount", String.valueOf(v.viewCount))));
            }
        }
        return Response.json(new JSONObject().put("kind", "youtube#videoListResponse").put("items", items));
    }

    private static JSONObject snippet(Request r, Video v) throws JSONException {
        // Only the default thumbnail size is given; the YouTube Data API also lists medium and
        // high ones.
        return new JSONObject().put("channelId", v.channelId).put("title", v.title).put("description", v.description)
                .put("thumbnails", new JSONObject().put("default", new JSONObject()
                        .put("url", r.base + IMAGE_PATH + "video/" + v.id + ".png").put("width", 120).put("height", 90)))
                .put("channelTitle", v.channelTitle);
    }

    private static Response videoKeyError() throws JSONException {
        // The error holds only code and message, while the YouTube Data API's error also lists
        // errors and a status.
        JSONObject error = new JSONObject().put("code", 400).put("message", "API key not valid.");
        return new Response(400, "application/json; charset=UTF-8",
                new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** CD search: albums by JAN, artist name and title (parts of them), newest first, 30 a page. */
    synchronized Response cdSearch(Request r) throws JSONException {
        if (!s.get("api_cd_search_application_id").equals(r.param("applicationId"))) {
            return new Response(400, "application/json; charset=UTF-8", new JSONObject().put("error", "wrong_parameter")
                    .put("error_description", "specify valid applicationId").toString().getBytes(StandardCharsets.UTF_8));
        }
        List<Album> albums = new ArrayList<>();
        for (Album a : Catalog.albums()) {
            if ((r.param("jan") == null || a.jan.equals(r.param("jan")))
                    && (r.param("artistName") == null || Catalog.normalize(a.artistName).contains(Catalog.normalize(r.param("artistName"))))
                    && (r.param("title") == null || Catalog.normalize(a.name).contains(Catalog.normalize(r.param("title"))))) {
                albums.add(a);
            }
        }
        Comparator<Album> byDate = Comparator.comparing(a -> a.releaseDate);
        albums.sort("-releaseDate".equals(r.param("sort")) ? byDate.reversed() : byDate);
        int pageNo = Math.max(1, r.intParam("page", 1));
        JSONArray items = new JSONArray();
        for (Album a : page(albums, (pageNo - 1) * 30 + 1, 30)) {
            items.put(new JSONObject().put("Item", new JSONObject().put("title", a.name).put("artistName", a.artistName)
                    .put("jan", a.jan).put("playList", String.join("###", a.tracks()))
                    .put("affiliateUrl", r.base + Pages.ALBUM_PATH + a.jan + "?af=" + r.param("affiliateId", ""))
                    .put("mediumImageUrl", r.base + IMAGE_PATH + "album/" + a.jan + ".png")));
        }
        return Response.json(new JSONObject().put("count", albums.size()).put("page", pageNo)
                .put("pageCount", (albums.size() + 29) / 30).put("hits", items.length()).put("Items", items));
    }
}
