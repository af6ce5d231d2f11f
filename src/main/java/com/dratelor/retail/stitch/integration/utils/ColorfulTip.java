/*
 * Styles tip text for a TextView: each case-insensitive match of the two phrases read from string
 * resources is colored yellow, the rest white, and the go-back phrase is followed by an icon. One
 * shared instance, made by the first getInstance call, keeps the compiled pattern and two caches.
 * Both setText overloads first look in tipMap, keyed by resource id or tip string. On a miss they
 * call buildSpan, store either the plain string or the styled builder, then hand the result to
 * setObject. Icons are loaded once through getIcon and kept in imgMap.
 */
package com.dratelor.retail.stitch.integration.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratelor.retail.stitch.R;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorfulTip {
    /**
     * Set by the first getInstance call; later calls ignore their activity argument.
     */
    private static ColorfulTip mColorfulTip;
    /**
     * Maps an Integer resource id or a tip String to a plain String or a styled builder; weak keys
     * let an entry go once its key is unreferenced elsewhere.
     */
    WeakHashMap tipMap = new WeakHashMap<>();
    WeakHashMap<Integer, Drawable> imgMap = new WeakHashMap<>();
    /**
     * highLight and norm serve only as color sources; buildSpan makes a fresh span from their
     * colors for each piece.
     */
    ForegroundColorSpan highLight = new ForegroundColorSpan(Color.parseColor("#FFF73F"));
    ForegroundColorSpan norm = new ForegroundColorSpan(Color.WHITE);
    Pattern pattern;
    final String GO_BACK;
    final String SWITCH_MODE;
    public ColorfulTip(AppCompatActivity activity) {
        GO_BACK = activity.getString(R.string.go_back);
        SWITCH_MODE = activity.getString(R.string.switch_mode);

        pattern = Pattern.compile("(" + GO_BACK + "|" + SWITCH_MODE + ")", Pattern.CASE_INSENSITIVE);
    }
    public static ColorfulTip getInstance(AppCompatActivity activity) {
        if (mColorfulTip == null)  {
            mColorfulTip = new ColorfulTip(activity);
        }
        return mColorfulTip;
    }

    /**
     * Splits tip into alternating plain text and matched phrases, e.g. "Tap Go back now" gives
     * "Tap ", "Go back", " now"; a tip starting with a match yields an empty first piece.
     */
    SpannableStringBuilder buildSpan(AppCompatActivity activity, String tip) {
        ArrayList<String> pieces = new ArrayList<>();
        int lastEnd = 0;
        Matcher matcher = pattern.matcher(tip);
        while (matcher.find()) {
            pieces.add(tip.substring(lastEnd, matcher.start()));
            pieces.add(tip.substring(matcher.start(), matcher.end()));

            lastEnd = matcher.end();
        }

        // Null tells callers to keep the plain string.
        if (pieces.size() == 0) {
            return null;
        }

        // Text after the last match.
        if (lastEnd < tip.length()) {
            pieces.add(tip.substring(lastEnd, tip.length()));
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        int totalLen = 0;

        // totalLen mirrors the builder length; for "Tap Go back now", "Go back" spans 4..11 and
        // its icon character 11..12. Setting one span object again moves it, so each piece gets
        // its own copy of highLight or norm.
        for (String s: pieces) {
            totalLen += s.length();

            if (GO_BACK.equals(s)) {
                builder.append(s);
                builder.setSpan(new ForegroundColorSpan(highLight.getForegroundColor()), totalLen-s.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                Drawable drawable = getIcon(activity, R.mipmap.icon_rollback);
                ImageSpan span = new ImageSpan(drawable);
                // placeholder character that the icon is drawn over
                builder.append("图");

                // The icon covers only the one placeholder character, and totalLen++ counts it so
                // totalLen again equals the builder length.
                builder.setSpan(span, totalLen, builder.length(), Spanned.SPAN_COMPOSING);
                totalLen++;
            } else if (SWITCH_MODE.equals(s)) {
                builder.append(s);
                builder.setSpan(new ForegroundColorSpan(highLight.getForegroundColor()), totalLen-s.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                builder.append(s);
                builder.setSpan(new ForegroundColorSpan(norm.getForegroundColor()), totalLen-s.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return builder;
    }
    /**
     * On a miss the drawable gets bounds set to its intrinsic size, since an ImageSpan draws
     * within those bounds; the put re-stores even a cache hit.
     */
    Drawable getIcon(AppCompatActivity activity, int icon) {
        Drawable drawable = imgMap.get(icon);
        if (drawable == null) {
            drawable = activity.getResources().getDrawable(icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        imgMap.put(icon, drawable);

        return drawable;
    }

    /**
     * Any other type leaves the view unchanged.
     */
    void setObject(TextView tv, Object o) {
        if (o instanceof String) {
            tv.setText((String)o);
        }
        else if (o instanceof SpannableStringBuilder) {
            tv.setText((SpannableStringBuilder) o);
        }
    }

    /**
     * The int key is boxed to Integer, so resource-id entries never collide with string-keyed
     * ones.
     */
    public void setText(AppCompatActivity activity, TextView textView, int strId) {
        Object o = tipMap.get(strId);
        if (o != null) {
            setObject(textView, o);
            return;
        }

       String tip = activity.getString(strId);

        SpannableStringBuilder builder = buildSpan(activity, tip);

        if (builder == null) {
            tipMap.put(strId, tip);
            setObject(textView, tip);
        } else {
            tipMap.put(strId, builder);
            setObject(textView, builder);
        }
    }

    /**
     * Returns true when styled text was applied; for a cache hit the stored value's type decides.
     */
    public boolean setText(AppCompatActivity activity, TextView textView, String tip) {
        Object o = tipMap.get(tip);
        if (o != null) {
            setObject(textView, o);
            return o instanceof SpannableStringBuilder;
        }

        SpannableStringBuilder builder = buildSpan(activity, tip);
        if (builder == null) {
            // A copy, since a value holding its weak key would keep the entry forever.
            tipMap.put(tip, new String(tip));
            setObject(textView, tip);
        } else {
            tipMap.put(tip, builder);
            setObject(textView, builder);
        }

        // False when builder is null, since instanceof is false for null.
        return builder instanceof SpannableStringBuilder;
    }
}
