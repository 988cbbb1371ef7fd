// Stand-in for the host server's (WSM) criteria: one select on a table, with its conditions,
// order, projected columns and page size.
package axs.xatlas.criterion;

import java.util.ArrayList;
import java.util.List;

public class Criteria
{
	private final String table;
	private final List<Restrictions.Criterion> criterions = new ArrayList<Restrictions.Criterion>();
	private final List<String> orders = new ArrayList<String>();
	private ProjectionList projection;
	private int pageSize;

	Criteria(String table)
	{
		this.table = table;
	}

	public Criteria add(Restrictions.Criterion c)
	{
		criterions.add(c);
		return this;
	}

	/** order: from Query.asc */
	public Criteria addOrder(String order)
	{
		orders.add(order);
		return this;
	}

	public void setProjection(ProjectionList projection)
	{
		this.projection = projection;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	/** The select: projected columns (id when none), conditions, order, limit of one page. */
	public String toSql()
	{
		StringBuilder sql = new StringBuilder("select ");
		sql.append(projection == null || projection.getColumns().isEmpty() ? "id" : String.join(", ", projection.getColumns()));
		sql.append(" from ").append(table);
		for (int i = 0; i < criterions.size(); i++)
			sql.append(i == 0 ? " where " : " and ").append(criterions.get(i).getSql());
		if (!orders.isEmpty())
			sql.append(" order by ").append(String.join(", ", orders));
		if (pageSize > 0)
			sql.append(" limit ").append(pageSize);
		return sql.toString();
	}

	/** The values of the conditions' parameters, in order. */
	public List<Object> getParameters()
	{
		List<Object> l = new ArrayList<Object>();
		for (Restrictions.Criterion c : criterions)
			if (c.getValue() != null)
				l.add(c.getValue());
		return l;
	}
}
