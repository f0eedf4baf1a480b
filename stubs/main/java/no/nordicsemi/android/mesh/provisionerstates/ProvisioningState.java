// Stand-in for the nRF Mesh library (not served): the provisioning states MeshManagerApi reports.
package no.nordicsemi.android.mesh.provisionerstates;

public final class ProvisioningState {
    public enum States {
        PROVISIONING_INVITE,
        PROVISIONING_CAPABILITIES,
        PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING,
        PROVISIONING_CONFIRMATION_RECEIVED,
        PROVISIONING_RANDOM_RECEIVED,
        PROVISIONING_COMPLETE,
        PROVISIONING_FAILED;

        public int getState() {
            return ordinal();
        }

        public static States fromStatusCode(int state) {
            return values()[state];
        }
    }
}
