// Stand-in hook for the device keystore: puts FakeAndroidKeyStore into each Robolectric sandbox before
// the application starts (listed in src/test/resources/META-INF/services).
package de.zenvozo.pdf.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class KeyStoreInstaller : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = FakeAndroidKeyStore.install()
}
