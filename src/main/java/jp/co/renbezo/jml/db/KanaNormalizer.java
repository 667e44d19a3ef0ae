/*
 * Turns text into type-tagged index keys and reads such keys back for grouping. toIndexKey
 * classifies each character with classifyChar and writes a one-digit type followed by one
 * normalized character. Kana fold to plain large katakana, Latin letters to ASCII uppercase and
 * digits to ASCII. parseIndexKey splits a key's first two characters into an IndexKey holding type
 * and text, and toHiragana turns katakana text into hiragana. All methods are static and keep no
 * state.
 */
package jp.co.renbezo.jml.db;

/**
 * インデックス別け用のデータ正規化クラス
 *
 */
public final class KanaNormalizer {

	/** 日本語タイプ */
	static final int JP_TYPE_KANA = 0;

	/** 英語文字タイプ */
	static final int EN_TYPE_UPPER = 3;

	/** 数字タイプ */
	static final int NUMERIC_TYPE = 6;

	/** その他タイプ */
	static final int OTHER_TYPE = 9;

	/** 日本語ひらがな */
	private static final short HIRAGANA_TYPE = 0;

	/** 日本語カタカナ */
	private static final short KATAKANA_TYPE = 1;

	/** 日本語半角カタカナ */
	private static final short HALF_KATAKANA_TYPE = 2;

	/** 英語全角大文字 */
	private static final short ENGLISH_FULL_UPPER_TYPE = 3;

	/** 英語全角小文字 */
	private static final short ENGLISH_FULL_LOWER_TYPE = 4;

	/** 英語半角大文字 */
	private static final short ENGLISH_UPPER_TYPE = 5;

	/** 英語半角小文字 */
	private static final short ENGLISH_LOWER_TYPE = 6;

	/** 全角数字 */
	private static final short FULL_DIGIT_TYPE = 7;

	/** 半角数字 */
	private static final short DIGIT_TYPE = 8;

	/** その他 */
	private static final short OTHER = 9;

