/*
 * Parses a trace file into per-thread event arrays and the indexes that the race searches query. A
 * first pass checks each line's form and, for reads and writes, which threads touch each variable,
 * so that shrink can drop accesses to variables only one thread uses. A second pass numbers
 * threads, variables and locks, builds the events, links each read to the last earlier write,
 * matches acquires with releases and records fork and join edges. nameThread must create a
 * thread's tables before any of its events are indexed, and traceIndex is filled only once every
 * event is known. The query methods then answer next and previous access, guarding locks and
 * conflicts, and eventLines writes a trace back as its input lines.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A trace read from a file of lines thread|op(target)|codeLine, with op one of r, w, acq, rel,
 * fork and join. Each thread's event 0 is a begin event that the loader adds when the thread is
 * first named.
 */
public class Trace{
	/**
	 * Groups are thread name, op, target and code line; names exclude | and parentheses, and at
	 * most nine digits keep parseInt within int range (999999999 at most).
	 */
	static final Pattern LINE = Pattern.compile("([^|()]+)\\|(r|w|acq|rel|fork|join)\\(([^|()]+)\\)\\|(-?\\d{1,9})");

	public int numThreads;
	/** Events by thread and index in that thread. */
	public Event[][] seqTraces;
	/** Every event in trace order, begin events included. */
	public List<Pair<Integer,Integer>> trace;
	/** Position in trace of each event, by thread and index. */
	public int[][] traceIndex;
	/** Fork and join edges, from an event to its successors and from an event to its predecessors. */
	public Map<Pair<Integer,Integer>, Set<Pair<Integer,Integer>>> HBedges, inverseHBEdges;
	/** Each read to the last earlier write of its variable, or to itself when there is none. */
	public Map<Pair<Integer,Integer>, Pair<Integer,Integer>> observation;
	/**
	 * Each write to the reads that observe it; reads that observe themselves are not entered.
	 */
	public Map<Pair<Integer,Integer>, Set<Pair<Integer,Integer>>> reverseObservation;
	/** Per thread, acquire index to its release index and release index to its acquire index. */
	public List<Map<Integer,Integer>> lockMatch;
	/** The file's lines; an event's text is lines.get(inputTraceIndex). */
	List<String> lines;
	/** Per thread, variable or lock to the indices of its writes, reads and releases. */
	List<Map<Integer,EventMap>> writes, reads, releases;
	/** Per thread, the variables it reads or writes. */
	List<Set<Integer>> variables = new ArrayList<>();

