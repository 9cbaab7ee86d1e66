/*
 * Launches SecondRun as a child JVM, using the current java binary and the target/classes and
 * target/test-classes folders. It sends the child's output and errors to temporary files and
 * returns the output with carriage returns removed. A run that takes longer than two minutes,
 * exits non-zero or writes a stack-trace line to standard error fails with an AssertionError.
 */
package ca.talralix.kdom;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts {@link SecondRun} in a new JVM on the build's class path and returns what it printed. */
public class SecondRunner
{
    public static String run(String[] args) throws Exception
    {
        List command = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.awt.headless=true", "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
            SecondRun.class.getName() }));
        command.addAll(Arrays.asList(args));
        // Files rather than pipes, so a child that writes a lot cannot block on a full pipe while
        // the parent is waiting.
        File out = File.createTempFile("kdom", ".out"), err = File.createTempFile("kdom", ".err");
        out.deleteOnExit();
        err.deleteOnExit();
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        if(!process.waitFor(120, TimeUnit.SECONDS))
        {
            process.destroy();
            throw new AssertionError("the second run did not end");
        }
        String errors = new String(Files.readAllBytes(err.toPath()));
        // A tab followed by "at " starts a printed stack-trace frame, so an exception the child
        // logged and swallowed still fails the run.
        if(process.exitValue() != 0 || errors.contains("\tat "))
        {
            throw new AssertionError("the second run failed: " + errors);
        }
        // Carriage returns are dropped so expected strings written with \n also match on Windows.
        return new String(Files.readAllBytes(out.toPath())).replace("\r", "");
    }
}
