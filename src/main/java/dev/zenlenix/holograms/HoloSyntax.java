/*
 * Registers a holograms addon with the scripting API: one event name, one expression rule and one
 * statement rule, all tagged with the same addon name. Each rule's matches method decides from
 * peeked words whether a phrase belongs to the addon. Its parse method then reads the phrase from
 * the Reader and returns a lambda. When that lambda runs against an ExecutionContext, it evaluates
 * the captured sub-expressions and calls one method on the Holos backend passed to register. The
 * class keeps no state; the backend is captured by the rules.
 */
package dev.zenlenix.holograms;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.api.Variable;
import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The HyperHolograms language addon.
 *
 * <p>Statements:
 * <pre>
 * create holo name at &lt;location&gt; [with lines a, b, c] [for &lt;seconds&gt;]
 * create holo name at &lt;location&gt; showing top &lt;n&gt; by &lt;variable&gt; [titled &lt;text&gt;]
 * make holo name follow &lt;audience&gt; [&lt;n&gt; blocks above]
 * stop holo name following
 * delete holo name
 * move holo name to &lt;location&gt;
 * hide holo name from &lt;audience&gt;
 * show holo name to &lt;audience&gt;
 * set line &lt;n&gt; of holo name to &lt;text&gt;
 * remove line &lt;n&gt; of holo name
 * add line &lt;text&gt; to holo name
 * add page to holo name with lines &lt;text&gt;, &lt;text&gt;
 * show page &lt;n&gt; of holo name to &lt;audience&gt;
 * set view distance of holo name to &lt;blocks&gt;
 * </pre>
 *
 * <p>Expressions:
 * <pre>
 * holo exists &lt;name&gt;
 * location of holo &lt;name&gt;
 * lines of holo &lt;name&gt;
 * pages of holo &lt;name&gt;
 * all holos
 * holos within &lt;blocks&gt; of &lt;location&gt;
 * nearest holo to &lt;location&gt;
 * </pre>
 *
 * <p>Events:
 * <pre>
 * holo click
 * </pre>
 */
final class HoloSyntax {
    /**
     * Passed as the first argument of every registration in register, so the event and both rules
     * are grouped under one addon name.
     */
    static final String ADDON = "HyperHolograms";

    /**
     * Backend the parsed lambdas call into, supplied by the caller of register. Holograms are
     * addressed by their name text. The methods without bodies must be implemented. The default
     * methods let a backend leave out optional features: they do nothing, or nearest returns null
     * and within returns a new empty list.
     */
    interface Holos {
        /**
         * The expression parser calls this with what set to "all" (name null), "exists",
         * "location", "lines" or "pages", and returns whatever the backend gives back.
         */
        Object ask(ExecutionContext ctx, String what, String name);

        void create(ExecutionContext ctx, String name, Object location, List<String> lines);

        void delete(ExecutionContext ctx, String name);

        void move(ExecutionContext ctx, String name, Object location);

        /**
         * action is "set", "remove" or "add". For "remove" the text is null, and for "add" the
         * index is 0.
         */
        void line(ExecutionContext ctx, String name, String action, int index, String text);

        void page(ExecutionContext ctx, String name, List<String> lines);

        /**
         * page is the rounded page number from show page, and to is the evaluated audience.
         */
        void turn(ExecutionContext ctx, String name, int page, Object to);

        /**
         * Shared by hide and show: shown is false for hide and true for show.
         */
        void visible(ExecutionContext ctx, String name, Object from, boolean shown);

        /**
         * Carry a hologram along with {@code who}, hovering {@code height}
         * blocks above them.
         */
        default void follow(ExecutionContext ctx, String name, Object who, double height) {
        }

        /** Stop a hologram from following. */
        default void unfollow(ExecutionContext ctx, String name) {
        }

        /**
         * Place a hologram at {@code location} listing the top {@code amount}
         * holders of {@code key}, with an optional {@code title}.
         */
        default void board(ExecutionContext ctx, String name, Object location, int amount, String key, String title) {
        }

