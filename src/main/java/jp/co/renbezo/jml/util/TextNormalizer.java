package jp.co.renbezo.jml.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TextNormalizer {

    private static final String FULL_WIDTH_TILDE = new String(
            new char[] { '～' }); // FF5E
    private static final String WAVE_DASH = new String(new char[] { '〜' }); // 301C

    public static String removeSpaces(final String text) {
        if (text == null) {
            return null;
        }

        String result = text;
        result = result.replace(" ", "");
        result = result.replace("　", ""); // 0x3000

        return result;
    }

    public static String stripBrackets(final String text) {
        if (text == null) {
            return null;
        }

        String result = text;
        result = result.replace("(", " ");
        result = result.replace(")", " ");
        result = result.replace("[", " ");
        result = result.replace("]", " ");
        result = result.replace("<", " ");
        result = result.replace(">", " ");
        result = result.replace("{", " ");
        result = result.replace("}", " ");
        result = result.replace("\"", " ");
        result = result.replace("（", " ");
        result = result.replace("）", " ");
        result = result.replace("「", " ");
        result = result.replace("」", " ");
        result = result.replace("『", " ");
        result = result.replace("』", " ");
        result = result.replace("＜", " ");
        result = result.replace("＞", " ");
        result = result.replace("｛", " ");
        result = result.replace("｝", " ");
        result = result.replace("“", " ");
        result = result.replace("”", " ");
        result = result.replace("［", " ");
        result = result.replace("］", " ");
        result = result.replace("‘", " ");
        result = result.replace("’", " ");
        result = result.replace("〈", " ");
        result = result.replace("〉", " ");
        result = result.replace("《", " ");
        result = result.replace("》", " ");
        result = result.replace("【", " ");
        result = result.replace("】", " ");
        result = result.replace("〔", " ");
        result = result.replace("〕", " ");

        return result;
    }

    public static String removeBracketedText(final String text) {
        if (text == null) {
            return null;
        }

        final StringBuilder tmpResult = new StringBuilder(text);
        removeBracketedSections(tmpResult);

        return tmpResult.toString();
    }

    public static void removeBracketedSections(final StringBuilder text) {
        if (text == null) {
            return;
        }

        blankEnclosed("(", ")", text);
        blankEnclosed("[", "]", text);
        blankEnclosed("<", ">", text);
        blankEnclosed("{", "}", text);
        blankEnclosed("（", "）", text);
        blankEnclosed("「", "」", text);
        blankEnclosed("『", "』", text);
        blankEnclosed("＜", "＞", text);
        blankEnclosed("｛", "｝", text);
        blankEnclosed("“", "”", text);
        blankEnclosed("［", "］", text);
        blankEnclosed("‘", "’", text);
        blankEnclosed("〈", "〉", text);
        blankEnclosed("《", "》", text);
        blankEnclosed("【", "】", text);
        blankEnclosed("〔", "〕", text);
    }

    public static void blankEnclosed(final String startBracket,
            final String endBracket, final StringBuilder text) {
        if (startBracket == null || endBracket == null || text == null) {
            return;
        }

        final List<Integer> firstIndexes = new ArrayList<>();

        int startIndex = 0;
        while ((startIndex = text.indexOf(startBracket, startIndex)) != -1) {
            firstIndexes.add(startIndex);
            startIndex += 1;
        }

        for (int i = firstIndexes.size() - 1; i >= 0; i--) {
            int preIndex = firstIndexes.get(i);
            int lastIndex = 0;
            while ((lastIndex = text.indexOf(endBracket, lastIndex)) >= 0) {
                if (preIndex < lastIndex) {
                    text.delete(preIndex, lastIndex + endBracket.length());
                    text.insert(preIndex, " ");
                    break;
                }
                lastIndex += 1;
            }
        }
    }

    public static List<String> extractBracketed(final String text) {
        return extractBracketedContents(new StringBuilder(text));
    }

    public static List<String> extractBracketedContents(final StringBuilder text) {
        List<String> results = new ArrayList<>();

        if (text == null) {
            return null;
        }

        results.addAll(extractBetween("(", ")", text));
        results.addAll(extractBetween("[", "]", text));
        results.addAll(extractBetween("<", ">", text));
        results.addAll(extractBetween("{", "}", text));
        results.addAll(extractBetween("\"", "\"", text));
        results.addAll(extractBetween("（", "）", text));
        results.addAll(extractBetween("「", "」", text));
        results.addAll(extractBetween("『", "』", text));
        results.addAll(extractBetween("＜", "＞", text));
        results.addAll(extractBetween("｛", "｝", text));
        results.addAll(extractBetween("“", "”", text));
        results.addAll(extractBetween("［", "］", text));
        results.addAll(extractBetween("‘", "’", text));
        results.addAll(extractBetween("〈", "〉", text));
        results.addAll(extractBetween("《", "》", text));
        results.addAll(extractBetween("【", "】", text));
        results.addAll(extractBetween("〔", "〕", text));

        return results;
    }

    private static List<String> extractBetween(final String startBracket,
            final String endBracket, final StringBuilder text) {
        final List<String> results = new ArrayList<>();

        if (startBracket == null || endBracket == null || text == null) {
            return results;
        }

        final StringBuilder tmpResult = new StringBuilder(text);
        final List<Integer> firstIndexes = new ArrayList<>();

        int startIndex = 0;
        while ((startIndex = tmpResult.indexOf(startBracket, startIndex)) != -1) {
            firstIndexes.add(startIndex);
            startIndex += 1;
        }

        for (int i = firstIndexes.size() - 1; i >= 0; i--) {
            final int preIndex = firstIndexes.get(i);

            if (preIndex + 1 < tmpResult.length()) {
                int lastIndex = preIndex + 1;
                while ((lastIndex = tmpResult.indexOf(endBracket, lastIndex)) != -1) {
                    lastIndex += 1;
                    if (preIndex < lastIndex) {
                        results.add(tmpResult.substring(preIndex + 1,
                                lastIndex - 1));
                        break;
                    }
                }
            }
        }

        return results;
    }

    public static String normalizeSymbols(final String text) {
        if (text == null) {
            return null;
        }

        String result = text;

        result = result.replace("!", "！");
        result = result.replace("\"", "”");
        result = result.replace("“", "”");
        result = result.replace("#", "＃");
        result = result.replace("$", "＄");
        result = result.replace("%", "％");
        result = result.replace("&", "＆");
        result = result.replace("'", "’");
        result = result.replace("‘", "’");
        result = result.replace("(", "（");
        result = result.replace(")", "）");
        result = result.replace("*", "＊");
        result = result.replace("+", "＋");
        result = result.replace(",", "，");
        result = result.replace("-", "−");
        result = result.replace(".", "．");
        result = result.replace("/", "／");
        result = result.replace(":", "：");
        result = result.replace(";", "；");
        result = result.replace("<", "＜");
        result = result.replace("=", "＝");
        result = result.replace(">", "＞");
        result = result.replace("?", "？");
        result = result.replace("@", "＠");
        result = result.replace("[", "［");
        result = result.replace("\\", "＼");
        result = result.replace("]", "］");
        result = result.replace("^", "＾");
        result = result.replace("_", "＿");
        result = result.replace("`", "｀");
        result = result.replace("{", "｛");
        result = result.replace("|", "｜");
        result = result.replace("}", "｝");
        result = result.replace("~", FULL_WIDTH_TILDE);
        result = result.replace(WAVE_DASH, FULL_WIDTH_TILDE);

        result = result.replace("①", "1");
        result = result.replace("②", "2");
        result = result.replace("③", "3");
        result = result.replace("④", "4");
        result = result.replace("⑤", "5");
        result = result.replace("⑥", "6");
        result = result.replace("⑦", "7");
        result = result.replace("⑧", "8");
        result = result.replace("⑨", "9");
        result = result.replace("⑩", "10");
        result = result.replace("⑪", "11");
        result = result.replace("⑫", "12");
        result = result.replace("⑬", "13");
        result = result.replace("⑭", "14");
        result = result.replace("⑮", "15");
        result = result.replace("⑯", "16");
        result = result.replace("⑰", "17");
        result = result.replace("⑱", "18");
        result = result.replace("⑲", "19");
        result = result.replace("⑳", "20");

        result = result.replace("❶", "1");
        result = result.replace("❷", "2");
        result = result.replace("❸", "3");
        result = result.replace("❹", "4");
        result = result.replace("❺", "5");
        result = result.replace("❻", "6");
        result = result.replace("❼", "7");
        result = result.replace("❽", "8");
        result = result.replace("❾", "9");

        result = result.replace("⒈", "1．");
        result = result.replace("⒉", "2．");
        result = result.replace("⒊", "3．");
        result = result.replace("⒋", "4．");
        result = result.replace("⒌", "5．");
        result = result.replace("⒍", "6．");
        result = result.replace("⒎", "7．");
        result = result.replace("⒏", "8．");
        result = result.replace("⒐", "9．");

        result = result.replace("⑴", "1");
        result = result.replace("⑵", "2");
        result = result.replace("⑶", "3");
        result = result.replace("⑷", "4");
        result = result.replace("⑸", "5");
        result = result.replace("⑹", "6");
        result = result.replace("⑺", "7");
        result = result.replace("⑻", "8");
        result = result.replace("⑼", "9");
        result = result.replace("⑽", "10");
        result = result.replace("⑾", "11");
        result = result.replace("⑿", "12");
        result = result.replace("⒀", "13");
        result = result.replace("⒁", "14");
        result = result.replace("⒂", "15");
        result = result.replace("⒃", "16");
        result = result.replace("⒄", "17");
        result = result.replace("⒅", "18");
        result = result.replace("⒆", "19");
        result = result.replace("⒇", "20");

        result = result.replace("Ⅰ", "I");
        result = result.replace("Ⅱ", "II");
        result = result.replace("Ⅲ", "III");
        result = result.replace("Ⅳ", "IV");
        result = result.replace("Ⅴ", "V");
        result = result.replace("Ⅵ", "VI");
        result = result.replace("Ⅶ", "VII");
        result = result.replace("Ⅷ", "VIII");
        result = result.replace("Ⅸ", "IX");
        result = result.replace("Ⅹ", "X");

        result = result.replace("ⅰ", "I");
        result = result.replace("ⅱ", "II");
        result = result.replace("ⅲ", "III");
        result = result.replace("ⅳ", "IV");
        result = result.replace("ⅴ", "V");
        result = result.replace("ⅵ", "VI");
        result = result.replace("ⅶ", "VII");
        result = result.replace("ⅷ", "VIII");
        result = result.replace("ⅸ", "IX");
        result = result.replace("ⅹ", "X");

        result = result.replace("×", "X");

        result = result.replace("…", "・・・");
        result = result.replace("‥", "・・");
        result = result.replace(".", "・");
        result = result.replace("．", "・");

        return result;
    }

    public static long parseTimestamp(final String timestampText) {
        long unixTime = -1;

        if (timestampText == null || timestampText.length() == 0) {
            return unixTime;
        }

        final SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        try {
            final Date timestampDate = sdf.parse(timestampText);
            unixTime = timestampDate.getTime();

        } catch (NumberFormatException | ParseException unused) {

        }

        return unixTime;
    }

    public static String nullToEmpty(final String val) {
        return val == null ? "" : val;
    }

    public static String removeControlChars(String text) {

        if (text == null || text.isEmpty())
            return text;

        return text.replaceAll("[\u0000-\u001F\u007F]", "");
    }
}
