/*
 * Declares an empty package-private class with no fields or methods.
 */
package ca.talralix.kdom;

class BiologicalLinkDaemonClosure {
}
