/*
 * Searches for videos matching a song title and artist. Both strings are lowercased and split into
 * a main query, credit phrases that follow markers such as "feat.", and text found inside
 * brackets, and these are joined into one query for the video search API. searchVideos builds that
 * query and the request URL, fetchJson performs the GET with one retry on an empty body, and
 * parseItems turns the JSON into YouTubeItem objects. Results pass through deliverItems, which
 * caches them in items so that onStartLoading skips reloading until onReset clears the cache or
 * the content changes.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.data.YouTubeItem;
import jp.co.renbezo.jml.endpoint.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeSearchLoader extends
        AsyncTaskLoader<List<YouTubeItem>> {

    /**
     * Last delivered result; null means there is no result yet, which makes onStartLoading start a
     * new load.
     */
    private List<YouTubeItem> items;

    private final String title;
    private final String artist;

    /**
     * Phrases that mark the start of a credit. extractCredits scans them in this order and does
     * not search for a marker contained in one already found, such as "with " inside "duet with "
     * or "cv." inside "fes cv.".
     */
    private static final String[] FEATURING_MARKERS = new String[] {
            "featuring ", "feat.", "duet with ", "with ", "starring ", "a.k.a.",
            "a.k.a ", "from ", "welcomez ",
            "come across ", "fes cv.", "cv.", "cv:", "c.v "
    };

    @Override
    public void deliverResult(List<YouTubeItem> data) {
        // Routed through deliverItems so the result is cached, and dropped if the loader was
        // reset.
        deliverItems(data);
    }

    @Override
    public List<YouTubeItem> loadInBackground() {
        return searchVideos();
    }

    public YouTubeSearchLoader(Context context, String title, String artist) {
        super(context);
        DebugLog.logVerbose(getClass().getSimpleName(), "MUSIC:" + title + ", "
                + "ARTIST:" + artist);
        // Nulls become empty strings, so later code can call string methods on both fields.
        this.title = (title == null) ? "" : title;
        this.artist = (artist == null) ? "" : artist;
    }

    public List<YouTubeItem> searchVideos() {
        int maxDownload = Integer.MAX_VALUE;
        final List<YouTubeItem> result = null;
        DebugLog.logVerbose(getClass().getSimpleName(), "executeSearch mArtist:"
                + artist + " mTitle:" + title);

        if (artist == null || title == null) {
            return result;
        }
        // With both strings empty there is nothing to search for, so null is returned without any
        // request.
        if (artist.length() <= 0 && title.length() <= 0) {
            return result;
        }

        final StringBuilder tmpArtist = new StringBuilder(
                artist.toLowerCase(Locale.US));
        final List<String> nounPhrases = new ArrayList<>();
        // Credits are cut off the artist first, so the bracketed text collected next comes only
        // from what is left; brackets inside the credits are handled one credit at a time below.
        nounPhrases.addAll(extractCredits(tmpArtist));
        final List<String> nounPhrases2 = new ArrayList<>();
        nounPhrases2.addAll(TextNormalizer
                .extractBracketedContents(tmpArtist));
        // After their contents have been collected, each bracketed section in the artist is
        // replaced by a single space.
        TextNormalizer.removeBracketedSections(tmpArtist);

        final StringBuilder tmpMusic = new StringBuilder(
                title.toLowerCase(Locale.US));
        // Sections starting with "〈全" and ending with "詞〉" are blanked before the bracket scan, so
        // their text never becomes a search term.
        TextNormalizer.blankEnclosed("〈全", "詞〉", tmpMusic);

        nounPhrases.addAll(extractCredits(tmpMusic));
        nounPhrases2.addAll(TextNormalizer
                .extractBracketedContents(tmpMusic));
        TextNormalizer.removeBracketedSections(tmpMusic);

        final String[] credits = new String[nounPhrases.size()];
        for (int p = 0; p < nounPhrases.size(); p++) {
            final String credit = nounPhrases.get(p);
            // Bracketed parts of a credit are added to the fallback terms, and the credit itself
            // keeps only its unbracketed text, with stray brackets turned into spaces.
            nounPhrases2.addAll(TextNormalizer.extractBracketed(credit));

            final String simpleMember = TextNormalizer.stripBrackets(TextNormalizer
                    .removeBracketedText(credit));
            credits[p] = simpleMember;
        }

        String query1 = tmpArtist.toString().trim();
        final String query2 = tmpMusic.toString().trim();

        int nextPos = 0;
        // Each pass replaces the first remaining '=' with a space, and the loop stops once that
        // '=' is at position 0 or is the last character. For "a=b=" the first pass gives "a b=",
        // and then the trailing '=' ends the loop and stays in place.
        while ((nextPos = query1.indexOf("=", nextPos)) > 0) {
            if (nextPos < query1.length() - 1) {
                query1 = query1.replaceFirst("=", " ");
            } else {
                break;
            }
        }

        URL openApiURL = null;
        try {
            final StringBuilder querySb = new StringBuilder(query1);
            // The bracketed terms stand in for the title only when the title is empty after
            // cleaning; otherwise the query is the artist, then the title, then every credit.
            if (query2.length() == 0) {
                for (String item : nounPhrases2) {
                    querySb.append(" ").append(item);
                }
            } else {
                querySb.append(" ").append(query2);
            }

            for (String item : credits) {
                querySb.append(" ").append(item);
            }

            final String mapApiKey = ApiUrls.getMapApiKey();
            // Without a key no request is made, and the method returns null before building the
            // URL.
            if (mapApiKey == null || mapApiKey.isEmpty()) {
                return null;
            }
            final StringBuilder openApiURLsb = new StringBuilder(
                    ApiUrls.getVideoApiUrl() + "/youtube/v3/search");
            // Asks for at most 20 embeddable videos ordered by relevance; the query is URL-encoded
            // as UTF-8, so spaces become '+'.
            openApiURLsb.append("?part=snippet")
                    .append("&maxResults=")
                    .append(20)
                    .append("&type=video")
                    .append("&videoEmbeddable=true")
                    .append("&order=relevance")
                    .append("&key=")
                    .append(mapApiKey)
                    .append("&q=")
                    .append(URLEncoder.encode(querySb.toString(),
                            "utf-8"));
            openApiURL = new URL(openApiURLsb.toString());
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        } catch (MalformedURLException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        }

        final String result2 = fetchJson(openApiURL);

        // A failed fetch gives null rather than an empty list. A body that is empty but not null
        // still reaches parseItems, where it fails to parse and yields an empty list.
        if (result2 == null) {
            return null;
        }

        final String[] excludeStrings = new String[nounPhrases2.size()];
        for (int p = 0; p < excludeStrings.length; p++) {
            final String item = nounPhrases2.get(p);
            excludeStrings[p] = normalizeText(item);
        }

        final String[] videoTitles = new String[2 + credits.length];
        videoTitles[0] = normalizeText(query1);
        videoTitles[1] = normalizeText(query2);

        for (int p = 0; p < credits.length; p++) {
            videoTitles[p + 2] = normalizeText(credits[p]);
        }

        // maxDownload is Integer.MAX_VALUE, so every item in the response, at most the 20
        // requested, is kept.
        return parseItems(result2, maxDownload);
    }

    private List<String> extractCredits(StringBuilder query) {
        final SparseArray<String> posMap = new SparseArray<String>();

        // Positions are SparseArray keys, which stay sorted in ascending order for the walk below.
        for (final String item : FEATURING_MARKERS) {
            boolean isMapped = false;

            for (int p = 0; p < posMap.size(); p++) {
                final String mappedItem = posMap.valueAt(p);
                if (mappedItem.contains(item)) {
                    isMapped = true;
                    break;
                }
            }
            if (!isMapped) {
                int nextPos = 0;
                while ((nextPos = query.indexOf(item, nextPos)) >= 0) {
                    posMap.put(nextPos, item);
                    nextPos += 1;
                }
            }
        }

        final List<String> materials = new ArrayList<String>();
        // Walks from the rightmost marker leftwards. Each credit is the trimmed text after its
        // marker up to the end, and then the marker and that text are deleted, so the next credit
        // ends where this one began. For "a feat. b with c" the credits are ["c", "b"] and the
        // query is left as "a ".
        for (int p = posMap.size() - 1; p >= 0; p--) {
            final int lastPos = posMap.keyAt(p);
            final String foundItem = posMap.valueAt(p);
            final String nounPhrase = query.substring(lastPos
                    + foundItem.length(),
                    query.length()).trim();
            materials.add(nounPhrase);
            query.delete(lastPos, query.length());
        }

        return materials;
    }

    private String fetchJson(URL openApiURL) {

        HttpURLConnection con = null;
        InputStream is = null;
        BufferedReader br = null;

        String result = "";

        final StringBuffer response = new StringBuffer();
        try {
            // Lines are joined without separators because readLine drops line endings, and the
            // bytes are decoded with the platform default charset.
            con = (HttpURLConnection) openApiURL.openConnection();
            con.setRequestMethod("GET");
            con.connect();

            is = con.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));

            String inputLine;
            while ((inputLine = br.readLine()) != null) {
                response.append(inputLine);
            }

            br.close();
            is.close();
            con.disconnect();

            result = response.toString();

        } catch (IOException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            // Any I/O error, including an error status raised by getInputStream, yields null.
            return null;
        }

        // An empty body triggers a single retry after a one-second pause, and the second body is
        // returned even if it is also empty.
        if (result.equals("")) {
            // Retry once on an empty response.
            DebugLog.logVerbose(getClass().getSimpleName(), "retry");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException unused) {
                DebugLog.logError(getClass().getSimpleName(), unused.toString());
            }
            try {
                con = (HttpURLConnection) openApiURL.openConnection();
                con.setRequestMethod("GET");
                con.connect();

                is = con.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));

            } catch (IOException e2) {
                DebugLog.logError(getClass().getSimpleName(), e2.toString());
                return null;
            }

            String inputLine;
            final StringBuffer response2 = new StringBuffer();
            try {
                while ((inputLine = br.readLine()) != null) {
                    response2.append(inputLine);
                }
                br.close();
                is.close();
                con.disconnect();
                result = response2.toString();
            } catch (IOException e2) {
                DebugLog.logError(getClass().getSimpleName(), e2.toString());
                return null;
            }
        }
        DebugLog.logVerbose(getClass().getSimpleName(),
                "Result:" + result);
        return result;
    }

    private List<YouTubeItem> parseItems(String result, int maxDownload) {
        final List<YouTubeItem> items = new ArrayList<>();
        String videoID = null;
        String title = null;
        String channelTitle = null;
        String channelId = null;
        String description = null;
        String thumbnailURL = null;

        final String JSON_KEY_ITEMS = "items";
        final String JSON_KEY_ID = "id";
        final String JSON_KEY_VIDEO_ID = "videoId";
        final String JSON_KEY_SNIPPET = "snippet";
        final String JSON_KEY_TITLE = "title";
        final String JSON_KEY_CHANNEL_ID = "channelId";
        final String JSON_KEY_DESCRIPTION = "description";
        final String JSON_KEY_CHANNEL_TITLE = "channelTitle";
        final String JSON_KEY_THUMBNAILS = "thumbnails";
        final String JSON_KEY_DEFAULT = "default";
        final String JSON_KEY_URL = "url";
        try {
            JSONObject objRoot = new JSONObject(result);
            // A missing key or a wrong type throws JSONException, which is caught outside the
            // loop, so parsing stops at the first malformed item and returns the items built up to
            // that point.
            JSONArray arrItem = objRoot.getJSONArray(JSON_KEY_ITEMS);

            for (int p = 0; p < arrItem.length(); p++) {
                JSONObject objItem = arrItem.getJSONObject(p);
                JSONObject objSnippet = objItem.getJSONObject(JSON_KEY_SNIPPET);

                title = objSnippet.getString(JSON_KEY_TITLE);

                final String normalizedTitle = title == null ? null
                        : normalizeText(title).toLowerCase(Locale.US);
                if (normalizedTitle == null) {
                    continue;
                }

                JSONObject objVideoId = objItem.getJSONObject(JSON_KEY_ID);
                videoID = objVideoId.getString(JSON_KEY_VIDEO_ID);

                channelTitle = objSnippet.getString(JSON_KEY_CHANNEL_TITLE);
                channelId = objSnippet.getString(JSON_KEY_CHANNEL_ID);
                description = objSnippet.getString(JSON_KEY_DESCRIPTION);
                JSONObject obj3 = objSnippet.getJSONObject(JSON_KEY_THUMBNAILS);
                obj3 = obj3.getJSONObject(JSON_KEY_DEFAULT);
                thumbnailURL = obj3.getString(JSON_KEY_URL);

                YouTubeItem vo = new YouTubeItem.YouTubeItemBuilder(videoID)
                        .title(title)
                        .channelTitle(channelTitle)
                        .channelId(channelId)
                        .description(description)
                        .thumbnailUrl(thumbnailURL)
                        .build();

                items.add(vo);

                if (maxDownload <= items.size()) {
                    break;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
        }

        return items;
    }

    public void deliverItems(List<YouTubeItem> items) {
        // After a reset the result is discarded, so neither the cache nor any listener sees it.
        if (isReset()) {
            // The loader has been reset; the result is not needed.
            return;
        }
        this.items = items;

        super.deliverResult(items);
    }

    @Override
    protected void onStartLoading() {
        // A search that returned null leaves items null, so the next start searches again.
        if (takeContentChanged() || items == null) {
            // If the data has changed since the last time it
            // was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Clearing items after the reset makes the next onStartLoading run a fresh search.
        super.onReset();
        // Ensure the loader has been stopped.
        onStopLoading();
        // Release the loaded items.
        items = null;
    }

    private String normalizeText(String text) {
        // Spaces are removed before symbol normalization, so half-width and ideographic spaces are
        // gone before punctuation is mapped to full-width forms.
        return TextNormalizer.normalizeSymbols(TextNormalizer
                .removeSpaces(text));
    }
}
