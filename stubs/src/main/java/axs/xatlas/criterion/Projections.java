// Stand-in for the host server's (WSM) criteria projections: the columns a select returns.
package axs.xatlas.criterion;

public class Projections
{
	public static ProjectionList projectionList()
	{
		return new ProjectionList();
	}

	public static String id()
	{
		return "id";
	}

	public static String property(String property)
	{
		return Query.column(property);
	}
}
