/*
 * Tests race analysis end to end through Main's "analyze" command, and also directly on
 * RaceFunction and RaceDetection, each over a small trace written to a temporary file by
 * Traces.file. The trace lines take the form thread|operation|id. After the file, the first
 * boolean argument drops the fork/join order, the second prints a witness reordering, and an
 * optional fifth argument names a warnings file. The helpers build event keys and expected runs of
 * output lines.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class RaceFunctionTest{
	/**
	 * Event key: the thread's number and the event's position within that thread.
	 */
	static Pair<Integer,Integer> e(int thread, int index){
		return new Pair<>(thread, index);
	}

	static String lines(String... lines){
		// The trailing separator makes the last expected line match only as a whole line, so "Is
		// complete?: true" cannot match a longer line that merely starts with it.
		return String.join(System.lineSeparator(), lines) + System.lineSeparator();
	}

	@Test
	public void analyzeFindsARaceWhereTheOtherCriticalSectionCanRunFirst() throws Exception{
		// Running T1's critical section before T0's brings the two writes of x next to each other,
		// so exactly one race is found and the result is complete.
		String out = Traces.main("analyze", Traces.file("T0|w(x)|1", "T0|acq(l)|2", "T0|rel(l)|3", "T1|acq(l)|4", "T1|rel(l)|5", "T1|w(x)|6"));
		assertTrue(out, out.contains(lines("Num races: 1", "Is complete?: true")));
	}

	@Test
	public void dropHBIgnoresTheOrderOfForkAndJoin() throws Exception{
		String file = Traces.file(TraceTest.FORK_JOIN);
		// With fork and join kept, main's writes of x are ordered against worker's write, so there
		// are no races; dropping them leaves worker's write racing both of main's.
		assertTrue(Traces.main("analyze", file, "false", "false").contains("Num races: 0"));
		assertTrue(Traces.main("analyze", file, "true", "false").contains("Num races: 2"));
	}

	@Test
	public void witnessPrintsAReorderingThatEndsWithTheRace() throws Exception{
		String out = Traces.main("analyze", Traces.file("T0|acq(l)|1", "T0|w(x)|2", "T0|rel(l)|3", "T1|acq(l)|4", "T1|rel(l)|5", "T1|w(x)|6"),
				"false", "true");
		// The witness runs T1's whole section first, then T0 up to its write, and ends with T1's
		// write.
		assertTrue(out, out.contains(lines("T1|acq(l)|4", "T1|rel(l)|5", "T0|acq(l)|1", "T0|w(x)|2", "T1|w(x)|6")));
		assertTrue(out.contains("Num races: 1"));
	}

	@Test
	public void outputFileGetsTheWarningsAndTheCommunicationGraph() throws Exception{
		// The path is built by appending a file name, so that replacing ".txt" with ".dot" below
		// gives the graph file beside it.
		String warnings = Files.createTempDirectory("out") + "/warnings.txt";
		Traces.main("analyze", Traces.file("T0|w(x)|10", "T1|w(x)|20", "T1|r(y)|21", "T2|w(y)|22"), "false", "false", warnings);
		List<String> lines = Files.readAllLines(Paths.get(warnings));
		// The first line is all digits; each later line names one race as two events separated by
		// a space.
		assertTrue(lines.get(0).matches("\\d+"));
		assertEquals(List.of("T0|w(x)|10 T1|w(x)|20", "T1|r(y)|21 T2|w(y)|22"), lines.subList(1, lines.size()));
		String dot = Files.readString(Paths.get(warnings.replace(".txt", ".dot")));
		// x races T0 with T1 and y races T1 with T2, so node 2 is the thread shared by both edges,
		// and the two other nodes get no edge between them.
		assertTrue(dot, dot.contains("1 -- 2;") && dot.contains("3 -- 2;") && !dot.contains("1 -- 3;") && !dot.contains("3 -- 1;"));
	}

	@Test
	public void multipleRacesGraphWeighsPairsByRacyEvents() throws Exception{
		String dot = Files.createTempFile("graph", ".dot").toString();
		new RaceFunction(Traces.file("T0|w(x)|1", "T0|w(x)|2", "T1|r(x)|3", "T2|w(y)|4"), false, false).printCommunicationGraphMR(false, dot);
		// Nodes here start at 0, and T2 touches only y, so the only edge is the T0–T1 pair, with
		// label 2.
		assertEquals("graph G{\n0 -- 1[label=\"2\"];\n}", Files.readString(Paths.get(dot)));
	}

	@Test
	public void aPairWhoseClosurePassesTheRemoteEventIsOnlyAMayRace() throws Exception{
		String file = Traces.file("T0|w(y)|1", "T1|acq(m)|2", "T1|r(y)|3", "T1|w(x)|4", "T1|rel(m)|5", "T0|w(y)|6", "T0|acq(m)|7",
				"T0|rel(m)|8", "T0|w(x)|9", "T0|w(z)|10", "T1|w(z)|11", "T1|w(z)|12", "T1|w(z)|13");
		String warnings = Files.createTempFile("warnings", ".txt").toString();
		String out = Traces.main("analyze", file, "false", "false", warnings);
		assertTrue(out, out.contains(lines("Num races: 5", "Is complete?: false")));
		// Given the test's name, this pair is expected to count only as a may-race, so it is
		// absent from the warnings file.
		assertFalse(Files.readAllLines(Paths.get(warnings)).contains("T0|w(x)|9 T1|w(x)|4"));
	}

	@Test
	public void decisionOrdersOnlyEventsWithinTheIdeal() throws Exception{
		String out = Traces.main("analyze", Traces.file("T0|acq(m0)|1", "T0|w(v0)|4", "T0|rel(m0)|5", "T1|acq(m0)|6", "T2|w(v0)|8",
				"T1|w(v0)|12", "T1|rel(m0)|14", "T2|acq(m1)|16", "T2|rel(m1)|17", "T1|r(v0)|19"), "false", "true");
		assertTrue(out, out.contains(lines("T1|acq(m0)|6", "T1|w(v0)|12", "T1|rel(m0)|14", "T0|acq(m0)|1", "T0|w(v0)|4", "T1|r(v0)|19")));
	}

	@Test
	public void closuresThatReachPastAnEventGiveMayRacesAndAnIncompleteResult() throws Exception{
		// T1's read of y needs T2's critical section, so T0's, acquired earlier, completes past U.
		RaceFunction vHasUPast = new RaceFunction(Traces.file("T0|acq(l)|1", "T0|w(x)|2", "T0|rel(l)|3", "T2|acq(l)|4", "T2|w(y)|5",
				"T1|r(y)|6", "T1|w(x)|7", "T2|rel(l)|8"), false, false);
		// The counters and mayRaces read below are filled only by getRaces, so it must run first.
		vHasUPast.getRaces();
		assertEquals(1, vHasUPast.numTimesVhasUpast);
		assertEquals(1, vHasUPast.mayRaces.size());
		assertEquals(1, vHasUPast.numRaces());
		assertFalse(vHasUPast.isComplete);
		// C's reads need both critical sections, so A's completes past its writes of x.
		RaceFunction uHasVPast = new RaceFunction(Traces.file("A|acq(l)|1", "A|w(z)|2", "A|w(x)|3", "A|w(x)|4", "A|w(x)|5", "A|rel(l)|6",
				"B|acq(l)|7", "B|w(y)|8", "C|r(z)|9", "C|r(y)|10", "C|w(x)|11", "B|rel(l)|12"), false, false);
		uHasVPast.getRaces();
		assertEquals(3, uHasVPast.numTimesUhasVpast);
		assertEquals(3, uHasVPast.mayRaces.size());
		// Three may-races are counted, but only two races.
		assertEquals(2, uHasVPast.numRaces());
		assertFalse(uHasVPast.isComplete);
	}

	/**
	 * Two critical sections on l, each holding a write of x: T0's in the first three lines and
	 * T1's in the last three.
	 */
	static RaceDetection locked() throws Exception{
		return new RaceDetection(new Trace(Traces.file("T0|acq(l)|1", "T0|w(x)|2", "T0|rel(l)|3", "T1|acq(l)|4", "T1|w(x)|5", "T1|rel(l)|6"),
				false, false, false), false);
	}

	@Test
	public void lockClosureCompletesAllButTheLatestOpenCriticalSection() throws Exception{
		RaceDetection open = locked();
		open.pushCausalPastObsAndCloseLocks(e(1,2), false);
		open.pushCausalPastObsAndCloseLocks(e(0,2), false);
		// Without closing locks, each thread stops where it was pushed.
		assertArrayEquals(new int[]{2, 2}, open.lastEvent);

		RaceDetection closed = locked();
		closed.remote = 1;
		closed.pushCausalPastObsAndCloseLocks(e(1,2), true);
		closed.pushCausalPastObsAndCloseLocks(e(0,2), true);
		// With T1 as the remote thread, T0's open section is completed up to its release at index
		// 3, while T1's stays open at index 2.
		assertArrayEquals(new int[]{3, 2}, closed.lastEvent);
		assertTrue(closed.remoteHasOpenLock());
		assertFalse(closed.openLocksReverse());

		// A single open section stays open, even when a later one of its lock is completed.
		RaceDetection reverse = locked();
		reverse.pushCausalPastObsAndCloseLocks(e(0,2), true);
		reverse.pushCausalPastObsAndCloseLocks(e(1,3), true);
		// T1 was pushed up to its release, but T0's only open section still stays at index 2.
		assertArrayEquals(new int[]{2, 3}, reverse.lastEvent);
		assertTrue(reverse.openLocksReverse());

		// Completed sections that po leaves unordered are ordered as in the trace.
		RaceDetection completed = locked();
		completed.pushCausalPastObsAndCloseLocks(e(1,3), true);
		completed.pushCausalPastObsAndCloseLocks(e(0,3), true);
		// Both sections are complete, so po gains an edge from T0's event at index 3 to T1's event
		// at index 1, following trace order.
		assertTrue(completed.po.existsEdge(e(0,3), e(1,1)));
		assertFalse(completed.hasOpenLocks());
	}

	@Test
	public void getTopTakesTheEnabledEventFirstInTheTrace() throws Exception{
		RaceDetection rd = new RaceDetection(new Trace(Traces.file("T0|w(x)|1", "T1|w(y)|2", "T0|w(z)|3"), false, false, false), false);
		// Each stop is exclusive: T1 has no event to offer once its next index reaches 2.
		int[] stops = {3, 2};
		assertEquals(0, rd.getTop(new int[]{1, 1}, stops));
		rd.po.pushEdge(e(1,1), e(0,1));
		// The new po edge makes T0's next event wait for T1's event at index 1, so T1 is chosen.
		assertEquals(1, rd.getTop(new int[]{1, 1}, stops));
		assertEquals(0, rd.getTop(new int[]{1, 2}, stops));
		// Both threads are at their stops, so -1.
		assertEquals(-1, rd.getTop(new int[]{3, 2}, stops));
		// The indices are sorted by value: 3 (value 0), 1 (value 1), then 0 and 2, whose value 2
		// ties and keeps lower-index-first order.
		assertArrayEquals(new int[]{3, 1, 0, 2}, rd.threadIncreasingOrder(new int[]{2, 1, 2, 0}));
	}
}
