package com.c137.mtccraft.game.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.world.phys.Vec3;

/**
 * The world's roads, walked by a squad.
 *
 * Built once from the layout: every road polyline except rails is sampled into a
 * ~16m chain of nodes, and nodes close to each other merge into junctions. Nearby
 * nodes with no water between them are joined as well.
 *
 * Dijkstra with a deterministic per-edge jitter (by salt) so squads spread over
 * different lanes. The result is a list of WORLD points.
 */
public final class RouteGraph {
    /** Node spacing in metres along sampled polylines. */
    private static final double SPACING = 16.0;
    /** Nodes closer than this are the same node. */
    private static final double MERGE = 9.0;
    /** Node pairs within this distance and with no water between them are joined. */
    private static final double JOIN = 15.0;

    private final MapLayout layout;
    private final List<Vec3> nodes = new ArrayList<>(); // local coords
    private final List<int[]> edges = new ArrayList<>(); // node index pairs
    private int[][] adjacency;

    RouteGraph(MapLayout layout) {
        // Construction is quadratic in node count, through nodeAt and the join pass, so it is
        // meant to run once per layout.
        this.layout = layout;
        for (MapLayout.Road r : layout.roads) {
            if (r.kind() == MapLayout.RoadKind.RAIL) continue;
            int prev = -1;
            for (int i = 0; i + 1 < r.points().size(); i++) {
                Vec3 a = r.points().get(i), b = r.points().get(i + 1);
                double len = Math.sqrt(a.m_82557_(b));
                int steps = Math.max(1, (int) Math.ceil(len / SPACING));
                // After the first segment s starts at 1, because the segment's first point is the
                // previous segment's last node. A 40m segment gets ceil(40/16) = 3 steps of about
                // 13.3m.
                for (int s = (i == 0 ? 0 : 1); s <= steps; s++) {
                    Vec3 p = a.m_165921_(b, (double) s / steps);
                    int id = nodeAt(p);
                    // Two samples that merge into one node would make a self-loop, so no edge is
                    // added for them.
                    if (prev >= 0 && prev != id) edges.add(new int[]{prev, id});
                    prev = id;
                }
            }
        }
        // Join nearby nodes (so junctions are crossable even where two polylines
        // meet at slightly different points).
        for (int i = 0; i < nodes.size(); i++)
            for (int j = i + 1; j < nodes.size(); j++)
                if (nodes.get(i).m_82557_(nodes.get(j)) < JOIN * JOIN
                        && !layout.waterBetween(nodes.get(i).f_82479_, nodes.get(i).f_82481_,
                                nodes.get(j).f_82479_, nodes.get(j).f_82481_))
                    edges.add(new int[]{i, j});
        // Adjacency.
        List<List<Integer>> adj = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) adj.add(new ArrayList<>());
        for (int[] e : edges) {
            // Edges are undirected and may repeat, since polylines overlap and the join pass
            // re-adds pairs; only the first occurrence is stored. An edge stored as (j,i) followed
            // by (i,j) would still be added twice.
            if (adj.get(e[0]).contains(e[1])) continue;
            adj.get(e[0]).add(e[1]);
            adj.get(e[1]).add(e[0]);
        }
        adjacency = new int[nodes.size()][];
        for (int i = 0; i < nodes.size(); i++) adjacency[i] = adj.get(i).stream().mapToInt(x -> x).toArray();
    }

    private int nodeAt(Vec3 p) {
        // First match wins, not the nearest one: a point within 9m of several nodes joins
        // whichever was created first.
        for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).m_82557_(p) < MERGE * MERGE) return i;
        nodes.add(p);
        return nodes.size() - 1;
    }

    public int size() {
        return nodes.size();
    }

    public List<Vec3> nodes() {
        return nodes;
    }

    /** Route from world start to world goal; empty when unreachable or both snap to the same node. */
    public List<Vec3> route(Vec3 fromWorld, Vec3 toWorld, int salt) {
        return route(fromWorld, toWorld, salt, List.of(), 0);
    }

    /**
     * Route that prices out hostile ground: an edge whose midpoint lies closer than
     * avoidR (horizontal, world coords) to any given point costs 4x.
     */
    public List<Vec3> route(Vec3 fromWorld, Vec3 toWorld, int salt, List<Vec3> avoid, double avoidR) {
        // Convert the danger points into the layout-local frame once.
        List<Vec3> avoidLocal = new ArrayList<>(avoid.size());
        for (Vec3 p : avoid)
            avoidLocal.add(new Vec3(p.f_82479_ - layout.origin.m_123341_(), 0, p.f_82481_ - layout.origin.m_123343_()));
        double r2 = avoidR * avoidR;
        double fx = fromWorld.f_82479_ - layout.origin.m_123341_(), fz = fromWorld.f_82481_ - layout.origin.m_123343_();
        double tx = toWorld.f_82479_ - layout.origin.m_123341_(), tz = toWorld.f_82481_ - layout.origin.m_123343_();

        int start = nearest(fx, fz), goal = nearest(tx, tz);
        if (start < 0 || goal < 0 || start == goal) return List.of();
        double[] cost = new double[nodes.size()];
        int[] back = new int[nodes.size()];
        Arrays.fill(cost, Double.MAX_VALUE);
        Arrays.fill(back, -1);
        cost[start] = 0;
        PriorityQueue<double[]> open = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        open.add(new double[]{0, start});
        while (!open.isEmpty()) {
            double[] top = open.poll();
            int n = (int) top[1];
            // A stale queue entry left from before a cheaper path was found; lazy deletion stands
            // in for decrease-key.
            if (top[0] > cost[n]) continue;
            if (n == goal) break;
            for (int m : adjacency[n]) {
                double step = Math.sqrt(nodes.get(n).m_82557_(nodes.get(m)));
                // Deterministic jitter: squads going to the same objective take their own lanes.
                step *= 1.0 + 0.6 * MapLayout.hash01(salt, Math.min(n, m), Math.max(n, m));
                if (!avoidLocal.isEmpty()) {
                    Vec3 mid = nodes.get(n).m_82549_(nodes.get(m)).m_82490_(0.5);
                    for (Vec3 p : avoidLocal) {
                        if ((p.f_82479_ - mid.f_82479_) * (p.f_82479_ - mid.f_82479_)
                                + (p.f_82481_ - mid.f_82481_) * (p.f_82481_ - mid.f_82481_) < r2) { step *= 4.0; break; }
                    }
                }
                if (cost[n] + step < cost[m]) {
                    cost[m] = cost[n] + step;
                    back[m] = n;
                    open.add(new double[]{cost[m], m});
                }
            }
        }
        // The goal has no predecessor only when it was never reached, since goal != start.
        if (back[goal] < 0) return List.of();
        List<Vec3> path = new ArrayList<>();
        for (int n = goal; n >= 0; n = back[n]) path.add(0, nodes.get(n));
        // Skip the first node when the start is already closer to the second one.
        if (path.size() >= 2) {
            Vec3 first = path.get(0), second = path.get(1);
            double here = Math.hypot(second.f_82479_ - fx, second.f_82481_ - fz);
            // Drops a node behind the start: if the start is nearer the second node than the first
            // node is, walking back to the first would double back.
            if (here < Math.sqrt(first.m_82557_(second))) path.remove(0);
        }
        List<Vec3> world = new ArrayList<>(path.size());
        for (Vec3 p : path) world.add(layout.toWorld(p.f_82479_, p.f_82481_));
        return world;
    }

    private int nearest(double x, double z) {
        // The nearest node with no water in between wins; otherwise the nearest node at all.
        int best = -1, fallback = -1;
        double bestD = Double.MAX_VALUE, fallbackD = Double.MAX_VALUE;
        for (int i = 0; i < nodes.size(); i++) {
            Vec3 p = nodes.get(i);
            double d = (p.f_82479_ - x) * (p.f_82479_ - x) + (p.f_82481_ - z) * (p.f_82481_ - z);
            if (d < fallbackD) { fallbackD = d; fallback = i; }
            // A stricter choice kept alongside the plain nearest node, so a start next to a river
            // snaps to its own bank when a node exists there.
            if (d < bestD && !layout.waterBetween(x, z, p.f_82479_, p.f_82481_)) { bestD = d; best = i; }
        }
        return best >= 0 ? best : fallback;
    }

    /** True if water lies between the two world points. */
    public boolean crossesRiver(Vec3 fromWorld, Vec3 toWorld) {
        return layout.waterBetween(
                fromWorld.f_82479_ - layout.origin.m_123341_(), fromWorld.f_82481_ - layout.origin.m_123343_(),
                toWorld.f_82479_ - layout.origin.m_123341_(), toWorld.f_82481_ - layout.origin.m_123343_());
    }
}
