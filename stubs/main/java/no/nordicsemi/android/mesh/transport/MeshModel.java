// Stand-in for the nRF Mesh library (not served): a model of an element and the application keys
// bound to it.
package no.nordicsemi.android.mesh.transport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeshModel {
    private final int modelId;
    private final List<Integer> boundAppKeyIndexes = new CopyOnWriteArrayList<>();
    private final List<Integer> subscribedAddresses = new CopyOnWriteArrayList<>();

    public MeshModel(int modelId) {
        this.modelId = modelId;
    }

    public int getModelId() {
        return modelId;
    }

    public List<Integer> getBoundAppKeyIndexes() {
        return boundAppKeyIndexes;
    }

    /** Nothing here subscribes a model, so this stays empty. */
    public List<Integer> getSubscribedAddresses() {
        return subscribedAddresses;
    }

    public void setBoundAppKeyIndex(int appKeyIndex) {
        if (!boundAppKeyIndexes.contains(appKeyIndex)) boundAppKeyIndexes.add(appKeyIndex);
    }
}
