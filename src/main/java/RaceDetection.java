/*
 * Keeps the races found in a trace and grows an ideal, one prefix per thread recorded in
 * lastEvent, around an event. Races are stored in racesBi under both of their events, with
 * racyEvents kept in step, and numRaces and writeWarnings read that store.
 * pushCausalPastObsAndCloseLocks drives the growth: closeIdeal pops pending events into extend,
 * then pushes the po predecessors of each thread's last event back into pending until a pass adds
 * nothing, and closeLockRound repeats lock completion and ordering while it still changes
 * something. The ideal and po are shared state; extend and the lock methods push edges into po and
 * fold its reversedTraceOrder flag into their own after each push. getTop and getWitness then list
 * an ideal as a Trace.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.IntStream;

/**
 * Base of the race searches: the trace and its partial order, the store of races, and the ideal
 * that grows around a pair of events. The ideal holds the events (t,k) with k <= lastEvent[t].
 */
public class RaceDetection{
	public Trace trace;
	public PartialOrder po, basePo, basePoU;
	public boolean constructWitness, printRaces, isComplete, reversedTraceOrder;
	/**
	 * remote is a thread number, read by remoteHasOpenLock and closedRemoteLock together with
	 * remoteV.
	 */
	public int center, remote;
	public Pair<Integer,Integer> centerU, remoteV;
	/** Index of the last event of each thread in the ideal, -1 when it holds none. */
	public int[] lastEvent, lastEventU;
	/**
	 * Events per thread, the begin event included.
	 */
	public int[] seqTlengths;
	public int numRacesNoLocks, numRacesOpenLocksNoReverse, numRacesDecision, numRacesFromApproximator,
			numRacesWithReversedOrder, numTimesCalledDecision, numMakeRespectFails, numArbitraryOrderFails,
			numTimesUhasVpast, numTimesVhasUpast;
	/** Races by thread, event index, other thread, then that thread's event indices; each pair under both ends. */
	public List<Map<Integer, Map<Integer, SortedSet<Integer>>>> racesBi;
	/** Per thread, the events that have a race partner. */
	public List<SortedSet<Integer>> racyEvents;
	/**
	 * Ordered pairs: (u,v) and (v,u) are distinct entries, so numMayRaces counts each order added.
	 */
	Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> mayRaces = new HashSet<>();
	/** Events that the ideal has yet to take in. */
	Deque<Pair<Integer,Integer>> pending = new ArrayDeque<>();

	public RaceDetection(String filename, boolean dropHB, boolean constructWitness){
		this(new Trace(filename, false, dropHB, true), constructWitness);
	}

	public RaceDetection(Trace trace, boolean constructWitness){
		this(trace, new PartialOrder(trace), constructWitness, new int[trace.numThreads]);
		// A fresh int array is all zeros, which would put each thread's begin event in the ideal;
		// -1 empties it.
		Arrays.fill(lastEvent, -1);
	}

	public RaceDetection(Trace trace, PartialOrder po, boolean constructWitness, int[] lastEvent){
		this.trace = trace;
		this.po = po;
		this.constructWitness = constructWitness;
		// Cloned so that growing the ideal never writes into the caller's array.
		this.lastEvent = lastEvent.clone();
		lastEventU = new int[trace.numThreads];
		Arrays.fill(lastEventU, -1);
		seqTlengths = new int[trace.numThreads];
		racesBi = new ArrayList<>();
		racyEvents = new ArrayList<>();
		for (int i = 0; i < trace.numThreads; i++){
			seqTlengths[i] = trace.seqTraces[i].length;
			racesBi.add(new TreeMap<>());
			racyEvents.add(new TreeSet<>());
		}
		isComplete = true;
		printRaces = true;
	}

	/** Stores the pair under both of its events, which become racy. */
	public void addRaceBi(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		addPartner(u, v);
		addPartner(v, u);
	}

