/*
 * Runs the app end to end under Robolectric against a seeded StubServer, and saves each screen it
 * reaches as a numbered PNG and a dump of its visible texts. walk opens Splash and waits for its
 * routing thread to end, then builds every activity Splash started. If one of them is the login
 * screen, it fills the credentials, clicks sign-in, waits for that screen to finish and builds
 * what it started. until is the single wait loop, and it advances both the main looper and wall
 * time. The screen counter is shared by all write calls, so the files sort in the order the
 * screens were reached.
 */
package fr.elnobex.naturapass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;

import stubs.server.StubServer;

/**
 * Starts the program as a person opens it, with Robolectric as the Android host: the stub server
 * with the seed file (-Dstart.seed, default src/test/resources/start/seed.json), then Splash, the
 * screens it opens, the sign-in with -Dstart.email / -Dstart.password and the main screen. Each
 * screen is written to target/start/ as a PNG and a text file of its visible texts.
 * Run: mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    /**
     * All output goes here; the mkdirs at the start of walk must run before write opens files
     * inside it.
     */
    private final File out = new File("target/start");
    /**
     * Pre-incremented in write, so the first file gets prefix 01, the second 02, and so on across
     * the whole run.
     */
    private int screen;

    @Test
    public void walk() throws Exception {
        out.mkdirs();
        // try-with-resources closes the server on every exit, including the early return when no
        // login screen was started.
        try (StubServer server = StubServer.start()) {
            server.seedJson(System.getProperty("start.seed", "src/test/resources/start/seed.json"));

            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            write(splash, "splash");
            // Splash holds its routing thread in a private field that is read by reflection; a
            // renamed field makes getDeclaredField throw NoSuchFieldException.
            Field field = Splash.class.getDeclaredField("mSplashThread");
            field.setAccessible(true);
            Thread waiting = (Thread) field.get(splash);
            // until gives up after 15 s without failing, so a thread still alive then lets the run
            // go on with whatever had been started.
            until(() -> !waiting.isAlive());

            LoginActivity login = null;
            // Each intent is built into its activity, so extras reach it. The file name drops the
            // ".activity." prefix of the short class name, so ".activity.LoginActivity" becomes
            // "LoginActivity".
            for (Intent next : started(splash)) {
                Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
                write(screen, next.getComponent().getShortClassName().replace(".activity.", ""));
                // If several login screens were started, the last one is the one signed in to.
                if (screen instanceof LoginActivity)
                    login = (LoginActivity) screen;
            }
            // If no login screen was started, for instance when a stored session routes straight
            // to the main screen, the run ends after the first screens.
            if (login == null)
                return;

            ((EditText) login.findViewById(R.id.login_username_etxt)).setText(System.getProperty("start.email", "jean@chasse.fr"));
            ((EditText) login.findViewById(R.id.login_password_etxt)).setText(System.getProperty("start.password", "secret"));
            // A finished login screen is taken as a completed sign-in. A failed one waits out the
            // 15 s, then started(login) is empty and nothing more is written.
            login.findViewById(R.id.login_connection_btn).performClick();
            LoginActivity signingIn = login;
            until(signingIn::isFinishing);
            for (Intent next : started(login)) {
                Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
                // let the screen's first answers from the server arrive
                long end = System.currentTimeMillis() + 3000;
                // Spends a fixed 3 s pumping the looper in 50 ms steps instead of waiting on a
                // condition, so slow answers may still be missing from the picture.
                until(() -> System.currentTimeMillis() > end);
                write(screen, next.getComponent().getShortClassName().replace(".activity.", ""));
            }
            System.out.println("StartProgram: screens written to " + out.getAbsolutePath());
        }
    }

    /** The activities an activity started, in the order it started them. */
    private static java.util.List<Intent> started(Activity from) {
        java.util.List<Intent> opened = new java.util.ArrayList<>();
        // Each pop removes its intent, and the loop stops at null. Inserting at index 0 reverses
        // the pop order, and a second call on the same activity returns an empty list.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            opened.add(0, i);
        return opened;
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) throws ClassNotFoundException {
        // Loads the target class by the fully qualified name in the intent's component; an intent
        // without a component throws NullPointerException here.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Times out silently after 15 s. Callers get no signal, so a timeout only shows up as
        // missing or earlier screens.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // the screens' clock runs too, for their animations
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The real sleep gives background threads, such as Splash's thread and the server
            // calls, wall time to progress between looper steps.
            Thread.sleep(50);
        }
    }

    private void write(Activity activity, String name) throws Exception {
        // Runs pending main-looper work so the screen is laid out and bound before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // For example, the third screen written, named LoginActivity, gets the base name
        // "03-LoginActivity".
        String base = String.format("%02d-%s", ++screen, name);
        // A view not yet laid out has size 0, and createBitmap throws for 0. The floor of 1 keeps
        // the write going with a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, base + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(out, base + ".txt"), "UTF-8")) {
            texts(root, texts);
        }
    }

    private static void texts(View view, PrintWriter texts) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an unfilled EditText still lists its
            // prompt. Views with neither text nor hint print nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                texts.println(shown);
        }
        // Depth-first and parent before children, so the lines follow the order of the view tree.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }
}
