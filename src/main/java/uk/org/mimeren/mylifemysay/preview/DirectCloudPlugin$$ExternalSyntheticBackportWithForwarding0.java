/*
 * Declares an empty public final class with no members.
 */
package uk.org.mimeren.mylifemysay.preview;

public final class DirectCloudPlugin$$ExternalSyntheticBackportWithForwarding0 {
}
