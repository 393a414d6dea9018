package com.ti.elg.utils.memMonitor;

import com.ti.et.utils.logger.TILogger;
import com.ti.et.utils.platformUtils.PlatformManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Monitors the memory usage of the current process together with all of its subprocesses.
 */
public class MemMonitor
{
	private static final int MAC_COLUMN_INDEX = 0;
	/**
	 * A negative index counts from the end of the split line. With 4 tokens, -2 selects index 2.
	 */
	private static final int WIN_COLUMN_INDEX = -2;
	/**
	 * Index 1 skips the header line that ps prints.
	 */
	private static final int MAC_LINE_INDEX = 1;
	private static final int WIN_LINE_INDEX = 5;
	private static final long INVALID_MEM_USAGE = -1L;
	// Checks OS type
	private static boolean isWindows = PlatformManager.isWindows();
	private static final String MAC_COMMAND_STRING = "ps -m -o rss,pid -p %d"; //PS function to be executed to get
	// memory
	// of a process
	private static final String WIN_COMMAND_STRING = "tasklist /FO \"LIST\" /FI \"PID eq  %d\""; //TASKLIST function to
	// be executed
	// to get memory
	// of a process
	private static final String MAC_COMMAND_EXECUTION_ERROR = "Error executing PS function ";
	private static final String WIN_COMMAND_EXECUTION_ERROR = "Error executing TASKLIST function ";
	private static final String MAC_COMMAND_EXECUTION_EXCEPTION = "Exception executing PS function";
	private static final String WIN_COMMAND_EXECUTION_EXCEPTION = "Exception executing TASKLIST function";
	private static final String WIN_COMMAND_GET_SUBPROCESSES = "wmic process where (parentprocessid=%d) get executablepath,processid,parentprocessid";
	private static final String MAC_COMMAND_GET_SUBPROCESSES = "pgrep -P %d";
	private static final String WIN_COMMAND_OUTPUT_NO_SUBPROCESS = "No Instance(s) Available.";
	private static final String WIN_COMMAND_OUTPUT_MULTIPLE_SUBPROCESSES_SAME_ID = "More than one process with the same process ID";
	private static final String WIN_COMMAND_OUTPUT_NO_TASKS_MATCH = "No tasks are running which match the specified criteria.";
	private static long totalMemory = 0;
	private static Runtime runtime = Runtime.getRuntime(); // NOSONAR
	private static final String TAG = MemMonitor.class.getSimpleName();

	/**
	 * "MemMonitor.log" file is created in Logs folder. Calls @see checkProcessMemSizeRuntimeExec
	 *
	 * @param args
	 */
	public static void main(String[] args)
	{
		TILogger.init(Level.FINEST, "./Logs/MemMonitor.log", true);
		checkProcessMemSizeRuntimeExec();
	}

	/**
	 * Calculates memory usage of the current process and all of its subprocesses using command line prompt,
	 * runtime.exec. Command is formed using [PS] in Mac and [TASKLIST] in Windows. The command is executed for each
	 * process and its output is recovered to get memory used by that process.
	 *
	 * @return (long) Total memory used in bytes, or -1 if the current process ID could not be obtained
	 */
	public static long checkProcessMemSizeRuntimeExec() // NOSONAR
	{
		// The runtime name is usually "pid@host", so the part before '@' is the process ID. If it
		// is not numeric, -1 is returned.
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
		String[] runtimeNameSplit = runtimeName.split("@");
		List<Integer> pidList = new ArrayList<>();
		String processID = runtimeNameSplit[0];
		try
		{
			// Fills pidList with this process first, then its descendants in depth-first order.
			getSubProcessList(Integer.parseInt(processID), pidList);
			TILogger.logDetail(TAG, "List of PIDs = " + pidList.toString());
		}
		catch (NumberFormatException e)
		{
			TILogger.logError(TAG, "Could not obtain process id from " + processID, e);
			return INVALID_MEM_USAGE;
		}

		totalMemory = 0;
		for (Integer sub_pid : pidList)
		{
			// A process whose memory could not be read (-1) adds nothing
			totalMemory += Math.max(getMemSizeRuntimeExecByPID(sub_pid), 0);
		}
		TILogger.logDetail(TAG, "TOTAL MEMORY = (Bytes) " + totalMemory);
		return totalMemory;
	}

