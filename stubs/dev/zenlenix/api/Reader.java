// Stand-in for ZenleNix's reader: walks one script line's tokens (quoted text, numbers, words,
// {name}, and the symbols , ( and )) for the syntax rules.
package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.List;

import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.LocationValue;

public final class Reader {
    private record Token(char kind, String text) {
    }

    private final List<Token> tokens = new ArrayList<>();
    private int at;

    Reader(String line) {
        for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            int end;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '{') {
                end = line.indexOf(c == '"' ? '"' : '}', i + 1);
                if (end < 0) throw new IllegalArgumentException("unclosed " + c);
                tokens.add(new Token(c, line.substring(i + 1, end).trim()));
                i = end + 1;
            } else if (",()".indexOf(c) >= 0) {
                tokens.add(new Token('s', String.valueOf(c)));
                i++;
            } else {
                for (end = i; end < line.length() && !Character.isWhitespace(line.charAt(end))
                        && "\"{,()".indexOf(line.charAt(end)) < 0; end++) {
                }
                String text = line.substring(i, end);
                tokens.add(new Token(text.matches("-?\\d+(\\.\\d+)?") ? 'n' : 'w', text));
                i = end;
            }
        }
    }

    private boolean is(int index, char kind, String text) {
        return index < tokens.size() && tokens.get(index).kind == kind && tokens.get(index).text.equals(text);
    }

    private Token next(String expected) {
        if (atEnd()) throw new IllegalArgumentException("expected " + expected + " but the line ended");
        return tokens.get(at++);
    }

    public boolean peekWord(String word) {
        return is(at, 'w', word);
    }

    public boolean peekWordAt(int ahead, String word) {
        return is(at + ahead, 'w', word);
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) return false;
        at++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) throw new IllegalArgumentException("expected '" + word + "' but found '" + next(word).text + "'");
    }

    public boolean matchSymbol(String symbol) {
        if (!is(at, 's', symbol)) return false;
        at++;
        return true;
    }

    private void expectSymbol(String symbol) {
        if (!matchSymbol(symbol)) throw new IllegalArgumentException("expected '" + symbol + "' but found '" + next(symbol).text + "'");
    }

    public boolean atEnd() {
        return at >= tokens.size();
    }

    /** The word after the last {@code word} in the line, or null. */
    public String wordAfterLast(String word) {
        for (int i = tokens.size() - 2; i >= 0; i--) {
            if (is(i, 'w', word)) return tokens.get(i + 1).kind == 'w' ? tokens.get(i + 1).text : null;
        }
        return null;
    }

    /** A registered expression, quoted text, a number, {name} or location(x, y, z, "world"). */
    public Expression value() {
        for (ZenleNixAPI.ExpressionRule rule : ZenleNixAPI.expressions()) {
            if (rule.matches(this)) return rule.parse(this);
        }
        Token token = next("a value");
        switch (token.kind) {
            case '"':
                return ctx -> token.text;
            case 'n':
                double number = Double.parseDouble(token.text);
                return ctx -> number;
            case '{':
                return ctx -> ZenleNixAPI.getVariable(ZenleNixAPI.owner(ctx), token.text);
            default:
                if (!token.text.equals("location") || !matchSymbol("(")) {
                    throw new IllegalArgumentException("expected a value but found '" + token.text + "'");
                }
                List<Expression> parts = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    if (i > 0) expectSymbol(",");
                    parts.add(value());
                }
                expectSymbol(")");
                return ctx -> new LocationValue(Values.str(parts.get(3).eval(ctx)), Values.toNumber(parts.get(0).eval(ctx)),
                        Values.toNumber(parts.get(1).eval(ctx)), Values.toNumber(parts.get(2).eval(ctx)));
        }
    }

    /** everyone gives "*", player gives null (the script's own player), else a player's name. */
    public Expression audience() {
        if (matchWord("everyone")) return ctx -> "*";
        if (matchWord("player")) return ctx -> null;
        return value();
    }

    public Variable variable() {
        Token token = next("a {variable}");
        if (token.kind != '{') throw new IllegalArgumentException("expected a {variable} but found '" + token.text + "'");
        return new Variable(token.text);
    }

    /** What is left of the line, for an error. */
    String rest() {
        return atEnd() ? "" : tokens.get(at).text;
    }
}
