/*
 * Four access level constants, PUBLIC through DEFAULT, with no behaviour.
 */
package Velnotor.sourceModel;

public enum AccessStates {
	PUBLIC, PROTECTED, PRIVATE, DEFAULT
}
