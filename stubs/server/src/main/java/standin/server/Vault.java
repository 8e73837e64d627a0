// Stand-in of the Quadafen server's vault: versioned world blocks reached by tokens.
package standin.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Vault {
    private final Hub hub;

    Vault(Hub hub) {
        this.hub = hub;
    }

    void serve(JsonObject first, InputStream in, OutputStream out) throws IOException {
    }
}
