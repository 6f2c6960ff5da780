/*
 * A directed link fixed at construction; Graph stores only the target under its source.
 */
package Velnotor.utils.models;

public class Edge {

    private final Vertex source;
    private final Vertex target;

    public Edge(Vertex source, Vertex target) {
        this.source = source;
        this.target = target;
    }

    public Vertex getSource() {
        return source;
    }

    public Vertex getTarget() {
        return target;
    }
}