	public Trace(String filename, boolean shrink, boolean dropHB, boolean verbose){
		try {
			lines = Files.readAllLines(Paths.get(filename));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<Matcher> parsed = new ArrayList<>();
		Map<String,Set<String>> accessingThreads = new HashMap<>();
		for (int n = 0; n < lines.size(); n++){
			String line = lines.get(n).trim();
			// Blank lines stay in parsed as null, so a line's index n stays its 0-based line
			// number and can serve as inputTraceIndex.
			Matcher m = line.isEmpty() ? null : LINE.matcher(line);
			if (m != null && !m.matches())
				throw new IllegalArgumentException("line " + (n+1) + ": not thread|op(target)|codeLine: " + lines.get(n));
			else if (m != null && m.group(2).length() == 1)
				accessingThreads.computeIfAbsent(m.group(3), k -> new HashSet<>()).add(m.group(1));
			parsed.add(m);
		}

		Map<String,Integer> threadIds = new HashMap<>(), varIds = new HashMap<>(), lockIds = new HashMap<>();
		List<List<Event>> threads = new ArrayList<>();
		trace = new ArrayList<>();
		HBedges = new HashMap<>();
		inverseHBEdges = new HashMap<>();
		observation = new HashMap<>();
		reverseObservation = new HashMap<>();
		lockMatch = new ArrayList<>();
		writes = new ArrayList<>();
		reads = new ArrayList<>();
		releases = new ArrayList<>();
		Map<Integer,Pair<Integer,Integer>> lastWrite = new HashMap<>();
		Map<Integer,Pair<Integer,Integer>> heldBy = new HashMap<>(); // lock -> (thread, acquire line)
		Map<Integer,Integer> acquireIndex = new HashMap<>();
		for (int n = 0; n < parsed.size(); n++){
			Matcher m = parsed.get(n);
			// With shrink, an access to a variable touched by fewer than two threads is dropped,
			// though its line still counts in n.
			if (m == null || (shrink && m.group(2).length() == 1 && accessingThreads.get(m.group(3)).size() < 2))
				continue;
			String op = m.group(2), target = m.group(3);
			// true gives a thread first named as actor its begin event at index 0, before this
			// event.
			int t = nameThread(m.group(1), threadIds, threads, true);
			// The new event's index is the thread's current length, so the begin event is 0 and
			// the first event read is 1.
			Pair<Integer,Integer> e = new Pair<>(t, threads.get(t).size());
			int codeLine = Integer.parseInt(m.group(4));
			Event ev;
			if (op.length() == 1){
				int loc = number(target, varIds);
				ev = new Event(op.equals("r") ? EventType.READ : EventType.WRITE, loc, codeLine, n);
				if (ev.type == EventType.READ){
					// With no earlier write of the variable the read observes itself.
					Pair<Integer,Integer> w = lastWrite.getOrDefault(loc, e);
					observation.put(e, w);
					if (!w.equals(e))
						reverseObservation.computeIfAbsent(w, k -> new HashSet<>()).add(e);
				}
				else
					lastWrite.put(loc, e);
				index(ev.type == EventType.READ ? reads : writes, e, loc);
			}
			else if (op.equals("acq")){
				int loc = number(target, lockIds);
				if (heldBy.containsKey(loc))
					throw new IllegalArgumentException("line " + (n+1) + ": acquires lock " + target + ", which is held");
				ev = new Event(EventType.ACQUIRE, loc, codeLine, n);
				// The 0-based line is kept for the error message if the lock is never released.
				heldBy.put(loc, new Pair<>(t, n));
				// Since a held lock cannot be acquired, one pending acquire per lock is enough.
				acquireIndex.put(loc, e.y);
			}
			else if (op.equals("rel")){
				int loc = number(target, lockIds);
				if (!heldBy.containsKey(loc) || heldBy.get(loc).x != t)
					throw new IllegalArgumentException("line " + (n+1) + ": releases lock " + target + ", which its thread does not hold");
				ev = new Event(EventType.RELEASE, loc, codeLine, n);
				heldBy.remove(loc);
				lockMatch.get(t).put(acquireIndex.get(loc), e.y);
				// Stored both ways so either end finds the other; criticalSections keeps only key
				// < value.
				lockMatch.get(t).put(e.y, acquireIndex.get(loc));
				index(releases, e, loc);
			}
			else{
				// Read before nameThread, which adds the target when it is new.
				boolean named = threadIds.containsKey(target);
				// false delays the target's begin event until after this event is appended, so it
				// follows the fork or join in trace order.
				int other = nameThread(target, threadIds, threads, false);
				ev = new Event(EventType.NOOP, other, codeLine, n);
				if (!dropHB && op.equals("fork"))
					addHBEdge(e, new Pair<>(other, 0));
				else if (!dropHB && named)
					addHBEdge(new Pair<>(other, threads.get(other).size()-1), e);
			}
			threads.get(t).add(ev);
			trace.add(e);
			// A thread first named by a fork or join has no events yet and gets its begin event
			// here.
			if ((op.equals("fork") || op.equals("join")) && threads.get(threadIds.get(target)).isEmpty())
				addBegin(threadIds.get(target), threads);
		}
		if (!heldBy.isEmpty()){
			// The earliest acquire line among locks still held is reported, 1-based.
			int line = Integer.MAX_VALUE;
			for (Pair<Integer,Integer> held : heldBy.values())
				line = Math.min(line, held.y);
			throw new IllegalArgumentException("line " + (line+1) + ": acquires a lock that is still held at the end");
		}

		numThreads = threads.size();
		seqTraces = new Event[numThreads][];
		traceIndex = new int[numThreads][];
		for (int i = 0; i < numThreads; i++){
			seqTraces[i] = threads.get(i).toArray(new Event[0]);
			traceIndex[i] = new int[seqTraces[i].length];
			variables.add(new HashSet<>(reads.get(i).keySet()));
			// Collected from reads and writes, whose per-thread tables exist once each thread is
			// named.
			variables.get(i).addAll(writes.get(i).keySet());
		}
		for (int k = 0; k < trace.size(); k++)
			traceIndex[trace.get(k).x][trace.get(k).y] = k;
		if (verbose)
			System.out.println("Trace: " + (trace.size() - numThreads) + " events, " + numThreads + " threads, " + varIds.size() + " variables, " + lockIds.size() + " locks");
	}

	/**
	 * A trace of the given events of other, in that order, holding what printTrace needs.
	 */
	public Trace(Trace other, List<Pair<Integer,Integer>> events){
		numThreads = other.numThreads;
		// seqTraces and lines are shared with other, not copied.
		seqTraces = other.seqTraces;
		lines = other.lines;
		trace = new ArrayList<>(events);
	}

	/** Number of name, numbering it next when it is new. */
	int number(String name, Map<String,Integer> ids){
		// The size before insertion numbers names from 0 up: A, B, A give 0, 1, 0.
		return ids.computeIfAbsent(name, k -> ids.size());
	}

	/** Number of a thread, giving a new one its per-thread tables and, with begin, its begin event. */
	int nameThread(String name, Map<String,Integer> threadIds, List<List<Event>> threads, boolean begin){
		boolean named = threadIds.containsKey(name);
		int t = number(name, threadIds);
		if (!named){
			threads.add(new ArrayList<>());
			if (begin)
				addBegin(t, threads);
			// Per-thread lists are indexed by thread number, so they grow with threads.
			lockMatch.add(new HashMap<>());
			writes.add(new HashMap<>());
			reads.add(new HashMap<>());
			releases.add(new HashMap<>());
		}
		return t;
	}

	/** Adds the begin event, index 0, of thread t at the end of trace. */
	void addBegin(int t, List<List<Event>> threads){
		trace.add(new Pair<>(t, 0));
		threads.get(t).add(new Event(EventType.NOOP, t, -1, -1));
	}

	void addHBEdge(Pair<Integer,Integer> from, Pair<Integer,Integer> to){
		HBedges.computeIfAbsent(from, k -> new HashSet<>()).add(to);
		inverseHBEdges.computeIfAbsent(to, k -> new HashSet<>()).add(from);
	}

	void index(List<Map<Integer,EventMap>> maps, Pair<Integer,Integer> e, int loc){
		maps.get(e.x).computeIfAbsent(loc, k -> new EventMap()).addEvent(e.y);
	}

	/** First index at or after e (after e when not inclusive) in e's thread in maps at loc, or -1. */
	int next(List<Map<Integer,EventMap>> maps, Pair<Integer,Integer> e, int loc, boolean inclusive){
		EventMap map = maps.get(e.x).get(loc);
		// Inclusive passes e.y-1, lowering getNext's bound by one so that e itself can be
		// returned.
		return map == null ? -1 : map.getNext(inclusive ? e.y-1 : e.y);
	}

	public int getFromEtoWrites(Pair<Integer,Integer> e, int loc, boolean inclusive){
		return next(writes, e, loc, inclusive);
	}

	public int getFromEtoReads(Pair<Integer,Integer> e, int loc, boolean inclusive){
		return next(reads, e, loc, inclusive);
	}

	public int getFromEtoReleases(Pair<Integer,Integer> e, int loc, boolean inclusive){
		return next(releases, e, loc, inclusive);
	}

	/** Last write of loc at or before e (before e when not inclusive) in e's thread, or -1. */
	public int getToEfromWrites(Pair<Integer,Integer> e, int loc, boolean inclusive){
		EventMap map = writes.get(e.x).get(loc);
		// Inclusive passes e.y+1, so that e itself can be returned.
		return map == null ? -1 : map.getPrevious(inclusive ? e.y+1 : e.y);
	}

	/** The locks whose critical section in e's thread contains e. */
	public Set<Integer> getLocalGuardingLocks(Pair<Integer,Integer> e){
		Set<Integer> locks = new HashSet<>();
		for (int l : releases.get(e.x).keySet()){
			int rel = getFromEtoReleases(e, l, true);
			// A lock guards e when its first release at or after e matches an acquire at or before
			// e: acquire 2, release 6 and e = 4 give 6, and 2 <= 4 adds the lock; the acquire and
			// release themselves also count.
			if (rel >= 0 && lockMatch.get(e.x).get(rel) <= e.y)
				locks.add(l);
		}
		return locks;
	}

	/** Some lock guards both u and v. */
	public boolean protectedSameLock(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		Set<Integer> locks = getLocalGuardingLocks(u);
		// retainAll changes only the fresh set built for u.
		locks.retainAll(getLocalGuardingLocks(v));
		return !locks.isEmpty();
	}

	/** The variables that both thread i and thread j read or write. */
	public Set<Integer> getGlobalLocs(int i, int j){
		Set<Integer> locs = new HashSet<>(variables.get(i));
		locs.retainAll(variables.get(j));
		return locs;
	}

	public boolean eventsConflicting(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		return seqTraces[u.x][u.y].conflictsWith(seqTraces[v.x][v.y]);
	}

	/** Both are acquires or releases of the same lock. */
	public boolean eventsLockConflicting(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		Event a = seqTraces[u.x][u.y], b = seqTraces[v.x][v.y];
		return a.kind == EventKind.ACQUIRE_RELEASE && b.kind == EventKind.ACQUIRE_RELEASE && a.location == b.location;
	}

	/** First position after position k in trace that holds an event of thread i, or -1. */
	public int getNextSeqEvent(int k, int i){
		// A thread's trace positions rise with its index, so a binary search applies: {0,3,8} with
		// k = 3 searches 4, misses with insertion point 2 and gives 8.
		int p = Arrays.binarySearch(traceIndex[i], k+1);
		p = p >= 0 ? p : -p-1;
		return p < traceIndex[i].length ? traceIndex[i][p] : -1;
	}

	/** The input lines of the events in trace order, begin events left out. */
	List<String> eventLines(){
		List<String> out = new ArrayList<>();
		for (Pair<Integer,Integer> u : trace)
			if (seqTraces[u.x][u.y].inputTraceIndex >= 0)
				out.add(lines.get(seqTraces[u.x][u.y].inputTraceIndex));
		return out;
	}

	public void writeTrace(String filename){
		try {
			Files.write(Paths.get(filename), eventLines());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void printTrace(){
		for (String line : eventLines())
			System.out.println(line);
	}
}