        /**
         * Called right after create when a create statement carries a for clause, with the
         * evaluated number of seconds.
         */
        default void expire(ExecutionContext ctx, String name, double seconds) {
        }

        default Object nearest(ExecutionContext ctx, Object location) {
            return null;
        }

        default List<Object> within(ExecutionContext ctx, Object location, double blocks) {
            return new ArrayList<>();
        }

        /** Set how far away a hologram can be seen. */
        default void range(ExecutionContext ctx, String name, int blocks) {
        }
    }

    /**
     * Private so the class cannot be instantiated; it is used only through register.
     */
    private HoloSyntax() {
    }

    /**
     * Reads a comma-separated list of value expressions. The do-while always reads at least one
     * value, and it stops at the first position without a comma.
     */
    private static List<Expression> texts(Reader r) {
        List<Expression> out = new ArrayList<>();
        do {
            out.add(r.value());
        } while (r.matchSymbol(","));
        return out;
    }

    /**
     * Evaluates each expression and flattens the results into strings. A value that evaluates to a
     * List adds one string per element. For example, the expressions "a" and a list of b and c
     * produce a, b, c. Order is kept, duplicates stay, and empty lists add nothing.
     */
    private static List<String> said(List<Expression> exprs, ExecutionContext ctx) {
        List<String> out = new ArrayList<>();
        for (Expression e : exprs) {
            Object v = e.eval(ctx);
            if (v instanceof List<?> list) {
                for (Object o : list) out.add(Values.str(o));
            } else {
                out.add(Values.str(v));
            }
        }
        return out;
    }

