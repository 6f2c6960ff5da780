/*
 * Graph keys vertices in hash maps, so equals and hashCode decide identity.
 */
package Velnotor.utils.models;

public interface Vertex {

    String getFullyQualifiedName();

    int getLOC();

    float getSmellDensity();
}
