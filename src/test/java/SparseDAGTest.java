/*
 * Checks SparseDAG's fast successor lookup and fast edge filter against their plain counterparts.
 * Each DAG is built from a thread count, per-thread lengths and a set of cross-thread edges
 * between (thread, index) pairs.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SparseDAGTest{
	static Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> edge(int from, int fromIndex, int to, int toIndex){
		return new Pair<>(new Pair<>(from, fromIndex), new Pair<>(to, toIndex));
	}

	@Test(timeout = 5000)
	public void binarySearchFindsTheSameSuccessorAsTheScan(){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> edges = new HashSet<>();
		// Seven edges from thread 0 at 100k to thread 1 at 100k+50, for k = 1 to 7.
		for (int k = 1; k <= 7; k++)
			edges.add(edge(0, 100*k, 1, 100*k+50));
		edges.add(edge(0, 150, 1, 900)); // made redundant by 200 -> 250
		SparseDAG dag = new SparseDAG(3, new int[]{1000, 1000, 1000}, edges);
		for (int y = 0; y < 800; y += 25)
			assertEquals("from index " + y, dag.getSuccessor(new Pair<>(0, y), 1), dag.getSuccessorFast(new Pair<>(0, y), 1));
		// No edge reaches thread 2.
		assertEquals(-1, dag.getSuccessorFast(new Pair<>(0, 5), 2));
	}

	@Test
	public void theQuadraticFilterKeepsWhatTheFastOneKeeps(){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> edges = Set.of(edge(0, 1, 1, 2), edge(0, 3, 1, 4), edge(0, 2, 1, 5));
		SparseDAG dag = new SparseDAG(2, new int[]{6, 6}, edges);
		// The edge 0@2→1@5 is dropped, because 0@3 follows 0@2 and already reaches 1@4, which
		// comes before 1@5.
		assertEquals(Set.of(edge(0, 1, 1, 2), edge(0, 3, 1, 4)), dag.filterEdges(edges));
		assertEquals(dag.filterEdgesFast(edges), dag.filterEdges(edges));
	}
}
