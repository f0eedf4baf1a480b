// Stand-in for the nRF Mesh library (not served): an element of a node and its models (the node
// keys its elements by address).
package no.nordicsemi.android.mesh.transport;

import java.util.Map;

public class Element {
    private final int locationDescriptor;
    private final Map<Integer, MeshModel> meshModels;

    public Element(int elementAddress, int locationDescriptor, Map<Integer, MeshModel> models) {
        this.locationDescriptor = locationDescriptor;
        this.meshModels = models;
    }

    public int getLocationDescriptor() {
        return locationDescriptor;
    }

    public Map<Integer, MeshModel> getMeshModels() {
        return meshModels;
    }
}
