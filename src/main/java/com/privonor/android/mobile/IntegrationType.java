package com.privonor.android.mobile;

import androidx.annotation.IntDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An integration type as IntegrationUtils.isSupportedAsync takes it. The set is open: only 0 is
 * reported as supported, any other value is answered with false.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
@IntDef(open = true)
public @interface IntegrationType {
}
