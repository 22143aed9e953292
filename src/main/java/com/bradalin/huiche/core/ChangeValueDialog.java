/*
 * Declares an empty class; it has no fields or methods.
 */
package com.bradalin.huiche.core;

public class ChangeValueDialog {
}
