// Stand-in for the host server's (WSM) criteria result row: the projected values in order.
package axs.xatlas.dto;

public class CriteriaResultsDTO
{
	private final Object[] columns;

	public CriteriaResultsDTO(Object[] columns)
	{
		this.columns = columns;
	}

	public Object[] getColumns()
	{
		return columns;
	}
}
