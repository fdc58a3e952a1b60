package com.dorritec.polnav.standin;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the open-data traffic and parking service (TDX): the OAuth2 client-credentials token
 * endpoint hands out a fresh bearer token, and every other path is served (from the data a run or
 * test stored, see LocalHttpServer) only to a request that carries "authorization: Bearer <that token>";
 * without it the answer is 401.
 */
public class TdxServer extends LocalHttpServer {
    public static final String TOKEN_PATH = "/auth/realms/TDXConnect/protocol/openid-connect/token";

    private volatile String token;

    public TdxServer() throws IOException {
        super();
    }

    @Override
    protected synchronized String[] answer(Received request) {
        if (request.pathAndQuery.startsWith(TOKEN_PATH)) {
            if (!"POST".equals(request.method) || !request.body.contains("grant_type=client_credentials")) {
                return null;
            }
            token = UUID.randomUUID().toString();
            return new String[]{"application/json",
                    "{\"access_token\":\"" + token + "\",\"expires_in\":86400,\"token_type\":\"Bearer\"}"};
        }
        return super.answer(request);
    }

    @Override
    protected int status(Received request) {
        if (request.pathAndQuery.startsWith(TOKEN_PATH)) return 200;
        String auth = request.header("authorization");
        return token != null && ("Bearer " + token).equals(auth) ? 200 : 401;
    }
}
