// Stand-in for media3's ListenerSet.Event (obfuscated h0.k_2): an event delivered to one listener.
package h0;

public interface k_2 {
    void a(Object listener);
}
