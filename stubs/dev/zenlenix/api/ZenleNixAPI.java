// Stand-in for the ZenleNix scripting plug-in: keeps the rules and events that addons register,
// each player's variables, and runs a script a line at a time through those rules and its own
// two statements, print and set. A fired event is printed, not handed to a script.
package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class ZenleNixAPI {
    public interface ExpressionRule {
        boolean matches(Reader r);

        Expression parse(Reader r);
    }

    public interface StatementRule {
        boolean matches(Reader r);

        Statement parse(Reader r);
    }

    private static final Map<String, List<ExpressionRule>> expressions = new LinkedHashMap<>();
    private static final Map<String, List<StatementRule>> statements = new LinkedHashMap<>();
    /** Event name to the addon that registered it. */
    private static final Map<String, String> events = new HashMap<>();
    /** Player name to that player's variables. */
    private static final Map<String, Map<String, Object>> variables = new HashMap<>();

    private ZenleNixAPI() {
    }

    /** Forgets every addon and variable, as a fresh start of the plug-in. */
    public static void reset() {
        expressions.clear();
        statements.clear();
        events.clear();
        variables.clear();
    }

    public static void registerEvent(String addon, String[] names) {
        for (String name : names) events.put(name, addon);
    }

    public static void registerExpression(String addon, ExpressionRule rule) {
        expressions.computeIfAbsent(addon, a -> new ArrayList<>()).add(rule);
    }

    public static void registerStatement(String addon, StatementRule rule) {
        statements.computeIfAbsent(addon, a -> new ArrayList<>()).add(rule);
    }

    public static void unregister(String addon) {
        expressions.remove(addon);
        statements.remove(addon);
        events.values().removeIf(addon::equals);
    }

    static List<ExpressionRule> expressions() {
        List<ExpressionRule> all = new ArrayList<>();
        expressions.values().forEach(all::addAll);
        return all;
    }

    static String owner(ExecutionContext ctx) {
        return ctx.player == null ? "" : ctx.player.getName();
    }

    public static Object getVariable(String player, String key) {
        return variables.getOrDefault(player, Map.of()).get(key);
    }

    /** Prints the event, its key, its locals and the player's name. */
    public static void fire(String event, String key, Map<String, Object> locals, UUID player) {
        if (!events.containsKey(event)) return;
        String who = null;
        for (OfflinePlayer each : Bukkit.getOfflinePlayers()) if (each.getUniqueId().equals(player)) who = each.getName();
        Map<String, String> shown = new TreeMap<>();
        locals.forEach((name, value) -> shown.put(name, Values.str(value)));
        System.out.println("on " + event + " \"" + key + "\" " + shown + " by " + who);
    }

    /** Runs one script line as that player; a line that fails is reported with script:line. */
    public static void run(String script, int line, Player player, String text) {
        ExecutionContext ctx = new ExecutionContext(script, line, player);
        try {
            Reader r = new Reader(text);
            Statement statement = null;
            for (List<StatementRule> rules : statements.values()) {
                for (StatementRule rule : rules) {
                    if (statement == null && rule.matches(r)) statement = rule.parse(r);
                }
            }
            if (statement == null) statement = own(r);
            if (!r.atEnd()) throw new IllegalArgumentException("unexpected '" + r.rest() + "'");
            statement.run(ctx);
        } catch (RuntimeException e) {
            System.out.println(script + ":" + line + ": " + (e.getMessage() == null ? e : e.getMessage()));
        }
    }

    private static Statement own(Reader r) {
        if (r.matchWord("print")) {
            Expression value = r.value();
            return ctx -> System.out.println(Values.str(value.eval(ctx)));
        }
        if (r.matchWord("set")) {
            Variable variable = r.variable();
            r.expectWord("to");
            Expression value = r.value();
            return ctx -> variables.computeIfAbsent(owner(ctx), p -> new HashMap<>()).put(variable.key(ctx), value.eval(ctx));
        }
        throw new IllegalArgumentException("no statement starts with '" + r.rest() + "'");
    }
}
