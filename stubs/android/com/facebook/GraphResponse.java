// Stand-in for com.facebook.GraphResponse (Facebook SDK): the answer to a stand-in GraphRequest,
// whose fields reach the callback as its JSONObject.
package com.facebook;

/**
 * Holds no JSON object or error, unlike the SDK's GraphResponse.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
