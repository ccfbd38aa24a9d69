/*
 * Declares an empty account model type that has no fields or methods.
 */
package com.rallanor.android.ihubmobile.model.ihub;

public class Account {
}
