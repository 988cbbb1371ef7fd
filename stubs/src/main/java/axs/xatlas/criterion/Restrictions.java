// Stand-in for the host server's (WSM) criteria conditions.
package axs.xatlas.criterion;

public class Restrictions
{
	public static Criterion isNotNull(String property)
	{
		return new Criterion(Query.column(property) + " is not null", null);
	}

	public static Criterion eq(String property, Object value)
	{
		return new Criterion(Query.column(property) + " = ?", value);
	}

	public static class Criterion
	{
		private final String sql;
		private final Object value;

		Criterion(String sql, Object value)
		{
			this.sql = sql;
			this.value = value;
		}

		String getSql()
		{
			return sql;
		}

		Object getValue()
		{
			return value;
		}
	}
}
