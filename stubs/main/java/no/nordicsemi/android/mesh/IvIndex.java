// Stand-in for the nRF Mesh library (not served): the network's IV index.
package no.nordicsemi.android.mesh;

import java.util.Calendar;

public class IvIndex {
    private final int ivIndex;
    private final boolean ivUpdateActive;

    public IvIndex(int ivIndex, boolean isIvUpdateActive, Calendar transitionDate) {
        this.ivIndex = ivIndex;
        this.ivUpdateActive = isIvUpdateActive;
    }

    public int getIvIndex() {
        return ivIndex;
    }

    public boolean isIvUpdateActive() {
        return ivUpdateActive;
    }
}
