/*
 * An empty package-private class with no fields or methods.
 */
package com.lorredex.push;

final class GcmMessage {
}
