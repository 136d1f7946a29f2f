package unnamed;

import android.content.Intent;

/** Builds the intent that hands an email to the user's mail app. */
public final class EmailHelper {
    public static Intent buildEmail(String to, String subject, String body) {
        return new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {to})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
    }
}
