package fr.elnobex.naturapass.testing;

import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Adapter;

import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.DatabaseHelper;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.thread.EventThread;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** Starts the stub server (web API and chat) before each test, on fresh local databases, and closes it after. */
public class StubServerRule extends ExternalResource {
    private StubServer server;
    private Socket slow;

    @Override
    protected void before() throws Throwable {
        // fresh local databases: the helpers are static and would keep an earlier test class's rows
        DatabaseHelper.instance = null;
        CacheDatabaseHelper.instance = null;
        // the file provider keeps the folders of the first test that gave the camera a file; each test has its own
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        server = StubServer.start();
        // the home dashboard asks it at each start and shows a failed answer's body: no live hunt left unfinished
        server.seed("GET", "v2/lounge/finished", 200, "[]");
    }

    @Override
    protected void after() {
        endBackgroundWork();
        closeChatClients();
        try {
            if (slow != null)
                slow.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        server.close();
    }

    /**
     * A slow network while open runs: the server (one thread) waits for a request's body, sent when
     * the adapter of list first shows rows; that showing then waits (30 s at most) until answered
     * holds, so the server's answer is read while those rows are being shown.
     */
    public void answerWhileShowing(Runnable open, Supplier<Adapter> list, BooleanSupplier answered) throws IOException {
        slow = new Socket("127.0.0.1", Uri.parse(System.getProperty("naturapass.server")).getPort());
        slow.getOutputStream().write("POST /slow HTTP/1.1\r\nHost: stub\r\nContent-Length: 1\r\n\r\n".getBytes());
        open.run();
        list.get().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                try {
                    if (slow.isOutputShutdown())
                        return;
                    slow.getOutputStream().write('x');
                    slow.shutdownOutput();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                long end = System.currentTimeMillis() + 30000;
                while (!answered.getAsBoolean() && System.currentTimeMillis() < end)
                    Thread.yield();
            }
        });
    }

    /**
     * The test's AsyncTasks end, and what they post runs, within the test: a late answer would
     * else run in the next test, on a screen of this one (at most 10 s, then the test ends anyway).
     */
    private static void endBackgroundWork() {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && main.isIdle())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The app's socket.io clients of this test would else go on reconnecting to its closed server through later tests. */
    private static void closeChatClients() {
        try {
            Field field = IO.class.getDeclaredField("managers");
            field.setAccessible(true);
            Map<?, ?> managers = (Map<?, ?>) field.get(null);
            Method close = Manager.class.getDeclaredMethod("close");
            close.setAccessible(true);
            for (Object manager : managers.values())
                EventThread.exec(() -> {
                    try {
                        close.invoke(manager);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            managers.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public StubServer server() {
        return server;
    }
}
