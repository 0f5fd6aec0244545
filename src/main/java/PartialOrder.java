import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

/*
 * The basic datastructures include the succ and pred sets. One of them is enough. For every event in the trace 
 * and every thread it maintains the smallest (greatest) event of the thread mr smaller than (greater) that is 
 * preceded (succeeded) by the event.
 * In addition an array is maintain that indicates for every thread the last event for which an edge is added.
 * This allows to find quickly what has been propagated. In additional to the partial order itself, several 
 * important informations are given by finding the source and target edges that are set (if these are reads).
 */  

public class PartialOrder {
	public boolean addedEdge;
	public boolean edgeCreatedCycle; 
	/**
	 * Chunk size of the successor and predecessor arrays.
	 */
	int breakPoint = 1000000000;
	public Trace trace;
	public int lengths[];
	public List<Map<Integer,List<SuffixMinima>>> successors;
	//=>thread i is before thread j and event u: Smallest index of an event of thread j than i maps to an index of j which is successor of u
	public List<Map<Integer,List<PrefixMaxima>>> predecessors;
	//=>thread i is before thread j and event u: greatest index of an event of thread i smaller than u such that j' = getPredecessors(u)[i] would map to j
	public Set<Pair<Integer,Integer>> fixedReads;
	/**
	 * Highest event index pushed so far per thread. Observation edges only involve reads within
	 * these prefixes.
	 */
	public int activePrefixes[];
	public boolean modified;
	public boolean reversedTraceOrder, reversedTraceOrderOnConflicting;
	Pair<Integer,Integer> myR = new Pair<Integer,Integer>(0,2558705); 
	Pair<Integer,Integer> myW = new Pair<Integer,Integer>(0,2558174); 
	Pair<Integer,Integer> myWp = new Pair<Integer,Integer>(2,95797); 
	public boolean globalFlag;

	public PartialOrder(Trace t) {
		modified = false;
		trace = t;
		fixedReads = new HashSet<Pair<Integer,Integer>>();
		successors = new ArrayList<Map<Integer,List<SuffixMinima>>>();
		predecessors = new ArrayList<Map<Integer,List<PrefixMaxima>>>();
		activePrefixes = new int[trace.numThreads]; //initialized with zero by default
		lengths = new int[t.numThreads];
		for(int i = 0; i < lengths.length; i++)
			lengths[i] = trace.seqTraces[i].length;
		for(int i = 0; i < t.numThreads; i++){
			lengths[i] = trace.seqTraces[i].length;
			int numArrays = (int)Math.ceil((float)lengths[i]/breakPoint);
			successors.add(new HashMap<Integer,List<SuffixMinima>>());
			predecessors.add(new HashMap<Integer,List<PrefixMaxima>>());
			for(int j = 0; j < trace.numThreads; j++){
				List<SuffixMinima> sm = new ArrayList<SuffixMinima>();
				List<PrefixMaxima> pm = new ArrayList<PrefixMaxima>();
				// Arrays exist only for the ordered pair where i ranks below j by (length, id).
				// The reverse direction is answered from the same arrays, so an edge between two
				// threads has exactly one place where it is stored.
				if(i != j && (lengths[i] < lengths[j] || (lengths[i] == lengths[j] && i < j))){ //to end that the total order is never violated
					for(int k = 0; k < numArrays; k++){
						// Chunks hold breakPoint entries and the last chunk holds the remainder.
						// For example, a length of 1,500,000,000 gives two chunks of 1,000,000,000
						// and 500,000,000 entries. A length of 2,000,000,000 gives two full
						// chunks.
						int length = k < numArrays-1 ? breakPoint : lengths[i]%breakPoint == 0 ? breakPoint : lengths[i]%breakPoint; 
						int[] maxValues = new int[length];
						int[] minValues = new int[length];
						// MAX_VALUE means "no successor" and MIN_VALUE means "no predecessor". The
						// getters turn both into -1.
						Arrays.fill(maxValues, Integer.MAX_VALUE);
						Arrays.fill(minValues, Integer.MIN_VALUE);
						sm.add(new SuffixMinima(maxValues));
						pm.add(new PrefixMaxima(minValues));
					}
					successors.get(i).put(j, sm);
					predecessors.get(i).put(j, pm);
				}
			}
		}
	}

