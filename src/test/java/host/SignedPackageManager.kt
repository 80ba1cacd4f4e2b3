// Robolectric installs packages without a signing certificate and with no install time, which a device
// never does: this shadow gives a package that has none a signature made from its name when signatures
// are asked for, and the time this process started as its first install time (a fresh install).
package host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo {
        val info = super.getPackageInfo(packageName, flags)!!
        @Suppress("DEPRECATION")
        if (flags and PackageManager.GET_SIGNATURES != 0 && info.signatures == null) {
            info.signatures = arrayOf(Signature(packageName.toByteArray()))
        }
        if (info.firstInstallTime == 0L) info.firstInstallTime = installTime
        return info
    }

    private companion object {
        val installTime = System.currentTimeMillis()
    }
}
