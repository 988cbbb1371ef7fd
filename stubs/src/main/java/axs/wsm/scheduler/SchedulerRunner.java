// Stand-in for the host server's (WSM) scheduler: one scheduled start of a task on a configuration
// row, on the current thread.
package axs.wsm.scheduler;

import axs.wsm.beans.ConfigurationBean;
import axs.wsm.core.WSM;
import axs.wsm.dao.DaoAbstractFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SchedulerRunner
{
	/**
	 * SchedulerRunner taskClass configurationName [file tag]: with a file and tag, the file's text
	 * is first stored as that configuration (name, tag). Then the configuration is loaded by name,
	 * the task is run with it, and its result printed.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: SchedulerRunner <taskClass> <configurationName> [<file> <tag>]");
			System.exit(2);
		}
		String name = args[1];
		if (args.length == 4) {
			String contents = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
			DaoAbstractFactory.getContainerfactory().configuration().writeBean(new ConfigurationBean(name, args[3], contents));
		}
		if (WSM.getConfigurationBean(name) == null) {
			System.err.println("Configuration not found: " + name);
			System.exit(1);
		}
		System.out.println("Result: " + run(args[0], name));
	}

	/** Runs the task class on the named configuration row and returns the task's result. */
	public static String run(String taskClass, String name) throws Exception
	{
		AbstractConfiguredRunnable task = (AbstractConfiguredRunnable) Class.forName(taskClass).getDeclaredConstructor().newInstance();
		task.setConfiguration(WSM.getConfigurationBean(name));
		task.setSchedulerStatus(new SchedulerStatus());
		task.run();
		return task.getResult();
	}
}
