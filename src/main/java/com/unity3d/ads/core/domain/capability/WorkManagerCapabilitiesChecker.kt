package com.unity3d.ads.core.domain.capability

import android.content.ComponentName
import android.os.Looper
import com.unity3d.services.core.properties.ApplicationContextProvider
import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android.Capability

/**
 * Emits zero to three of the WorkManager-related capabilities based on:
 * - [WORK_MANAGER] → [Capability.CAPABILITY_WORK_MANAGER]
 * - [WORK_DATABASE_IMPL] → [Capability.CAPABILITY_WORK_MANAGER_DATABASE_IMPL]
 * - [STARTUP_PROVIDER_CLASS] registered in the manifest →
 *   [Capability.CAPABILITY_ANDROIDX_STARTUP_PROVIDER]
 *
 * The three checks are independent of each other.
 */
public class WorkManagerCapabilitiesChecker(
    private val contextProvider: ApplicationContextProvider,
    private val isClassPresent: (String) -> Boolean = { className ->
        try {
            val classLoader = Looper.getMainLooper().thread.contextClassLoader
            Class.forName(className, false, classLoader)
            true
        } catch (ex: Throwable) {
            false
        }
    },
) : CapabilitiesChecker {

    // The order is fixed: manager, then database impl, then startup provider. Each is added only
    // when its check passes.
    override public operator fun invoke(): List<Capability> = buildList {
        if (isClassPresent(WORK_MANAGER)) {
            add(Capability.CAPABILITY_WORK_MANAGER)
        }
        if (isClassPresent(WORK_DATABASE_IMPL)) {
            add(Capability.CAPABILITY_WORK_MANAGER_DATABASE_IMPL)
        }
        if (isStartupProviderRegistered()) {
            add(Capability.CAPABILITY_ANDROIDX_STARTUP_PROVIDER)
        }
    }

    /**
     * Returns `true` iff [STARTUP_PROVIDER_CLASS] is registered as a `<provider>` in the host
     * app's manifest. Returns `false` when the [Context] is not available or
     * when [PackageManager.getProviderInfo] throws.
     */
    private fun isStartupProviderRegistered(): Boolean {
        val context = contextProvider.applicationContext ?: return false
        // getProviderInfo throws when the component is not declared, so success alone means
        // registered. The returned info is ignored.
        return runCatching {
            context.packageManager.getProviderInfo(
                ComponentName(context.packageName, STARTUP_PROVIDER_CLASS),
                NO_MATCH_FLAGS,
            )
        }.isSuccess
    }

    public companion object {
        /**
         * Zero requests no extra lookup flags; only the component's existence matters here.
         */
        private const val NO_MATCH_FLAGS: Int = 0
        public const val WORK_MANAGER: String = "androidx.work.WorkManager"
        public const val WORK_DATABASE_IMPL: String = "androidx.work.impl.WorkDatabase_Impl"
        public const val STARTUP_PROVIDER_CLASS: String = "androidx.startup.InitializationProvider"
    }
}
