/*
 * Declares an empty final class with no members.
 */
package jp.norrato.jigtwi.android;

public final class EmptyClassJ {}
