package app.alert;

import java.util.List;

public final class CommandChain {
    /**
     * Finishes the command in builder with value, adds it to list and starts the next command.
     */
    public static StringBuilder appendAndRestart(StringBuilder builder, int value, List<String> list, String nextPrefix) {
        list.add(builder.append(value).toString());
        return new StringBuilder(nextPrefix);
    }
}