	/**
	 * pushes u as an active prefix
	 * @param u
	 */
	public void pushActivePrefix(Pair<Integer,Integer> u){
		// Prefixes only grow. modified is set only when one actually rises.
		if(activePrefixes[u.x] < u.y){
			activePrefixes[u.x] = u.y;
			modified = true;
		}
	}

	public void pushActivePrefix(int x, int y){
		if(activePrefixes[x] < y){
			activePrefixes[x] = y;
			modified = true;
		}
	}

	//copy of the matrix
	public PartialOrder(PartialOrder other,boolean forceNew) {
		modified = false;
		trace = other.trace;
		lengths = new int[other.lengths.length];
		System.arraycopy(other.lengths, 0, lengths, 0, other.lengths.length);
		fixedReads = new HashSet<Pair<Integer,Integer>>(other.fixedReads);
		activePrefixes = new int[trace.numThreads];
		System.arraycopy(other.activePrefixes, 0, activePrefixes, 0, other.activePrefixes.length);
		
		boolean reinited = false;
		// successors is always null at this point in a constructor, so the chunk copy is what
		// builds this object's arrays.
		if(successors == null || forceNew){ //needs to be reinited
			reinited = true;
			successors = new ArrayList<Map<Integer,List<SuffixMinima>>>();
			predecessors = new ArrayList<Map<Integer,List<PrefixMaxima>>>();
		}//otherwise we expect that we broke apart everything in this array already, if it is not being reinited
			
		for(int i = 0; i < trace.numThreads; i++){
			Map<Integer,List<SuffixMinima>> sm = new HashMap<Integer,List<SuffixMinima>>();
			Map<Integer,List<PrefixMaxima>> pm = new HashMap<Integer,List<PrefixMaxima>>();
			if(reinited){
				// Every chunk is rebuilt through its own constructor from other's chunk, so later
				// updates go to this object's chunk objects.
				for(int j : other.successors.get(i).keySet()){
					List<SuffixMinima> smJ = new ArrayList<SuffixMinima>();
					for(int k = 0; k < other.successors.get(i).get(j).size(); k++)
						smJ.add(new SuffixMinima(other.successors.get(i).get(j).get(k)));
					sm.put(j,smJ);
				}
				for(int j : other.predecessors.get(i).keySet()){
					List<PrefixMaxima> pmJ = new ArrayList<PrefixMaxima>();
					for(int k = 0; k < other.predecessors.get(i).get(j).size(); k++)
						pmJ.add(new PrefixMaxima(other.predecessors.get(i).get(j).get(k)));
					pm.put(j,pmJ);
				}
				successors.add(sm);
				predecessors.add(pm);
			}
			else{
				
				for(int j : other.successors.get(i).keySet()){
					List<SuffixMinima> smJ = new ArrayList<SuffixMinima>();
					for(int k = 0; k < other.successors.get(i).get(j).size(); k++)
						if(successors.get(i).get(j).get(k).modified)
							smJ.add(new SuffixMinima(other.successors.get(i).get(j).get(k)));
						else
							smJ.add(successors.get(i).get(j).get(k));
					sm.put(j,smJ);
				}
				for(int j : other.predecessors.get(i).keySet()){
					List<PrefixMaxima> pmJ = new ArrayList<PrefixMaxima>();
					for(int k = 0; k < other.predecessors.get(i).get(j).size(); k++)
						if(predecessors.get(i).get(j).get(k).modified)
							pmJ.add(new PrefixMaxima(other.predecessors.get(i).get(j).get(k)));
						else
							pmJ.add(predecessors.get(i).get(j).get(k));
					pm.put(j,pmJ);
				}				
				successors.set(i,sm);
				predecessors.set(i,pm);
			}
		}
	}

