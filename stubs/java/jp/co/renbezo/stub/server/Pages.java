// Stand-in for the app's own backend (it can't be had): the web pages it serves.
package jp.co.renbezo.stub.server;

/**
 * Stand-in backend (part of the stand-in server for the app's own backend, which can't be had):
 * the web pages the app opens (terms, privacy, help, notices, inquiry, request, info, banner, album pages,
 * and the web search that stands in for the outside search engine).
 */
final class Pages {

    /** The settings whose URLs are pages of this server. */
    static final String[] URL_SETTINGS = {
            "license_url", "url_privacypolicy", "license_privacypolicy_url", "url_privacy", "url_copyright",
            "url_system", "url_help_notice", "url_help_option", "url_help_mymusic", "url_inquiry", "url_request",
            "url_info_top_campaign", "url_info_top_feature", "url_info_top_interview", "joysound_banner_url",
            "url_tweet_jml"
    };

    /** The web search (the outside search engine's stand-in): this path + "?q=" words. */
    static final String SEARCH_PATH = "/pages/search";

    /** Album pages (the CD search's affiliate links): this path + JAN. */
    static final String ALBUM_PATH = "/pages/album/";

    static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** Fixed text of the page of this setting; null for the pages built from data. */
    static String text(String setting) {
        switch (setting) {
        case "license_url":
            return page("利用規約", "<p>本規約は、本アプリの利用条件を定めるものです。</p>"
                    + "<h2>第1条(適用)</h2><p>利用者は、本規約に同意のうえ本アプリを利用するものとします。</p>"
                    + "<h2>第2条(歌詞の利用)</h2><p>表示される歌詞は、個人で楽しむ目的に限り利用できます。</p>"
                    + "<h2>第3条(禁止事項)</h2><p>歌詞の複製、転載、再配布を禁止します。</p>"
                    + "<h2>第4条(規約の変更)</h2><p>本規約を変更した場合は、アプリ内で改めて同意をお願いします。</p>");
        case "url_privacypolicy":
        case "license_privacypolicy_url":
            return page("プライバシーポリシー", "<p>本アプリは、サービスの提供と改善のために、端末の識別子、"
                    + "アプリの利用履歴、再生した楽曲の情報を取得します。</p>"
                    + "<p>取得した情報は、法令に定める場合を除き、第三者に提供しません。</p>");
        case "url_privacy":
            return page("個人情報の取り扱いについて", "<p>お問い合わせの際にいただいた個人情報は、回答のためにのみ利用します。</p>");
        case "url_copyright":
            return page("著作権について", "<p>本アプリで表示される歌詞の著作権は、各権利者に帰属します。</p>");
        case "url_system":
            return page("動作環境", "<p>Android 4.0 以上の端末でご利用いただけます。</p>"
                    + "<p>一部の機能はネットワーク接続が必要です。</p>");
        case "url_help_option":
            return page("ヘルプ(設定)", "<p>設定画面では、歌詞の表示方法、ロック画面、ショートカットなどを変更できます。</p>");
        case "url_help_mymusic":
            return page("ヘルプ(マイミュージック)", "<p>端末内の楽曲は、曲・アーティスト・アルバム・プレイリストから選べます。</p>"
                    + "<p>歌詞は自動で検索され、曲に紐付けられます。</p>");
        case "url_request":
            return page("歌詞リクエスト", "<p>見つからなかった歌詞をリクエストできます。</p>"
                    + "<form method=\"post\"><input name=\"title\" placeholder=\"曲名\">"
                    + "<input name=\"artist\" placeholder=\"アーティスト名\"><button>送信</button></form>");
        case "url_info_top_campaign":
            return page("キャンペーン", "<p>春の歌詞キャンペーン開催中。対象曲の歌詞を表示するとスタンプがもらえます。</p>");
        case "url_info_top_feature":
            return page("特集", "<p>今月の特集: アニメ「星降る街のアトリエ」の楽曲を一挙紹介。</p>");
        case "url_info_top_interview":
            return page("インタビュー", "<p>夜明けのカナリアに、新曲「夜明けのカナリア」について聞きました。</p>");
        case "joysound_banner_url":
            return page("お知らせバナー", "<p>歌詞アプリの新機能をご紹介します。</p>");
        case "url_tweet_jml":
            return page("歌詞アプリ", "<p>好きな曲の歌詞を、再生に合わせて表示するアプリです。</p>");
        default:
            return null;
        }
    }

    private Pages() {
    }
}
