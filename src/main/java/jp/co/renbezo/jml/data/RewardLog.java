/*
 * Holds the data for the reward log. A RewardLogBuilder is created with the reward ID, and the
 * action ID, referrer and timestamp are set through chained setters. build() copies them into a
 * RewardLog that does not change, and its constructor passes the fixed code "11000" with the
 * referrer and timestamp to ApiRequest. toJson sends reward_id and action_id as decimal strings
 * wrapped by the inherited buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * リワードログに関する必要データを持つクラス。 ビルダーパターンを使用します。
 * 
 * 
 */
public class RewardLog extends ApiRequest {

    /** リワードID */
    private final int rewardId;
    /** アクションID */
    private final int actionId;

    /**
     * プライベートコンストラクタ
     * 
     * @param builder
     */
    private RewardLog(RewardLogBuilder builder) {
        // Builder values that were never set arrive as defaults: referrer null, timestamp 0 and
        // action ID 0.
        super("11000", builder.referrer, builder.timestamp);
        rewardId = builder.rewardId;
        actionId = builder.actionId;
    }

    /**
     * @return rewardId リワードID
     */
    public int getRewardId() {
        return rewardId;
    }

    /**
     * @return actionId アクションID
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * ログ送信要JSONを生成します。
     * 
     * @return ログ送信要JSON
     */
    @Override
    public JSONObject toJson() {
        Map<String, Object> body = new HashMap<String, Object>();
        // Both IDs go out as strings; for example, reward ID 7 and action ID 2 give "7" and "2".
        body.put("reward_id", rewardId + "");
        body.put("action_id", actionId + "");
        return this.buildRequestJson(new JSONObject(body));
    }

    /**
     * RewardLog用のビルダー
     */
    public static class RewardLogBuilder {
        
        /** リワードID */
        private final int rewardId;
        /** アクションID */
        private int actionId;
        /** 各ログに関する定型ログ */
        private String referrer = null;
        /** 各ログに関するタイムスタンプ */
        private long timestamp = 0L;

        /**
         * コンストラクタ
         * 
         * @param rewardId
         *            リワードID
         */
        public RewardLogBuilder(int rewardId) {
            // Only the reward ID is required. The setters may be called in any order, and each
            // returns this builder.
            this.rewardId = rewardId;
        }

        /**
         * 定型ログを設定します。
         * 
         * @param referrer
         *            定型ログ
         * @return 自身のビルダー
         */
        public RewardLogBuilder setReferrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        /**
         * アクションIDを設定します。
         * 
         * @param actionId
         *            アクションID
         * @return 自身ビルダー
         */
        public RewardLogBuilder setActionId(int actionId) {
            this.actionId = actionId;
            return this;
        }

        /**
         * 各ログに関するタイムスタンプを設定します。
         * 
         * @param timestamp
         *            タイムスタンプ
         * @return 自身のビルダー
         */
        public RewardLogBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * RewardLogを生成します。
         * 
         * @return RewardLog
         */
        public RewardLog build() {
            // Every call creates a new RewardLog from the builder's current state, so later setter
            // calls do not change logs built earlier.
            return new RewardLog(this);
        }
    }
}
