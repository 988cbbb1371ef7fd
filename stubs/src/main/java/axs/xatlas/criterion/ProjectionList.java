// Stand-in for the host server's (WSM) criteria projection list: the projected columns in order.
package axs.xatlas.criterion;

import java.util.ArrayList;
import java.util.List;

public class ProjectionList
{
	private final List<String> columns = new ArrayList<String>();

	/** column: from Projections.id or Projections.property */
	public ProjectionList add(String column)
	{
		columns.add(column);
		return this;
	}

	List<String> getColumns()
	{
		return columns;
	}
}
