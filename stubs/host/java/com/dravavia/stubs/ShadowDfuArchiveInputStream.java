// Stands in for the working directory Android gives an app's process ("/"), which the DFU library's
// zip reader (no.nordicsemi.android:dfu's ArchiveInputStream) relies on: it makes each entry name
// canonical and drops the leading "/". Here the JVM's working directory is the project's, so every
// name would keep that path and the package's manifest and images would not be found. The names are
// resolved in "/" as on a device (an entry that climbs out of it still ends there).
package com.dravavia.stubs;

import java.io.File;
import java.io.IOException;
import no.nordicsemi.android.dfu.internal.ArchiveInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ArchiveInputStream.class, isInAndroidSdk = false)
public class ShadowDfuArchiveInputStream {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) throws IOException {
        return new File("/", filename).getCanonicalPath().substring(1);
    }
}