	@Override
	public boolean equals(Object o){
		PartialOrder other = (PartialOrder) o;
		int thisSucc,otherSucc;
		// Only successors are compared, for every event and thread. This costs events × threads
		// lookups.
		for(int i = 0; i < trace.numThreads; i++)
			for(int j = 0; j <lengths[i]; j++){
				Pair<Integer,Integer> u = new Pair<Integer,Integer>(i,j);
				for(int k = 0; k<trace.numThreads;k++){
					thisSucc = getSuccessor(u,k);
					otherSucc = other.getSuccessor(u,k);
					if(thisSucc != otherSucc)
						return false;
				}
			}
		return true;
	}

	/**
	 * attempts to read event r from source observed write w.
	 * If a new edge is added, interacts with the partial order and the stack in order to 
	 * route them to True and false.
	 * @param r
	 * @return weather the edge was added.
	 */
	public boolean pushRead(Pair<Integer,Integer> r){
		fixedReads.add(r);
		Pair<Integer,Integer> w = trace.observation.get(r);
		addEdgeAndClose(w, r, true);
		// Prefixes are raised only after the closure. resolveObservations inside this call
		// therefore still sees the previous prefixes of w and r.
		pushActivePrefix(w);
		pushActivePrefix(r);
		return addedEdge;
	}

	public boolean pushHB(Pair<Integer,Integer> f, Pair<Integer,Integer> t){
		// Unlike pushRead, the prefixes are raised before closing, so the closure already treats f
		// and t as active.
		pushActivePrefix(f);
		pushActivePrefix(t);
		addEdgeAndClose(f, t,false);
		return addedEdge;
	}

	public boolean pushEdge(Pair<Integer,Integer> f, Pair<Integer,Integer> t){
		pushActivePrefix(f);
		pushActivePrefix(t);
		// addEdge does not reset addedEdge, so it is cleared here. This path adds the transitive
		// closure only, without lock or observation edges.
		addedEdge = false;
		addEdge(f, t);
		return addedEdge;
	}

	public boolean pushEdgeAndClose(Pair<Integer,Integer> f, Pair<Integer,Integer> t){
		pushActivePrefix(f);
		pushActivePrefix(t);
		addedEdge = false;
		addEdgeAndClose(f, t,false);
		return addedEdge;
	}

	/** 
	 * @param p
	 * @return p mr smaller than event p(i)
	 */
	public int getSuccessor(Pair<Integer, Integer> p, int i){
		if(p.x.equals(i))
			return p.y < lengths[p.x]-1 ? p.y+1 : -1;
		// When p's thread ranks above thread i by (length, id), the pair is stored only as
		// predecessors[i][p.x], indexed by events of i. The successor is then the first event of i
		// whose greatest predecessor in p.x reaches p.y, so chunks are scanned from the front and
		// the first hit wins.
		if(lengths[p.x] >= lengths[i] && (lengths[p.x] != lengths[i] || p.x >= i)){
			int v = Integer.MAX_VALUE, u;
			for(int indx = 0; indx < predecessors.get(i).get(p.x).size(); indx++){
				u = predecessors.get(i).get(p.x).get(indx).getArgMax(p.y);
				if(u >= 0){ //valid max
					v = indx*breakPoint+u;
					break;
				}
			}
			return v < Integer.MAX_VALUE ? v : -1;
		}
		else{ //Calculate the interval of the p.y where the minimum is in
			// p.y is split into chunk and offset. For example, 1,200,000,000 is chunk 1, offset
			// 200,000,000.
			int indx = p.y/breakPoint;
			int v = successors.get(p.x).get(i).get(indx).getMin(p.y%breakPoint);
			return v < Integer.MAX_VALUE ? v : -1;
		}
	}

