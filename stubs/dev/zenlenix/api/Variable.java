// Stand-in for ZenleNix's variable reference: {name} in a script.
package dev.zenlenix.api;

import dev.zenlenix.runtime.ExecutionContext;

public final class Variable {
    private final String name;

    Variable(String name) {
        this.name = name;
    }

    /** The variable's key, which getVariable reads. */
    public String key(ExecutionContext ctx) {
        return name;
    }
}
