/*
 * Approximates races in one pass over the trace in order, tracking which lock locations are held
 * and pushing incoming happens-before edges into po before each event is examined. For each data
 * access u, it checks the conflicting events on every other thread that follow u's po-predecessor
 * there and were already passed in the trace. Each such event v that po does not order before u,
 * and that shares no protecting lock with u, is recorded with addRaceBi. A read then gets an edge
 * from the write it observes.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class RaceApproximator extends RaceDetection{
  public int center;
  public int remote;

	/**
	 * Per thread, maps an event index to another thread and then to the sorted event indices
	 * racing with it; each pair is stored under both endpoints.
	 */
	List<Map<Integer, Map<Integer, SortedSet<Integer>>>> racesBiSound;

  /**
   * One entry per trace position: a copy of the held lock locations when that event is an access
   * inside a critical section, otherwise null.
   */
  List<Set<Integer>> openLocks;

	public RaceApproximator(Trace trace){
		super(trace,false);
		// Set only after the super constructor has run, so it overrides whatever value that
		// constructor left.
		this.isComplete = true;
		approxInit();
	}

	public void approxInit(){
		racesBiSound = new ArrayList<Map<Integer, Map<Integer, SortedSet<Integer>>>>();
		for (int i = 0; i < trace.numThreads; i++){
			racesBiSound.add(new HashMap<Integer, Map<Integer, SortedSet<Integer>>>());
		}
	}

	public void getRaces(){
    System.out.println("Getting races from approximator");
    getRacesNoSteal();
    System.out.println("Getting races from approximator done");
	}

	public void getRacesNoSteal(){
		openLocks = new ArrayList<Set<Integer>>(trace.trace.size());
		Set<Integer> curOpenLocks = new HashSet<Integer>();
		Set<Pair<Integer,Integer>> codeLineLocationsDone = new HashSet<Pair<Integer,Integer>>();
		for (int i = 0; i < trace.trace.size(); i++){
			Pair<Integer,Integer> u = trace.trace.get(i);
			Event ev = trace.seqTraces[u.x][u.y];
				if (ev.type == EventType.ACQUIRE){
					curOpenLocks.add(ev.location);
				}
				else if (ev.type == EventType.RELEASE){
					curOpenLocks.remove(ev.location);
				}
        if (ev.kind == EventKind.WRITE_READ && !curOpenLocks.isEmpty()){
          openLocks.add(new HashSet<Integer>(curOpenLocks));
        }
        else{
            openLocks.add(null);
        }
				// Incoming edges go in before the access is analyzed, so their sources already
				// count as ordered before u.
				if (trace.inverseHBEdges.containsKey(u)){
					for (Pair<Integer,Integer> w : trace.inverseHBEdges.get(u))
						po.pushEdge(w, u);
				}

        if (ev.kind == EventKind.WRITE_READ){
            int loc = ev.location;
            if (codeLineLocationsDone.contains(new Pair<Integer,Integer>(ev.codeLine,loc))) continue;
            for (int j = 0; j < trace.numThreads; j++){
                if (u.x.equals(j)) continue;
                // Scanning starts just past u's po-predecessor on thread j, e.g. predecessor 3
                // starts the search at 4, and continues while y is positive and that event
                // precedes position i in the trace.
                for (int y = this.getNextConflicting(u, po.getPredecessor(u, j) + 1, j, true); y > 0 && i > trace.traceIndex[j][y]; y = this.getNextConflicting(u, y+1, j, true)){
                    Pair<Integer,Integer> v = new Pair<Integer,Integer>(j,y);
                    if (!po.existsEdge(v, u) && !trace.protectedSameLock(u, v)){
                        this.addRaceBi(u,v);
                        if (this.isSoundRace(u,v)){
                            this.addRaceBiSound(u,v);
                            int codeLineU = trace.seqTraces[u.x][u.y].codeLine;
                            int codeLineV = trace.seqTraces[v.x][v.y].codeLine;
                            codeLineLocationsDone.add(new Pair<Integer,Integer>(codeLineU,loc));
                            codeLineLocationsDone.add(new Pair<Integer,Integer>(codeLineV,loc));
                        }
                    }
                }
            }
            // Added after the scan, so the read is first checked for races against the write it
            // observes.
            if(ev.type == EventType.READ)
                po.pushEdge(trace.observation.get(u), u);
        }
    }
  }

  public boolean isSoundRace(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
      return false;
  }

	/**
	 * Recording both directions lets either endpoint look up the pair, at the cost of storing it
	 * twice.
	 */
	public void addRaceBiSound(Pair<Integer, Integer> u, Pair<Integer, Integer> v){
		if (!racesBiSound.get(u.x).containsKey(u.y))
			racesBiSound.get(u.x).put(u.y, new HashMap<Integer, SortedSet<Integer>>());
		if (!racesBiSound.get(u.x).get(u.y).containsKey(v.x))
			racesBiSound.get(u.x).get(u.y).put(v.x, new TreeSet<Integer>());
		racesBiSound.get(u.x).get(u.y).get(v.x).add(v.y);

		if (!racesBiSound.get(v.x).containsKey(v.y))
			racesBiSound.get(v.x).put(v.y, new HashMap<Integer, SortedSet<Integer>>());
		if (!racesBiSound.get(v.x).get(v.y).containsKey(u.x))
			racesBiSound.get(v.x).get(v.y).put(u.x, new TreeSet<Integer>());

		racesBiSound.get(v.x).get(v.y).get(u.x).add(u.y);
	}


	public int numRacesBiSound(){
		int n = 0;
		for (int i = 0; i < trace.numThreads; i++){
			for (int x : racesBiSound.get(i).keySet()){
				for (int j : racesBiSound.get(i).get(x).keySet()){
					n += racesBiSound.get(i).get(x).get(j).size();
				}
			}
		}
		// Each pair was added under both endpoints, so one race u,v yields 2 entries and counts as
		// 1.
		return n/2;
	}
}