	/** 
	 * @param p
	 * @return Event of process i which lies mr greater than p(i). If no such event exists, -1 is
	 * returned.
	 */
	public int getPredecessor(Pair<Integer, Integer> p, int i){
		if(p.x.equals(i))
			return p.y > 0 ? p.y-1 : -1;
		if(lengths[p.x] >= lengths[i] && (lengths[p.x] != lengths[i] || p.x >= i)){
			// Mirrors getSuccessor. It looks for the greatest event of i whose smallest successor
			// in p.x is at most p.y, so chunks are scanned from the back.
			int indx = successors.get(i).get(p.x).size()-1;
			int v = Integer.MIN_VALUE, u;
			for(;indx >= 0; indx--){
				u = successors.get(i).get(p.x).get(indx).getArgMin(p.y);
				if(u >= 0){ //valid min
					v = indx*breakPoint+u;
					break;
				}
			}
			return v > Integer.MIN_VALUE ? v : -1;
		}
		else{ //Calculate the interval of the p.y where the maximum is in
			int indx = p.y/breakPoint;
			int v = predecessors.get(p.x).get(i).get(indx).getMax(p.y%breakPoint);
			return v > Integer.MIN_VALUE ? v : -1;
		}
	}

	/**
	 * Adds that from < to. Nothing is stored if from.x == to.x.
	 * addEdge is a more safe method for this class
	 * @param from
	 * @param to
	 */
	public void addSuccessor(Pair<Integer,Integer> from, Pair<Integer,Integer> to){
		reversedTraceOrder |= trace.traceIndex[from.x][from.y] > trace.traceIndex[to.x][to.y]; //TODO (Assuming the variables are false now and that the checking will be done in a consistent way
		reversedTraceOrderOnConflicting |= trace.traceIndex[from.x][from.y] > trace.traceIndex[to.x][to.y] & (trace.eventsConflicting(from, to) || trace.eventsLockConflicting(from, to));
		if(from.x.equals(to.x)) return;
		int indx, indx2;
		// Each pair of threads is stored once, in the arrays of the lower-ranked thread. If from
		// ranks higher, the edge is recorded as a predecessor of to. Otherwise it is recorded as a
		// successor of from. getSuccessor and getPredecessor read whichever side holds the pair.
		if(lengths[from.x] >= lengths[to.x] && (lengths[from.x] != lengths[to.x] || from.x >= to.x)){
			//Predecessors map to the smallest previous event
			indx = to.y/breakPoint;
			predecessors.get(to.x).get(from.x).get(indx).update(to.y%breakPoint, from.y);
			//All others are overwritten with the new maximum
			indx = indx+1;
			indx2 = (int)Math.ceil((float)lengths[to.x]/breakPoint);
			for(;indx < indx2; indx++){
				// Offset 0 of every later chunk is raised too, so a prefix maximum carries across
				// chunk boundaries. Without this, events in later chunks would miss the new
				// predecessor.
				predecessors.get(to.x).get(from.x).get(indx).update(0, from.y);
			}
		}
		else{ 
			indx = from.y/breakPoint;
			successors.get(from.x).get(to.x).get(indx).update(from.y%breakPoint, to.y);
			indx = indx-1;
			for(; indx >= 0; indx--){
				// The last offset of every earlier chunk is lowered too, so a suffix minimum
				// carries backwards across chunk boundaries.
				successors.get(from.x).get(to.x).get(indx).update(breakPoint-1, to.y);
			}
		}
	}

	/**
	 * 
	 * @param u
	 * @param v
	 * @return True if u their is no edge between u and v
	 */
	public boolean unordered(Pair<Integer,Integer> u, Pair<Integer,Integer> v){
		return !(existsEdge(u, v) || existsEdge(v,u));
	}

	/** 
	 * @param p
	 * @return index of mr smallest successor of p for each thread
	 */
	public int[] getSuccessors(Pair<Integer, Integer> p){
		int[] s = new int[trace.numThreads];
		for(int i = 0; i < trace.numThreads; i++){			
			s[i] = getSuccessor(p, i);
		}
		return s;
	}

