/*
 * Command-line entry point that picks a pass from the first argument: "analyze" runs race
 * detection on the trace file named second and prints the race count, completeness flag and
 * elapsed seconds, while "shrink" loads that trace and writes it back out. The third and fourth
 * arguments turn on dropHB and witness construction only when they equal "true" in any case, and
 * the fifth names the output file.
 */
import java.util.Locale;

public class Main {
	public static void main(String[] args){

		boolean dropHB = false;
		boolean witness = false;
		boolean onlyUniqueCodeLines = false;
		boolean onlyUniqueCodeLinesLocations = false;
		String filenameOut = "";
		String pass = "analyze";

		// Fixing the US locale makes "%.5f" print the elapsed time with a dot as the decimal
		// separator.
		Locale.setDefault(Locale.US);

		// Parse arguments.
		if(args.length > 0){
			pass = args[0];
		}
		if(args.length > 2){
			dropHB = args[2].toLowerCase().equals("true");
		}
		if (args.length > 3){
			witness = args[3].toLowerCase().equals("true");
		}
		if(args.length > 4){
			filenameOut = args[4];
		}

		if(pass.equals("analyze")){
			raceDetectionK(args[1], filenameOut, dropHB, witness);
		}
		else if(pass.equals("shrink")){
			shrink(args[1], filenameOut);
		}
	}

	public static void shrink(String filename, String filenameOut){
		Trace t = new Trace(filename, true, false, false);
		t.writeTrace(filenameOut);
	}

	public static void raceDetectionK(String filename, String filenameOut, boolean dropHB, boolean witness){
		long startTime = System.currentTimeMillis();
		double elapsedTime = 0;
		int numRaces = -1;
		boolean isComplete = false;
		int skippedForUniqueCodeLines = 0;
		int skippedForUniqueCodeLinesLocations = 0;

		RaceFunction raceFunction = new RaceFunction(filename, dropHB, witness);
		raceFunction.getRaces();

		elapsedTime = (System.currentTimeMillis()-startTime)/1000.0;

		if (filenameOut.length()>0){
		  raceFunction.writeWarnings(filenameOut, String.valueOf(System.currentTimeMillis()-startTime));
		  // Swaps the last dot-separated part for "dot", so "out/warn.txt" becomes "out/warn.dot";
		  // a name without any dot becomes just "dot".
		  String[] parts = filenameOut.split("\\.");
		  parts[parts.length-1] = "dot";
		  String filenameDot = String.join(".", parts);
		  raceFunction.printCommunicationGraph(true, filenameDot);
		}

		numRaces = raceFunction.numRaces();
		isComplete = raceFunction.isComplete;
		// Measured again here, so the reported time includes writing the warnings and the graph.
		elapsedTime = (System.currentTimeMillis()-startTime)/1000.0;
		System.out.println("Num races: "+numRaces);
		System.out.println("Is complete?: "+isComplete);
		System.out.println("Elapsed time: "+String.format("%.5f", elapsedTime));
	}
}
