// Stand-in for the host platform: runs a job's task at once, in the user's context and language, shows its progress
// form and closes it: the opener's closedCallBack gets {"taskinfo": <TaskInfo JSON>}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

	private JobForm() {
	}

	public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
		AbstractTask task;
		try {
			task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no task class " + jobInfo.getTaskClassname(), e);
		}
		RequestContext context = RequestContext.get();
		String lang = context.getLang();
		if (jobInfo.getRunByLang() != null) {
			context.setLang(jobInfo.getRunByLang().name());
		}
		try {
			task.execute(context, jobInfo.getParams());
		} finally {
			context.setLang(lang);
		}
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.setId(UUID.randomUUID().toString());
		taskInfo.setJobId(jobInfo.getId());
		// This stub always marks the task ended, because dispatch has already run it to completion
		// on the calling thread; the platform's scheduler runs jobs in the background, where a
		// task can still be running.
		taskInfo.setTaskEnd(true);
		taskInfo.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
		((FormView) view).print("job " + jobInfo.getName() + ": ended " + taskInfo.getData());
		Map<String, Object> returnData = new HashMap<>();
		returnData.put("taskinfo", JSON.toJSONString(taskInfo));
		((AbstractFormPlugin) closeCallBack.getPlugin())
				.closedCallBack(new ClosedCallBackEvent(view, closeCallBack.getActionId(), returnData));
	}
}
