/*
 * Declares an empty final class with no fields or methods.
 */
package cn.jallemex.teacher;

public final class ExternalSyntheticBackport0 {}
