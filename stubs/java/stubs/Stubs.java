package stubs;

import java.nio.file.Path;

/**
 * Starts the three stand-ins on 127.0.0.1: the backend, the card-issuing API and the exchange API.
 * Arguments: backend, card-issuing and exchange ports (0 picks a free one); defaults 8081 8082
 * 8083. Prints the settings that point the app at them.
 */
public final class Stubs {

    public final BackendStub backend;
    public final CardIssuerStub cardIssuer;
    public final ExchangeStub exchange;

    public Stubs(int backendPort, int cardIssuerPort, int exchangePort) throws Exception {
        backend = new BackendStub(Path.of("stubs/backend-seed.json"));
        cardIssuer = new CardIssuerStub();
        exchange = new ExchangeStub(Path.of("stubs/exchange-seed.json"));
        System.setProperty("ck.base_url", "http://127.0.0.1:" + backend.start(backendPort));
        System.setProperty("sudo.base_url", "http://127.0.0.1:" + cardIssuer.start(cardIssuerPort));
        System.setProperty("coinbase.base_url", "http://127.0.0.1:" + exchange.start(exchangePort));
    }

    public void stop() {
        backend.stop();
        cardIssuer.stop();
        exchange.stop();
    }

    public static void main(String[] args) throws Exception {
        int[] ports = {8081, 8082, 8083};
        for (int i = 0; i < Math.min(3, args.length); i++) ports[i] = Integer.parseInt(args[i]);
        new Stubs(ports[0], ports[1], ports[2]);
        for (String key : new String[]{"ck.base_url", "sudo.base_url", "coinbase.base_url"}) {
            System.out.println("-D" + key + "=" + System.getProperty(key));
        }
    }
}
