/*
 * Tests MemMonitor on Linux against processes the tests start, checking its figures against /proc
 * and its PID listing against the real process tree. runMain clears the Logs folder and runs
 * MemMonitor.main once, so every test reads the same fresh log file.
 * totalCountsProcessTreeOncePerCall reads only what its own calls append to that file. Processes a
 * test starts are kept in started and destroyed after each test, descendants before the process
 * itself.
 */
package com.ti.elg.utils.memMonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs MemMonitor as its users do, in the test's working folder (target/), on processes that the test starts.
 */
class MemMonitorTest
{
	private static final Path LOG = Path.of("Logs", "MemMonitor.log");
	/**
	 * Captures the byte figure after the label; for example, "TOTAL MEMORY = (Bytes) 123456" gives
	 * 123456.
	 */
	private static final Pattern TOTAL = Pattern.compile("TOTAL MEMORY = \\(Bytes\\) (\\d+)");
	private final List<Process> started = new ArrayList<>();

	@BeforeAll
	static void runMain() throws IOException
	{
		if (Files.exists(LOG.getParent()))
		{
			try (Stream<Path> files = Files.walk(LOG.getParent()))
			{
				// Reverse order puts files ahead of their folders, so each folder is already empty
				// when it is deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		MemMonitor.main(new String[0]);
	}

	@AfterEach
	void stopProcesses()
	{
		started.forEach(p -> p.descendants().forEach(ProcessHandle::destroy));
		started.forEach(Process::destroy);
	}

	private Process start(String... command) throws IOException
	{
		Process process = new ProcessBuilder(command).start();
		started.add(process);
		return process;
	}

	@Test
	void mainWritesTotalToLogFile() throws IOException
	{
		Matcher total = TOTAL.matcher(Files.readString(LOG));
		assertTrue(total.find());
		assertTrue(Long.parseLong(total.group(1)) > 0);
	}

	@Test
	void memSizeOfOneProcessIsItsResidentSet() throws Exception
	{
		Process sleep = start("sleep", "60");
		// Short pause so the sleep process has started and its VmRSS line is present.
		Thread.sleep(300);
		String status = Files.readString(Path.of("/proc", String.valueOf(sleep.pid()), "status"));
		Matcher rss = Pattern.compile("VmRSS:\\s+(\\d+) kB").matcher(status);
		assertTrue(rss.find());
		// VmRSS is given in kB, so 1000 kB must come back as 1,024,000 bytes.
		assertEquals(Long.parseLong(rss.group(1)) * 1024, MemMonitor.getMemSizeRuntimeExecByPID((int) sleep.pid()));

		Process done = start("true");
		done.waitFor();
		// A process that has already exited gives -1.
		assertEquals(-1, MemMonitor.getMemSizeRuntimeExecByPID((int) done.pid()));
	}

	@Test
	void totalCountsProcessTreeOncePerCall() throws Exception
	{
		Process sleep = start("sleep", "60");
		// Enough grandchildren that pgrep's listing runs past 512 bytes
		Process shell = start("sh", "-c", "for i in $(seq 150); do sleep 60 & done; wait");
		Thread.sleep(1000);
		List<Long> expected = new ArrayList<>(List.of(ProcessHandle.current().pid(), sleep.pid(), shell.pid()));
		shell.children().forEach(grandchild -> expected.add(grandchild.pid()));
		// 153 = this JVM + the sleep + the shell + its 150 sleeps.
		assertEquals(153, expected.size());

		// Log length before the calls, so only text the calls append is searched.
		int logged = Files.readString(LOG).length();
		long first = MemMonitor.checkProcessMemSizeRuntimeExec();
		String pids = Files.readString(LOG).substring(logged);
		pids = pids.substring(pids.indexOf("List of PIDs = "));
		pids = pids.substring(0, pids.indexOf(']'));
		for (long pid : expected)
		{
			// The PID must follow '[' or a space and end at a word boundary, so 12 does not match
			// inside 123.
			assertTrue(pids.matches(".*[\\[ ]" + pid + "\\b.*"), pid + " not in " + pids);
		}
		assertTrue(first > 0);
		long second = MemMonitor.checkProcessMemSizeRuntimeExec();
		// The second total must be within a quarter of the first; for example, a first total of
		// 400 MB allows 300 to 500 MB, which rules out counting the tree twice.
		assertTrue(Math.abs(second - first) < first / 4, first + " then " + second);
		assertFalse(Files.readString(LOG).substring(logged).contains("SEVERE"), "an error was logged");
	}
}
