/*
 * Wraps twitter4j's asynchronous client for OAuth login, tweeting and following, keeping the
 * tokens in AppPreferences. Login takes two steps: startOAuth fetches a request token, stores it
 * and opens the authorization page in a browser. When the browser returns to the url_twitter_oauth
 * callback, getOAuthCallbackUri recognises the intent and completeOAuth trades the stored request
 * token and verifier for an access token, then saves the token, secret and screen name. tweet,
 * tweetWithMedia and followOfficialAccount build a client from the stored access token through
 * createAuthorizedTwitter, and every client takes its endpoints from setServerUrls. Results arrive
 * on twitter4j threads and are handed back through Handlers created on the calling thread.
 */
package jp.co.renbezo.jml.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlUtil;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * TwitterAPI関連処理クラス.<br>
 * 
 */
public class TwitterHelper {
    /**
     * 結果コードコールバック.
     */
    public interface ResultCallback {
        /**
         * On success this receives HTTP 200, error code 0 and an empty message; otherwise it
         * receives the TwitterException's status code, error code and error message.
         */
        void onResult(int httpStatusCode, int twitterStatusCode, String message);
    }

    /**
     * OAuth認証結果コールバック.
     */
    public interface OAuthCallback {
        /**
         * Receives true only after the access token has been saved; it receives false for a
         * missing verifier, a missing stored request token, a null token in the response or an
         * exception.
         */
        void onResult(boolean result);
    }

    /**
     * フォロー結果コールバック.
     */
    public interface FriendCallback {
        /**
         * Receives whether createFriendship returned a user, and false on any exception.
         */
        void onResult(boolean result);
    }

    /**
     * OAuth認証開始.<br>
     * 
     * @param context
     *            コンテキスト
     */
    public static void startOAuth(final Context context) {
        // The network check runs first, so when offline no request is made and the user only sees
        // a toast.
        if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
            // ネットワークエラー
            Toast.makeText(context, context.getString(R.string.other_no_connect), Toast.LENGTH_LONG).show();
            return;
        }

        // リクエストトークン取得
        ConfigurationBuilder cb = new ConfigurationBuilder();
        // Only consumer credentials are set because no user token exists yet; the access token
        // arrives later through completeOAuth.
        cb.setOAuthConsumerKey(JmlUtil.buildKeyA());
        cb.setOAuthConsumerSecret(JmlUtil.buildKeyB());
        setServerUrls(context, cb);
        Configuration conf = cb.build();

