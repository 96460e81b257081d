/*
 * Declares an empty final class in this package with no members.
 */
package com.vellenia.android;

public final class OnboardingCrypto$$ExternalSyntheticBackport0 {
}
