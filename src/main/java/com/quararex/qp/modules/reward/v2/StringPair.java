/*
 * Holds two strings, first and second, and has no behavior of its own.
 */
package com.quararex.qp.modules.reward.v2;

final class StringPair {
	String first;
	String second;
}