    static void register(Holos holos) {
        // Only the event name is registered here; nothing in this class fires it.
        ZenleNixAPI.registerEvent(ADDON, new String[]{"holo click"});

        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            public boolean matches(Reader r) {
                // Each alternative checks the fixed leading words of one expression form at set
                // offsets. parse repeats these checks, so the two methods must change together.
                return (r.peekWord("all") && r.peekWordAt(1, "holos"))
                        || (r.peekWord("nearest") && r.peekWordAt(1, "holo") && r.peekWordAt(2, "to"))
                        || (r.peekWord("holos") && r.peekWordAt(1, "within"))
                        || (r.peekWord("holo") && r.peekWordAt(1, "exists"))
                        || ((r.peekWord("location") || r.peekWord("lines") || r.peekWord("pages"))
                        && r.peekWordAt(1, "of") && r.peekWordAt(2, "holo"));
            }

            public Expression parse(Reader r) {
                if (r.matchWord("all")) {
                    r.expectWord("holos");
                    return ctx -> holos.ask(ctx, "all", null);
                }
                if (r.matchWord("holos")) {
                    r.expectWord("within");
                    Expression blocks = r.value();
                    // Accepts either "blocks" or "block" after the distance; if the first match
                    // fails, "block" is required.
                    if (!r.matchWord("blocks")) r.expectWord("block");
                    r.expectWord("of");
                    Expression at = r.value();
                    return ctx -> holos.within(ctx, at.eval(ctx), Values.toNumber(blocks.eval(ctx)));
                }
                if (r.matchWord("nearest")) {
                    r.expectWord("holo");
                    r.expectWord("to");
                    Expression at = r.value();
                    return ctx -> holos.nearest(ctx, at.eval(ctx));
                }
                // Only the four "of holo" and "exists" forms are left here. The if-chain consumes
                // holo, location or lines. If none of these match, it assumes pages without
                // consuming the word, which is why pages is expected explicitly just below.
                String what;
                if (r.matchWord("holo")) what = "exists";
                else if (r.matchWord("location")) what = "location";
                else if (r.matchWord("lines")) what = "lines";
                else what = "pages";
                // Gives the grammar "holo exists <name>" and "<location|lines|pages> of holo
                // <name>".
                if (what.equals("exists")) r.expectWord("exists"); else {
                    if (what.equals("pages")) r.expectWord("pages");
                    r.expectWord("of");
                    r.expectWord("holo");
                }
                Expression name = r.value();
                // The name is converted to text only at run time, so it may be any expression,
                // such as a variable.
                return ctx -> holos.ask(ctx, what, Values.text(name.eval(ctx)));
            }
        });

        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            public boolean matches(Reader r) {
                // Most statements are recognised by a leading verb followed by holo. The set line,
                // view distance, remove line and show page forms instead compare the word after
                // the last "of" (or "to" for add line) with "holo". This lets the line index or
                // text before it be any expression.
                return ((r.peekWord("create") || r.peekWord("delete") || r.peekWord("move")
                        || r.peekWord("show") || r.peekWord("hide")
                        || r.peekWord("make") || r.peekWord("stop")) && r.peekWordAt(1, "holo"))
                        || (r.peekWord("set") && r.peekWordAt(1, "line") && "holo".equals(r.wordAfterLast("of")))
                        || (r.peekWord("set") && r.peekWordAt(1, "view") && r.peekWordAt(2, "distance") && "holo".equals(r.wordAfterLast("of")))
                        || (r.peekWord("remove") && r.peekWordAt(1, "line") && "holo".equals(r.wordAfterLast("of")))
                        || (r.peekWord("add") && r.peekWordAt(1, "line") && "holo".equals(r.wordAfterLast("to")))
                        || (r.peekWord("add") && r.peekWordAt(1, "page") && r.peekWordAt(2, "to") && r.peekWordAt(3, "holo"))
                        || (r.peekWord("show") && r.peekWordAt(1, "page") && "holo".equals(r.wordAfterLast("of")));
            }

            public Statement parse(Reader r) {
                // Peeked rather than matched, and tested first: the later set branch would
                // otherwise consume "set" and then demand "line".
                if (r.peekWord("set") && r.peekWordAt(1, "view")) {
                    r.expectWord("set");
                    r.expectWord("view");
                    r.expectWord("distance");
                    r.expectWord("of");
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("to");
                    Expression blocks = r.value();
                    // Math.round gives the nearest whole number, so 12.5 becomes 13 blocks.
                    return ctx -> holos.range(ctx, Values.text(name.eval(ctx)),
                            (int) Math.round(Values.toNumber(blocks.eval(ctx))));
                }
                if (r.matchWord("make")) {
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("follow");
                    Expression who = r.audience();
                    Expression height = null;
                    // The height clause is optional and read only when more input follows the
                    // audience. Without it the hologram floats 2.6 blocks up.
                    if (!r.atEnd()) {
                        height = r.value();
                        if (!r.matchWord("blocks")) r.expectWord("block");
                        r.expectWord("above");
                    }
                    // A final copy of height is made because the variable is reassigned, and a
                    // lambda can capture only effectively final locals.
                    Expression h = height;
                    return ctx -> holos.follow(ctx, Values.text(name.eval(ctx)), who.eval(ctx),
                            h == null ? 2.6 : Values.toNumber(h.eval(ctx)));
                }
                if (r.matchWord("stop")) {
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("following");
                    return ctx -> holos.unfollow(ctx, Values.text(name.eval(ctx)));
                }
                if (r.matchWord("create")) {
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("at");
                    Expression loc = r.value();
                    if (r.matchWord("showing")) {
                        // leaderboard form: top <n> by <variable> [titled <text>]
                        r.expectWord("top");
                        Expression amount = r.value();
                        r.expectWord("by");
                        // The leaderboard reads a variable, not a value. Its key is resolved per
                        // run with key.key(ctx) and passed to board as the ranking key.
                        Variable key = r.variable();
                        Expression title = r.matchWord("titled") ? r.value() : null;
                        return ctx -> holos.board(ctx, Values.text(name.eval(ctx)), loc.eval(ctx),
                                (int) Math.round(Values.toNumber(amount.eval(ctx))),
                                key.key(ctx), title == null ? null : Values.str(title.eval(ctx)));
                    }
                    List<Expression> lines = new ArrayList<>();
                    if (r.matchWord("with")) {
                        r.expectWord("lines");
                        lines = texts(r);
                    }
                    // lines may be reassigned by the with clause, so this effectively final copy
                    // is what the lambdas capture.
                    List<Expression> text = lines;
                    Expression expiry = r.matchWord("for") ? r.value() : null;
                    if (expiry != null) {
                        // create, then schedule removal after the given seconds
                        return ctx -> {
                            // The name is evaluated once and reused, so expire targets exactly the
                            // hologram that create just made, even if the name expression would
                            // change between evaluations.
                            String holo = Values.text(name.eval(ctx));
                            holos.create(ctx, holo, loc.eval(ctx), said(text, ctx));
                            holos.expire(ctx, holo, Values.toNumber(expiry.eval(ctx)));
                        };
                    }
                    return ctx -> holos.create(ctx, Values.text(name.eval(ctx)), loc.eval(ctx), said(text, ctx));
                }
                if (r.matchWord("delete")) {
                    r.expectWord("holo");
                    Expression name = r.value();
                    return ctx -> holos.delete(ctx, Values.text(name.eval(ctx)));
                }
                if (r.matchWord("move")) {
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("to");
                    Expression loc = r.value();
                    return ctx -> holos.move(ctx, Values.text(name.eval(ctx)), loc.eval(ctx));
                }
                if (r.matchWord("hide")) {
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("from");
                    Expression who = r.audience();
                    return ctx -> holos.visible(ctx, Values.text(name.eval(ctx)), who.eval(ctx), false);
                }
                // The page form is checked before the plain show form because both start with
                // "show". For example, "show page 2 of holo x to p" turns to page 2, and "show
                // holo x to p" calls visible with true.
                if (r.matchWord("show")) {
                    if (r.matchWord("page")) {
                        // turns the hologram to the given page for this audience
                        Expression page = r.value();
                        r.expectWord("of");
                        r.expectWord("holo");
                        Expression name = r.value();
                        r.expectWord("to");
                        Expression who = r.audience();
                        return ctx -> holos.turn(ctx, Values.text(name.eval(ctx)),
                                (int) Math.round(Values.toNumber(page.eval(ctx))), who.eval(ctx));
                    }
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("to");
                    Expression who = r.audience();
                    return ctx -> holos.visible(ctx, Values.text(name.eval(ctx)), who.eval(ctx), true);
                }
                // set is consumed here but remove is only peeked. The next line then consumes
                // remove, and it yields false on the set path, where the following word is "line".
                if (r.matchWord("set") || r.peekWord("remove")) {
                    boolean remove = r.matchWord("remove");
                    r.expectWord("line");
                    Expression index = r.value();
                    r.expectWord("of");
                    r.expectWord("holo");
                    Expression name = r.value();
                    if (remove) {
                        // The index is rounded the same way as for set, for example 2.4 becomes 2,
                        // and null text marks a removal.
                        return ctx -> holos.line(ctx, Values.text(name.eval(ctx)), "remove",
                                (int) Math.round(Values.toNumber(index.eval(ctx))), null);
                    }
                    r.expectWord("to");
                    Expression text = r.value();
                    return ctx -> holos.line(ctx, Values.text(name.eval(ctx)), "set",
                            (int) Math.round(Values.toNumber(index.eval(ctx))), Values.str(text.eval(ctx)));
                }
                // Every other prefix has already returned, so the only statements left are add
                // page and add line.
                r.expectWord("add");
                if (r.matchWord("page")) {
                    r.expectWord("to");
                    r.expectWord("holo");
                    Expression name = r.value();
                    r.expectWord("with");
                    r.expectWord("lines");
                    List<Expression> lines = texts(r);
                    return ctx -> holos.page(ctx, Values.text(name.eval(ctx)), said(lines, ctx));
                }
                r.expectWord("line");
                Expression text = r.value();
                r.expectWord("to");
                r.expectWord("holo");
                Expression name = r.value();
                // Appending takes no position, so 0 fills the index argument of line.
                return ctx -> holos.line(ctx, Values.text(name.eval(ctx)), "add", 0, Values.str(text.eval(ctx)));
            }
        });
    }
}
