/*
 * Rebuilds the whole field after every edit. beforeTextChanged records whether the edit removes
 * exactly one separator and where. afterTextChanged then drops the digit before that spot, strips
 * every non-digit, inserts a separator before each fourth digit, and places the cursor by counting
 * digits. The isFormatting flag stops the watcher reacting to its own replace.
 */
package au.com.pelnovex.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/*
 * Groups a card number's digits in fours, "4111-1111-1111-1111", as it is typed, pasted or
 * deleted. Deleting a "-" deletes the digit before it. The cursor stays after the same digit.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    private static final char SEPARATOR = '-';
    private static final int GROUP_SIZE = 4;

    /**
     * Set during afterTextChanged, because s.replace fires this watcher's callbacks again; each of
     * them returns at once while it is true.
     */
    private boolean isFormatting = false;
    private boolean separatorDeleted = false;
    private int deletedAt = -1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (isFormatting)
            return;
        // Only a single-character deletion of a "-" counts; a selection or a paste never does.
        separatorDeleted = (count == 1 && after == 0 && s.charAt(start) == SEPARATOR);
        deletedAt = start;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFormatting)
            return;
        isFormatting = true;

        String text = s.toString();
        int cursor = Selection.getSelectionEnd(s);
        // A missing selection (-1) or an out-of-range end puts the cursor at the end of the text.
        if (cursor < 0 || cursor > text.length())
            cursor = text.length();

        // Deleting the "-" at 4 in "4111-1111" leaves "41111111"; cutting index 3 gives "4111111",
        // with the cursor at 3. deletedAt > 0 makes sure there is a digit to drop.
        if (separatorDeleted && deletedAt > 0 && deletedAt <= text.length()) {
            text = text.substring(0, deletedAt - 1) + text.substring(deletedAt);
            cursor = deletedAt - 1;
        }
        separatorDeleted = false;

        // digits before the cursor, to put the cursor back after the same digit
        int digitsBeforeCursor = 0;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
                // Non-digits before the cursor do not count, so a removed separator does not move
                // the cursor off its digit.
                if (i < cursor)
                    digitsBeforeCursor++;
            }
        }

        StringBuilder formatted = new StringBuilder();
        int newCursor = 0;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % GROUP_SIZE == 0)
                formatted.append(SEPARATOR);
            formatted.append(digits.charAt(i));
            // For "41111" with the cursor at 5, the fifth digit follows "4111-" and newCursor
            // becomes 6. With no digits before the cursor it stays 0.
            if (i + 1 == digitsBeforeCursor)
                newCursor = formatted.length();
        }

        // The text is left untouched when it is already formatted, which avoids a redundant change
        // event and a cursor jump.
        if (!formatted.toString().equals(s.toString())) {
            s.replace(0, s.length(), formatted.toString());
            Selection.setSelection(s, Math.min(newCursor, s.length()));
        }

        isFormatting = false;
    }

}
