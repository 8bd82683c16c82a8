// Stand-in for the host platform: the base of a scheduled task; the host runs execute with the job's parameters,
// and the task reports its data through feedbackCustomdata.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

	private Map<String, Object> customData;

	public abstract void execute(RequestContext requestContext, Map<String, Object> params);

	/** Reports data to the job's progress form; the last report is the task's data. */
	public void feedbackCustomdata(Map<String, Object> data) {
		this.customData = data;
	}

	/** The data last reported (for the host). */
	public Map<String, Object> getCustomData() {
		return customData;
	}
}