	void addPartner(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		// TreeMap and TreeSet keep partner threads and indices sorted, so writeWarnings lists
		// races by thread and then index.
		racesBi.get(u.x).computeIfAbsent(u.y, k -> new TreeMap<>()).computeIfAbsent(v.x, k -> new TreeSet<>()).add(v.y);
		racyEvents.get(u.x).add(u.y);
	}

	/** Takes the pair out again; an event left with no partner is no longer racy. */
	public void removeRaceBi(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		removePartner(u, v);
		removePartner(v, u);
	}

	void removePartner(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		Map<Integer, SortedSet<Integer>> partners = racesBi.get(u.x).get(u.y);
		// A pair that was never stored leaves the maps unchanged, so removing it, or removing
		// twice, does nothing.
		if (partners == null || !partners.containsKey(v.x))
			return;
		partners.get(v.x).remove(v.y);
		if (partners.get(v.x).isEmpty())
			partners.remove(v.x);
		// An event leaves racyEvents exactly when its last partner goes, keeping
		// getNumRaciesOfThread equal to the number of events with a partner.
		if (partners.isEmpty()){
			racesBi.get(u.x).remove(u.y);
			racyEvents.get(u.x).remove(u.y);
		}
	}

	/** u has a race partner in thread j. */
	public boolean racesThread(Pair<Integer,Integer> u, int j){
		Map<Integer, SortedSet<Integer>> partners = racesBi.get(u.x).get(u.y);
		return partners != null && partners.containsKey(j);
	}

	public int getNumRaciesOfThread(int i){
		return racyEvents.get(i).size();
	}

	/** Number of stored pairs, each counted once. */
	public int numRaces(){
		int n = 0;
		for (Map<Integer, Map<Integer, SortedSet<Integer>>> races : racesBi)
			for (Map<Integer, SortedSet<Integer>> partners : races.values())
				for (SortedSet<Integer> events : partners.values())
					n += events.size();
		// Each pair sits under both ends, so one race such as (0,3)-(1,5) adds 1 under each and
		// counts 2 before halving.
		return n/2;
	}

	public void addRace(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		addRaceBi(u, v);
		if (printRaces)
			System.out.println("Race: " + u + " " + v);
	}

	public void addMayRace(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		mayRaces.add(new Pair<>(u, v));
	}

	/** Writes time, then a line per race: the input lines of its two events, the lower thread's first. */
	public void writeWarnings(String filename, String time){
		List<String> out = new ArrayList<>();
		out.add(time);
		for (int i = 0; i < racesBi.size(); i++)
			for (Map.Entry<Integer, Map<Integer, SortedSet<Integer>>> u : racesBi.get(i).entrySet())
				for (Map.Entry<Integer, SortedSet<Integer>> partners : u.getValue().entrySet())
					for (int y : partners.getValue())
						if (partners.getKey() > i)
							out.add(trace.lines.get(trace.seqTraces[i][u.getKey()].inputTraceIndex) + " "
									+ trace.lines.get(trace.seqTraces[partners.getKey()][y].inputTraceIndex));
		try {
			Files.write(Paths.get(filename), out);
		} catch (IOException e) {
			// Rethrown unchecked so callers need not declare IOException.
			throw new UncheckedIOException(e);
		}
	}

	/** The counters and the numbers of races and may-races, one name: value a line. */
	public String printRaceData(){
		return "numRacesNoLocks: " + numRacesNoLocks
				+ "\nnumRacesOpenLocksNoReverse: " + numRacesOpenLocksNoReverse
				+ "\nnumRacesDecision: " + numRacesDecision
				+ "\nnumRacesFromApproximator: " + numRacesFromApproximator
				+ "\nnumRacesWithReversedOrder: " + numRacesWithReversedOrder
				+ "\nnumTimesCalledDecision: " + numTimesCalledDecision
				+ "\nnumMakeRespectFails: " + numMakeRespectFails
				+ "\nnumArbitraryOrderFails: " + numArbitraryOrderFails
				+ "\nnumTimesUhasVpast: " + numTimesUhasVpast
				+ "\nnumTimesVhasUpast: " + numTimesVhasUpast
				+ "\nnumRaces: " + numRaces()
				+ "\nnumMayRaces: " + mayRaces.size();
	}

