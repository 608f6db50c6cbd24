/*
 * Stand-in for the TUN device: Robolectric leaves VpnService.Builder.establish() to the framework,
 * which has no VPN here and gives no interface. This shadow, listed in robolectric.properties,
 * returns a descriptor of a temporary file in its place.
 */
package com.obveria.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
