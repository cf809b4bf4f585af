/*
 * Empty class with no fields or methods.
 */
package org.calravan.play.source;

public class SourceResolver {
}
