/*
 * Checks PartialOrder on small traces: an edge between two threads must be found from either end
 * and in either storage direction, close transitively through a third thread, stay out of a copy
 * made before it, follow from a read to a write forked after its source, and set only the plain
 * reversal flag when the reversed events do not conflict.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PartialOrderTest{
	// Thread 0 has 3 events, thread 1 has 6 and thread 2 has 4, begin events included, so each
	// pair of threads keeps its edges in the arrays of the shorter one.
	static PartialOrder partialOrder() throws Exception{
		// Threads A, B and C are numbered 0, 1 and 2, and each thread's index 0 is its begin
		// event, so A|w(a)|1 is e(0,1).
		return new PartialOrder(new Trace(Traces.file("A|w(a)|1", "A|w(a)|2", "B|w(b)|3", "B|w(b)|4", "B|w(b)|5",
				"B|w(b)|6", "B|w(b)|7", "C|w(c)|8", "C|w(c)|9", "C|w(c)|10"), false, false, false));
	}

	static Pair<Integer,Integer> e(int thread, int index){
		return new Pair<>(thread, index);
	}

	@Test
	public void edgesAreFoundFromBothEndsInBothStorageDirections() throws Exception{
		PartialOrder po = partialOrder();
		po.pushEdge(e(0,1), e(1,3)); // shorter thread as source
		po.pushEdge(e(1,4), e(0,2)); // shorter thread as target
		assertTrue(po.existsEdge(e(0,1), e(1,3)));
		// Later events of the target's thread follow the edge by thread order, while e(1,2) comes
		// before its target.
		assertTrue(po.existsEdge(e(0,1), e(1,5)));
		assertFalse(po.existsEdge(e(0,1), e(1,2)));
		assertEquals(3, po.getSuccessor(e(0,1), 1));
		assertEquals(1, po.getPredecessor(e(1,3), 0));
		// -1 means thread 0 has no event before e(1,2).
		assertEquals(-1, po.getPredecessor(e(1,2), 0));
		assertTrue(po.existsEdge(e(1,4), e(0,2)));
		// e(1,5) comes after the edge's source e(1,4), so it is not ordered before e(0,2).
		assertFalse(po.existsEdge(e(1,5), e(0,2)));
		assertEquals(2, po.getSuccessor(e(1,4), 0));
		assertEquals(-1, po.getSuccessor(e(1,5), 0));
		assertEquals(4, po.getPredecessor(e(0,2), 1));
		assertTrue(po.unordered(e(0,2), e(1,5)));
		// Thread 2 takes part in no edge.
		assertTrue(po.unordered(e(0,1), e(2,1)));
	}

	@Test
	public void edgesCloseTransitivelyThroughAThirdThread() throws Exception{
		PartialOrder po = partialOrder();
		po.pushEdge(e(0,1), e(2,2));
		po.pushEdge(e(2,3), e(1,2));
		// The chain runs e(0,1) to e(2,2), by thread order to e(2,3), then to e(1,2).
		assertTrue(po.existsEdge(e(0,1), e(1,2)));
		assertEquals(2, po.getSuccessor(e(0,1), 1));
		assertEquals(1, po.getPredecessor(e(1,2), 0));
		// The last event of thread 2 before e(1,2) is the edge's source, index 3.
		assertEquals(3, po.getPredecessor(e(1,2), 2));
		assertTrue(po.unordered(e(0,2), e(1,5)));
		assertTrue(po.unordered(e(0,2), e(2,3)));
	}

	@Test
	public void aCopyKeepsItsEdgesWhenTheOriginalGrows() throws Exception{
		PartialOrder po = partialOrder();
		po.pushEdge(e(0,1), e(1,3));
		PartialOrder copy = new PartialOrder(po, true);
		// After this edge the original's first successor in thread 1 moves to index 1, while the
		// copy still answers 3.
		po.pushEdge(e(0,1), e(1,1));
		po.pushEdge(e(1,5), e(2,1));
		assertEquals(1, po.getSuccessor(e(0,1), 1));
		assertEquals(3, copy.getSuccessor(e(0,1), 1));
		assertTrue(copy.unordered(e(1,5), e(2,1)));
	}

	@Test
	public void aReadPrecedesAWriteForkedAfterItsSource() throws Exception{
		// B is named first by the fork, so it is thread 1 with its begin after the fork; C is
		// thread 2, and its read e(2,1) observes A's write e(0,1).
		PartialOrder po = new PartialOrder(new Trace(Traces.file("A|w(x)|1", "A|fork(B)|2", "C|r(x)|3", "B|w(x)|4"), false, false, false));
		po.pushHB(e(0,2), e(1,0));
		po.pushRead(e(2,1));
		assertTrue(po.existsEdge(e(2,1), e(1,1)));
	}

	@Test
	public void onlyAReversedEdgeBetweenConflictingEventsSetsItsFlag() throws Exception{
		PartialOrder po = new PartialOrder(new Trace(Traces.file("A|r(q)|1", "B|w(z)|2", "A|w(y)|3", "C|w(y)|4"), false, false, false));
		po.pushEdge(e(1,1), e(2,1));
		// A|w(y) precedes B|w(z) against trace order, but those two do not conflict; the closed
		// edge to C|w(y) conflicts but keeps trace order.
		po.pushEdgeAndClose(e(0,2), e(1,1)); // reversed, and closes to A|w(y) before C|w(y) in trace order
		assertTrue(po.existsEdge(e(0,2), e(2,1)));
		assertTrue(po.reversedTraceOrder);
		assertFalse(po.reversedTraceOrderOnConflicting);
	}
}
