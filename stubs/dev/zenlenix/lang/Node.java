// Stand-in for ZenleNix's parsed script nodes: an expression gives a value, a statement runs.
package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

public interface Node {
    interface Expression {
        Object eval(ExecutionContext ctx);
    }

    interface Statement {
        void run(ExecutionContext ctx);
    }
}
