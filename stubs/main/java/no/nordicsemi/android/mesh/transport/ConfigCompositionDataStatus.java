// Stand-in for the nRF Mesh library (not served): Config Composition Data Status, page 0 laid out as
// in mesh: page(1), then little-endian CID PID VID CRPL features(2 each), then per element its
// location(2), SIG model count(1), vendor model count(1), SIG model ids(2 each) and vendor models
// (company id(2), model id(2)).
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import no.nordicsemi.android.mesh.models.VendorModel;

public class ConfigCompositionDataStatus extends MeshMessage {
    ConfigCompositionDataStatus(byte[] parameters) {
        super(0x02, parameters);
    }

    /** Gives the node its identifiers and its elements with their models. */
    public void applyTo(ProvisionedMeshNode node) {
        ByteBuffer b = ByteBuffer.wrap(parameters, 1, parameters.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        node.setCompanyIdentifier(b.getShort() & 0xFFFF);
        node.setProductIdentifier(b.getShort() & 0xFFFF);
        node.setVersionIdentifier(b.getShort() & 0xFFFF);
        node.setCrpl(b.getShort() & 0xFFFF);
        b.getShort();
        node.getElements().clear();
        for (int address = node.getUnicastAddress(); b.remaining() >= 4; address++) {
            int location = b.getShort() & 0xFFFF, sig = b.get(), vendor = b.get();
            Map<Integer, MeshModel> models = new LinkedHashMap<>();
            for (MeshModel m; sig-- > 0; models.put(m.getModelId(), m)) m = new MeshModel(b.getShort() & 0xFFFF);
            for (MeshModel m; vendor-- > 0; models.put(m.getModelId(), m))
                m = new VendorModel((b.getShort() & 0xFFFF) << 16 | b.getShort() & 0xFFFF);
            node.getElements().put(address, new Element(address, location, models));
        }
    }
}