	/** 
	 * @param p
	 * @return index of mr greatest predecessor of p for each thread
	 */
	public int[] getPredecessors(Pair<Integer, Integer> p){
		int[] s = new int[trace.numThreads];
		for(int i = 0; i < trace.numThreads; i++)			
			s[i] = getPredecessor(p, i);
		return s;
	}

	/**
	 * Returns the union ideal of the edges p and q in case that they are not mutual predecessors
	 * @param p
	 * @param q
	 * @return the union ideal of the edges p and q in case that they are not mutual predecessors
	 */
	public int[] getUnionIdeal(Pair<Integer,Integer> p,Pair<Integer,Integer> q){
		int[] s = new int[trace.numThreads];
		for(int i = 0; i < trace.numThreads; i++)			
			s[i] = Math.max(getPredecessor(p, i),getPredecessor(q, i));
		return s;
	}

	/**
	 * 
	 * @param from -- You go from and arrive at to
	 * @param to
	 * @return true if there exists a path of nodes from from to to
	 */
	public boolean existsEdge(Pair<Integer,Integer> from, Pair<Integer,Integer> to){
		// Same-thread events are ordered by index; an event is never ordered before itself.
		if(from.x.equals(to.x) && from.y < to.y)
			return true;
		else{
			int v = getSuccessor(from,to.x);
			// -1 means "no successor", so v >= 0 is required. A to.y of -1 therefore always gives
			// false.
			return v >= 0 && v <= to.y;
		}
	}
	
	
	/**
	 * 
	 * @param u
	 * @param v
	 * @return implements a proxy for a notion of trivial checkpoint for races
	 */
	public boolean mayRace(Pair<Integer,Integer> u, Pair<Integer,Integer> v) {
		// The events are racy only on different threads, when they conflict, are not guarded by
		// the same lock, and neither is ordered before the other's thread predecessor. At index 0
		// that predecessor has index -1, which existsEdge treats as unordered.
		return !(u.x.equals(v.x) || 
				!(trace.seqTraces[u.x][u.y]).conflictsWith(trace.seqTraces[v.x][v.y]) || 
				trace.protectedSameLock(u, v)  ||
				existsEdge(u, new Pair<Integer,Integer>(v.x, v.y-1)) || existsEdge(v, new Pair<Integer,Integer>(u.x, u.y-1)));
	}

	/**
	 * Adds all edges present in trace.HBedges. These are just the thread initialization / termination /  Join / Fork edges
	 */
	public void addHBedges(){
		for(Pair<Integer,Integer> u : trace.HBedges.keySet())
			for(Pair<Integer,Integer> v : trace.HBedges.get(u)){
				if(!u.x.equals(v.x)) //local is implied
					addEdgeAndClose(u,v,false);
			}			
	}

	/**
	 * Repairs the predecessors/successors relations between the threads when we create an edge from 
	 * the node from to the node to.
	 * @param from
	 * @param to
	 * @return the set of edges that were added
	 */
	public Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> addEdge(Pair<Integer,Integer> from,Pair<Integer,Integer> to){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> addedEdges = new HashSet<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		if(existsEdge(from, to))
			return addedEdges;
		//Stack that pops from the end
		Stack<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> q = new Stack<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		// Worklist of candidate edges. Each popped edge not yet implied is stored, then
		// propagated: f before every earliest successor of t, and every latest predecessor of f
		// before t.
		q.push(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(from,to));
		while(!q.isEmpty()){
			Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> e = q.pop();
			Pair<Integer,Integer> f = e.x;
			Pair<Integer,Integer> t = e.y;
			if(existsEdge(f, t))
				continue;
			addSuccessor(f, t);
			addedEdges.add(e);
			
			addedEdge = true;
			int[] succ = getSuccessors(t);
			int[] pred = getPredecessors(f);
			for(int i = 0; i < trace.numThreads; i++){
				// The threads of f and t are skipped because order within a thread is implicit.
				if(i != f.x && i !=t.x){//succ[f.x] < succ[i].y should hold
					// Match edge t --> t'
					Pair<Integer,Integer> tt = new Pair<Integer,Integer>(i,succ[i]);
					if(succ[i] >= 0){
						q.push(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(f,tt));
					}
					
					//match edge f' --> f
					Pair<Integer,Integer> ff = new Pair<Integer,Integer>(i,pred[i]);
					if(pred[i] >= 0){
						q.push(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(ff,t));
					}
				}	
			}			
		}
		return addedEdges;
	}

