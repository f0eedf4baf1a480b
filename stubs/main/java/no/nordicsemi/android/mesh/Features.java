// Stand-in for the nRF Mesh library (not served): the features a node supports.
package no.nordicsemi.android.mesh;

public class Features {
    private final int friend, lowPower, proxy, relay;

    public Features(int friend, int lowPower, int proxy, int relay) {
        this.friend = friend;
        this.lowPower = lowPower;
        this.proxy = proxy;
        this.relay = relay;
    }
}