	/** Thread ids sorted by value ascending, ties by id. */
	public int[] threadIncreasingOrder(int[] values){
		// Sorting an ordered stream is stable, so equal values keep id order: values {5,2,5} give
		// {1,0,2}.
		return IntStream.range(0, values.length).boxed().sorted(Comparator.comparingInt(t -> values[t])).mapToInt(t -> t).toArray();
	}

	/** First index of thread j at or after from (after, when not inclusive) that conflicts with u, or -1. */
	public int getNextConflicting(Pair<Integer,Integer> u, int from, int j, boolean inclusive){
		Event ev = trace.seqTraces[u.x][u.y];
		// Lock and NOOP events conflict with nothing.
		if (ev.kind != EventKind.WRITE_READ)
			return -1;
		Pair<Integer,Integer> start = new Pair<>(j, from);
		int w = trace.getFromEtoWrites(start, ev.location, inclusive);
		// A read conflicts only with writes, so thread j's reads are searched only when u writes.
		int r = ev.type == EventType.WRITE ? trace.getFromEtoReads(start, ev.location, inclusive) : -1;
		// The nearer of the two hits wins, a missing one being skipped: w = 7 and r = 4 give 4; w
		// = -1 and r = 4 give 4.
		return w < 0 ? r : r < 0 ? w : Math.min(w, r);
	}

	public void initLastEvents(){
		Arrays.fill(lastEvent, -1);
		// The flag is cleared with the ideal because it records reversals pushed while growing
		// that ideal.
		reversedTraceOrder = false;
	}

	/**
	 * Grows the ideal until it holds u and all that must happen before it, closed under thread
	 * order, fork and join, observed writes and po predecessors, and with closeLocks under the
	 * locks. Every event of the ideal but u is settled: its prefix is pushed and, if a read, what it
	 * reads.
	 */
	public void pushCausalPastObsAndCloseLocks(Pair<Integer,Integer> u, boolean closeLocks){
		// Pushing u first makes extend take it in, but extend leaves u itself unsettled.
		pending.push(u);
		closeIdeal(u);
		// The body is empty because each round does the work; the loop ends at the first round
		// that adds neither an event nor an edge.
		while (closeLocks && closeLockRound(u)){
		}
	}

	/** Takes the pending events in with all that they need; true when the ideal grew. */
	boolean closeIdeal(Pair<Integer,Integer> u){
		boolean grew = false;
		while (!pending.isEmpty()){
			while (!pending.isEmpty())
				grew |= extend(pending.pop(), u);
			for (int t = 0; t < lastEvent.length; t++)
				for (int i = 0; i < lastEvent.length && lastEvent[t] >= 0; i++){
					// Its own thread is skipped, since the prefix already holds the events before
					// its last one.
					int p = i == t ? -1 : po.getPredecessor(new Pair<>(t, lastEvent[t]), i);
					// Example: lastEvent = {2,1}; if thread 1's predecessor of (0,2) is 3, (1,3)
					// is pushed and the outer loop runs again.
					if (p > lastEvent[i])
						pending.push(new Pair<>(i, p));
				}
		}
		return grew;
	}

