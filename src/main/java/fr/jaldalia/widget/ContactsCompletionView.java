/*
 * Shows each invitee Person as a token coloured amis_actionbar, reusing
 * CardCompletionView.tokenView. When typed text is committed without a picked contact,
 * defaultObject makes a Person from it if it looks like an address. Every token object must be a
 * Person, because getViewForObject casts it.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Person;

/**
 * The receivers of an email invitation: each contact ({@link Person}) shows as a token of its
 * name (its email when it has none). A typed email address becomes a contact of its own.
 */
public class ContactsCompletionView extends TokenCompleteTextView {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {
        // Any object that is not a Person fails here with a ClassCastException.
        Person person = (Person) object;
        // A null or empty name falls back to the email.
        String text = TextUtils.isEmpty(person.getName()) ? person.getEmail() : person.getName();
        return CardCompletionView.tokenView(getContext(), text, R.color.amis_actionbar);
    }

    @Override
    protected Object defaultObject(String completionText) {
        String email = completionText.trim();
        int at = email.indexOf('@');
        // No '@' (-1) or a leading '@' (0) gives null, so no token is made. Only an '@' after the
        // first character is checked, not a full address.
        if (at <= 0) {
            return null;
        }
        return new Person(email.substring(0, at), email, null);
    }
}
