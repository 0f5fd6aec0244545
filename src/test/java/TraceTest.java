/*
 * Tests how Trace parses a trace file: its event order, fork/join happens-before edges, read
 * observations, lock matching and guarding, per-thread lookups, and the refusal of malformed
 * input. It also tests the "shrink" command through Main.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class TraceTest{
	/**
	 * main writes x and forks worker; worker writes x and writes then reads tmp; main then joins
	 * worker and writes x again.
	 */
	static final String[] FORK_JOIN = {"main|w(x)|1", "main|fork(worker)|2", "worker|w(x)|3", "worker|w(tmp)|4",
			"worker|r(tmp)|5", "main|join(worker)|6", "main|w(x)|7"};

	static Pair<Integer,Integer> e(int thread, int index){
		return new Pair<>(thread, index);
	}

	@Test
	public void shrinkWritesTheTraceWithoutThreadLocalAccesses() throws Exception{
		// Called with no lines, this gives an empty temporary file, used here as the output path.
		String out = Traces.file();
		Traces.main("shrink", Traces.file(FORK_JOIN), "false", "false", out);
		// Only worker touches tmp, so both tmp lines are dropped, while the other lines keep their
		// original ids.
		assertEquals(Arrays.asList("main|w(x)|1", "main|fork(worker)|2", "worker|w(x)|3", "main|join(worker)|6", "main|w(x)|7"),
				Files.readAllLines(Paths.get(out)));
		Trace shrunk = new Trace(out, false, false, false);
		// The five lines yield seven entries, with worker's two entries placed between main's
		// third and fourth.
		assertEquals(Arrays.asList(e(0,0), e(0,1), e(0,2), e(1,0), e(1,1), e(0,3), e(0,4)), shrunk.trace);
	}

	@Test
	public void forkAndJoinGiveHappensBeforeEdgesUnlessDropped() throws Exception{
		String file = Traces.file(FORK_JOIN);
		Trace trace = new Trace(file, false, false, false);
		// worker's begin event comes right after the fork line.
		assertEquals(e(1,0), trace.trace.get(3));
		// The fork gives an edge from main's e(0,2) to worker's e(1,0), and the join is stored
		// backward, from main's e(0,3) to worker's e(1,3); two edges in all.
		assertEquals(Collections.singleton(e(1,0)), trace.HBedges.get(e(0,2)));
		assertEquals(Collections.singleton(e(1,3)), trace.inverseHBEdges.get(e(0,3)));
		assertEquals(2, trace.HBedges.size());
		Trace dropped = new Trace(file, false, true, false);
		// The second boolean drops fork and join, so both maps stay empty.
		assertTrue(dropped.HBedges.isEmpty() && dropped.inverseHBEdges.isEmpty());
		// A join that first names its thread adds no edge.
		assertTrue(new Trace(Traces.file("a|join(b)|1", "b|w(x)|2"), false, false, false).HBedges.isEmpty());
	}

	@Test
	public void readsObserveTheLastEarlierWriteOfAnyThread() throws Exception{
		Trace trace = new Trace(Traces.file("A|r(x)|1", "A|w(x)|2", "B|w(x)|3", "A|r(x)|4", "B|r(x)|5", "A|w(x)|6"), false, false, false);
		// A's first read has no earlier write, so it maps to itself.
		assertEquals(e(0,1), trace.observation.get(e(0,1)));
		// A's read at id 4 observes B's write at id 3, not A's own earlier write at id 2.
		assertEquals(e(1,1), trace.observation.get(e(0,3)));
		assertEquals(e(1,1), trace.observation.get(e(1,2)));
		assertEquals(Set.of(e(0,3), e(1,2)), trace.reverseObservation.get(e(1,1)));
		// Nothing reads A's write at id 2, so it has no entry at all rather than an empty set.
		assertNull(trace.reverseObservation.get(e(0,2)));
	}

	@Test
	public void locksAreMatchedAndGuardTheirCriticalSections() throws Exception{
		Trace trace = new Trace(Traces.file("A|w(x)|1", "A|acq(l)|2", "A|acq(m)|3", "A|w(x)|4", "A|rel(m)|5", "A|rel(l)|6",
				"B|acq(l)|7", "B|r(x)|8", "B|rel(l)|9"), false, false, false);
		// Lock 0 is l; the match is stored in both directions, between A's acquire at index 2 and
		// its release at index 6.
		assertEquals(Integer.valueOf(6), trace.lockMatch.get(0).get(2));
		assertEquals(Integer.valueOf(2), trace.lockMatch.get(0).get(6));
		assertEquals(Set.of(0), trace.getLocalGuardingLocks(e(0,2)));
		assertEquals(Set.of(0, 1), trace.getLocalGuardingLocks(e(0,4)));
		// The acquire and release events count as guarded by their own lock: m's release at index
		// 5 is still inside {0, 1}.
		assertEquals(Set.of(0, 1), trace.getLocalGuardingLocks(e(0,5)));
		assertEquals(Set.of(0), trace.getLocalGuardingLocks(e(0,6)));
		assertTrue(trace.getLocalGuardingLocks(e(0,1)).isEmpty());
		assertTrue(trace.protectedSameLock(e(0,4), e(1,2)));
		assertFalse(trace.protectedSameLock(e(0,1), e(1,2)));
	}

	@Test
	public void lookupsCountTheEventItselfOnlyWhenInclusive() throws Exception{
		Trace trace = new Trace(Traces.file("A|w(x)|1", "A|r(x)|2", "A|w(x)|3", "A|acq(l)|4", "A|rel(l)|5", "B|r(x)|6", "C|w(y)|7"),
				false, false, false);
		// With inclusive set, A's write at index 3 finds itself; exclusive, no later write of x
		// exists in A, so -1.
		assertEquals(3, trace.getFromEtoWrites(e(0,3), 0, true));
		assertEquals(-1, trace.getFromEtoWrites(e(0,3), 0, false));
		assertEquals(1, trace.getFromEtoWrites(e(0,0), 0, false));
		assertEquals(2, trace.getFromEtoReads(e(0,2), 0, true));
		assertEquals(-1, trace.getFromEtoReads(e(0,2), 0, false));
		assertEquals(5, trace.getFromEtoReleases(e(0,5), 0, true));
		assertEquals(-1, trace.getFromEtoReleases(e(0,5), 0, false));
		assertEquals(3, trace.getToEfromWrites(e(0,3), 0, true));
		// The latest write of x before index 3 is the one at index 1.
		assertEquals(1, trace.getToEfromWrites(e(0,3), 0, false));
		// C never writes x.
		assertEquals(-1, trace.getToEfromWrites(e(2,1), 0, true));
		assertEquals(Set.of(0), trace.getGlobalLocs(0, 1));
		assertTrue(trace.getGlobalLocs(0, 2).isEmpty());
		// Trace positions: A at 0-5, B at 6-7, C at 8-9.
		assertEquals(6, trace.getNextSeqEvent(2, 1));
		// No event of B comes after trace position 7.
		assertEquals(-1, trace.getNextSeqEvent(7, 1));
	}

	@Test
	public void malformedTracesAreRefusedWithTheirLineNumber() throws Exception{
		// Refused in turn: a malformed operation, a release with no acquire, an acquire of a lock
		// still held (the blank line counts toward the line number), and a lock never released,
		// reported at its acquire.
		assertRefused("line 2:", "T0|w(x)|1", "T0|w x|2");
		assertRefused("line 2:", "T0|acq(l)|1", "T1|rel(l)|2");
		assertRefused("line 3:", "T0|acq(l)|1", "", "T1|acq(l)|3");
		assertRefused("line 2:", "T0|w(x)|1", "T0|acq(l)|2", "T0|w(x)|3");
	}

	static void assertRefused(String prefix, String... lines) throws Exception{
		try {
			new Trace(Traces.file(lines), false, false, false);
			fail("accepted " + Arrays.toString(lines));
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith(prefix));
		}
	}
}
