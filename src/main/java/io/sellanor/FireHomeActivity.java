/*
 * Subclasses HomeActivity without adding or overriding anything, so it behaves exactly like
 * HomeActivity.
 */
package io.sellanor;

public class FireHomeActivity extends HomeActivity {
}
