/*
 * Does the game engine's part with NamedServerDiscoveryHttp: starts one request, polls snapshot()
 * until it leaves state 1, and prints the outcome. Exits 1 when the request failed (state 3).
 *
 * Run: java -cp target/classes examples/DiscoveryExample.java [--asset] [--ca PEM-FILE] URL [FORM-BODY]
 */
import com.syvelio.game.NamedServerDiscoveryHttp;

import java.nio.charset.StandardCharsets;

public final class DiscoveryExample {
    public static void main(String[] args) throws InterruptedException {
        boolean asset = false;
        String authorities = "";
        int index = 0;
        for (; index < args.length && args[index].startsWith("--"); index++) {
            if (args[index].equals("--asset")) asset = true;
            else if (args[index].equals("--ca")) authorities = args[++index];
        }
        String url = args[index];
        byte[] body = asset || index + 1 >= args.length
            ? new byte[0] : args[index + 1].getBytes(StandardCharsets.UTF_8);
        NamedServerDiscoveryHttp request = new NamedServerDiscoveryHttp(url, body, authorities, asset);
        NamedServerDiscoveryHttp.Snapshot snapshot = request.snapshot();
        while (snapshot.state == 1) {
            Thread.sleep(50);
            snapshot = request.snapshot();
        }
        System.out.println("state " + snapshot.state + ", HTTP " + snapshot.httpStatus
            + ", error: " + snapshot.error);
        System.out.println(asset ? snapshot.body.length + " bytes"
            : new String(snapshot.body, StandardCharsets.UTF_8));
        if (snapshot.state == 3) System.exit(1);
    }
}
