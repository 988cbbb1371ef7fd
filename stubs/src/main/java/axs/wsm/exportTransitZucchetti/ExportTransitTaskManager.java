// Stand-in for the host server's (WSM) transit export task manager: one task per hr_portal row
// with export enabled, run until they end.
package axs.wsm.exportTransitZucchetti;

import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.dao.DaoAbstractFactory;

import java.util.ArrayList;
import java.util.List;

public class ExportTransitTaskManager
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1) {
			System.err.println("usage: ExportTransitTaskManager <factoryClass>");
			System.exit(2);
		}
		ExportTransitTaskFactory factory = (ExportTransitTaskFactory) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		List<ExportTransitTask> tasks = new ArrayList<ExportTransitTask>();
		for (ExtHrPortalBean bean : DaoAbstractFactory.getContainerfactory().hrPortal().readBeanAll()) {
			if (bean.isExportTransEnabled()) {
				ExportTransitTask task = factory.newTask(bean);
				task.setName("ExportTransitTask-" + bean.getId());
				tasks.add(task);
			}
		}
		System.out.println("Export transit tasks: " + tasks.size());
		for (ExportTransitTask t : tasks)
			t.start();
		for (ExportTransitTask t : tasks)
			t.join();
	}
}