	// Adds the given process ID and, recursively, the IDs of all its subprocesses to pidList
	private static void getSubProcessList(int processID, List<Integer> pidList)
	{
		String cmdString = String.format(isWindows ? WIN_COMMAND_GET_SUBPROCESSES
				: MAC_COMMAND_GET_SUBPROCESSES, processID);
		String command_execution_error = isWindows ? WIN_COMMAND_EXECUTION_ERROR : MAC_COMMAND_EXECUTION_ERROR;
		String command_execution_exception = isWindows ? WIN_COMMAND_EXECUTION_EXCEPTION
				: MAC_COMMAND_EXECUTION_EXCEPTION;
		// On Windows the process id is the last column of the output
		int columnIndex = isWindows ? -1 : MAC_COLUMN_INDEX;
		// Skips duplicates, so a PID reached twice is listed once.
		if (!pidList.contains(processID))
		{
			pidList.add(processID);
		}
		TILogger.logDetail(TAG, "Executing Command \n" + cmdString);
		String commandOutput = executeCommand(cmdString, command_execution_error, command_execution_exception);
		TILogger.logDetail(TAG, "Command Output \n" + commandOutput);
		// An empty output means no children, which ends this branch. null means the command
		// failed.
		if (commandOutput == null || commandOutput.isEmpty())
		{
			return;
		}
		else if (commandOutput.contains(WIN_COMMAND_OUTPUT_NO_SUBPROCESS)
				|| commandOutput.startsWith("Error")
				|| commandOutput.contains(WIN_COMMAND_OUTPUT_MULTIPLE_SUBPROCESSES_SAME_ID)
				|| commandOutput.contains(WIN_COMMAND_OUTPUT_NO_TASKS_MATCH))
		{
			TILogger.logError(TAG, "Problem finding subprocesses for ID " + processID);
			return;
		}

		// trim() drops the trailing line break. On Windows the
		// first line is a header, which is why the loop starts at 1.
		String[] commandOutputSplit = commandOutput.trim().split("\n");
		String line;
		String[] lineSplit;
		for (int i = isWindows ? 1 : 0; i < commandOutputSplit.length; i++)
		{
			line = commandOutputSplit[i].trim();
			// Columns are separated by runs of spaces.
			lineSplit = line.split(" +");
			if (lineSplit != null && lineSplit.length > 0)
			{
				// Counted from each line's own end, as executable paths hold differing numbers of spaces
				int column = columnIndex >= 0 ? columnIndex : lineSplit.length + columnIndex;
				if (lineSplit.length > column)
				{
					String pid = getStringFromColumn(lineSplit, column);
					try
					{
						int subpid = Integer.parseInt(pid);
						getSubProcessList(subpid, pidList);
					}
					catch (NumberFormatException e)
					{
						// Lines that do not parse as an ID are logged and skipped.
						TILogger.logError(TAG, "Process ID format is not parseable. PID = " + pid);
					}
				}
			}
		}
	}

