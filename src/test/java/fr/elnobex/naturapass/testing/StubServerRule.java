package fr.elnobex.naturapass.testing;

import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.DatabaseHelper;

import org.junit.rules.ExternalResource;

import stubs.server.StubServer;

/** Starts the stub server (web API and chat) before each test, on fresh local databases, and closes it after. */
public class StubServerRule extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        // fresh local databases: the helpers are static and would keep an earlier test class's rows
        DatabaseHelper.instance = null;
        CacheDatabaseHelper.instance = null;
        server = StubServer.start();
        // the home dashboard asks it at each start and shows a failed answer's body: no live hunt left unfinished
        server.seed("GET", "v2/lounge/finished", 200, "[]");
    }

    @Override
    protected void after() {
        server.close();
    }

    public StubServer server() {
        return server;
    }
}
