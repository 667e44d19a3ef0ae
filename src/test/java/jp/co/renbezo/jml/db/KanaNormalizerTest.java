/*
 * Checks index keys: each character becomes a type digit and an index letter, with voiced and
 * small kana folded into a plain katakana letter and full-width Latin and digits folded into
 * ASCII, e.g. "ａb" gives "3A3B" and "1２" gives "6162".
 */
package jp.co.renbezo.jml.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KanaNormalizerTest {

    @Test
    public void indexKeyGroupsKanaLettersAndDigits() {
        // hiragana, katakana and half-width katakana meet in one katakana index letter
        assertEquals("0カ", KanaNormalizer.toIndexKey("が"));
        assertEquals("0カ", KanaNormalizer.toIndexKey("ガ"));
        assertEquals("0カ", KanaNormalizer.toIndexKey("ｶ"));
        // full-width and lower-case letters meet in the upper-case ASCII letter
        assertEquals("3A3B", KanaNormalizer.toIndexKey("ａb"));
        assertEquals("6162", KanaNormalizer.toIndexKey("1２"));
        assertEquals("9!", KanaNormalizer.toIndexKey("!"));
        assertNull(KanaNormalizer.toIndexKey(null));

        // Parsing a key gives back the type and the first index letter: "さくら" parses to kana type
        // and "サ".
        KanaNormalizer.IndexKey key = KanaNormalizer.parseIndexKey(KanaNormalizer.toIndexKey("さくら"));
        assertEquals(KanaNormalizer.JP_TYPE_KANA, key.getType());
        assertEquals("サ", key.getText());
        // An empty key parses to null.
        assertNull(KanaNormalizer.parseIndexKey(""));
    }
}
