/*
 * Five named testability smell causes, with no fields or behaviour.
 */
package Velnotor.smells.testability;

public enum TestabilitySmellCause {
    NEW_OPERATOR,
    GLOBAL_CLASS,
    GLOBAL_VAR,
    EXCESSIVE_DEP,
    LONG_METHOD_CHAIN
}
