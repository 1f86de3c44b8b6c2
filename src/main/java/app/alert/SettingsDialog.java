/*
 * Builds the rows of a settings dialog over a private copy of the loaded SettingsState, in a
 * dialog-themed context whose locale is forced to the chosen language. isAllowed decides which
 * choices the FeatureFlags permit, sanitizeState pulls the copy back into allowed values, and
 * refresh pushes the copy into the spinners and the number field. The spinners, modeSpinner and
 * numberField must exist before refresh is called.
 */
package app.alert;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public final class SettingsDialog {
    public final Activity activity;
    public final FeatureFlags config;
    public final SettingsState state;
    public final LocalizedStrings strings;
    public final ContextThemeWrapper themedContext;
    /**
     * One spinner per OPTIONS entry, indexed like SettingsState.values; refresh reads every slot,
     * so all must be filled first.
     */
    public final Spinner[] spinners = new Spinner[SettingsState.OPTIONS.length];

    public Spinner modeSpinner;
    public EditText numberField;
    public CheckBox autoBox;
    /**
     * Stays true while refresh sets widgets from state, so changes made by the code itself can be
     * told apart; starts true until the first refresh ends.
     */
    public boolean updating = true;

    public SettingsDialog(Activity activity, String currentLang, FeatureFlags config) {
        this.activity = activity;
        this.config = config;
        SettingsState current = DisplayTuner.loadSettings(activity);
        // Field-by-field copy, so edits in the dialog leave the object from loadSettings
        // untouched.
        SettingsState copy = new SettingsState();
        System.arraycopy(current.values, 0, copy.values, 0, current.values.length);
        copy.changed = current.changed;
        copy.mode = current.mode;
        this.state = copy;
        this.strings = LocalizedStrings.create(activity, currentLang);
        this.themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        Configuration cfg = new Configuration();
        // Replacing '_' with '-' turns a tag like pt_BR into the pt-BR form that forLanguageTag
        // expects.
        cfg.setLocale(Locale.forLanguageTag(currentLang.replace('_', '-')));
        themedContext.applyOverrideConfiguration(cfg);
    }

    /**
     * value is a position in the option's values array, not the value itself; a position of -1
     * throws ArrayIndexOutOfBoundsException. A negative index stands for a row not tied to an
     * option and is always allowed.
     */
    public final boolean isAllowed(int index, int value) {
        if (index < 0) return true;
        int v = SettingsState.OPTIONS[index].values[value];
        if (index == 2 && v >= 3) {
            // Positions 3, 4 and 5 of option 2 map to levels 2, 4 and 8. With maxLevel 0 the cap
            // is 4, so position 5 is refused, and 3 or 4 pass only if the configured number is 0.
            int max = v == 3 ? 2 : v == 4 ? 4 : 8;
            int cap = config.maxLevel > 0 ? config.maxLevel : 4;
            return max <= cap && config.getNumber(StringDecoder.decode("55096a48454e4b4209774b464946557542414b4244534e48496a484342"), 0d) == 0d;
        } else if (index == 8) {
            // Option 8 values above the configured number (default 2) are refused.
            return v <= config.getNumber(StringDecoder.decode("5509744f464348500964746a096a465f6a48454e4b426446544446434254"), 2d);
        } else if (index == 1 && v > 0) {
            // Option 1 values above the device's maximum refresh rate are refused; 0 and -1 skip
            // this check.
            return v <= DisplayTuner.getMaxRefreshRate(activity);
        }
        return true;
    }

    public final void sanitizeState() {
        // Disabled options are forced to their defaults first. Option 2 then steps down one value
        // at a time while it is 3 or more and refused, which ends within three steps, e.g. 5 → 4 →
        // 3 → 2 when the configured number is nonzero.
        for (int i = 0; i < SettingsState.OPTIONS.length; i++) {
            if (!config.isEnabled(i)) state.set(i, SettingsState.OPTIONS[i].defaultValue);
        }
        while (state.values[2] >= 3 && !isAllowed(2, SettingsState.OPTIONS[2].indexOfValue(state.values[2]))) state.set(2, state.values[2] - 1);
        // When refused, option 8 falls back to 1.
        if (!isAllowed(8, SettingsState.OPTIONS[8].indexOfValue(state.values[8]))) state.set(8, 1);
    }

    public final TextView createLabel(String text, int size) {
        // Built in themedContext, so the text uses the dialog theme and the forced locale; size is
        // in sp.
        TextView tv = new TextView(themedContext);
        tv.setText(text);
        tv.setTextSize(size);
        return tv;
    }

    public final void refresh() {
        updating = true;
        // Sanitizing before any setSelection means the widgets only ever show allowed values.
        sanitizeState();
        modeSpinner.setSelection(state.mode);
        for (int i = 0; i < SettingsState.OPTIONS.length; i++) {
            int sel = SettingsState.OPTIONS[i].indexOfValue(state.values[i]);
            // A value outside the list selects the last entry, e.g. option 1 holding 75 shows the
            // last item and reveals the number field.
            spinners[i].setSelection(sel >= 0 ? sel : SettingsState.OPTIONS[i].values.length - 1);
        }
        // The text always tracks state.values[1], even while the field is hidden.
        numberField.setText(String.valueOf(state.values[1]));
        // The free-form field is shown only for values outside the listed choices.
        numberField.setVisibility(SettingsState.OPTIONS[1].indexOfValue(state.values[1]) < 0 ? View.VISIBLE : View.GONE);
        updating = false;
    }

    public final Spinner addSpinnerRow(LinearLayout root, String label, String[] labels, int selected, int optIndex) {
        LinearLayout row = new LinearLayout(themedContext);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView lbl = createLabel(label, 15);
        // Zero width with weight 1 lets the label take whatever space the fixed-size spinner
        // leaves.
        row.addView(lbl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Spinner spin = new Spinner(themedContext);
        ArrayAdapter<String> adapter = new DisabledSpinnerAdapter(this, themedContext, labels, optIndex);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        // A negative selection, such as -1 from indexOfValue, falls back to the first entry.
        spin.setSelection(Math.max(0, selected));
        // Fixed 185 by 52 dp, converted to pixels for this activity.
        row.addView(spin, new LinearLayout.LayoutParams(DisplayUtil.dp(activity, 185), DisplayUtil.dp(activity, 52)));
        root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // A disabled option keeps its row, but the spinner can't be changed, the label is dimmed
        // to half opacity, and a small localized note is added below the row.
        if (optIndex >= 0 && !config.isEnabled(optIndex)) {
            spin.setEnabled(false);
            lbl.setAlpha(0.5f);
            root.addView(createLabel(strings.getString(StringDecoder.decode("52494651464e4b46454b42")), 11));
        }
        return spin;
    }
}
