// Stand-in for com.bluejamesbond.text.style.TextAlignment (the JustifiedTextView library, not
// served).
package com.bluejamesbond.text.style;

public enum TextAlignment {
    JUSTIFIED
}
