package com.privonor.android.mobile;

/**
 * How a client authenticates; AuthenticatorFactory turns it into an authenticator.
 */
interface IAuthentication {
}
