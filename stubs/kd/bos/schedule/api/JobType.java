// Stand-in for the host platform: how a scheduled job runs (the stand-in runs every job at once).
package kd.bos.schedule.api;

public enum JobType {
	REALTIME
}
