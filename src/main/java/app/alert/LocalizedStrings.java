/*
 * Loads a string table from a JSON asset and picks one language's values for a requested locale,
 * exposing them as a key-to-text map. The parsed asset is kept in a static field, so only the
 * first instance reads it; each instance then pairs a shared key array with the selected
 * language's value array by index.
 */
package app.alert;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalizedStrings {
    /**
     * Parsed once and reused by every later instance for the rest of the process.
     */
    public static JSONObject cachedJson;
    public final HashMap<String, String> values = new HashMap<>();

    public LocalizedStrings(Activity activity, String requestedLanguage)
            throws IOException, JSONException {
        if (cachedJson == null) {
            final var output = new ByteArrayOutputStream();
            final var buffer = new byte[4096];
            int length;
            try (var input = activity.getAssets().open(StringDecoder.decode("405546574f4e4454121315094d544849"))) {
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
            }
            cachedJson = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        final var strings = cachedJson.getJSONObject(StringDecoder.decode("4b4844464b4254"));
        // Underscores become hyphens so a locale string compares like the table's keys.
        final var requested = requestedLanguage.replace('_', '-');
        // Fallback key used when no key matches the request.
        String selected = StringDecoder.decode("4249");
        final var keys = strings.keys();
        // an exact match wins, otherwise the last key that is a language prefix of the request
        while (keys.hasNext()) {
            final var key = keys.next();
            if (key.equalsIgnoreCase(requested)) {
                selected = key;
                break;
            }
            // A key also matches when the request starts with it followed by a separator; a later
            // match of this kind replaces an earlier one, and only an exact match ends the loop.
            if (requested.toLowerCase(Locale.ROOT).startsWith(key.toLowerCase(Locale.ROOT) + StringDecoder.decode("0a"))) {
                selected = key;
            }
        }
        // Entry i of the key array names entry i of every language array, so a language array
        // shorter than the key array makes getString throw.
        final var keyArray = cachedJson.getJSONArray(StringDecoder.decode("4c425e54"));
        final var valueArray = strings.getJSONArray(selected);
        for (int index = 0; index < keyArray.length(); index++) {
            values.put(keyArray.getString(index), valueArray.getString(index));
        }
    }

    /**
     * Wraps any failure, such as a missing asset or language entry, in an IllegalStateException.
     */
    public static LocalizedStrings create(Activity activity, String requestedLanguage) {
        try {
            return new LocalizedStrings(activity, requestedLanguage);
        } catch (Exception error) {
            throw new IllegalStateException(StringDecoder
                    .decode("605546574f4e44540753554649544b46534e4849540752494651464e4b46454b42"), error);
        }
    }

    /**
     * Returns null for a key not in the table.
     */
    public final String getString(String key) {
        return values.get(key);
    }
}
