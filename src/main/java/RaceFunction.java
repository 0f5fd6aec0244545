/*
 * Checks candidate race pairs from a RaceApproximator one at a time and sorts each into a race, a
 * may-race or neither. It can also write thread communication graphs as DOT files. getRaces first
 * records the approximator's sound pairs directly through extractSoundRaces. It then takes each
 * center thread in the order given by threadIncreasingOrder, and for every racy event of that
 * thread, getRacesOnCenterU tries each later thread in the order as the remote. The per-thread
 * frontier lastEvent and the partial order po are shared mutable state: the centerU step is saved
 * into lastEventU and basePoU, and both are restored after each remote so that every remote starts
 * from the state saved after centerU.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;
import org.jgrapht.io.DOTExporter;

public class RaceFunction extends RaceDetection {
    /**
     * Set by getRaces and by both weighted-graph methods; its racesBi, racyEvents and racesThread
     * supply the candidates checked here.
     */
    RaceApproximator raceApproximator;
    /**
     * Running totals in seconds: cpTime covers pushCausalPastObsAndCloseLocks calls and poTime
     * covers rebuilding po from basePoU; each delta is milliseconds divided by 1000.0.
     */
    public double cpTime, poTime;
    /**
     * hasInitializedU means lastEventU and basePoU hold the state after the current centerU.
     * forceUCP is set from remoteHasOpenLock() or closedRemoteLock() when that state is built, and
     * when true it makes getRacesOnCenterU clear hasInitializedU so the next remote rebuilds it.
     */
    public boolean forceUCP = false, hasInitializedU = false, hasInitializedCenter = false;
    public boolean forceCCP = false;
    /**
     * Thread ids in the order from threadIncreasingOrder over per-thread racy-event counts. A
     * center at position ll is paired only with remotes at later positions, so each thread pair is
     * tried once.
     */
    public int[] lengthsIncreasing;

    public RaceFunction(String filename, boolean dropHB, boolean constructWitness) {
        super(filename, dropHB, constructWitness);
        printRaces = false;
    }

    /**
     * Walks every candidate y that racesBi lists for centerU against the remote thread and sorts
     * (centerU, remoteV) into one of three outcomes: a race, a may-race with isComplete cleared,
     * or nothing when a complete RaceDecision rejects it. lastEvent keeps growing across the y
     * values of one remote; only the caller restores it from lastEventU afterwards.
     */
    public void getRacesOnCenterURemote() {
        
        for (int y : raceApproximator.racesBi.get(center).get(centerU.y).get(remote)) {
            
            remoteV = new Pair<>(remote, y);
              
            // First use for this centerU: reset the frontier, extend it with centerU, then store
            // lastEvent in lastEventU and build basePoU from po so that later remotes can restart
            // from this point.
            if (!hasInitializedU) {
                initLastEvents();
                long startTime = System.currentTimeMillis();
                pushCausalPastObsAndCloseLocks(centerU, true);
                cpTime += (System.currentTimeMillis() - startTime) / 1000.0;
                System.arraycopy(lastEvent, 0, lastEventU, 0, lastEvent.length);
                basePoU = new PartialOrder(po,true);
                hasInitializedU = true;
                // When this is true the saved state serves only the current remote; the caller
                // then clears hasInitializedU and the next remote rebuilds it.
                forceUCP = remoteHasOpenLock() || closedRemoteLock();
                // Marks po as changed so the caller rebuilds it from basePoU after this remote,
                // even if the remote step itself adds nothing.
                po.modified = true;
            }
            // If the remote frontier is already at or beyond y, extending with centerU alone
            // reached remoteV, which is the UhasVpast case at the bottom. Example: centerU pushes
            // the remote frontier to 7 and y is 5, so 7 < 5 fails and the pair becomes a may-race.
            if (lastEvent[remote] < remoteV.y) {
                long startTime = System.currentTimeMillis();
                pushCausalPastObsAndCloseLocks(remoteV, true);
                cpTime += (System.currentTimeMillis() - startTime) / 1000.0;

                // If adding remoteV's past moved the center frontier beyond centerU.y, or the remote
                // frontier beyond remoteV.y, the pair is counted as V-has-U-past and kept only as a
                // may-race.
                if (lastEvent[center] == centerU.y && lastEvent[remote] == remoteV.y) {

                    // No open locks at this point, so the pair is accepted as a race outright and
                    // counted in the reversed-order total when reversedTraceOrder is set.
                    if (!hasOpenLocks()) {
                        numRacesNoLocks++;
                        addRace(centerU, remoteV);
                        numRacesWithReversedOrder += reversedTraceOrder ? 1 : 0;
                        if (constructWitness)
                            getWitness(centerU, remoteV, lastEvent);
                    } else if (!openLocksReverse()) {
                        numRacesOpenLocksNoReverse++;
                        addRace(centerU, remoteV);
                        if (constructWitness)
                            getWitness(centerU, remoteV, lastEvent);
                    } else {
                        // Only this branch runs RaceDecision, which gets a PartialOrder built from
                        // po together with the current frontier lastEvent; its verdict decides the
                        // pair.
                        numTimesCalledDecision++;
                        PartialOrder dpo = new PartialOrder(po,true);
                        RaceDecision raceDecision = new RaceDecision(trace, dpo, centerU, remoteV, constructWitness,
                                lastEvent);
                        
                        
                        if (raceDecision.isRace()) {
                            numRacesDecision++;
                            numRacesWithReversedOrder += reversedTraceOrder ? 1 : 0;
                            addRace(centerU, remoteV); 
                        } else {
                            if (raceDecision.makeRespectFail) {
                                numMakeRespectFails++;
                            }
                            if (raceDecision.resolveFail) {
                                numArbitraryOrderFails++;
                            }
                            // The conjunction of all races is complete
                            isComplete &= raceDecision.isComplete;
                            // A pair that the decision rejects with isComplete true is treated as
                            // a non-race and is not recorded at all.
                            if (!raceDecision.isComplete) {
                                addMayRace(centerU, remoteV);
                            }
                               
                        }

                    }
                } else {
                    // Counted and kept as a may-race; any such case makes isComplete false for the
                    // whole run.
                    numTimesVhasUpast++;
                    isComplete = false;
                    addMayRace(centerU, remoteV);
                }
            } else {
                // The frontier after centerU already covered remoteV.y, so the pair cannot be
                // decided here and is kept only as a may-race.
                numTimesUhasVpast++;
                isComplete = false;
                addMayRace(centerU, remoteV);
            }
        }

    }

    /**
     * Tries every remote thread after position ll in lengthsIncreasing against the current
     * centerU, skipping threads that racesThread rules out. After each checked remote it restores
     * lastEvent from lastEventU and, if po was touched, rebuilds po from basePoU, so the next
     * remote starts from the state right after centerU.
     */
    public void getRacesOnCenterU(int ll) {

            for(int lll= ll + 1; lll < trace.numThreads; lll++) {

                remote = lengthsIncreasing[lll];
                if (raceApproximator.racesThread(centerU, remote)) {
                    getRacesOnCenterURemote();
                    // Keeps the saved centerU state for the next remote only when forceUCP is
                    // false; otherwise the next remote rebuilds it.
                    hasInitializedU = !forceUCP;
                    System.arraycopy(lastEventU, 0, lastEvent, 0, lastEventU.length);
                    // po is rebuilt from basePoU only when po.modified is set, and the time taken
                    // goes into poTime.
                    if(po.modified) {
                        long startTime = System.currentTimeMillis();
                        po = new PartialOrder(basePoU,true);
                        poTime += (System.currentTimeMillis() - startTime) / 1000.0;
                    }
                }
            }
    }

    /**
     * Seeds candidates, records the sound ones directly, then checks each remaining candidate pair
     * thread by thread and prints the counters. isComplete starts true here and is cleared by any
     * may-race.
     */
    public void getRaces() {
        /********************************************************************
         * Seed all potential races bases on the read-write edges
         *********************************************************************/
        raceApproximator = new RaceApproximator(trace);
        raceApproximator.getRaces();
        isComplete = true;

        System.out.println("Thread sizes = " + Arrays.toString(seqTlengths));
        // Runs before the counting below, so each getNumRaciesOfThread call sees the approximator
        // after removeRaceBi has been called on every sound pair.
        extractSoundRaces();

        int[] raceLengths = new int[trace.numThreads];
        // calculate ordering of threads

        for(int i = 0 ; i < raceLengths.length ; i++) {
            raceLengths[i] = raceApproximator.getNumRaciesOfThread(i);
        }


        // This order decides which thread of each pair is the center: the one that comes earlier
        // in lengthsIncreasing.
        lengthsIncreasing = threadIncreasingOrder(raceLengths);
        System.out.println("Racies per thread = " + Arrays.toString(raceLengths) + " , approximator races = "
                + raceApproximator.numRaces() + " , approximator sound races = " + raceApproximator.numRacesBiSound());
        System.out.println("Trying in order = " + Arrays.toString(lengthsIncreasing));

        // center is always t but the remotes vary

        basePo = new PartialOrder(po,true);

        // The elapsed time printed at the top of each center covers the previous center, since
        // startTime is reset right after the print.
        double startTime = System.currentTimeMillis();
        // Stops at numThreads - 1 because the last thread in the order has no later remote to pair
        // with.
        for(int ll = 0 ; ll < trace.numThreads - 1 ; ll++) {
            center = lengthsIncreasing[ll];
            hasInitializedCenter = false;
            double elapsedTime = (System.currentTimeMillis() - startTime) / 1000D;
            System.out.println("Elapsed time " + String.format("%.2f",elapsedTime) + " poTime: " + String.format("%.2f", poTime) + " cpTime: " + String.format("%.2f",cpTime));
            System.out.println("Testing thread " + center + " num " + ll + " out  of " + (trace.numThreads - 1) + " " + raceApproximator.getNumRaciesOfThread(center) + " racy events");
            System.out.println("-------------------------------------------------------");
            startTime = System.currentTimeMillis();
            for (int x : raceApproximator.racyEvents.get(center)) {
                centerU = new Pair<>(center, x);
                // Restarts from basePo for this centerU: new basePoU and po, no saved centerU
                // state, and forceUCP true until getRacesOnCenterURemote builds that state.
                if (!hasInitializedCenter) {
                    basePoU = new PartialOrder(basePo, true);
                    hasInitializedCenter = true;
                    hasInitializedU = false;
                    forceUCP = true;
                    po = new PartialOrder(basePoU,true);
                }
                // hasInitializedU was just reset to false by the block above, so
                // hasInitializedCenter is false again and the block runs for every x.
                hasInitializedCenter = hasInitializedU;
                getRacesOnCenterU(ll);
            }

        }

        System.out.println("constructWitness? : " + constructWitness);
        System.out.println("Pool Size: " + raceApproximator.numRaces());
        System.out.println("numTimesUhasVpast: " + numTimesUhasVpast);
        System.out.println("numTimesVhasUpast: " + numTimesVhasUpast);
        System.out.println("numMakeRespectFails: " + numMakeRespectFails);
        System.out.println("numArbitraryOrderFails: " + numArbitraryOrderFails);
        System.out.println("numTimesCalledDecision: " + numTimesCalledDecision);

        System.out.println(printRaceData());

    }

    /**
     * Records every pair in racesBiSound as a race without further checks, counting each in
     * numRacesFromApproximator. The j > i test takes each pair from the lower-numbered thread
     * only, and removeRaceBi is called on each recorded pair.
     */
    public void extractSoundRaces() {

        for(int i = 0 ; i < trace.numThreads ; i++) {
            for(int x : raceApproximator.racesBiSound.get(i).keySet()) {
                Pair<Integer,Integer> u = new Pair<>(i,x);
                for(int j : raceApproximator.racesBiSound.get(i).get(x).keySet()) {
                    if(j > i) {
                        for(int y : raceApproximator.racesBiSound.get(i).get(x).get(j) ) {
                            Pair<Integer,Integer> v = new Pair<>(j,y);
                            numRacesFromApproximator++;
                            System.out.println("Adding sound from approximator!");
                            addRace(u,v);
                            raceApproximator.removeRaceBi(u, v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each location with WRITE_READ events to two thread sets: threads that write it (x) and
     * threads whose event type there is not WRITE (y). The sets collapse repeats, so a thread
     * appears once per side however often it touches the location.
     */
    public Map<Integer, Pair<Set<Integer>, Set<Integer>>> getGlobalVarAccess() {
        Map<Integer, Pair<Set<Integer>, Set<Integer>>> globalVarAccess = new HashMap<>();
        Event e;
        Pair<Set<Integer>, Set<Integer>> access;
        for (Pair<Integer, Integer> u : trace.trace) {
            e = trace.seqTraces[u.x][u.y];
            if (e.kind == EventKind.WRITE_READ) {
                if (!globalVarAccess.containsKey(e.location)) {
                    globalVarAccess.put(e.location, new Pair<>(new HashSet<>(), new HashSet<>()));
                }
                access = globalVarAccess.get(e.location);
                if (e.type == EventType.WRITE) {
                    access.x.add(u.x);
                } else {
                    access.y.add(u.x);
                }
            }
        }
        return globalVarAccess;
    }

    /**
     * Same walk as getGlobalVarAccess but for ACQUIRE_RELEASE events: each lock location maps to
     * the set of threads that touch it.
     */
    public Map<Integer, Set<Integer>> getLockVarAccess() {
        Map<Integer, Set<Integer>> globalLockAccess = new HashMap<>();
        Event e;
        for (Pair<Integer, Integer> u : trace.trace) {
            e = trace.seqTraces[u.x][u.y];
            if (e.kind == EventKind.ACQUIRE_RELEASE) {
                if (!globalLockAccess.containsKey(e.location)) {
                    globalLockAccess.put(e.location, new HashSet<>());
                }

                globalLockAccess.get(e.location).add(u.x);
            }
        }
        return globalLockAccess;
    }

    /**
     * Builds an undirected thread graph and writes it as DOT. A writer thread links to every other
     * thread that uses the same location, and with includeLocks, threads sharing a lock also link
     * to each other. Example: a location with writer {0} and readers {1, 2} gives edges 0-1 and
     * 0-2 but none between 1 and 2.
     */
    public void printCommunicationGraph(boolean includeLocks, String filename) {
        Map<Integer, Pair<Set<Integer>, Set<Integer>>> globalVarAccess = getGlobalVarAccess();
        SimpleWeightedGraph<Integer, DefaultEdge> graph = new SimpleWeightedGraph<>(DefaultEdge.class);
        Set<Integer> threads;
        Pair<Set<Integer>, Set<Integer>> access;
        for (int i = 0; i < trace.numThreads; i++) {
            graph.addVertex(i);
        }
        for (int l : globalVarAccess.keySet()) {
            access = globalVarAccess.get(l);
            threads = new HashSet<>(access.x);
            threads.addAll(access.y);
            for (int i : access.x) {
                for (int j : threads) {
                    // Self-loops are skipped because SimpleWeightedGraph rejects them; addEdge
                    // ignores repeated pairs, so each thread pair is one edge.
                    if (i != j) {
                        graph.addEdge(i, j);
                    }
                }
            }
        }

        if (includeLocks) {
            Map<Integer, Set<Integer>> lockVarAccess = getLockVarAccess();
            for (int l : lockVarAccess.keySet()) {
                for (int i : lockVarAccess.get(l)) {
                    for (int j : lockVarAccess.get(l)) {
                        if (i != j) {
                            graph.addEdge(i, j);
                        }
                    }
                }
            }
        }

        DOTExporter<Integer, DefaultEdge> dotExporter = new DOTExporter<>();
        // Any failure, including opening the file, is printed and the method returns normally;
        // try-with-resources closes the writer.
        try (FileWriter writer = new FileWriter(filename)) {
            dotExporter.exportGraph(graph, writer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // multiple races locations
    public void printCommunicationGraphMRL(boolean includeLocks, String filename) {
        // Rebuilds the approximator from the trace and overwrites the centerU field while
        // scanning. The weight of thread pair (i, j), with i < j, is the number of distinct
        // locations among i's racy events that racesThread pairs with j.
        raceApproximator = new RaceApproximator(trace);
        raceApproximator.getRaces();
        SimpleWeightedGraph<Integer,DefaultWeightedEdge> graph = new SimpleWeightedGraph<>(DefaultWeightedEdge.class);
        Map<Pair<Integer,Integer>, Set<Integer>> raceLocations = new HashMap<>();

        // Every pair with i < j starts with an empty set, so the get below never returns null, and
        // pairs with no race get weight 0, which myWeightedDot leaves out.
        for(int i = 0; i < trace.numThreads; i++) {
            for(int j = i+1; j < trace.numThreads; j++) {
                raceLocations.put(new Pair<>(i,j) , new HashSet<>());
            }
        }

        for (int i = 0; i < trace.numThreads; i++) {
            for (int x : raceApproximator.racyEvents.get(i)) {

                centerU = new Pair<>(i, x);

                for (int j = i+1; j< trace.numThreads; j++) {
                    if( raceApproximator.racesThread(centerU, j) ) {
                        Pair<Integer, Integer> threadIJ = new Pair<>(i, j);
                        // The location comes from the center event, so several racy events on one
                        // location count once. Example: events at locations 4, 4 and 9 that race
                        // with j give weight 2.
                        int loc = trace.seqTraces[i][x].location;
                        raceLocations.get(threadIJ).add(loc);

                    }
                }
            }
        }

        Map<Pair<Integer,Integer>, Integer> weights = new HashMap<>();
        for(Pair<Integer,Integer> ij : raceLocations.keySet()) {

            weights.put(ij, raceLocations.get(ij).size());
        }

        myWeightedDot(weights,filename);
    }


    //unweighted
    public void printCommunicationGraphMR(boolean includeLocks, String filename) {
        // Same scan as printCommunicationGraphMRL, but the weight counts racy events of i that
        // racesThread pairs with j rather than locations, so events at locations 4, 4 and 9 give
        // weight 3.
        raceApproximator = new RaceApproximator(trace);
        raceApproximator.getRaces();
        SimpleWeightedGraph<Integer,DefaultWeightedEdge> graph = new SimpleWeightedGraph<>(DefaultWeightedEdge.class);
        Map<Pair<Integer,Integer>, Integer> weights = new HashMap<>();
        for(int i = 0; i < trace.numThreads; i++) {
            for(int j = i+1; j < trace.numThreads; j++) {
                weights.put(new Pair<>(i,j), 0);
            }
        }

        for (int i = 0; i < trace.numThreads; i++) {
            for (int x : raceApproximator.racyEvents.get(i)) {

                centerU = new Pair<>(i, x);

                for (int j = i+1; j< trace.numThreads; j++) {
                    if( raceApproximator.racesThread(centerU, j) ) {
                        Pair<Integer, Integer> threadIJ = new Pair<>(i, j);
                        // Every (i, j) with i < j was seeded with 0 above, so weights.get never
                        // returns null here.
                        weights.put(threadIJ, 1 + weights.get(threadIJ));

                    }
                }
            }
        }

        myWeightedDot(weights,filename);

    }


    /**
     * Writes an undirected DOT graph by hand so that edge labels carry the weights. Pairs with
     * weight 0 are left out, so threads with no races appear nowhere, and edge order follows
     * HashMap iteration.
     */
    public void myWeightedDot(Map<Pair<Integer,Integer>,Integer> weights, String filename) {
        BufferedWriter bw = null;
        FileWriter fw = null;
        int w;
        try {
            fw = new FileWriter(filename);
            bw = new BufferedWriter(fw);
            bw.write("graph G{\n");

            for(Pair<Integer,Integer> ij : weights.keySet()) {
                w = weights.get(ij);
                if(w > 0) {
                    bw.write(""+ij.x+" -- "+ij.y+"[label=\""+w+"\"];\n");
                }
            }
            bw.write("}");
            // Flushing here pushes the buffered text to fw before the finally block closes the
            // writers.
            bw.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fw != null)
                    fw.close();
                if (bw != null)
                    bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



    }

}
