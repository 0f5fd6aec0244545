/*
 * Stores directed edges between events of different threads, each event being a (thread, index)
 * pair, and answers which event of another thread is the earliest one reached from a given event.
 * filterEdgesFast first thins the edges, keeping only those that no other edge of the same thread
 * pair dominates by starting no earlier and ending no later. The remaining edges are bucketed by
 * source and target thread and sorted by source index. getSuccessor and getSuccessorFast search
 * one bucket, and existsEdge builds on getSuccessor.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class SparseDAG {
    public int width;
    public int[] lengths;
    /**
     * successors.get(i).get(k) holds (source index, target index) pairs from thread i, where k is
     * the target thread j when j < i and j - 1 when j > i, because thread i has no list for
     * itself. Example: with width 3 and source thread 1, target 0 uses slot 0 and target 2 uses
     * slot 1.
     */
    public List<List<List<Pair<Integer,Integer>>>> successors;// maps <T> -> List of <T'> -> List of <x,y>, no self loops

    public SparseDAG(int width, int[] lengths, Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> edges) {
        this.width = width;
        this.lengths = new int[this.width];
        successors = new ArrayList<>();
        for(int i = 0 ; i < this.width ; i++) {
            List<List<Pair<Integer,Integer>>> successorsFromT = new ArrayList<>();
            this.lengths[i] = lengths[i];
            for(int j = 0 ; j < this.width ; j++) {
                if(i == j) {
                    continue;
                }
                List<Pair<Integer,Integer>> successorsFromToT = new ArrayList<>();
                successorsFromT.add(successorsFromToT);
            }
            successors.add(successorsFromT);
        }

        // add edges from u -> v
        for(Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> e : filterEdgesFast(edges)) {
            List<Pair<Integer,Integer>> successorsFromToT = null;
            // filterEdgesFast only returns edges between different threads, so e.x.x never equals
            // e.y.x here and the slot shift stays in range.
            if(e.x.x > e.y.x) {
                successorsFromToT = successors.get(e.x.x).get(e.y.x);
            }
            else {
                successorsFromToT = successors.get(e.x.x).get(e.y.x -1);
            }
            successorsFromToT.add(new Pair<>(e.x.y, e.y.y));
        }

        // ascending order of the x, this is useful for binary search later
        for (int i = 0; i < this.width; i++) {
            for(int j = 0 ; j < this.width - 1 ; j++) {
                // Orders each bucket by source index only. Because no surviving edge dominates
                // another, a larger source always comes with a larger target, which
                // getSuccessorFast relies on.
                successors.get(i).get(j).sort(new Comparator<Pair<Integer, Integer>>() {
                    // overriding the compare method
                    @Override
                    public int compare(Pair<Integer, Integer> m1,Pair<Integer, Integer> m2) {
                        if (m1.x== m2.x){
                            return 0;
                        }

                        else if (m1.x < m2.x) {
                            return -1;
                        }
                        else
                            return 1;
                    }
                });
            }
        }
    }


    /**
     * Quadratic variant: edge e is dropped when another edge z between the same two threads starts
     * strictly later and ends strictly earlier. Prints the kept and total counts.
     */
    public Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> filterEdges(Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> edges){
        Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> filteredEdges = new HashSet<>();
        boolean dominated;
        for(Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> e : edges) {
            dominated = false;
            for(Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> z : edges) {
                if(!e.equals(z)) {
                    if (e.x.x.equals(z.x.x) && e.y.x.equals(z.y.x)) {
                        // Example: e = (0,2)->(1,9) and z = (0,4)->(1,6) give 2 < 4 and 9 > 6, so
                        // e is dropped.
                        if (e.x.y < z.x.y && e.y.y > z.y.y) {
                            dominated = true;
                            break;
                        }
                    }
                }
            }

            if(!dominated) {
                filteredEdges.add(e);
            }
        }
        System.out.println("Kept " + filteredEdges.size() + "/" + edges.size() + " edges.");
        return filteredEdges;
    }


    // Binary search version of getSuccessor
    public int getSuccessorFast(Pair<Integer, Integer> u, int x) {
        // Same-thread lookups return -1.
        if (u.x == x)
            return -1;
        // Binary search for the first edge whose source index is at least u.y; in a filtered
        // bucket that edge also has the smallest target.
        List<Pair<Integer, Integer>> s = successors.get(u.x).get((x<u.x?x:x-1));
        int left = 0, right = s.size()-1;
        Pair<Integer, Integer> v;
        int mid;
            // Example on sources [2, 4, 6] with u.y = 3: mid 1 has 4 > 3, so right becomes 0 and
            // the loop ends with left at 0. Source 2 is too small, so the right + 1 check below
            // returns the target of source 4.
            while (left < right) {
                mid = left + (right - left) / 2;
                v = s.get(mid);
                if (v.x.equals(u.y)) {
                    return v.y;
                } else if (v.x < u.y) {
                    left = mid + 1;
                } else {
                    right = mid - 1;
                }
            }

        // An empty bucket leaves right at -1 and skips the loop; this check stops s.get(0) from
        // throwing.
        if (s.isEmpty())
            return -1;
        v = s.get(left);
        if (v.x >= u.y) {
            return v.y;
        }

        if (right < s.size() - 1) {
            v = s.get(right + 1);
            if (v.x > u.y) {
                return v.y;
            }
        }
        return -1;
    }

    /**
     * Keeps, for each thread pair, a list in which no edge dominates another; an edge dominates a
     * second one when it starts at or after it and ends at or before it. A new edge is dropped if
     * an existing one dominates it; otherwise it evicts the edges it dominates and is appended.
     * Example: list [(2,5)] with new edge (4,3) evicts (2,5) and leaves [(4,3)]; an exact
     * duplicate counts as dominated and is dropped.
     */
    public Set<Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> filterEdgesFast( Set<Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> edges) {
        Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> filteredEdges = new HashSet<>();

        List<List<LinkedList<Pair<Integer,Integer>>>> s = new ArrayList<>();
        for(int i = 0 ; i < width ; i++) {
            List<LinkedList<Pair<Integer,Integer>>> sT = new ArrayList<>();
            for (int j = 0; j < width - 1; j++) {
                LinkedList<Pair<Integer,Integer>> sTT = new LinkedList<>();
                sT.add(sTT);
            }
            s.add(sT);
        }

        for (Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> e : edges) {
            // Skip self edges
            if(e.x.x.equals(e.y.x)) {
                continue;
            }
            LinkedList<Pair<Integer,Integer>> sTT = s.get(e.x.x).get(e.x.x > e.y.x ? e.y.x :  e.y.x - 1);
            ListIterator<Pair<Integer,Integer>> it = sTT.listIterator();
            boolean dominated  = false;
            // Phase 1, insert the edge and remove the edges it dominates
            while(it.hasNext()) {
                Pair<Integer,Integer> x = it.next();
                if(x.x >= e.x.y && x.y <= e.y.y) {
                    dominated = true;
                    break;
                }
                else if(e.x.y >= x.x && e.y.y <= x.y) {
                    it.remove();
                }
            }

            if(!dominated) {
                sTT.add(new Pair<>(e.x.y,e.y.y));
            }
        }

        // Phase 2, fill in the filtered Edges
        for(int i = 0 ; i < width ; i ++) {
            for(int j = 0; j < width; j++) {
                if(i == j) {
                    continue;
                }
                for(Pair<Integer, Integer> x : s.get(i).get(j < i? j : j-1)) {
                    Pair<Integer, Integer> from = new Pair<>(i, x.x);
                    Pair<Integer, Integer> to   = new Pair<>(j, x.y);
                    filteredEdges.add(new Pair(from, to));
                }
            }
        }

        return filteredEdges;

    }


    /**
     * Linear variant: among edges from thread u.x to thread j whose source is at or after u.y,
     * returns the smallest target, or -1 if there is none. It does not depend on the bucket order.
     */
    public int getSuccessor(Pair<Integer,Integer> u, int j) {
        int x = Integer.MAX_VALUE;
        for(Pair<Integer,Integer> v : successors.get(u.x).get(j < u.x ? j : j-1)) {
            if(v.x >= u.y && v.y <= x) {
                x = v.y;
            }
        }
        return (x < Integer.MAX_VALUE ? x : -1);
    }

    /**
     * True when some edge leaving thread u.x at or after u.y lands in v's thread at or before v.y;
     * a -1 from getSuccessor means there is no such edge.
     */
    public boolean existsEdge(Pair<Integer, Integer> u, Pair<Integer, Integer> v) {
        int s = getSuccessor(u, v.x);
        return (s >= 0 && s <= v.y);
    }

    /**
     * Prints every stored edge as i,x -> j,y, in one block per source thread.
     */
    public void printEdges() {
        for(int i = 0 ; i < width ; i++){
            for(int j = 0 ; j < width ; j++) {
                if(i == j) continue;
                for (Pair<Integer,Integer> e : successors.get(i).get(j < i? j : j-1)) {
                    System.out.println(i + "," + e.x + " -> " + j + "," + e.y);
                }
            }
            System.out.println("----------------------------------");
        }
        System.out.println("=====================================");
    }
}
