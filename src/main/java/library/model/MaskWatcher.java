/*
 * Reformats an Editable after each change. It strips everything but digits, then walks the mask,
 * placing digits into '#' slots (and into '?' when allowed) and copying literals, and writes the
 * result back only when it differs. A guard flag stops the write-back from reformatting itself.
 */
package library.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a field's digits by a mask while the user types. In the mask '#' is a digit and '?' an
 * optional digit, filled only when the number has more digits than the mask's '#'s (e.g.
 * "(##) ####?-####" takes 10 or 11 digits). Other mask characters are literals.
 */
public class MaskWatcher implements TextWatcher {

    private final String mask;
    private final boolean optionalDigit;
    private final boolean literals;
    /**
     * True only while afterTextChanged replaces the text, so the nested afterTextChanged call that
     * replace triggers returns at once.
     */
    private boolean formatting;

    private MaskWatcher(String mask, boolean optionalDigit, boolean literals) {
        this.mask = mask;
        this.optionalDigit = optionalDigit;
        this.literals = literals;
    }

    /**
     * A new watcher for the field.
     *
     * @param optionalDigit whether the mask's '?' takes a digit
     * @param literals      whether the mask's literal characters are inserted
     */
    public static TextWatcher create(String mask, EditText field, boolean optionalDigit, boolean literals) {
        return new MaskWatcher(mask, optionalDigit, literals);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        int slots = mask.replaceAll("[^#]", "").length();
        // E.g. with "(##) ####?-####", the 11 digits "11987654321" give "(11) 98765-4321", while
        // the 10 digits "1198765432" leave '?' empty and give "(11) 9876-5432". Digits beyond the
        // mask are dropped.
        boolean useOptional = optionalDigit && mask.indexOf('?') >= 0 && digits.length() > slots;
        StringBuilder out = new StringBuilder();
        int index = 0;
        for (char c : mask.toCharArray()) {
            // Stops at the first mask character after the digits run out, so no trailing literal
            // is added: "119" becomes "(11) 9".
            if (index >= digits.length()) {
                break;
            }
            if (c == '#' || (c == '?' && useOptional)) {
                out.append(digits.charAt(index++));
            } else if (c != '?' && literals) {
                out.append(c);
            }
        }
        if (!out.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), out);
            formatting = false;
        }
    }
}