	/**
	 * Prevent the locks to enter each other
	 * @param from
	 * @param to
	 * @return the edge we need to add to prevent two locks from entering eache other
	 */
	private Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> resolveLocks(Pair<Integer,Integer> from,Pair<Integer,Integer> to){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> edgesToAdd = new HashSet<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		int toRel, toAcq;
		Pair<Integer,Integer> fromRelease;
		Pair<Integer,Integer> toAcquire;
		for(int l : trace.getLocalGuardingLocks(from)){

			// For each lock guarding from, the next release of that lock at or after to is looked
			// up, and then its matching acquire. Negative means there is none and the lock is
			// skipped.
			toRel = trace.getFromEtoReleases(to, l, true);
			if(toRel < 0) continue; //no guaranted release in the future or caught in the future of the to event
			toAcq = trace.lockMatch.get(to.x).get(toRel); //get the guaranted last acquires that followed the {to} event

			fromRelease = new Pair<Integer,Integer>(from.x,trace.getFromEtoReleases(from, l, true)); 
			toAcquire = new Pair<Integer,Integer>(to.x,toAcq); 
			// From's critical section must be released before to's section is acquired, so the two
			// cannot overlap.
			edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(fromRelease,toAcquire));
		}
		return edgesToAdd;
	}

	/**
	 * Calculates the edges that enforce the original trace to be preserved
	 * @param from
	 * @param to
	 * @return
	 */
	private Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> resolveTraces(Pair<Integer,Integer> from,Pair<Integer,Integer> to){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> edgesToAdd = new HashSet<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		int traceSucc, tracePred, poSucc, poPred, indx;
		for(int i = 0; i < trace.numThreads; i++){
			if(i != from.x && i != to.x){
				indx = trace.getNextSeqEvent(trace.traceIndex[to.x][to.y],i);
				traceSucc = -1;
				if(indx >= 0){
					traceSucc = trace.trace.get(indx).y;
					poPred = getPredecessor(to, i);
					if(traceSucc <= poPred) traceSucc = poPred+1;
					if(traceSucc < lengths[i])	
						edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(from,new Pair<Integer,Integer>(i,traceSucc)));
				}
			}
		}
		for(int i = 0; i < trace.numThreads; i++){
			if(i != from.x && i != to.x){
				indx = trace.getNextSeqEvent(trace.traceIndex[from.x][from.y],i)-1;
				tracePred = -1;
				if(indx >= 0){
					tracePred = trace.trace.get(indx).y;					
					poSucc = getSuccessor(from, i);
					if(tracePred >=  poSucc) tracePred = poSucc-1;				
					if(tracePred >= 0)			
						edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> (new Pair<Integer,Integer>(i,tracePred),to));
				}
			}
		}
		return edgesToAdd;
	}

	/**
	 * Enforces all observations which might be broken by adding the {from},{to} edge, and also {to} might be a read event or a 
	 * write event.
	 * @param from
	 * @param to
	 */
	private Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> resolveObservations(Pair<Integer,Integer> from,
			Pair<Integer, Integer> to){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>edgesToAdd = new HashSet<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		int w,r,ww;
		Pair<Integer,Integer> toR, fromW,obsR;
		for(int g : trace.getGlobalLocs(from.x, to.x)){			
			// w is the last write to g at or before from. r is the next read of g at or after to.
			w = trace.getToEfromWrites(from, g, true); //Always find active role for the from.x because we are not closed
			if(w < 0) //No future nor reading from the past write: it is not possible now to enforce an observation edge that violates the obs. order.
				continue;

			r = trace.getFromEtoReads(to, g, true); //Get the first subsequent read of the depending thread t
			if(r < 0) continue;
			toR = new Pair<Integer,Integer>(to.x,r);
			fromW = new Pair<Integer,Integer>(from.x,w);
			obsR = trace.observation.get(toR);

			// A read inside its thread's active prefix that observes some other write must not see
			// w. w is therefore placed before that read's source.
			if(!obsR.equals(fromW) && activePrefixes[toR.x] >= toR.y){ //enforcement of edge
				edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(fromW,obsR));
			}
			//If the to event is also a write then we detect enforcements for new observation in the previous
			//configuration.
			
			ww = trace.getFromEtoWrites(to, g, true);
			// When a new write to g follows to, reads that observe w in other threads and lie
			// inside their active prefix must happen before it. Otherwise the new write would come
			// between w and those reads.
			if(ww >= 0 && activePrefixes[to.x] >= ww){
				if(trace.reverseObservation.containsKey(fromW)){
					Pair<Integer,Integer> toWW = new Pair<Integer,Integer>(to.x,ww);
					for(Pair<Integer,Integer> rr : trace.reverseObservation.get(fromW)){
						//A possible new edge is added for read only if all that is left for
						//rr really happens before the new write
						if((!rr.x.equals(to.x)) && activePrefixes[rr.x] >= rr.y){
							edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(rr,toWW));
						}
					}
				}
			}
		}
		return edgesToAdd;
	}

	/**
	 * here we assume that the {to} event is a read. All we do is to add its previous event in front, but the tricky thing 
	 * here is that there are two choices for inserting this. Since all the "to" event is fixed, there should not be a problem (!).
	 * @param from
	 * @param to
	 * @return
	 */
	private Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> resolveObservationsOfObEdgeRemote(Pair<Integer,Integer> from,
			Pair<Integer, Integer> to){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>edgesToAdd = new HashSet<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		Event ev = trace.seqTraces[to.x][to.y];
		
		int ww = trace.getFromEtoWrites(from, ev.location,false); 
		if(ww >= 0){
			edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(to,new Pair<Integer,Integer>(from.x,ww)));
		}
		ww = trace.getToEfromWrites(to, ev.location,false);
		if(ww >=0){
			edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(new Pair<Integer,Integer>(to.x,ww),from));
		}		
		return edgesToAdd;
	}

	/**
	 * We assume that the {from} event is a read. The problem here is the following: we have two possible
	 * sources     w   ....  -- * -- {from}    and the other event following the last event from 
	 * Since all that we know, we can attach before but we potentially jump over a fixed edge and wrongly push it.
	 * @param from
	 * @param to
	 * @return
	 */
	private Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> resolveObservationsOfObEdgeLocal(Pair<Integer,Integer> from,
			Pair<Integer, Integer> to){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>edgesToAdd = new HashSet<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		int loc = trace.seqTraces[from.x][from.y].location;
		for(int i = 0; i < trace.numThreads; i++){
			if(i == from.x)
				continue;
			int succ = getSuccessor(from, i);
			if(succ >= 0){
				int w = trace.getFromEtoWrites(new Pair<Integer,Integer>(i,succ), loc,true);
				if(w >= 0){
					edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(to,new Pair<Integer,Integer>(i,w)));
				}
			}
			int pred = getPredecessor(to, i);
			if(pred >= 0){
				int w = trace.getToEfromWrites(new Pair<Integer,Integer>(i,pred), loc,true);
				if(w >= 0){
					edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(new Pair<Integer,Integer>(i,w),from));
				}
			}				
		}
		return edgesToAdd;
	}
	
	/**
	 * from is the write and to is the read observing it. In every thread, the last write to the
	 * location before to's predecessor goes before from, and the first write after from's
	 * successor goes after to. A successor may be a begin event (index 0); only writes found
	 * produce edges, and from itself is never paired with itself.
	 */
	private Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> resolveObservationsOfObEdge(Pair<Integer,Integer> from,
			Pair<Integer, Integer> to){
		Set<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>edgesToAdd = new HashSet<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		int loc = trace.seqTraces[from.x][from.y].location;
		for(int i = 0; i < trace.numThreads; i++){
			int pred = getPredecessor(to, i);
			if(pred > 0){
				int Wp = trace.getToEfromWrites(new Pair<Integer,Integer>(i,pred), loc,true);
				if(Wp > 0){
					Pair<Integer,Integer> Wp2=new Pair<Integer,Integer>(i,Wp);
						if(!Wp2.equals(from))
							edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(new Pair<Integer,Integer>(i,Wp),from));
				}
			}
		}
		for(int i = 0; i < trace.numThreads; i++){
			int succ = getSuccessor(from, i);
			if(succ >= 0){
				int Wp = trace.getFromEtoWrites(new Pair<Integer,Integer>(i,succ), loc,true);
				if(Wp > 0){
					Pair<Integer,Integer> Wp2=new Pair<Integer,Integer>(i,Wp);
						if(!Wp2.equals(from))
							 edgesToAdd.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(to,new Pair<Integer,Integer>(i,Wp)));
				}
			}
		}
		return edgesToAdd;
	}

	/**
	 * Here we add an edge and close the lock and Observation graph
	 * @param from
	 * @param to
	 * @param isObsEdge
	 * @return false if the edge would create a cycle, otherwise whether an edge was added
	 */
	public boolean addEdgeAndClose(Pair<Integer,Integer> from, Pair<Integer,Integer> to,boolean isObsEdge){
		edgeCreatedCycle = false;
		Queue<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>> s = new LinkedList<Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>>();
		s.add(new Pair<Pair<Integer,Integer>,Pair<Integer,Integer>>(from,to));
		// For a read-from edge, neighbouring writes to the same location are queued before the
		// loop, so they are ordered before any closure work starts.
		if(isObsEdge)
			s.addAll(resolveObservationsOfObEdge(from, to));
		addedEdge = false;
		// These flags are reset once per call and OR-ed in by every addSuccessor during the
		// closure. Afterwards they describe all edges this call added, including derived ones.
		reversedTraceOrder = false; reversedTraceOrderOnConflicting= false;
		edgeCreatedCycle = false;

		while(!s.isEmpty()){
			Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> e = s.poll();
			if(e.x.equals(e.y))
				continue;
			// Edges already implied are skipped. If the reverse path exists, the call stops at
			// once: edges added earlier in this call stay in the order, and only edgeCreatedCycle
			// tells the caller.
			if(!existsEdge(e.x, e.y)){
				if(existsEdge(e.y,e.x)){
					edgeCreatedCycle = true;
					return false;
				}
				for(Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> ee : addEdge(e.x,e.y)){
					// Lock and observation consequences are derived for every edge addEdge stored,
					// including transitive ones, not just for e itself.
					s.addAll(resolveLocks(ee.x, ee.y));
					s.addAll(resolveObservations(ee.x, ee.y));
					modified = true;
				}
			}
		}
		return addedEdge;
	}

	/**
	 * prints the Partial order
	 */
	public void printPO(){
		System.out.println("==================================");
		System.out.println("PO edges");
		System.out.println("==================================");
		for(int thread =0;thread < trace.numThreads;thread++){
			for(int pos=0; pos < trace.seqTraces[thread].length; pos++){
				for(int otherThread = 0; otherThread < trace.numThreads ; otherThread ++){
					if(thread != otherThread){
						Pair<Integer,Integer> u = new Pair<Integer,Integer>(thread,pos);
						// Threads with no successor print index -1.
						Pair<Integer,Integer> v = new Pair<Integer,Integer>(otherThread,getSuccessor(u, otherThread));
						System.out.println(u.toString() + "\t->\t" + v.toString());
					}
				}
			}
		}
	}
}
