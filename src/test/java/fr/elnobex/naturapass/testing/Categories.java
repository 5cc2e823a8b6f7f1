/*
 * Seeds the stub server's category answer, then polls the local animal table until the app has
 * stored it. Tests call seed before the main screen is built, and call kept before any step that
 * lists categories.
 */
package fr.elnobex.naturapass.testing;

import fr.elnobex.naturapass.database.ObservationDB;

import java.io.IOException;

import stubs.server.StubServer;

/**
 * The category tree, its cards and the animals the server answers to GET v2/categories/tocachesystem
 * (categories.json), which the main screen keeps as it starts.
 */
public final class Categories {
    private Categories() {
    }

    /** Seeds the answer, before the main screen starts. */
    public static void seed(StubServer server) throws IOException {
        server.seedJson("categories.json");
    }

    /** Waits until the app keeps them: it puts the answer's animals in the animal table last, Sanglier (2002) at the end. */
    public static void kept() {
        // The 10 s asked for here becomes 30 s, because Waits.until never waits less than that.
        Waits.until("the categories kept", () -> ObservationDB.getInstance().get(2002) != null, 10000);
    }
}
