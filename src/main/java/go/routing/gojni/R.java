package go.routing.gojni;

public final class R {
    private R() {}
}
