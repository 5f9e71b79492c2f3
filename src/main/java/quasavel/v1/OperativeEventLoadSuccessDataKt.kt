/*
 * Wraps a builder for the load-success event message in a Kotlin DSL: a caller gets a Dsl from
 * _create around an existing builder, assigns any of the five properties, then calls _build to
 * produce the message. Every property reads and writes straight through to that builder, so the
 * Dsl keeps no state of its own.
 */
package quasavel.v1

public class OperativeEventLoadSuccessDataKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: quasavel.v1.OperativeEventRequestOuterClass.OperativeEventLoadSuccessData.Builder
  ) {
    /**
     * _create and _build are internal but published, so inline builder functions in other modules
     * can call them while ordinary callers cannot.
     */
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: quasavel.v1.OperativeEventRequestOuterClass.OperativeEventLoadSuccessData.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): quasavel.v1.OperativeEventRequestOuterClass.OperativeEventLoadSuccessData = _builder.build()

    public var loadTimeMs: kotlin.Long
      @JvmName("getLoadTimeMs")
      get() = _builder.getLoadTimeMs()
      @JvmName("setLoadTimeMs")
      set(value) {
        // Assigning again overwrites the earlier value in the builder, so the last write before
        // _build is the one kept.
        _builder.setLoadTimeMs(value)
      }

    public var cacheHit: kotlin.Boolean
      @JvmName("getCacheHit")
      get() = _builder.getCacheHit()
      @JvmName("setCacheHit")
      set(value) {
        _builder.setCacheHit(value)
      }

    public var cachedAssetSizeBytes: kotlin.Long
      @JvmName("getCachedAssetSizeBytes")
      get() = _builder.getCachedAssetSizeBytes()
      @JvmName("setCachedAssetSizeBytes")
      set(value) {
        _builder.setCachedAssetSizeBytes(value)
      }

    public var cachingTimeMs: kotlin.Long
      @JvmName("getCachingTimeMs")
      get() = _builder.getCachingTimeMs()
      @JvmName("setCachingTimeMs")
      set(value) {
        _builder.setCachingTimeMs(value)
      }

    public var mandatoryFilesRequested: kotlin.Int
      @JvmName("getMandatoryFilesRequested")
      get() = _builder.getMandatoryFilesRequested()
      @JvmName("setMandatoryFilesRequested")
      set(value) {
        _builder.setMandatoryFilesRequested(value)
      }
  }
}
