/*
 * Declares an empty abstract class, generic in a result type, with no members.
 */
package net.landezo.app.util;

public abstract class ResultCallback<ResultType> {
}
