// Stand-in for the nRF Mesh library (not served): the provisioning authentication methods used,
// valued as in the provisioning start PDU (0 none, 1 static OOB).
package no.nordicsemi.android.mesh.utils;

public enum AuthenticationOOBMethods {
    NO_OOB_AUTHENTICATION,
    STATIC_OOB_AUTHENTICATION;

    public static String getAuthenticationMethodName(AuthenticationOOBMethods method) {
        return method == NO_OOB_AUTHENTICATION ? "No OOB" : "Static OOB";
    }
}
