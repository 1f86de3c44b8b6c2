package app.alert;

import com.epicgames.ue4.GameActivity;

public final class ConsoleCommands {
    /**
     * Sends the frame-rate limit, the variable of the first command that buildConsoleCommands makes.
     */
    public static void applyConsoleLimit(GameActivity gameActivity, int pace) {
        gameActivity.nativeConsoleCommand(StringDecoder.decode("53096a465f61777407") + pace);
    }
}