	/**
	 * インデックス用のキー文字列を生成する。
	 *
	 * @param str 正規化する文字列
	 * @return インデックス用のキー文字列
	 */
	static String toIndexKey(String str) {
		// A null input gives null, and an empty input gives an empty key.
		if (str == null) {
			return null;
		}
		// Each input char adds exactly two chars, a type digit and one char, since every class has
		// a case and each converter returns one char; e.g. 'がっこう' becomes '0カ0ツ0コ0ウ' and 'ab1'
		// becomes '3A3B61'.
		final StringBuilder buf = new StringBuilder();
		for (int i = 0, len = str.length(); i < len; i++) {
			final char c = str.charAt(i);
			// 各文字の前に種別を付け、カナは清音・大文字のカタカナ、英字は半角大文字、数字は半角数字に正規化する。
			switch (classifyChar(c)) {
			case HIRAGANA_TYPE:
				// The int constants are appended as decimal digits, so JP_TYPE_KANA writes '0'.
				buf.append(JP_TYPE_KANA).append(toKatakana(c));
				break;
			case KATAKANA_TYPE:
				buf.append(JP_TYPE_KANA).append(toBaseKatakana(c));
				break;
			case HALF_KATAKANA_TYPE:
				buf.append(JP_TYPE_KANA).append(toFullwidthKatakana(c));
				break;
			// Full-width and lowercase letters all end as ASCII uppercase, so 'ａ', 'Ａ', 'a' and
			// 'A' each give '3A'.
			case ENGLISH_FULL_UPPER_TYPE:
				buf.append(EN_TYPE_UPPER).append(fullwidthUpperToAscii(c));
				break;
			case ENGLISH_FULL_LOWER_TYPE:
				buf.append(EN_TYPE_UPPER).append(fullwidthLowerToAscii(c));
				break;
			case ENGLISH_UPPER_TYPE:
				buf.append(EN_TYPE_UPPER).append(c);
				break;
			case ENGLISH_LOWER_TYPE:
				buf.append(EN_TYPE_UPPER).append(toUpperAscii(c));
				break;
			// '５' and '5' both give '65'.
			case FULL_DIGIT_TYPE:
				buf.append(NUMERIC_TYPE).append(fullwidthDigitToAscii(c));
				break;
			case DIGIT_TYPE:
				buf.append(NUMERIC_TYPE).append(c);
				break;
			// Other chars keep their value; a supplementary character is two surrogate chars, each
			// tagged '9' separately.
			case OTHER:
				buf.append(OTHER_TYPE).append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * インデックス用文字列をパースする。
	 *
	 * @param key インデックス用文字列
	 * @return インデックス用文字列をオブジェクト化したもの
	 *
	 * @see #toIndexKey(String)
	 */
	public static IndexKey parseIndexKey(final String key) {
		// The key must not be null; an empty key gives null.
		if (key.length() == 0) {
			return null;
		}
		int type;
		try {
			// Only the first char is read as the type, so a non-digit such as '#' becomes
			// OTHER_TYPE, while a digit not among the four type values is kept as it is.
			type = Integer.parseInt(key.substring(0, 1));
		} catch (NumberFormatException e) {
			type = OTHER_TYPE;
		}
		// A one-char key yields empty text.
		if (key.length() == 1) {
			return new IndexKey(type, "");
		}
		// Only the second char is kept as text, e.g. '0カ0ツ' gives type 0 and text 'カ'.
		return new IndexKey(type, key.substring(1, 2));
	}

	/**
	 * インデックス文字列の型と文字を保持するクラス
	 *
	 */
	public static class IndexKey {

		/** タイプ */
		int type;

		/** テキスト */
		String text;

		/**
		 * コンストラクタ
		 * @param type
		 * @param text
		 */
		private IndexKey(int type, String text) {
			this.type = type;
			this.text = text;
		}

		/**
		 * 日本語ならJP_TYPE_KANA。英語大文字ならEN_TYPE_UPPER。<br>
		 * 数字ならNUMERIC_TYPE。その他ならOTHER_TYPE。
		 *
		 * @return the type
		 */
		public int getType() {
			return type;
		}

		/**
		 * 先頭の１文字
		 *
		 * @return the text
		 */
		public String getText() {
			return text;
		}
	}

	/**
	 * カタカナ文字列をひらがな文字列に変換する。
	 *
	 * @param katakana カタカナ文字列
	 * @return ひらがな文字列
	 */
	public static String toHiragana(String katakana) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < katakana.length(); i++) {
			int code = katakana.charAt(i);
			// Katakana from U+30A1 to U+30F3 sit at a fixed offset from the hiragana block, so the
			// code is shifted across, e.g. 'カ' (U+30AB) becomes U+304B 'か'.
			if (code >= 0x30a1 && code <= 0x30f3) {
				code -= 0x30a1;
				builder.append((char) (0x3041 + code));
			} else if (code == 0x30f5) {
				// Small 'ヵ' and 'ヶ' are outside that shifted span and map to full-size 'か' and
				// 'け'.
				builder.append('\u304b');
			} else if (code == 0x30f6) {
				builder.append('\u3051');
			} else if (code == 0x30f4) {
				// 'ヴ' becomes two chars, 'う' followed by the voiced sound mark, so the output can
				// be longer than the input.
				builder.append('\u3046').append('\u309b');
			} else {
				// Any other char, including hiragana and ASCII, passes through unchanged.
				builder.append((char) code);
			}
		}
		return builder.toString();
	}

	/**
	 * 文字の種別を取得する。<br>
	 * ひらがな、カタカナ、半角カタカナ、全角・半角の英大文字、英小文字、数字、その他のいずれか。
	 *
	 * @param c 文字
	 * @return 種別
	 */
	private static int classifyChar(char c) {
		// Each range is a contiguous span of char values, checked in order, and the first match
		// wins.
		if (c >= 'ぁ' && c <= 'ん') {
			return HIRAGANA_TYPE;
		}
		// The span stops at 'ヶ', so the long vowel mark 'ー' is classed as OTHER.
		if (c >= 'ァ' && c <= 'ヶ') {
			return KATAKANA_TYPE;
		}
		// The half-width span runs from 'ｦ' to 'ﾝ' and so includes the half-width small kana.
		if (c >= 'ｦ' && c <= 'ﾝ') {
			return HALF_KATAKANA_TYPE;
		}
		if (c >= 'Ａ' && c <= 'Ｚ') {
			return ENGLISH_FULL_UPPER_TYPE;
		}
		if (c >= 'ａ' && c <= 'ｚ') {
			return ENGLISH_FULL_LOWER_TYPE;
		}
		if (c >= 'A' && c <= 'Z') {
			return ENGLISH_UPPER_TYPE;
		}
		if (c >= 'a' && c <= 'z') {
			return ENGLISH_LOWER_TYPE;
		}
		if (c >= '０' && c <= '９') {
			return FULL_DIGIT_TYPE;
		}
		if (c >= '0' && c <= '9') {
			return DIGIT_TYPE;
		}
		return OTHER;
	}

	/**
	 * ひらがな文字を清音・大文字のカタカナに変換する。<br>
	 * 対象外の文字は、変換せずそのまま出力する。<br>
	 * 「あ」→「ア」、「が」→「カ」、「。」→「。」など。
	 *
	 * @param c ひらがな文字
	 * @return カタカナ文字
	 */
	private static char toKatakana(char c) {
		// 直音＝あ行
		if (c == 'あ' || c == 'ぁ') c = 'ア';
		else if (c == 'い' || c == 'ぃ') c = 'イ';
		else if (c == 'う' || c == 'ぅ' || c == 'ゔ') c = 'ウ';
		else if (c == 'え' || c == 'ぇ') c = 'エ';
		else if (c == 'お' || c == 'ぉ') c = 'オ';
		// 直音＝か行
		else if (c == 'か' || c == 'が') c = 'カ';
		else if (c == 'き' || c == 'ぎ') c = 'キ';
		else if (c == 'く' || c == 'ぐ') c = 'ク';
		else if (c == 'け' || c == 'げ') c = 'ケ';
		else if (c == 'こ' || c == 'ご') c = 'コ';
		// 直音＝さ行
		else if (c == 'さ' || c == 'ざ') c = 'サ';
		else if (c == 'し' || c == 'じ') c = 'シ';
		else if (c == 'す' || c == 'ず') c = 'ス';
		else if (c == 'せ' || c == 'ぜ') c = 'セ';
		else if (c == 'そ' || c == 'ぞ') c = 'ソ';
		// 直音＝た行
		else if (c == 'た' || c == 'だ') c = 'タ';
		else if (c == 'ち' || c == 'ぢ') c = 'チ';
		else if (c == 'つ' || c == 'づ' || c == 'っ') c = 'ツ';
		else if (c == 'て' || c == 'で') c = 'テ';
		else if (c == 'と' || c == 'ど') c = 'ト';
		// 直音＝な行
		else if (c == 'な') c = 'ナ';
		else if (c == 'に') c = 'ニ';
		else if (c == 'ぬ') c = 'ヌ';
		else if (c == 'ね') c = 'ネ';
		else if (c == 'の') c = 'ノ';
		// 直音＝は行
		else if (c == 'は' || c == 'ば' || c == 'ぱ') c = 'ハ';
		else if (c == 'ひ' || c == 'び' || c == 'ぴ') c = 'ヒ';
		else if (c == 'ふ' || c == 'ぶ' || c == 'ぷ') c = 'フ';
		else if (c == 'へ' || c == 'べ' || c == 'ぺ') c = 'ヘ';
		else if (c == 'ほ' || c == 'ぼ' || c == 'ぽ') c = 'ホ';
		// 直音＝ま行
		else if (c == 'ま') c = 'マ';
		else if (c == 'み') c = 'ミ';
		else if (c == 'む') c = 'ム';
		else if (c == 'め') c = 'メ';
		else if (c == 'も') c = 'モ';
		// 直音＝や行
		else if (c == 'や' || c == 'ゃ') c = 'ヤ';
		else if (c == 'ゆ' || c == 'ゅ') c = 'ユ';
		else if (c == 'よ' || c == 'ょ') c = 'ヨ';
		// 直音＝ら行
		else if (c == 'ら') c = 'ラ';
		else if (c == 'り') c = 'リ';
		else if (c == 'る') c = 'ル';
		else if (c == 'れ') c = 'レ';
		else if (c == 'ろ') c = 'ロ';
		// 直音＝わ行
		else if (c == 'わ' || c == 'ゎ') c = 'ワ';
		else if (c == 'を') c = 'ヲ';
		else if (c == 'ん') c = 'ン';
		// 特殊
		else if (c == 'ゐ') c = 'イ';
		else if (c == 'ゑ') c = 'エ';
		// Because voiced and small forms fold here, 'ばっぱ' and 'はつは' produce the same key '0ハ0ツ0ハ'.
		return c;
	}

	/**
	 * カタカナ文字の小文字を大文字に、濁音・半濁音を清音に変換する。<br>
	 * カタカナ以外は、変換せずそのまま出力する。<br>
	 * 「ァ」→「ア」、「。」→「。」など。
	 *
	 * @param c カタカナ文字
	 * @return カタカナ文字
	 */
	private static char toBaseKatakana(char c) {
		//　直音＝あ行
		if (c == 'ァ') c = 'ア';
		else if (c == 'ィ') c = 'イ';
		else if (c == 'ゥ' || c == 'ヴ') c = 'ウ';
		else if (c == 'ェ') c = 'エ';
		else if (c == 'ォ') c = 'オ';
		// 直音＝か行
		else if (c == 'ヵ' || c == 'ガ') c = 'カ';
		else if (c == 'ギ') c = 'キ';
		else if (c == 'グ') c = 'ク';
		else if (c == 'ヶ' || c == 'ゲ') c = 'ケ';
		else if (c == 'ゴ') c = 'コ';
		// 直音＝さ行
		else if (c == 'ザ') c = 'サ';
		else if (c == 'ジ') c = 'シ';
		else if (c == 'ズ') c = 'ス';
		else if (c == 'ゼ') c = 'セ';
		else if (c == 'ゾ') c = 'ソ';
		// 直音＝た行
		else if (c == 'ダ') c = 'タ';
		else if (c == 'ヂ') c = 'チ';
		else if (c == 'ヅ' || c == 'ッ') c = 'ツ';
		else if (c == 'デ') c = 'テ';
		else if (c == 'ド') c = 'ト';
		// 直音＝な行
		// 直音＝は行
		else if (c == 'バ' || c == 'パ') c = 'ハ';
		else if (c == 'ビ' || c == 'ピ') c = 'ヒ';
		else if (c == 'ブ' || c == 'プ') c = 'フ';
		else if (c == 'ベ' || c == 'ペ') c = 'ヘ';
		else if (c == 'ボ' || c == 'ポ') c = 'ホ';
		// 直音＝ま行
		// 直音＝や行
		else if (c == 'ャ') c = 'ヤ';
		else if (c == 'ュ') c = 'ユ';
		else if (c == 'ョ') c = 'ヨ';
		// 直音＝ら行
		// 直音＝わ行
		else if (c == 'ヮ') c = 'ワ';
		// 特殊
		else if (c == 'ヰ') c = 'イ';
		else if (c == 'ヱ') c = 'エ';
		// Plain large katakana such as 'ア' or 'ナ' have no branch and come back unchanged; both 'ヴ'
		// and 'ゥ' give 'ウ'.
		return c;
	}

	/**
	 * 半角カタカナ文字を全角カタカナ（大文字）に変換する。<br>
	 * 半角カタカナ以外は、変換せずそのまま出力する。<br>
	 * 「ｱ」→「ア」、「ｧ」→「ア」など。
	 *
	 * @param c 半角カタカナ文字
	 * @return カタカナ文字
	 */
	private static char toFullwidthKatakana(char c) {
		// Each half-width code point is matched one by one to large full-width katakana, so small
		// forms fold too: U+FF6F and U+FF82 both give 'ツ'.
		if (c == '\uff66') c = 'ヲ';
		else if (c == '\uff67') c = 'ア';
		else if (c == '\uff68') c = 'イ';
		else if (c == '\uff69') c = 'ウ';
		else if (c == '\uff6a') c = 'エ';
		else if (c == '\uff6b') c = 'オ';
		else if (c == '\uff6c') c = 'ヤ';
		else if (c == '\uff6d') c = 'ユ';
		else if (c == '\uff6e') c = 'ヨ';
		else if (c == '\uff6f') c = 'ツ';
		else if (c == '\uff71') c = 'ア';
		else if (c == '\uff72') c = 'イ';
		else if (c == '\uff73') c = 'ウ';
		else if (c == '\uff74') c = 'エ';
		else if (c == '\uff75') c = 'オ';
		else if (c == '\uff76') c = 'カ';
		else if (c == '\uff77') c = 'キ';
		else if (c == '\uff78') c = 'ク';
		else if (c == '\uff79') c = 'ケ';
		else if (c == '\uff7a') c = 'コ';
		else if (c == '\uff7b') c = 'サ';
		else if (c == '\uff7c') c = 'シ';
		else if (c == '\uff7d') c = 'ス';
		else if (c == '\uff7e') c = 'セ';
		else if (c == '\uff7f') c = 'ソ';
		else if (c == '\uff80') c = 'タ';
		else if (c == '\uff81') c = 'チ';
		else if (c == '\uff82') c = 'ツ';
		else if (c == '\uff83') c = 'テ';
		else if (c == '\uff84') c = 'ト';
		else if (c == '\uff85') c = 'ナ';
		else if (c == '\uff86') c = 'ニ';
		else if (c == '\uff87') c = 'ヌ';
		else if (c == '\uff88') c = 'ネ';
		else if (c == '\uff89') c = 'ノ';
		else if (c == '\uff8a') c = 'ハ';
		else if (c == '\uff8b') c = 'ヒ';
		else if (c == '\uff8c') c = 'フ';
		else if (c == '\uff8d') c = 'ヘ';
		else if (c == '\uff8e') c = 'ホ';
		else if (c == '\uff8f') c = 'マ';
		else if (c == '\uff90') c = 'ミ';
		else if (c == '\uff91') c = 'ム';
		else if (c == '\uff92') c = 'メ';
		else if (c == '\uff93') c = 'モ';
		else if (c == '\uff94') c = 'ヤ';
		else if (c == '\uff95') c = 'ユ';
		else if (c == '\uff96') c = 'ヨ';
		else if (c == '\uff97') c = 'ラ';
		else if (c == '\uff98') c = 'リ';
		else if (c == '\uff99') c = 'ル';
		else if (c == '\uff9a') c = 'レ';
		else if (c == '\uff9b') c = 'ロ';
		else if (c == '\uff9c') c = 'ワ';
		else if (c == '\uff9d') c = 'ン';
		return c;
	}

	/**
	 * ＡＢＣＤを半角ABCDに変換する。
	 */
	private static char fullwidthUpperToAscii(char c) {
		if (c >= 'Ａ' && c <= 'Ｚ') {
			// The offset keeps the letter's position, e.g. 'Ｃ' - 'Ａ' + 'A' = 'C'; chars outside
			// the span return unchanged.
			c = (char)(c - 'Ａ' + 'A');
		}
		return c;
	}

	/**
	 * ａｂｃｄを半角大文字ABCDに変換する。
	 */
	private static char fullwidthLowerToAscii(char c) {
		if (c >= 'ａ' && c <= 'ｚ') {
			// Subtracting 'ａ' but adding 'A' converts and uppercases in one step, so 'ｃ' gives
			// 'C'.
			c = (char)(c - 'ａ' + 'A');
		}
		return c;
	}

	/**
	 * abcdを半角大文字ABCDに変換する。
	 */
	private static char toUpperAscii(char c) {
		if (c >= 'a' && c <= 'z') {
			// For example 'q' - 'a' + 'A' = 'Q'.
			c = (char)(c - 'a' + 'A');
		}
		return c;
	}

	/**
	 * ０１２３４５６７８９を半角数字0123456789に変換する。
	 */
	private static char fullwidthDigitToAscii(char c) {
		if (c >= '０' && c <= '９') {
			// For example '７' - '０' + '0' = '7'.
			c = (char)(c - '０' + '0');
		}
		return c;
	}
}