        AsyncTwitter twitter = new AsyncTwitterFactory(conf).getInstance();
        // The listener is attached before the request is issued at the end of the method, and the
        // url_twitter_oauth string passed there is the callback URL that getOAuthCallbackUri later
        // matches.
        twitter.addListener(new TwitterAdapter() {
            // Runs on a twitter4j thread once the request token arrives. The token and secret are
            // persisted because completeOAuth runs from a later intent and reads them back.
            @Override
            public void gotOAuthRequestToken(RequestToken requestToken) {

                // リクエストトークンを保存
                AppPreferences.setTwitterRequestToken(context, requestToken.getToken());
                AppPreferences.setTwitterRequestTokenSecret(context,
                        requestToken.getTokenSecret());

                // OAuth認証画面表示
                // RequestToken.getAuthorizationURL() reads twitter4j's global settings, not conf.
                String authorizationUrl = conf.getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken();
                context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(authorizationUrl)));

            }
        });

        // リクエストトークン取得
        twitter.getOAuthRequestTokenAsync(context.getString(R.string.url_twitter_oauth));
    }

    /**
     * OAuth認証コールバックURI取得.<br>
     * 
     * コールバックされた場合はURIを返却し、そうでない場合はnullを返却する。
     * 
     * @param context
     *            コンテキスト
     * @param intent
     *            インテント
     * @return URI コールバックURI<br>
     *         コールバックでなかった場合はnullを返す。
     */
    public static Uri getOAuthCallbackUri(final Context context, final Intent intent) {

        // A string prefix match on url_twitter_oauth decides the result: an intent whose data is
        // url_twitter_oauth + "?oauth_verifier=v" returns that URI, while no data or any other URI
        // returns null.
        Uri uri = intent.getData();
        if ((null != uri) && uri.toString().startsWith(context.getString(R.string.url_twitter_oauth))) {
            return uri;
        }

        return null;
    }

    /**
     * OAuth認証実行終了.<br>
     * 
     * @param context
     *            コンテキスト
     * @param uri
     *            コールバックURI<br>
     *            getOAuthCallbackUriで取得したURI。nullの場合は何もしない。
     * @param callback
     *            OAuth確認コールバック<br>
     *            バックグランドでOAuthの確認を行うので結果はこのコールバック内に通知されます。
     */
    public static void completeOAuth(final Context context, final Uri uri, final OAuthCallback callback) {
        String oauthToken = null;
        String oauthVerifier = null;

        // A null uri returns without calling the callback, unlike the missing-verifier case below.
        if (null == uri) {
            return;
        }

        // A callback URI without oauth_verifier reports false, and the stored request token is
        // left in place.
        oauthVerifier = uri.getQueryParameter("oauth_verifier");
        if (oauthVerifier==null) {
            if (callback != null) callback.onResult(false);
            return;
        }

        // リクエストトークンのロード
        oauthToken = AppPreferences.getTwitterRequestToken(context);
        // Each stored request value is cleared right after it is read and before it is validated,
        // so even a failed attempt consumes it.
        AppPreferences.clearTwitterRequestToken(context);
        String oauthTokenSecret = AppPreferences.getTwitterRequestTokenSecret(context);
        AppPreferences.clearTwitterRequestTokenSecret(context);

        // An empty token or secret means no request from startOAuth is pending, so the callback
        // gets false.
        if ((oauthToken.length() == 0) || (oauthTokenSecret.length() == 0)) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // Twitter認証画面クライアント
        AsyncTwitter twitter = createAuthorizedTwitter(context);
        // The client is built with the stored access-token values, and setOAuthAccessToken below
        // replaces them with the request token used for the exchange; a null client returns
        // without calling the callback.
        if (null == twitter) {
            return;
        }

        // リクエストトークンを設定
        AccessToken requestToken = new AccessToken(oauthToken, oauthTokenSecret);
        twitter.setOAuthAccessToken(requestToken);
        twitter.getOAuthAccessTokenAsync(oauthVerifier);

        // This Handler is created on the calling thread, so that thread needs a Looper; results
        // and the success toast are posted through it instead of running on the twitter4j thread.
        final Handler handler = new Handler();
        twitter.addListener(new TwitterAdapter() {
            @Override
            public void gotOAuthAccessToken(AccessToken token) {
                final String accessToken = token.getToken();
                final String accessTokenSecret = token.getTokenSecret();

                // アクセストークン取得失敗
                if ((accessToken == null) || (accessTokenSecret == null)) {
                    // A null token or secret in the response counts as failure, and nothing is
                    // saved.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    });
                    return;
                }

                // アクセストークンとアカウント名を保存
                AppPreferences.setTwitterAccessToken(context, accessToken);
                AppPreferences.setTwitterAccessTokenSecret(context, accessTokenSecret);
                // The screen name is saved with the tokens because getLoginState requires all
                // three.
                AppPreferences.setTwitterId(context, token.getScreenName());

                // ログイン状態をセット
                AppPreferences.setTwitterCheck(context, true);

                // Preferences are written before this post, so the stored tokens are already in
                // place when the callback sees true.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 認証が成功したことを通知
                        Toast.makeText(context, context.getString(R.string.msg_twitter_oauth_success), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                });
            }

            @Override
            public void onException(TwitterException exception, TwitterMethod method) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
            }

        });
    }

    /**
     * Twitterログアウト.<br>
     * 
     * @param context
     *            コンテキスト
     */
    public static void logout(final Context context) {
        // Only the id and the access-token pair are cleared; the TwitterCheck flag set in
        // completeOAuth is left as it was.
        AppPreferences.clearTwitterId(context);
        AppPreferences.clearTwitterAccessToken(context);
        AppPreferences.clearTwitterAccessTokenSecret(context);
    }

    /**
     * Twitterログイン済みかチェック.<br>
     * 
     * @param context
     *            コンテキスト
     * @return boolean true:ログイン済み<br>
     *         false:ログインしていない
     */
    public static boolean isLoggedIn(final Context context) {
        String accessToken = AppPreferences.getTwitterAccessToken(context);
        String accessTokenSecret = AppPreferences.getTwitterAccessTokenSecret(context);

        // Logged in means both stored token values are non-empty; unlike getLoginState, the screen
        // name is not checked here.
        return ((!accessToken.equals("")) && (!accessTokenSecret.equals("")));
    }

    /**
     * Twitterへ送信します。<br>
     * 
     * メディアなしで送信します。
     * 
     * @param context
     *            コンテキスト
     * @param message
     *            送信メッセージ
     * @param callback
     *            送信結果コールバック
     */
    public static void tweet(final Context context, final String message, final ResultCallback callback) {

        // メディアなしで送信します。
        tweetWithMedia(context, message, null, callback);
    }

    /**
     * Twitterへ送信します。<br>
     * 
     * @param context
     *            コンテキスト
     * @param message
     *            送信メッセージ
     * @param sharePicFilePath
     *            送信するファイルのパス<br>
     *            nullを指定するとメディアなしで送信します。
     * @param callback
     *            送信結果コールバック<br>
     *            コールバックを設定しない場合に限り、結果をToast出力します。
     */
    public static void tweetWithMedia(final Context context, final String message, final String sharePicFilePath, final ResultCallback callback) {

        // Twitterクライアント取得
        AsyncTwitter twitter = createAuthorizedTwitter(context);
        // No stored access token gives a null client, and the method then returns without a toast
        // or a callback.
        if (twitter == null) {
            return;
        }

        // 送信結果のコールバック
        final Handler handler = new Handler() {
            // dispatchMessage handles each Message on the Handler's thread, which is the calling
            // thread, so that thread needs a Looper. msg.obj carries the outcome: null for
            // success, a TwitterException for failure.
            @Override
            public void dispatchMessage(Message msg) {
                if (null == callback) {

                    // コールバック設定されていない場合は、Toastで表示する。
                    if (msg.obj == null) {
                        Toast.makeText(context, context.getString(R.string.msg_tweet_success), Toast.LENGTH_LONG).show();
                    } else if (msg.obj instanceof TwitterException) {
                        TwitterException twit = (TwitterException) msg.obj;

                        // In the toast path, 403 shows the duplicate-tweet message, 401 the
                        // clock-gap message, -1 the network message and any other code the service
                        // error; a 500, for example, shows msg_twitter_service_err.
                        if (twit.getStatusCode() == 403) {
                            Toast.makeText(context, context.getString(R.string.msg_tweet_duplicate),
                                    Toast.LENGTH_LONG).show();
                        } else if (twit.getStatusCode() == 401) {
                            Toast.makeText(context, context.getString(R.string.msg_twitter_oauth_time_gap_err), Toast.LENGTH_LONG).show();
                        } else if (twit.getStatusCode() == -1) {
                            // 通信エラー
                            Toast.makeText(context, context.getString(R.string.msg_tweet_network_err),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.msg_twitter_service_err), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Returning here keeps the toast path and the callback path mutually
                    // exclusive.
                    return;
                }

                if (msg.obj == null) {
                    // Success is reported with fixed values because there is no exception to read
                    // a status or error code from.
                    callback.onResult(HttpURLConnection.HTTP_OK, 0, ""); // ツイートに成功しました。
                } else if (msg.obj instanceof TwitterException) {
                    TwitterException twit = (TwitterException) msg.obj;
                    callback.onResult(twit.getStatusCode(), twit.getErrorCode(), twit.getErrorMessage());
                }
            }
        };

        // Tweetクライアントによる各種処理
        twitter.addListener(new TwitterAdapter() {

            /**
             * ステータス登録完了
             * 
             * @param status
             *            登録結果
             */
            @Override
            public void updatedStatus(Status status) {
                DebugLog.logDebug("updatedStatus", "Tweet OK!");
                // A Message with a null obj is the success signal the handler checks for.
                Message msg = new Message();
                handler.sendMessage(msg);
            }

            /**
             * ステータス登録失敗
             * 
             * @param exception
             *            TwitterExceptionオブジェクト
             * @param method
             *            実行したメソッド
             */
            @Override
            public void onException(TwitterException exception, TwitterMethod method) {
                DebugLog.logDebug("updatedStatus", "Tweet failed!");
                Message msg = new Message();
                // The exception travels in msg.obj so the handler can read its status code, error
                // code and message.
                msg.obj = exception;
                handler.sendMessage(msg);
            }

        });
        
        // Twitterにメッセージを送信
        StatusUpdate status = new StatusUpdate(message);

        
        // メディアの添付
        if (null != sharePicFilePath) {
        	// The file is attached only when a path is given; tweet passes null, so plain tweets
        	// skip this step.
        	status.media(new File(sharePicFilePath));
        }
        
        // The send is asynchronous: the method returns at once, and the listener added above
        // delivers the result to the handler later.
        twitter.updateStatus(status);
        
        
    }

    /**
     * Twitterクライアントの生成.<br>
     * 
     * 認証済みのクライアントを生成します。<br>
     * 
     * @param context
     *            コンテキスト
     * @return Twitter Twitterクライアント<br>
     *         アクセストークンが取得できない場合はnullを返す。
     */
    private static AsyncTwitter createAuthorizedTwitter(final Context context) {

        // This stays null only when a stored value is null; empty strings still yield a client.
        AsyncTwitter twitter = null;

        String accessToken = AppPreferences.getTwitterAccessToken(context);
        String accessTokenSecret = AppPreferences.getTwitterAccessTokenSecret(context);

        if ((accessToken != null) && (accessTokenSecret != null)) {

            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setOAuthConsumerKey(JmlUtil.buildKeyA());
            cb.setOAuthConsumerSecret(JmlUtil.buildKeyB());
            // Unlike startOAuth, the user's tokens go into the configuration, so requests act as
            // the stored account.
            cb.setOAuthAccessToken(accessToken);
            cb.setOAuthAccessTokenSecret(accessTokenSecret);
            setServerUrls(context, cb);
            Configuration conf = cb.build();

            twitter = new AsyncTwitterFactory(conf).getInstance();

        }

        return twitter;
    }

    /**
     * 接続先URLの設定.<br>
     * OAuthとREST APIの接続先を文字列リソースから設定する。
     */
    private static void setServerUrls(final Context context, final ConfigurationBuilder cb) {
        // Every OAuth endpoint comes from one resource: a base of B gives B + "request_token", B +
        // "authorize", B + "access_token" and B + "authenticate", so B is expected to end with a
        // path separator.
        String oauthUrl = context.getString(R.string.url_twitter_oauth_base);
        cb.setOAuthRequestTokenURL(oauthUrl + "request_token");
        cb.setOAuthAuthorizationURL(oauthUrl + "authorize");
        cb.setOAuthAccessTokenURL(oauthUrl + "access_token");
        cb.setOAuthAuthenticationURL(oauthUrl + "authenticate");
        cb.setRestBaseURL(context.getString(R.string.url_twitter_rest_base));
    }

    /**
     * ログイン状態の取得.<br>
     * 
     * @param context
     *            コンテキスト
     * @return int 1:ログイン中 2:ログイン必要
     * @note トークン・アカウント名が全て設定されていればログイン中
     */
    public static int getLoginState(final Context context) {
        String token = AppPreferences.getTwitterAccessToken(context);
        String tokensecret = AppPreferences.getTwitterAccessTokenSecret(context);
        String accname = AppPreferences.getTwitterId(context);

        int ret;
        // All three values must be non-null and non-empty; tokens without a screen name, for
        // example, give 2.
        if (token != null && token.length() != 0 && tokensecret != null && tokensecret.length() != 0 && accname != null && accname.length() != 0)
            ret = 1; // ログイン中
        else
            ret = 2; // ログイン切れ・未開始

        return ret;
    }

    /**
     * アカウントをフォロー.<br>
     * 
     * @param context
     *            コンテキスト
     * @param callback
     *            フォロー結果コールバック
     */
    public static void followOfficialAccount(Context context, final FriendCallback callback) {
        String token = AppPreferences.getTwitterAccessToken(context);
        String tokensecret = AppPreferences.getTwitterAccessTokenSecret(context);
        // Returns without calling the callback when either token is null.
        if (token == null || tokensecret == null) return;

        AsyncTwitter twitter = createAuthorizedTwitter(context);
        if (null == twitter) {
            return;
        }

        twitter.addListener(new TwitterAdapter() {
            // This field initializer runs while followOfficialAccount constructs the listener, so
            // the Handler binds to the calling thread's Looper.
            Handler handler = new Handler();

            @Override
            public void createdFriendship(final User friendship) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null user from twitter4j counts as failure.
                        if (callback != null) callback.onResult(friendship != null);
                    }
                });
            }

            @Override
            public void onException(TwitterException exception, TwitterMethod method) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) callback.onResult(false);
                    }
                });
            }
        });
        // The fixed screen name is requested asynchronously after the listener is attached, and
        // the result comes back through the listener above.
        twitter.createFriendship("example_account");
    }

}
