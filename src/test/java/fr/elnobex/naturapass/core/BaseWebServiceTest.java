/*
 * Drives the shared BaseWebService instance against the stub server from StubServerRule and checks
 * both sides of each call: what reached the server (cookie, query, body) and the WebResponse the
 * caller gets back. Each test seeds the answer for one method and path, makes one call, then reads
 * the server's last request for that method and path. The session stored before each test must
 * reach authenticated calls as the PHPSESSID cookie. Sign-in and outside-service calls must carry
 * no cookie.
 */
package fr.elnobex.naturapass.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.testing.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.StubServer;

/**
 * BaseWebService against the stub server: the session it carries and the answers as callers read
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseWebServiceTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void signedIn() {
        // JUnit runs the rule around @Before, so the stub server is already set up when this reads
        // it.
        server = stub.server();
        // The stored session id comes back verbatim in the cookie, as "PHPSESSID=s3ss10n".
        PreferenceManager.setSessionID("s3ss10n", context);
    }

    // --- the session

    @Test
    public void getCarriesTheStoredSessionAndAnswersTheServersJson() throws Exception {
        server.seed("GET", "v2/users/profiles/dogs", 200, "{\"dogs\":[{\"id\":4}]}");

        WebResponse response = BaseWebService.getInstance().get("v2/users/profiles/dogs");

        assertEquals(200, response.code);
        assertEquals("{\"dogs\":[{\"id\":4}]}", response.content);
        assertEquals("PHPSESSID=s3ss10n", server.last("GET", "v2/users/profiles/dogs").cookie);
    }

    @Test
    public void signInGoesWithoutSession() throws Exception {
        server.seed("GET", "v1/users/login", 200, "{\"user\":{\"sid\":\"new\"}}");

        // The query stays on the path. The server matches the seed on the path alone and records
        // the query apart, as the assertion below reads it.
        WebResponse response = BaseWebService.getInstance().getWithoutSession("v1/users/login?email=a@b.fr");

        assertEquals(200, response.code);
        assertNull(server.last("GET", "v1/users/login").cookie);
        assertEquals("email=a@b.fr", server.last("GET", "v1/users/login").query);
    }

    // --- the answers callers branch on

    @Test
    public void createdReadsAsOk() throws Exception {
        server.seed("POST", "v2/users/locks", 201, "{}");

        WebResponse response = BaseWebService.getInstance().post("v2/users/locks", "{\"id\":\"9\"}");

        // A 201 Created reaches the caller as 200, so callers that test for 200 take creation as
        // success. The JSON body is sent unchanged.
        assertEquals(200, response.code);
        assertEquals("{\"id\":\"9\"}", server.last("POST", "v2/users/locks").body);
    }

    @Test
    public void expiredSessionAnswers401() throws Exception {
        server.seed("PUT", "v1/read/message", 401, "{}");

        assertEquals(401, BaseWebService.getInstance().put("v1/read/message", "{}").code);
    }

    @Test
    public void unknownPathAnswers404() throws Exception {
        // Nothing is seeded for DELETE on this path, so the stub answers 404 and the service
        // passes that code through.
        assertEquals(404, BaseWebService.getInstance().delete("v2/users/9/lock").code);
    }

    @Test
    public void refusedConnectionAnswers400WithTheTimeoutMessage() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try leaves
        // that port with no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the service at the closed port through the naturapass.server property.
        System.setProperty("naturapass.server", "http://127.0.0.1:" + closedPort + "/");

        WebResponse response = BaseWebService.getInstance().get("v2/users/profiles/dogs");

        // A refused connection reaches the caller as code 400 with the localized network_timeout
        // text as content, not as an exception.
        assertEquals(400, response.code);
        assertEquals(context.getString(R.string.network_timeout), response.content);
    }

    // --- uploads and outside services

    @Test
    public void postFileSendsNamedFilesAsFilePartsAndTheRestAsFields() throws Exception {
        File photo = new File(context.getCacheDir(), "dog.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("JPEGDATA".getBytes("UTF-8"));
        }
        server.seed("POST", "v2/users/profiles/dogs", 200, "{\"dog\":{\"id\":1}}");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("dog[name]", "Rex");
        // The value is a name, "--", then the file path. The assertion below expects the part's
        // filename to be the file's own name, dog.jpg, with its bytes as content, while plain
        // values go as ordinary form fields.
        params.put("dog[photo][file]", "20260101.jpg--" + photo.getPath());

        WebResponse response = BaseWebService.getInstance().postFile("v2/users/profiles/dogs", params);

        assertEquals(200, response.code);
        StubServer.Request sent = server.last("POST", "v2/users/profiles/dogs");
        assertEquals("PHPSESSID=s3ss10n", sent.cookie);
        // Passing the body as the message shows the whole multipart body when the check fails.
        assertTrue(sent.body, sent.body.contains("name=\"dog[name]\"\r\n\r\nRex"));
        assertTrue(sent.body, sent.body.contains("name=\"dog[photo][file]\"; filename=\"dog.jpg\"\r\n\r\nJPEGDATA"));
    }

    @Test
    public void outsideServicesAreAskedOfTheConfiguredServer() throws Exception {
        server.seed("GET", "maps/api/elevation/json", 200, "{\"results\":[]}");

        // Though given a full outside URL, the request lands on the configured stub server with
        // its path and query kept and with no session cookie.
        WebResponse response = BaseWebService.getInstance()
                .getOtherServer("https://maps.googleapis.com/maps/api/elevation/json?locations=45.1,5.7");

        assertEquals(200, response.code);
        assertEquals("locations=45.1,5.7", server.last("GET", "maps/api/elevation/json").query);
        assertNull(server.last("GET", "maps/api/elevation/json").cookie);
    }
}
