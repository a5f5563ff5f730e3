/*
 * Turns a connection event into styled text and shows it as a short toast. The event is carried as
 * a SparseArray keyed by small integers. buildMessage picks the text from the code at key 32 and
 * reads only the keys that case needs. The constructor then appends the optional source from key
 * 4, sizes the text view and places the toast. Codes outside 0 to 20 yield null, and in that case
 * nothing is shown.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.dortevo.xctool.XCAddress;

public class ConnectionToast
{
    public ConnectionToast(Context context, SparseArray<Object> connectionContext, View toastView, TextView messageText,
                           int xOffset, int yOffset)
    {
        // Passing true makes user event texts white; a null result skips the toast entirely.
        Spannable userMessage = buildMessage(connectionContext, true);
        if (userMessage != null){
            // When key 4 holds a string, it is joined after the message with ". ". The builder
            // appends Spannables, so the message keeps its spans.
            String source = (String) connectionContext.get(4);
            if (source != null){
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(userMessage);
                builder.append(new SpannableString(". "));
                builder.append(new SpannableString(source));
                userMessage = builder;
            }
            messageText.setText(userMessage);
            // The line count is one per 20 characters, rounded down, with a minimum of one. For
            // example, a 47-character message gets 2 lines and a 15-character one gets 1. Setting
            // both setLines and setMaxLines fixes the height at that count.
            int lines = userMessage.length() / 20;
            if (lines < 1){ lines = 1; }
            messageText.setLines(lines);
            messageText.setMaxLines(lines);

            // The toast displays the caller's view, so the text set above appears only if
            // messageText belongs to that view.
            Toast toast = new Toast(context);
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            // Key 1 must hold a non-null Boolean. When true, the toast sits bottom-end at xOffset.
            // Otherwise it is centered horizontally, and both cases use yOffset.
            if ((boolean)connectionContext.get(1)){ toast.setGravity(Gravity.END | Gravity.BOTTOM, xOffset, yOffset); }
            else { toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset); }
            toast.show();
        }
    }

    /**
     * toastMessage only adds the white color span to user event texts (codes 0 to 2); all other
     * codes return plain text. Each cast assumes that the keys the chosen case reads hold values
     * of the right type, and unboxing fails if key 32 is absent.
     */
    public static Spannable buildMessage(SparseArray<Object> connectionContext, boolean toastMessage){
        switch ((int)connectionContext.get(32)){
            case 0://user connected
            {
                String userId = (String) connectionContext.get(0);
                String userSource = (String) connectionContext.get(5);

                String contextMessage = " connected. Screen mirroring is started";
                // Key 3 selects the wording, and a true key 2 short-circuits to the
                // mirroring-started text. Any key 3 value other than 0, 1 or 2 keeps the default
                // text.
                switch ((int)connectionContext.get(3)){
                    case 2: {
                        contextMessage = ((boolean)connectionContext.get(2) ?
                                                  " connected. Screen mirroring is started" : " connected. Checking your permissions...");
                    } break;
                    // Case 0 also asks the user to unlock the device first. In cases 0 and 1, key
                    // 1 chooses between the "open app" and the "tap" wording.
                    case 0: {
                        contextMessage = ((boolean)connectionContext.get(2) ?
                                                  " connected. Screen mirroring is started" :
                                                  ((boolean)connectionContext.get(1) ?
                                                           " connected. Unlock and open app for accept incoming connection" : " connected. Unlock and tap for accept incoming connection"));
                    } break;
                    case 1: {
                        contextMessage = ((boolean)connectionContext.get(2) ?
                                                  " connected. Screen mirroring is started" :
                                                  ((boolean)connectionContext.get(1) ?
                                                           " connected. Open app for accept incoming connection" : " connected. Tap for accept incoming connection"));
                    } break;
                }

                // An empty key 5 drops the " source ..." part. For example, userId "ab" with
                // source "x" gives "User ab source x connected. ...".
                SpannableString from = (userSource.compareTo("") != 0 ? new SpannableString("User " + userId + " source " + userSource + contextMessage) :
                                                new SpannableString("User " + userId + contextMessage));
                if (toastMessage){ from.setSpan(new ForegroundColorSpan(Color.WHITE), 0, from.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
                // Offset 5 is the length of "User ", so the bold span covers exactly the id; for
                // userId "ab" it spans 5 to 7.
                from.setSpan(new StyleSpan(Typeface.BOLD), 5, 5 + userId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Offset 8 is the length of " source ", so bolding starts right after it. For id
                // "ab" and source "x" it spans 15 to 16.
                if (userSource.compareTo("") != 0){ from.setSpan(new StyleSpan(Typeface.BOLD), 8 + 5 + userId.length(), 8 + 5 + userId.length() + userSource.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
                return from;
            }
            // Uses the same layout and bold offsets as case 0, ending in " disconnected".
            case 1://user disconnected
            {
                String userId = (String) connectionContext.get(0);
                String userSource = (String) connectionContext.get(5);

                SpannableString from = (userSource.compareTo("") != 0 ? new SpannableString("User " + userId + " source " + userSource + " disconnected") :
                                                new SpannableString("User " + userId + " disconnected"));
                if (toastMessage){ from.setSpan(new ForegroundColorSpan(Color.WHITE), 0, from.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
                from.setSpan(new StyleSpan(Typeface.BOLD), 5, 5 + userId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (userSource.compareTo("") != 0){ from.setSpan(new StyleSpan(Typeface.BOLD), 8 + 5 + userId.length(), 8 + 5 + userId.length() + userSource.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
                return from;
            }
            // Uses the same layout and offsets again, ending in " is busy".
            case 2://user busy
            {
                String userId = (String) connectionContext.get(0);
                String userSource = (String) connectionContext.get(5);

                SpannableString from = (userSource.compareTo("") != 0 ? new SpannableString("User " + userId + " source " + userSource + " is busy") :
                                                new SpannableString("User " + userId + " is busy"));
                if (toastMessage){ from.setSpan(new ForegroundColorSpan(Color.WHITE), 0, from.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
                from.setSpan(new StyleSpan(Typeface.BOLD), 5, 5 + userId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (userSource.compareTo("") != 0){ from.setSpan(new StyleSpan(Typeface.BOLD), 8 + 5 + userId.length(), 8 + 5 + userId.length() + userSource.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
                return from;
            }
            case 3: { return new SpannableString("Already established connection"); }
            // Key 7 must hold an XCAddress, and its buildString text is appended.
            case 4: {
                XCAddress contextAddress = (XCAddress) connectionContext.get(7);
                return new SpannableString("Could not connect to the streamer " + contextAddress.buildString());
            }
            case 5: { return new SpannableString("No network connection. Please provide network connection"); }
            case 6: { return new SpannableString("Outgoing connections disallowed on broadcast mode"); }
            // Key 6 supplies the leading text; a null there is joined as the word "null".
            case 7: {
                Spannable broadcasting = new SpannableString((String) connectionContext.get(6) + ". Live broadcast started");
                return broadcasting;
            }
            case 8: { return new SpannableString("Live broadcast stopped"); }
            case 9: { return new SpannableString("Subscription is ended"); }
            case 10: { return new SpannableString("The streamer configuration was copied to the clipboard"); }
            case 11: { return new SpannableString("The streamer was restarted"); }
            case 12: { return new SpannableString("Failed on connect to screen capture service"); }
            case 13: { return new SpannableString("Failed on create video activity"); }
            case 14: { return new SpannableString("Failed on create info activity"); }
            case 15: { return new SpannableString("Failed on create settings activity"); }
            case 16: { return new SpannableString("Failed on start screen capture service"); }
            case 17: { return new SpannableString("Failed on initialize screen capture"); }
            case 18: { return new SpannableString("Internet problems"); }
            // The string at key 8 is inserted twice, once in each sentence.
            case 19: {
                String userId = (String) connectionContext.get(8);
                return new SpannableString("Invalid " + userId + " value. Please provide correct " + userId + " value");
            }
            // Key 9 is shown exactly as given.
            case 20: { return new SpannableString((String) connectionContext.get(9)); }
        }
        // An unknown code returns null, which the constructor treats as nothing to show.
        return null;
    }
}
