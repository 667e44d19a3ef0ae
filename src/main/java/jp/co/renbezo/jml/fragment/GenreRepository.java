/*
 * Parses a genre tree from a JSON response into one shared instance and answers lookups from it.
 * loadFromJson keeps the raw top-level array for navigating by path. It also flattens every node,
 * at any depth, into a static list for looking up names by id, and then records the response
 * version. getGenresByPath walks the kept tree one id per level and lists the children it finds
 * there, while getGenreName searches the flat list. Both return empty results until loadFromJson
 * has parsed a valid response, so it must be called first.
 */
package jp.co.renbezo.jml.fragment;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジャンルリポジトリクラス
 * シングルトンのため、あらかじめjsonを読み込んでおいてください
 */
final class GenreRepository {

    private static final GenreRepository INSTANCE = new GenreRepository();

    /**
     * Top-level genre array from the last load; while it is null, getGenresByPath returns an empty
     * list.
     */
    private JSONArray genreTree;

    private static List<GenreItem> genres = new ArrayList<GenreItem>(); // ジャンル列挙

    /**
     * Stays -1 until a load gets past parsing both the version and the genre array.
     */
    private long version = -1;

    private GenreRepository() {
    }

    public static GenreRepository getInstance() {
        return INSTANCE;
    }

    public void loadFromJson(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            String versionStr = jsonObject.getString("version");
            long version = StringUtil.parseLong(versionStr);
            // The array is stored before it is flattened, so it is kept even if addGenres meets a
            // malformed entry; the version is assigned only after that walk returns.
            genreTree = jsonObject.getJSONArray(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_list));
            addGenres(genreTree);
            this.version = version;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ジャンル取得
     */
    private void addGenres(JSONArray genreList) {
        // The walk is depth-first: each genre is appended before its children, so for [A[B], C]
        // the list becomes A, B, C. A nested list that is missing or empty ends the recursion. A
        // bad entry stops the loop only at its own level, because each recursive call catches its
        // own exception.
        try {
            for (int i = 0; i < genreList.length(); i++) {
                JSONObject genreJson = genreList.getJSONObject(i);
                String name = genreJson.getString(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_name));
                int id = genreJson.getInt(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_id));
                Log.v(this.getClass().getSimpleName(), "genre:" + name + "  " + JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_id) + ":" + id);
                genres.add(new GenreItem(name, id, false));
                JSONArray aryNextJSON = genreJson.optJSONArray(JmlApplication.getAppContext().getString(R.string
                        .api_response_key_genre_genre_list));
                if(null != aryNextJSON && 0 < aryNextJSON.length()) {
                    addGenres(aryNextJSON);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Descends one level per id. For ids {10, 20} it finds 10 among the top-level genres, moves
     * into its child list, finds 20 there, and returns 20's children. A null or empty array
     * returns the top level. An id not found at its level, or a matched node with no child list,
     * returns an empty list.
     */
    public List<GenreItem> getGenresByPath(int[] ids) {

        List<GenreItem> result = new ArrayList<GenreItem>();

        if(genreTree != null){
            JSONArray subTree = genreTree;

            try{
                if(ids != null) {
                    for (int id : ids) {
                        boolean found = false;
                        for (int i = 0; i < subTree.length(); i++) {
                            JSONObject jsonObject = subTree.getJSONObject(i);
                            if (id == jsonObject.getInt(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_id))) {
                                subTree = jsonObject.getJSONArray(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_list));
                                found = true;
                                break;
                            }
                        }
                        if(found) {
                            continue;
                        }
                        return result;
                    }
                }

                for (int i = 0; i < subTree.length(); i++) {
                    JSONObject jsonObject = subTree.getJSONObject(i);
                    String name = jsonObject.getString(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_name));
                    int id = jsonObject.getInt(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_id));
                    boolean hasSub = false;
                    // A missing child-list key is not an error here; it leaves hasSub false, as an
                    // empty child list does.
                    try{
                        hasSub = jsonObject.getJSONArray(JmlApplication.getAppContext().getString(R.string.api_response_key_genre_genre_list)).length() > 0;
                    }catch (JSONException e){
                    }
                    result.add(new GenreItem(name, id, hasSub));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Searches the flattened list in load order and returns the name of the first match, or an
     * empty string when no genre has that id.
     */
    public static String getGenreName(int genreId) {
        for (GenreItem genre : genres) {
            if (genre.getId() == genreId) {
                return genre.getName();
            }
        }
        return "";
    }

    public long getVersion(){
        return version;
    }
}