	/**
	 * Raises lastEvent[e.x] to e.y. The events that join get their fork and join edges, and they
	 * and the thread's former last event are settled, all but u; true when the ideal grew.
	 */
	boolean extend(Pair<Integer,Integer> e, Pair<Integer,Integer> u){
		int from = lastEvent[e.x];
		// An event already held gives no growth and no work, so events pushed more than once cost
		// little.
		if (from >= e.y)
			return false;
		// Raised before the loop, so events of this thread up to e.y pushed during the loop return
		// at once in extend.
		lastEvent[e.x] = e.y;
		// Starting at from rather than from+1 settles the former last event too, so an event
		// skipped as u in an earlier call is settled once the ideal grows past it; from = -1
		// starts at 0.
		for (int k = Math.max(from, 0); k <= e.y; k++){
			Pair<Integer,Integer> a = new Pair<>(e.x, k);
			// Only events new to the ideal take their fork and join edges; the former last event
			// took its own when it joined.
			if (k > from && trace.inverseHBEdges.containsKey(a))
				for (Pair<Integer,Integer> f : trace.inverseHBEdges.get(a)){
					po.pushHB(f, a);
					reversedTraceOrder |= po.reversedTraceOrder;
					// The source of the edge must be in the ideal as well, so it is pushed.
					pending.push(f);
				}
			if (a.equals(u))
				continue;
			po.pushActivePrefix(a);
			// A read already fixed in po is not pushed again.
			if (trace.seqTraces[e.x][k].type == EventType.READ && !po.fixedReads.contains(a)){
				po.pushRead(a);
				reversedTraceOrder |= po.reversedTraceOrder;
				// A read with no earlier write observes itself, which extend then finds already
				// held.
				pending.push(trace.observation.get(a));
			}
		}
		return true;
	}

	/**
	 * Completes all but the latest open critical section of each lock, then orders the completed
	 * ones that po leaves unordered as in the trace; true when it added an event or an edge.
	 */
	boolean closeLockRound(Pair<Integer,Integer> u){
		for (List<int[]> sections : criticalSections().values()){
			int[] latestOpen = null;
			for (int[] c : sections)
				latestOpen = isOpen(c) ? c : latestOpen;
			for (int[] c : sections)
				if (isOpen(c) && c != latestOpen)
					pending.push(new Pair<>(c[0], c[2]));
		}
		// Completing sections can bring in more acquires, so the sections are collected again
		// below.
		boolean grew = closeIdeal(u);
		for (List<int[]> sections : criticalSections().values())
			for (int a = 0; a < sections.size(); a++)
				for (int b = a+1; b < sections.size(); b++){
					int[] c = sections.get(a), d = sections.get(b);
					Pair<Integer,Integer> releaseC = new Pair<>(c[0], c[2]), acquireD = new Pair<>(d[0], d[1]);
					// Only completed pairs not yet ordered either way are edged, and since a
					// precedes b in trace order the edge keeps trace order.
					if (!isOpen(c) && !isOpen(d) && !po.existsEdge(releaseC, acquireD) && !po.existsEdge(new Pair<>(d[0], d[2]), new Pair<>(c[0], c[1]))){
						po.pushEdgeAndClose(releaseC, acquireD);
						reversedTraceOrder |= po.reversedTraceOrder;
						// po.addedEdge tells whether the push added anything, so a round ends the
						// loop when every pair was already ordered.
						grew |= po.addedEdge;
					}
				}
		return grew;
	}

	/** Per lock, the critical sections {thread, acquire, release} whose acquire is in the ideal, in trace order. */
	Map<Integer, List<int[]>> criticalSections(){
		Map<Integer, List<int[]>> sections = new HashMap<>();
		for (int t = 0; t < lastEvent.length; t++)
			for (Map.Entry<Integer,Integer> m : trace.lockMatch.get(t).entrySet())
				if (m.getKey() < m.getValue() && m.getKey() <= lastEvent[t])
					sections.computeIfAbsent(trace.seqTraces[t][m.getKey()].location, k -> new ArrayList<>()).add(new int[]{t, m.getKey(), m.getValue()});
		for (List<int[]> s : sections.values())
			s.sort(Comparator.comparingInt(c -> trace.traceIndex[c[0]][c[1]]));
		return sections;
	}

