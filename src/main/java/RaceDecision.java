//Contains information necessary for a decision
public class RaceDecision extends RaceDetection{
  /**
   * Record which stage made isRace return false: makeRespect, or the later tryResolve.
   */
  public boolean makeRespectFail = false;
  public boolean resolveFail = false;

	/**
	 * The thread indices of both endpoints are also kept in center and remote.
	 */
	public RaceDecision(Trace trace, PartialOrder po, Pair<Integer, Integer> centerU, Pair<Integer,Integer> remoteV, boolean constructWitness, int[] lastEvent){
		super(trace, po, constructWitness, lastEvent);
    this.centerU = centerU;
    this.remoteV = remoteV;

    this.center = centerU.x;
    this.remote = remoteV.x;
  }

  public boolean tryResolve(){
		// Per-thread exclusive bound on the events to visit; a non-positive lastEvent gives bound
		// 0, so that thread is skipped.
		int[] stops = new int[trace.numThreads];
		for (int i = 0; i < lastEvent.length; i++)
			if (lastEvent[i] > 0)
				stops[i] = lastEvent[i];
			else
				stops[i] = 0;
		int[] frontier = new int[trace.numThreads];

		int top;
		while ((top = getTop(frontier, stops)) >= 0){
			Pair<Integer,Integer> topU = new Pair<>(top, frontier[top]);
			for (int i = 0; i < lastEvent.length; i++){
				if (i != top){
					// First event on thread i from its frontier onward that conflicts with topU,
					// considered only if it lies below that thread's bound.
					int j = getNextConflicting(topU, frontier[i], i, true); // try potential edges from u to remote accesses
					if (j >= 0 && j < stops[i]){
						Pair<Integer,Integer> nextV = new Pair<>(i, j);
						if (po.unordered(topU, nextV)){
              Pair<Integer,Integer> from, to;
							// Edges follow the input trace order, e.g. inputTraceIndex 5 and 9
							// give the edge 5 to 9; a cycle means no consistent ordering exists.
							if (trace.seqTraces[topU.x][topU.y].inputTraceIndex < trace.seqTraces[nextV.x][nextV.y].inputTraceIndex){
								from = topU;
								to = nextV;
							}
							else{
								from = nextV;
								to = topU;
							}
							po.pushEdgeAndClose(from, to);
							if (po.edgeCreatedCycle)
								return false;
						}
					}
				}
			}
			// Moving this thread's frontier forward lets getTop choose the next event to process.
			frontier[top]++;
		}
		if (constructWitness){
      Trace t = getWitness(centerU, remoteV, lastEvent);
			t.printTrace();
    }
		return true;
  }

	public boolean isRace(){
		// Happens-before edges must be in po before makeRespect and the unordered check use it.
		po.addHBedges();
		boolean passed = makeRespect();
		if (!passed){
      isComplete = !closedRemoteLock();
      makeRespectFail = true;
			return false;
    }
		if (po.unordered(centerU, remoteV)){
			// With reversed trace order, being unordered is not enough: every conflicting pair
			// must be ordered without a cycle, and the result is marked incomplete.
			if (reversedTraceOrder){
        isComplete = false;
        boolean resolved = tryResolve();
        resolveFail = !resolved;
				return resolved;
      }
			else{
        if (constructWitness)
          getWitness(centerU, remoteV, lastEvent);
        return true;
      }
		}
		else {
      isComplete = !closedRemoteLock();
      return false;
		}
  }
}
