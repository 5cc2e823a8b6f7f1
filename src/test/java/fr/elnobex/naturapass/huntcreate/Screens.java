package fr.elnobex.naturapass.huntcreate;

import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.testing.Waits;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The main screen of a signed-in user, and the hunt creation screens shown in its content frame. */
final class Screens {
    private Screens() {
    }

    static MainActivity signedIn() {
        PreferenceManager.setSessionID("s3ss10n", RuntimeEnvironment.getApplication());
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Opens a screen over the one shown, as the screens of the app do. */
    static void open(MainActivity main, Fragment screen, String tag) {
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, screen, tag).addToBackStack(null).commit();
        Waits.until(tag, () -> shown(main) == screen && screen.getView() != null, 5000);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static <T extends Fragment> T waitFor(MainActivity main, Class<T> screen) {
        Waits.until(screen.getSimpleName(), () -> screen.isInstance(shown(main)) && shown(main).getView() != null, 10000);
        return screen.cast(shown(main));
    }

    /** The view of the screen that shows that text. */
    static View withText(View root, String text) {
        View found = find(root, text);
        if (found == null)
            fail("no \"" + text + "\" on the screen");
        return found;
    }

    /** The row of the list that shows that text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        }
        fail("no row \"" + text + "\"");
        return null;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
