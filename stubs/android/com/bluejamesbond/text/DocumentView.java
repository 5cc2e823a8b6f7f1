// Stand-in for com.bluejamesbond.text.DocumentView (the JustifiedTextView library, not served): a
// TextView that shows the text as the code sets it, justified when asked.
package com.bluejamesbond.text;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class DocumentView extends TextView {

    private final DocumentLayoutParams params = new DocumentLayoutParams();

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentLayoutParams getDocumentLayoutParams() {
        return params;
    }

    public class DocumentLayoutParams {

        // named in full: inside a View, TextAlignment alone is View's own annotation
        public void setTextAlignment(com.bluejamesbond.text.style.TextAlignment alignment) {
            setJustificationMode(alignment == com.bluejamesbond.text.style.TextAlignment.JUSTIFIED
                    ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }

        public void setTextTypeface(Typeface typeface) {
            setTypeface(typeface);
        }
    }
}
