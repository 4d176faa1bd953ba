/*
 * Stand-in for the SDK's ad server and install-tracking endpoint (www.adserver.example, ads.example,
 * www.tracking.example), for tests and local runs: answers computed from the request and the data set in
 * stubs/server/data.
 */
package stubs.server;

import stubs.server.ContentServer.Req;
import stubs.server.ContentServer.Res;

final class AdsApi {
    private AdsApi() {
    }

    static Res answer(Api api, Req r) {
        return api.notFound(r.host + r.path);
    }
}
