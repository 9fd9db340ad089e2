// Stand-in for the pinyin converter text.pinyin.convert.PinyinConverter: hands on to pinyin4j
// (com.belerweb:pinyin4j, served on Maven Central), which gives every reading of a Chinese
// character in pinyin with its tone number ("zhong1"), or null for a character that is not Chinese.
package text.pinyin.convert;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinConverter {
    public static String[] toPinyinArray(char c) {
        return PinyinHelper.toHanyuPinyinStringArray(c);
    }
}
