// Stand-in for the framework class com.wade.web.util.UBBUtil (the framework itself is not available).
package com.wade.web.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** UBB markup ([b], [url=..], [img], ...) of user-written texts. */
public final class UBBUtil {

    private UBBUtil() {
    }

    /**
     * Turns UBB markup into HTML. Only paired tags are converted; link and image addresses must be
     * http(s)/ftp (mailto for [email]) or relative, colours, sizes and fonts must be plain values.
     * Other text is left as it is (it is expected to be escaped on input already).
     */
    public static final class UBBDecoder {

        private static final String[][] SIMPLE = { { "b", "<b>", "</b>" }, { "i", "<i>", "</i>" },
                { "u", "<u>", "</u>" }, { "s", "<s>", "</s>" }, { "sub", "<sub>", "</sub>" },
                { "sup", "<sup>", "</sup>" }, { "center", "<div style=\"text-align:center\">", "</div>" },
                { "left", "<div style=\"text-align:left\">", "</div>" },
                { "right", "<div style=\"text-align:right\">", "</div>" },
                { "quote", "<blockquote>", "</blockquote>" }, { "code", "<pre>", "</pre>" },
                { "list", "<ul>", "</ul>" } };

        private static final Pattern COLOR = Pattern.compile("(?is)\\[color=([#]?[0-9a-z]{1,20})\\](.*?)\\[/color\\]");

        private static final Pattern SIZE = Pattern.compile("(?is)\\[size=([1-7])\\](.*?)\\[/size\\]");

        private static final Pattern FONT = Pattern.compile("(?is)\\[font=([^\\]\"'<>;&()\\\\]{1,40})\\](.*?)\\[/font\\]");

        private static final Pattern ALIGN = Pattern.compile("(?is)\\[align=(left|right|center|justify)\\](.*?)\\[/align\\]");

        private static final Pattern URL = Pattern.compile("(?is)\\[url\\](.*?)\\[/url\\]");

        private static final Pattern URL_NAMED = Pattern.compile("(?is)\\[url=([^\\]]*)\\](.*?)\\[/url\\]");

        private static final Pattern EMAIL = Pattern.compile("(?is)\\[email\\](.*?)\\[/email\\]");

        private static final Pattern IMG = Pattern.compile("(?is)\\[img\\](.*?)\\[/img\\]");

        private static final Pattern ITEM = Pattern.compile("(?i)\\[\\*\\]");

        private static final Pattern HR = Pattern.compile("(?i)\\[hr\\]");

        private static final Pattern MAIL_ADDRESS = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

        private UBBDecoder() {
        }

        public static String decode(String text) {
            if (text == null || text.indexOf('[') < 0) {
                return text;
            }
            String html = text;
            String before;
            do {
                before = html;
                for (String[] tag : SIMPLE) {
                    Pattern p = Pattern.compile("(?is)\\[" + tag[0] + "\\](.*?)\\[/" + tag[0] + "\\]");
                    html = p.matcher(html).replaceAll(Matcher.quoteReplacement(tag[1]) + "$1"
                            + Matcher.quoteReplacement(tag[2]));
                }
                html = wrap(html, COLOR, "<span style=\"color:", "\">", "</span>");
                html = wrap(html, SIZE, "<font size=\"", "\">", "</font>");
                html = wrap(html, FONT, "<span style=\"font-family:", "\">", "</span>");
                html = wrap(html, ALIGN, "<div style=\"text-align:", "\">", "</div>");
                html = links(html);
            } while (!html.equals(before));
            html = ITEM.matcher(html).replaceAll("<li>");
            html = HR.matcher(html).replaceAll("<hr/>");
            return html;
        }

        private static String wrap(String html, Pattern p, String open, String middle, String close) {
            Matcher m = p.matcher(html);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(out, Matcher.quoteReplacement(open + m.group(1) + middle + m.group(2) + close));
            }
            m.appendTail(out);
            return out.toString();
        }

        private static String links(String html) {
            Matcher m = URL.matcher(html);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String url = m.group(1).trim();
                String rep = isSafeUrl(url) ? "<a href=\"" + attr(url) + "\" target=\"_blank\">" + url + "</a>" : url;
                m.appendReplacement(out, Matcher.quoteReplacement(rep));
            }
            m.appendTail(out);

            m = URL_NAMED.matcher(out.toString());
            out = new StringBuffer();
            while (m.find()) {
                String url = m.group(1).trim();
                String rep = isSafeUrl(url) ? "<a href=\"" + attr(url) + "\" target=\"_blank\">" + m.group(2) + "</a>"
                        : m.group(2);
                m.appendReplacement(out, Matcher.quoteReplacement(rep));
            }
            m.appendTail(out);

            m = EMAIL.matcher(out.toString());
            out = new StringBuffer();
            while (m.find()) {
                String mail = m.group(1).trim();
                String rep = MAIL_ADDRESS.matcher(mail).matches() ? "<a href=\"mailto:" + mail + "\">" + mail + "</a>" : mail;
                m.appendReplacement(out, Matcher.quoteReplacement(rep));
            }
            m.appendTail(out);

            m = IMG.matcher(out.toString());
            out = new StringBuffer();
            while (m.find()) {
                String url = m.group(1).trim();
                String rep = isSafeUrl(url) ? "<img src=\"" + attr(url) + "\" border=\"0\"/>" : url;
                m.appendReplacement(out, Matcher.quoteReplacement(rep));
            }
            m.appendTail(out);
            return out.toString();
        }

        private static boolean isSafeUrl(String url) {
            if (url.length() == 0) {
                return false;
            }
            for (int i = 0; i < url.length(); i++) {
                char c = url.charAt(i);
                if (Character.isWhitespace(c) || c == '"' || c == '<' || c == '>' || c == '\'' || c == '`') {
                    return false;
                }
            }
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://")) {
                return true;
            }
            int colon = lower.indexOf(':');
            if (colon < 0) {
                return true;
            }
            int end = lower.length();
            for (char c : new char[] { '/', '?', '#' }) {
                int at = lower.indexOf(c);
                if (at >= 0 && at < end) {
                    end = at;
                }
            }
            return colon > end;
        }

        private static String attr(String value) {
            return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
