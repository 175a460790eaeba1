/*
 * Small helpers built on wall-clock milliseconds: getSpanTicks measures elapsed time from a
 * getSysTick value, delayTicks sleeps, and setProcessCpuAffinity runs the taskset command for a
 * process id.
 */
package aidc.uhf.pda.args_comm.pub_utils;

public class PubUtils {
	
	public static long getSysTick() {
		return System.currentTimeMillis();
	}
	
	public static long getSpanTicks(long tickStart) {
		return getSysTick() - tickStart;
	}
	
	public static void delayTicks(long ticks) {
		try {
			Thread.sleep(ticks);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	public static void setProcessCpuAffinity(int pid, long affinity) {
		try {
			String str = "taskset -pa " + affinity + " " + pid;
			Runtime.getRuntime().exec(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
