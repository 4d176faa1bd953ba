/*
 * Stand-in for the SDK's offerwall and rewarded-video servers (www.offers.example, portal.example), for tests
 * and local runs: answers computed from the request and the data set in stubs/server/data.
 */
package stubs.server;

import stubs.server.ContentServer.Req;
import stubs.server.ContentServer.Res;

final class OffersApi {
    private OffersApi() {
    }

    static Res answer(Api api, Req r) {
        return api.notFound(r.host + r.path);
    }
}
