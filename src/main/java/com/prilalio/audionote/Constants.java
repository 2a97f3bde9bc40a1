/*
 * Declares a final class with no fields or methods.
 */
package com.prilalio.audionote;

public final class Constants {
}
