/*
 * Decides whether the user must accept the terms again. It returns true at the first of three
 * failing checks: the stored agreed license URL, the license version, then privacy-policy
 * acceptance.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;

/**
 * 利用規約チェッカー
 */
public class TermsChecker {

    /**
     * 規約の同意が必要か判定します。
     * @param context コンテキスト
     */
    public static boolean needsAcceptance(Context context) {
        // The checks stop at the first failure, so hasAcceptedPrivacyPolicy, which may reset
        // stored policy versions, runs only when the license URL and version both match.
        if (!ResourceUtil.getString(R.string.license_url).equals(AppPreferences.getAgreedLicenseUrl(context))) { // 同意済みの利用規約URLと異なる場合
            return true;
        } else if (!JmlUtil.isSameSettingValue(context)) { // 利用規約バージョンが異なる場合
            return true;
        } else if (!JmlUtil.hasAcceptedPrivacyPolicy(context)) { // プライバシーポリシーの同意が必要な場合
            return true;
        }
        return false;
    }
}