	/** The release of critical section c is not in the ideal. */
	boolean isOpen(int[] c){
		// Example: acquire 2, release 5, lastEvent 3 gives open; lastEvent 5 gives completed.
		return c[2] > lastEvent[c[0]];
	}

	/** Some critical section of thread (any thread when negative) is open in the ideal. */
	boolean hasOpenLock(int thread){
		for (List<int[]> sections : criticalSections().values())
			for (int[] c : sections)
				if (isOpen(c) && (thread < 0 || c[0] == thread))
					return true;
		return false;
	}

	public boolean hasOpenLocks(){
		return hasOpenLock(-1);
	}

	public boolean remoteHasOpenLock(){
		return hasOpenLock(remote);
	}

	/** Some open critical section has a completed one of its lock that the trace acquires later. */
	public boolean openLocksReverse(){
		for (List<int[]> sections : criticalSections().values())
			for (int a = 0; a < sections.size(); a++)
				for (int b = a+1; b < sections.size(); b++)
					if (isOpen(sections.get(a)) && !isOpen(sections.get(b)))
						return true;
		return false;
	}

	/** The closure went past remoteV in thread remote. */
	public boolean closedRemoteLock(){
		// remoteV is the event of thread remote that the ideal was grown around.
		return lastEvent[remote] > remoteV.y;
	}

	/** Orders every completed critical section before each open one of its lock; false on a cycle. */
	public boolean makeRespect(){
		for (List<int[]> sections : criticalSections().values())
			for (int[] open : sections)
				for (int[] done : sections)
					if (isOpen(open) && !isOpen(done)){
						// Each edge runs from the completed section's release to the open
						// section's acquire.
						po.pushEdgeAndClose(new Pair<>(done[0], done[2]), new Pair<>(open[0], open[1]));
						reversedTraceOrder |= po.reversedTraceOrder;
						// Returns at the first cycle, with the edges pushed so far left in po.
						if (po.edgeCreatedCycle)
							return false;
					}
		return true;
	}

	/**
	 * A thread below its stop whose next event has all its po predecessors before the frontier;
	 * of those the one whose event comes first in the trace; -1 if none.
	 */
	public int getTop(int[] frontier, int[] stops){
		int top = -1;
		for (int t = 0; t < frontier.length; t++){
			// frontier[t] is the next index of thread t to list, and stops[t] is one past its
			// last.
			if (frontier[t] >= stops[t])
				continue;
			Pair<Integer,Integer> e = new Pair<>(t, frontier[t]);
			boolean enabled = true;
			for (int i = 0; i < frontier.length; i++)
				enabled &= i == t || po.getPredecessor(e, i) < frontier[i];
			// Among enabled threads the one earliest in the trace wins, so the listing keeps trace
			// order wherever po allows.
			if (enabled && (top < 0 || trace.traceIndex[t][frontier[t]] < trace.traceIndex[top][frontier[top]]))
				top = t;
		}
		return top;
	}

	/** The ideal without u, v and what follows them, in getTop order, then u and v. */
	public Trace getWitness(Pair<Integer,Integer> u, Pair<Integer,Integer> v, int[] lastEvent){
		int[] stops = new int[lastEvent.length];
		for (int t = 0; t < stops.length; t++)
			stops[t] = lastEvent[t] + 1;
		stops[u.x] = u.y;
		// u's and v's threads stop just before them, leaving them and what follows them out of the
		// listing.
		stops[v.x] = v.y;
		int[] frontier = new int[stops.length];
		List<Pair<Integer,Integer>> events = new ArrayList<>();
		// getTop answers -1 once no thread is enabled, which ends the listing even if some thread
		// is below its stop.
		for (int top; (top = getTop(frontier, stops)) >= 0; frontier[top]++)
			events.add(new Pair<>(top, frontier[top]));
		events.add(u);
		// u and v are appended last, one after the other.
		events.add(v);
		return new Trace(trace, events);
	}
}
