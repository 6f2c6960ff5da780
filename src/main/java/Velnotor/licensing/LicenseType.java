/*
 * The licence levels that License.validateCI returns, COMMUNITY being its fallback.
 */
package Velnotor.licensing;

public enum LicenseType {
    COMMUNITY,
    PROFESSIONAL
}
