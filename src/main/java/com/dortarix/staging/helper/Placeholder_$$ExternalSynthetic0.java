/*
 * Declares an empty public class with no fields or methods.
 */
package com.dortarix.staging.helper;

public /* synthetic */ class Placeholder_$$ExternalSynthetic0 {
}
