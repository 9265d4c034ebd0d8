// Stand-in parser for the plain .ui document syntax: elements with #ids, properties and children.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * document := element*
 * element  := Type [#Id] "{" (Name ":" value ";" | element)* "}"
 * value    := "quoted" | %translation.key | number | "(" [Name ":" value ("," Name ":" value)*] ")" | bare token
 * "//" starts a comment that runs to the end of the line.
 */
public final class UIParser {
    private final String src;
    private int pos;

    private UIParser(String src) {
        this.src = src;
    }

    /** The top-level elements of the document; a syntax error throws IllegalArgumentException naming the line. */
    public static List<UIElement> parse(String source) {
        UIParser p = new UIParser(source);
        List<UIElement> elements = new ArrayList<>();
        while (p.skip() < source.length()) {
            elements.add(p.element(p.word()));
        }
        return elements;
    }

    private UIElement element(String type) {
        String id = null;
        if (skip() < src.length() && src.charAt(pos) == '#') {
            pos++;
            id = word();
        }
        expect('{');
        UIElement element = new UIElement(type, id);
        while (skip() < src.length() && src.charAt(pos) != '}') {
            String name = word();
            if (skip() < src.length() && src.charAt(pos) == ':') {
                pos++;
                element.setProperty(name, value());
                expect(';');
            } else {
                element.getChildren().add(element(name));
            }
        }
        expect('}');
        return element;
    }

    private Object value() {
        skip();
        if (pos >= src.length()) {
            throw error("value expected");
        }
        char c = src.charAt(pos);
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < src.length() && src.charAt(pos) != '"') {
                char ch = src.charAt(pos++);
                if (ch == '\\' && pos < src.length()) {
                    ch = src.charAt(pos++);
                    ch = ch == 'n' ? '\n' : ch;
                }
                sb.append(ch);
            }
            expect('"');
            return sb.toString();
        }
        if (c == '(') {
            pos++;
            Map<String, Object> tuple = new LinkedHashMap<>();
            while (skip() < src.length() && src.charAt(pos) != ')') {
                if (!tuple.isEmpty()) {
                    expect(',');
                }
                String name = word();
                expect(':');
                tuple.put(name, value());
            }
            expect(')');
            return Collections.unmodifiableMap(tuple);
        }
        int start = pos;
        while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && ";,(){}\"".indexOf(src.charAt(pos)) < 0) {
            pos++;
        }
        String token = src.substring(start, pos);
        if (token.isEmpty()) {
            throw error("value expected");
        }
        if (token.startsWith("%")) {
            return Message.translation(token.substring(1));
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return Double.valueOf(token);
        }
        return token;
    }

    private String word() {
        skip();
        int start = pos;
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '-')) {
            pos++;
        }
        if (start == pos) {
            throw error("name expected");
        }
        return src.substring(start, pos);
    }

    private void expect(char c) {
        if (skip() >= src.length() || src.charAt(pos) != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    /** Skips whitespace and comments; returns the new position. */
    private int skip() {
        while (pos < src.length()) {
            if (Character.isWhitespace(src.charAt(pos))) {
                pos++;
            } else if (src.startsWith("//", pos)) {
                int nl = src.indexOf('\n', pos);
                pos = nl < 0 ? src.length() : nl;
            } else {
                break;
            }
        }
        return pos;
    }

    private IllegalArgumentException error(String what) {
        int line = 1;
        for (int i = 0; i < Math.min(pos, src.length()); i++) {
            line += src.charAt(i) == '\n' ? 1 : 0;
        }
        String near = pos < src.length() ? " near '" + src.substring(pos, Math.min(src.length(), pos + 20)) + "'" : " at end";
        return new IllegalArgumentException("UI syntax error, line " + line + ": " + what + near);
    }
}