	/**
	 * Calculates memory usage of the process defined by the given process ID using command line prompt, runtime.exec.
	 * Command is
	 * formed using [PS] in Mac and [TASKLIST] in Windows. the command is executed and its output is recovered to get
	 * memory
	 * used by the given process
	 *
	 * @param pid : Process ID of the Process whose memory usage is to be found
	 *
	 * @return (long) Memory used by  process in real memory (resident set)
	 */
	public static long getMemSizeRuntimeExecByPID(int pid) // NOSONAR
	{
		long memSize = INVALID_MEM_USAGE;
		String cmdString = String.format(isWindows ? WIN_COMMAND_STRING : MAC_COMMAND_STRING, pid);
		int columnIndex = isWindows ? WIN_COLUMN_INDEX : MAC_COLUMN_INDEX;
		int lineIndex = isWindows ? WIN_LINE_INDEX : MAC_LINE_INDEX;
		String command_execution_error = isWindows ? WIN_COMMAND_EXECUTION_ERROR : MAC_COMMAND_EXECUTION_ERROR;
		String command_execution_exception = isWindows ? WIN_COMMAND_EXECUTION_EXCEPTION
				: MAC_COMMAND_EXECUTION_EXCEPTION;
		String commandOutput = executeCommand(cmdString, command_execution_error, command_execution_exception);
		if (commandOutput == null || commandOutput.isEmpty())
		{
			return memSize;
		}
		else if (commandOutput.contains(WIN_COMMAND_OUTPUT_NO_SUBPROCESS)
				|| commandOutput.startsWith("Error")
				|| commandOutput.contains(WIN_COMMAND_OUTPUT_MULTIPLE_SUBPROCESSES_SAME_ID)
				|| commandOutput.contains(WIN_COMMAND_OUTPUT_NO_TASKS_MATCH))
		{
			TILogger.logError(TAG, "Problem getting Memory Size for ID " + pid);
			return memSize;
		}
		String[] commandOutputSplit = commandOutput.split("\n");
		String line;
		String[] lineSplit;
		String column;
		if (commandOutputSplit.length > lineIndex)
		{
			line = commandOutputSplit[lineIndex];
			lineSplit = line.trim().split(" +");
			column = getStringFromColumn(lineSplit, columnIndex >= 0 ? columnIndex : lineSplit.length + columnIndex);
			try
			{
				memSize = Long.parseLong(column);
			}
			catch (NumberFormatException e)
			{
				TILogger.logError(TAG, "Could not parse Memory", e);
				return memSize;
			}
			// The command reports kilobytes, so 12345 becomes 12,641,280 bytes.
			memSize *= 1024;
			TILogger.logDetail(TAG, "MEMORY FOR " + pid + " = " + memSize);
		}
		else
		{
			TILogger.logError(TAG, WIN_COMMAND_OUTPUT_MULTIPLE_SUBPROCESSES_SAME_ID);
		}
		return memSize;
	}

	// Executes command through CLI
	private static String executeCommand(String cmdString, String command_execution_error,
			String command_execution_exception)
	{
		Process process = null;
		// Only the first 512 bytes of error output are read; standard output is read whole.
		byte[] output = new byte[512];
		try
		{
			process = runtime.exec(cmdString);
			if (process != null)
			{
				// Waits for the command to exit before its streams are read.
				process.waitFor();
				InputStream err = process.getErrorStream();
				// Any bytes on stderr mark the command as failed, even if stdout also has output.
				if (err.available() > 0)
				{
					err.read(output);
					String errValue = new String(output, Charset.forName("UTF-8"));
					TILogger.logError(TAG, command_execution_error + errValue);
					return null;
				}
				InputStream std = process.getInputStream();
				output = std.readAllBytes();
			}
		}
		catch (IOException | InterruptedException e)
		{
			TILogger.logError(TAG, command_execution_exception, e);
			return null;
		}
		finally
		{
			// Closes the command's streams
			if (process != null)
			{
				process.destroy();
			}
		}
		try
		{
			String result = new String(output, Charset.forName("UTF8"));
			TILogger.logDetail(TAG, result);
			return result;
		}
		catch (IllegalArgumentException arg)
		{
			TILogger.logError(TAG, "No UTF-8 in this platform.");
			return null;
		}
	}

	/**
	 * Returns the column with the locale's decimal and monetary separators and commas removed. For
	 * example, "12,345" becomes "12345" so it can be parsed as a number.
	 */
	private static String getStringFromColumn(String[] columnArray, int columnIndex)
	{
		char currencyMonetaryDecimalSeparator = DecimalFormatSymbols.getInstance().getMonetaryDecimalSeparator();
		char currencyDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		String columnValue = columnArray[columnIndex];
		columnValue = columnValue.replace(currencyMonetaryDecimalSeparator, ' ');
		columnValue = columnValue.replace(currencyDecimalSeparator, ' ');
		columnValue = columnValue.replace(',', ' ');
		return columnValue.replaceAll(" ", "");
	}
}
