// Stand-in for the nRF Mesh library (not served): a group address and its name.
package no.nordicsemi.android.mesh;

public class Group {
    final int address;
    private final String name;

    Group(int address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
