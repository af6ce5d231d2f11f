/*
 * Checks how ColorfulTip styles a tip in a TextView: setText reports whether anything matched and
 * sets either spanned or plain text. The starts helper reduces the resulting spans to the start
 * offsets of one colour, so each test can compare the yellow highlights and white runs as lists.
 * The expected offsets come from the string resources themselves, so the assertions hold whatever
 * the localized texts are.
 */
package com.dratelor.retail.stitch.integration.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratelor.retail.stitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorfulTipTest {
    /**
     * Highlight colour the tests look for; the rest of the text is expected in Color.WHITE.
     */
    private static final int YELLOW = Color.parseColor("#FFF73F");

    /**
     * Returns offsets in the order getSpans yields the spans, so the list assertions also check
     * that order.
     */
    private static List<Integer> starts(Spanned text, int colour) {
        List<Integer> starts = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == colour) {
                starts.add(text.getSpanStart(span));
            }
        }
        return starts;
    }

    @Test
    public void goBackAndSwitchModeAreHighlightedAndGoBackGetsTheIcon() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ColorfulTip tips = new ColorfulTip(activity);
        TextView view = new TextView(activity);
        String tip = activity.getString(R.string.take_error_tip_more);
        String goBack = activity.getString(R.string.go_back);
        int back = tip.indexOf(goBack);
        // The icon goes right after the "go back" text, so every offset from here on shifts by one
        // inserted character.
        int icon = back + goBack.length();
        String switchMode = activity.getString(R.string.switch_mode);
        // The +1 accounts for the character inserted before it, which assumes the "switch mode"
        // text comes after "go back" in this tip.
        int mode = tip.indexOf(switchMode) + 1;

        assertTrue(tips.setText(activity, view, tip));
        Spanned text = (Spanned) view.getText();
        // The ImageSpan covers a single placeholder character inserted at the icon offset.
        assertEquals(tip.substring(0, icon) + "图" + tip.substring(icon), text.toString());
        ImageSpan[] icons = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, icons.length);
        assertEquals(icon, text.getSpanStart(icons[0]));
        assertEquals(Arrays.asList(back, mode), starts(text, YELLOW));
        // White runs fill the gaps: from 0 up to "go back", after the icon character, and after
        // "switch mode".
        assertEquals(Arrays.asList(0, icon + 1, mode + switchMode.length()), starts(text, Color.WHITE));
    }

    @Test
    public void otherCasingStaysPlainAndATipWithoutMatchIsKeptAsIs() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ColorfulTip tips = new ColorfulTip(activity);
        TextView view = new TextView(activity);
        // Lowercasing changes the casing of the key text, so matching must be case-sensitive for
        // this to stay unhighlighted.
        String lower = activity.getString(R.string.go_back).toLowerCase();

        // setText still returns true here; the whole text becomes one white span starting at 0.
        assertTrue(tips.setText(activity, view, lower));
        Spanned text = (Spanned) view.getText();
        assertEquals(lower, text.toString());
        assertEquals(Arrays.asList(0), starts(text, Color.WHITE));
        assertTrue(starts(text, YELLOW).isEmpty());
        assertEquals(0, text.getSpans(0, text.length(), ImageSpan.class).length);

        String plain = activity.getString(R.string.not_move);
        // With no match, setText returns false and leaves the plain string in the view instead of
        // a Spanned.
        assertFalse(tips.setText(activity, view, plain));
        assertFalse(view.getText() instanceof Spanned);
        assertEquals(plain, view.getText().toString());
    }
}
