/*
 * Builds text styled with a given typeface and places a drawable on one side of a TextView. The
 * font-resource overload loads the font and passes it to the Typeface overload, which hands the
 * work to TextUtil with null as the fourth argument. The drawable helpers map the POSITION
 * constants onto the four slots of setCompoundDrawablesWithIntrinsicBounds.
 */
package cn.galritra.common.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public class TextSpannableUtil {

    /**
     * 左
     */
    public static final int POSITION_START = 0;

    /**
     * 上边
     */
    public static final int POSITION_TOP = 1;

    /**
     * 右边
     */
    public static final int POSITION_END = 2;

    /**
     * 下边
     */
    public static final int POSITION_BOTTOM = 3;

    /**
     * 生成特定字体的字符串
     *
     * @param fontId 字体
     * @param txt    字符串
     */
    public static SpannableStringBuilder getSpannableWithTypeface(Context context, float size,
                                                                  String type, int fontId, String... txt) {
        // Resources.getFont exists only from API 26, so on older devices fontId is ignored and
        // Typeface.DEFAULT is used.
        Typeface typeface = Typeface.DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            typeface = context.getResources().getFont(fontId);
        }
        return getSpannableWithTypeface(typeface, context, size, type, txt);
    }

    /**
     * 生成特定字体的字符串
     *
     * @param typeface 字体
     * @param txt      字符串
     */
    public static SpannableStringBuilder getSpannableWithTypeface(Typeface typeface, Context context, float size, String type,
                                                                  String... txt) {
        return TextUtil.getSpannableWithTypeface(typeface, context, size, null, type, txt);
    }

    /**
     * Any type other than TOP, END or BOTTOM, including POSITION_START, goes to the left slot.
     * Each call sets all four slots, so drawables set earlier on the other sides are cleared.
     * Intrinsic bounds mean the drawable keeps its own size.
     */
    public static void setCompoundDrawables(Context context, TextView textView, @DrawableRes int drawableRes, int type) {
        Drawable drawable = null;
        // The ContextCompat branch is taken only below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getDrawable(drawableRes);
        } else {
            drawable = ContextCompat.getDrawable(context, drawableRes);
        }

        switch (type) {
            case POSITION_TOP:
                textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                break;
            case POSITION_END:
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case POSITION_BOTTOM:
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                break;
            default:
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
        }
    }


    public static void setCompoundDrawables(Context context, TextView textView, @DrawableRes int drawableRes) {
        setCompoundDrawables(context, textView, drawableRes, POSITION_START);
    }
}
