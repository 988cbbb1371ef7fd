// Stand-in for the host server's (WSM) criteria queries: the entry point, and the mapping of a
// property name to its column.
package axs.xatlas.criterion;

import axs.xatlas.ExternalUser;
import axs.xatlas.InternalUser;

public class Query
{
	/** InternalUser.class or ExternalUser.class */
	public static Criteria criteriaFor(Class<?> entity)
	{
		return new Criteria(entity == ExternalUser.class ? ExternalUser.TABLE : InternalUser.TABLE);
	}

	public static String asc(String property)
	{
		return column(property) + " asc";
	}

	/** "image" and "image.id" are image_id, other names go camelCase to snake_case (idSubComp: id_sub_comp). */
	static String column(String property)
	{
		if (property == null || !property.matches("[A-Za-z_][A-Za-z0-9_]*(\\.id)?"))
			throw new IllegalArgumentException("Not a property: " + property);
		if (property.endsWith(".id"))
			property = property.substring(0, property.length() - 3);
		String col = property.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
		return col.equals("image") ? "image_id" : col;
	}
}
