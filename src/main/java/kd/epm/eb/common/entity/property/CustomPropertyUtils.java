package kd.epm.eb.common.entity.property;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Custom property helpers.
 */
public class CustomPropertyUtils {

    private CustomPropertyUtils() {
    }

    /**
     * Whether members held in this member entity can carry custom property values: some dimension whose
     * members it holds has a custom property defined.
     */
    public static boolean hasCustomPropertyByEntityNumber(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        QFilter filter = new QFilter("membermodel", "=", entityNumber);
        // Dimensions on the default member entity may store an empty membermodel, so those rows
        // are matched too.
        if (Dimension.DEFAULT_MEMBER_MODEL.equals(entityNumber)) {
            filter.or("membermodel", "=", "");
        }
        Object[] dimensionIds = QueryServiceHelper.query("eb_dimension", "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).toArray();
        // When no dimension uses the entity, the result is false and the property query is never
        // sent.
        return dimensionIds.length > 0
                && QueryServiceHelper.exists("eb_customproperty", new QFilter("dimension", "in", dimensionIds).toArray());
    }
}
