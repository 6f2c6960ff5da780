package Velnotor.utils.models;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph without repeated edges, as the project's dependency, hierarchy and package
 * graphs need.
 */
public class Graph {

    private final Map<Vertex, Set<Vertex>> adjacency = new LinkedHashMap<>();

    public void addVertex(Vertex vertex) {
        adjacency.computeIfAbsent(vertex, v -> new LinkedHashSet<>());
    }

    public void addEdge(Edge edge) {
        addVertex(edge.getSource());
        addVertex(edge.getTarget());
        adjacency.get(edge.getSource()).add(edge.getTarget());
    }

    /**
     * Drops the vertex and every edge that touches it.
     */
    public void removeType(Vertex vertex) {
        adjacency.remove(vertex);
        for (Set<Vertex> targets : adjacency.values())
            targets.remove(vertex);
    }

    public Set<Vertex> getNeighbours(Vertex vertex) {
        return adjacency.getOrDefault(vertex, Set.of());
    }

    public int getEdgeCount() {
        int count = 0;
        for (Set<Vertex> targets : adjacency.values())
            count += targets.size();
        return count;
    }

    /**
     * The vertices that the vertex reaches and that reach it back: its strongly connected
     * component, the vertex alone when it lies in no cycle.
     */
    public List<Vertex> getStronglyConnectedComponent(Vertex start) {
        Map<Vertex, Set<Vertex>> reverse = new LinkedHashMap<>();
        adjacency.forEach((source, targets) -> targets
                .forEach(target -> reverse.computeIfAbsent(target, v -> new LinkedHashSet<>()).add(source)));
        Set<Vertex> component = reach(start, adjacency);
        component.retainAll(reach(start, reverse));
        return new ArrayList<>(component);
    }

    private static Set<Vertex> reach(Vertex start, Map<Vertex, Set<Vertex>> edges) {
        Set<Vertex> seen = new LinkedHashSet<>(List.of(start));
        Deque<Vertex> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty())
            for (Vertex next : edges.getOrDefault(queue.poll(), Set.of()))
                if (seen.add(next))
                    queue.add(next);
        return seen;
    }
}
