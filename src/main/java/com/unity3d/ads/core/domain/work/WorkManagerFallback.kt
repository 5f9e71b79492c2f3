/*
 * Detects whether WorkManager is unusable in the host app and sends at most one diagnostic event
 * per instance. isEnabled checks the feature flag and the context, then runs the detection, which
 * is computed once and cached under a lock. The detection tries its checks in order: missing
 * reflected constructors, missing WorkManager classes (a LinkageError), and finally a missing
 * initializer when no other startup path exists. reportEnqueueFailure shares the same one-shot
 * `reported` flag, so whichever failure is reported first suppresses every later one.
 */
package com.unity3d.ads.core.domain.work

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import androidx.work.Configuration
import androidx.work.OverwritingInputMerger
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.properties.ApplicationContextProvider
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Detects whether WorkManager cannot work in the host app and reports the first
 * detected failure once as a diagnostic event.
 */
internal class WorkManagerFallback(
    private val contextProvider: ApplicationContextProvider,
    private val sessionRepository: SessionRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val findStrippedConstructor: () -> String? = Companion::findStrippedConstructor,
    private val canGetWorkManager: (Context) -> Boolean = { context -> runCatching { WorkManager.getInstance(context) }.isSuccess },
) {

    // Guards the one-time detection. failureChecked is volatile so that calls made after the
    // detection can skip the lock.
    private val failureCheckLock = Any()

    @Volatile
    private var failureChecked = false

    // Written only inside the lock, before failureChecked becomes true. The volatile write then
    // makes it visible to the lock-free read in detectFailure.
    private var detectedFailure: Pair<String, String?>? = null

    // Only the first failure is reported.
    private val reported = AtomicBoolean(false)

    /** Whether the WorkManager fallback feature flag is on. */
    fun isFlagOn(): Boolean = sessionRepository.getFeatureFlags().enableWorkmanagerFallback

    /**
     * True when the flag is on, an application context is available and a WorkManager
     * failure was detected; the failure is reported as well.
     */
    val isEnabled: Boolean get() {
        val context = contextProvider.applicationContext
        // When the flag is off or no context exists, detection does not run and nothing is cached,
        // so a later call with the flag on still performs it.
        val detected = if (isFlagOn() && context != null) detectFailure(context) else null
        if (detected != null) {
            // This runs on every call that sees a detected failure, but report drops all calls
            // after the first.
            report(detected.first, detected.second)
        }
        return detected != null
    }

    /** Reports a failure to enqueue work, with the throwable's class name and message as debug info. */
    fun reportEnqueueFailure(throwable: Throwable) {
        // For example, IllegalStateException("boom") becomes "java.lang.IllegalStateException:
        // boom".
        report(REASON_ENQUEUE_FAILED, throwable.describe())
    }

    // A null message leaves only the class name, with no trailing separator.
    private fun Throwable.describe(): String =
        listOfNotNull(javaClass.name, message).joinToString(": ")

    private fun report(reason: String, reasonDebug: String?) {
        // compareAndSet lets exactly one caller across threads send. Later reports of any reason
        // are dropped, including an enqueue failure that follows a detected failure.
        if (!reported.compareAndSet(false, true)) return

        sendDiagnosticEvent(
            "native_workmanager_fallback",
            null,
            buildMap {
                put("reason", reason)
                if (reasonDebug != null) put("reason_debug", reasonDebug)
                // A missing game id is sent as an empty string rather than omitted.
                put("game_id", sessionRepository.getGameId().orEmpty())
            },
        )
    }

    // The detection runs once; later calls reuse its result.
    private fun detectFailure(context: Context): Pair<String, String?>? {
        // Fast path once detection has finished; it may return a cached null, which means no
        // failure.
        if (failureChecked) return detectedFailure
        return synchronized(failureCheckLock) {
            // Re-checked under the lock so that concurrent first callers run findFailure only
            // once.
            if (failureChecked.not()) {
                detectedFailure = findFailure(context)
                failureChecked = true
            }
            detectedFailure
        }
    }

    private fun findFailure(context: Context): Pair<String, String?>? =
        try {
            findConfigurationFailure(context)
        } catch (e: LinkageError) {
            REASON_WORKMANAGER_MISSING to e.describe()
        }

    private fun findConfigurationFailure(context: Context): Pair<String, String?>? {
        // The constructor check runs first; a missing constructor returns the class name and skips
        // the startup meta-data checks.
        this.findStrippedConstructor()?.let { strippedClass ->
            return REASON_CONSTRUCTOR_STRIPPED to strippedClass
        }

        // runCatching keeps the exception so that describeInitializerProblem can tell a missing
        // provider from other errors.
        val startupMetaData = runCatching { readStartupMetaData(context) }
        val initializer = startupMetaData.getOrNull()?.getString(INITIALIZER_META_DATA)

        // WorkManager can still start through androidx.startup, a Configuration.Provider
        // or an instance that is already available.
        return if (initializer != STARTUP_META_DATA_VALUE &&
            context.applicationContext !is Configuration.Provider &&
            !canGetWorkManager(context)
        ) {
            // This is reached only when all three startup paths fail, so an initializer value of
            // "androidx.startup" alone is enough to report no failure.
            REASON_INITIALIZER_MISSING to describeInitializerProblem(startupMetaData)
        } else {
            null
        }
    }

    // Throws NameNotFoundException when the startup provider is not declared. It returns null when
    // the provider has no meta-data.
    private fun readStartupMetaData(context: Context): Bundle? =
        context.packageManager.getProviderInfo(
            ComponentName(context.packageName, STARTUP_PROVIDER),
            PackageManager.GET_META_DATA
        ).metaData

    // Maps the outcome to debug text: NameNotFoundException gives provider_missing, other errors
    // give null, a missing bundle gives initializer_removed, and an initializer entry gives its
    // value.
    private fun describeInitializerProblem(startupMetaData: Result<Bundle?>): String? {
        val error = startupMetaData.exceptionOrNull()
        if (error != null) {
            return if (error is PackageManager.NameNotFoundException) DEBUG_PROVIDER_MISSING else null
        }

        val metaData = startupMetaData.getOrNull() ?: return DEBUG_INITIALIZER_REMOVED
        // The value here is never "androidx.startup", because that case returns no failure
        // earlier; for example, value "x" gives "initializer_value:x".
        metaData.getString(INITIALIZER_META_DATA)?.let { return DEBUG_INITIALIZER_VALUE + it }

        // Other initializers still registered with androidx.startup
        val startupInitializers = metaData.keySet()
            .filter { metaData.getString(it) == STARTUP_META_DATA_VALUE }
            .sorted()
        if (startupInitializers.isEmpty()) return DEBUG_INITIALIZER_REMOVED
        // For example, keys "b" and "a" both set to "androidx.startup" give
        // "initializer_removed:a,b".
        return "$DEBUG_INITIALIZER_REMOVED:" + startupInitializers.joinToString(",")
    }

    companion object {
        private const val DEBUG_INITIALIZER_REMOVED = "initializer_removed"
        private const val DEBUG_INITIALIZER_VALUE = "initializer_value:"
        private const val DEBUG_PROVIDER_MISSING = "provider_missing"
        private const val INITIALIZER_META_DATA = "androidx.work.WorkManagerInitializer"
        /**
         * These reason constants are public, unlike the debug strings, and are sent as the
         * "reason" value.
         */
        const val REASON_CONSTRUCTOR_STRIPPED = "constructor_stripped"
        const val REASON_ENQUEUE_FAILED = "enqueue_failed"
        const val REASON_INITIALIZER_MISSING = "initializer_missing"
        const val REASON_WORKMANAGER_MISSING = "workmanager_missing"
        private const val STARTUP_META_DATA_VALUE = "androidx.startup"
        private const val STARTUP_PROVIDER = "androidx.startup.InitializationProvider"

        /** Constructors that WorkManager reaches by reflection. */
        private fun reflectedConstructors(): List<Pair<Class<*>, Array<Class<*>>>> =
            listOf(
                OverwritingInputMerger::class.java to emptyArray<Class<*>>(),
                OperativeEventJob::class.java to arrayOf<Class<*>>(Context::class.java, WorkerParameters::class.java),
                DiagnosticEventJob::class.java to arrayOf<Class<*>>(Context::class.java, WorkerParameters::class.java),
            )

        /** Returns the name of the first class whose constructor is missing, or null when all are present. */
        @VisibleForTesting
        internal fun findStrippedConstructor(
            constructors: List<Pair<Class<*>, Array<Class<*>>>> = reflectedConstructors(),
        ): String? {
            // Checks the list in order and returns the first class whose constructor is missing.
            for ((declaringClass, parameterTypes) in constructors) {
                // Any failure of the lookup counts as stripped, not only a missing constructor.
                runCatching { declaringClass.getDeclaredConstructor(*parameterTypes) }
                    .onFailure { return declaringClass.name }
            }
            return null
        }
    }
}
