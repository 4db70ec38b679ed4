package kr.co.telnonor.util;

public class StringUtil {

    private static StringUtil stringUtil = new StringUtil();

    private StringUtil() {
    }

    public static StringUtil getInstance() {
        return stringUtil;
    }

    /**
     * <pre>
     * 1. MethodName: Left
     * 2. ClassName:  StringUtil
     * 3. Comment:   왼쪽 부터 len번째까지의 문자열 추출
     * </pre> 
     * @return String
     * @param str
     * @param len
     * @return
     */
    public String Left(String str, int len) {
        // Left("abcdef", 3) gives "abc"; a len past the end returns str unchanged. A null str
        // throws when len is above 0.
        if (len <= 0) {
            return "";
        }else if (len > str.length()) { 
            return str;
        } else {
            return str.substring(0, len);
        }
    }

    /**
     * <pre>
     * 1. MethodName: Right
     * 2. ClassName:  StringUtil
     * 3. Comment:   len + 1 위치부터 끝까지의 문자열 추출
     * </pre> 
     * @return String
     * @param str
     * @param len
     * @return
     */
    public String Right(String str, int len) {
        // len of 0 or less gives ""; a len at or past the end returns str unchanged.
        if (len <= 0) {
            return "";
        } else if (len >= str.length()) {
            return str;
        } else {
            return str.substring(len + 1, str.length())
;        }
    }
}
