/*
 * Writes lines to temporary files that are deleted when the JVM exits, and runs Main.main while
 * capturing what it prints to System.out.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Writes the trace files that the tests read and runs Main on them. */
public class Traces{
	/** A new temporary file holding the lines. */
	static String file(String... lines) throws IOException{
		Path path = Files.createTempFile("trace", ".txt");
		path.toFile().deleteOnExit();
		Files.write(path, Arrays.asList(lines));
		return path.toString();
	}

	/** What Main prints for these arguments. */
	static String main(String... args){
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before toString reads it.
		System.setOut(new PrintStream(out, true));
		try {
			Main.main(args);
		} finally {
			// Runs even if Main throws, so later tests print to the real stdout.
			System.setOut(stdout);
		}
		return out.toString();
	}
}
