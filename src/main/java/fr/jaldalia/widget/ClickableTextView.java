/*
 * Turns a plain string into a SpannableString with a ClickableSpan over the first occurrence of
 * each given word. It then installs LinkMovementMethod, without which taps never reach the spans.
 * NoUnderlineClickableSpan lets callers drop the underline and, once setColor is called, replace
 * the link colour with their own.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/** A text in which given words can be tapped, each running its own span's onClick. */
public class ClickableTextView extends TextView {

    /** A word of the text and what tapping it does. */
    public static class ClickableWord {
        private final String word;
        private final ClickableSpan clickableSpan;

        public ClickableWord(String word, ClickableSpan clickableSpan) {
            this.word = word;
            this.clickableSpan = clickableSpan;
        }
    }

    /** A tappable span without underline, in its own colour once one is set. */
    public static abstract class NoUnderlineClickableSpan extends ClickableSpan {
        /**
         * Null until setColor is called; until then the link colour set by super stays.
         */
        private Integer color;

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // super applies the link colour and underline first, and both are then overridden
            // below.
            super.updateDrawState(paint);
            if (color != null) {
                paint.setColor(color);
            }
            paint.setUnderlineText(false);
        }
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the text with the first occurrence of each word made tappable. */
    public void setTextWithClickableWords(String text, List<ClickableWord> clickableWords) {
        SpannableString spannable = new SpannableString(text);
        for (ClickableWord clickableWord : clickableWords) {
            // The first occurrence, case-sensitive. In "Join the hunt", the word "hunt" starts at
            // 9, so the span covers 9 to 13. A word not found gets no span.
            int start = text.indexOf(clickableWord.word);
            if (start >= 0) {
                // EXCLUSIVE_EXCLUSIVE keeps the span from stretching over text inserted at either
                // end of the word.
                spannable.setSpan(clickableWord.clickableSpan, start, start + clickableWord.word.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        // Without this movement method, ClickableSpan.onClick is never called on tap.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
