// Stand-in for the nRF Mesh library (not served): a vendor model, its id being the company id in the
// upper 16 bits and the model number in the lower.
package no.nordicsemi.android.mesh.models;

import no.nordicsemi.android.mesh.transport.MeshModel;

public class VendorModel extends MeshModel {
    public VendorModel(int modelId) {
        super(modelId);
    }

    public int getCompanyIdentifier() {
        return getModelId() >>> 16;
    }
}
