/*
 * Declares an empty final class with no members or behavior.
 */
package com.norlavio.mobisense;

public final class EmptyPlaceholder {
}
