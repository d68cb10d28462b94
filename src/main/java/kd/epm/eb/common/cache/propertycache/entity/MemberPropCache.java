/*
 * Holds, for one model, its dimensions' custom properties, their stored values and the members
 * that carry each value. The constructor reads everything at once through makeSureNew, which
 * rebuilds three maps from the store and assigns them at the end; the getters only read those
 * maps. Dimensions and members are resolved through the model cache from ModelCacheContext, so a
 * property whose dimension that cache lacks is left out.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom properties of a model's dimensions, their values and which members hold each value, read
 * from the store: eb_customproperty, eb_custompropertyvalue and the members' "propertyentry" rows.
 */
public class MemberPropCache {

    private final Long modelId;
    /**
     * makeSureNew replaces this whole; it is empty until the first read.
     */
    private Map<String, List<CustomProperty>> propsByDim = Collections.emptyMap();
    private Map<Long, List<CustomPropertyValue>> valuesByDim = Collections.emptyMap();
    /**
     * Maps a property value id to the ids of the members that hold that value.
     */
    private Map<Long, Set<Long>> membersByValue = Collections.emptyMap();

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        makeSureNew();
    }

    /** Reads the properties, values and member values again, so that what is stored now is what the cache holds. */
    public synchronized void makeSureNew() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<CustomProperty>> props = new HashMap<>();
        Map<Long, CustomProperty> propById = new HashMap<>();
        Map<Long, Long> dimByProp = new HashMap<>();
        for (DynamicObject p : QueryServiceHelper.query("eb_customproperty", "id,dimension,number,name,type",
                new QFilter("model", "=", modelId).toArray(), "dseq,id")) {
            Dimension dim = modelCache.getDimension(p.getLong("dimension"));
            if (dim != null) {
                CustomProperty prop = new CustomProperty(p.getLong("id"), p.getString("number"), p.getString("name"), p.getString("type"));
                props.computeIfAbsent(dim.getNumber(), k -> new ArrayList<>()).add(prop);
                propById.put(prop.getId(), prop);
                dimByProp.put(prop.getId(), dim.getId());
            }
        }
        Map<Long, List<CustomPropertyValue>> values = new HashMap<>();
        int order = 0;
        // No values are queried when no property belongs to a loaded dimension.
        if (!propById.isEmpty()) {
            for (DynamicObject v : QueryServiceHelper.query("eb_custompropertyvalue", "id,property,number,name",
                    new QFilter("property", "in", propById.keySet()).toArray(), "property,dseq,id")) {
                CustomProperty prop = propById.get(v.getLong("property"));
                values.computeIfAbsent(dimByProp.get(prop.getId()), k -> new ArrayList<>())
                        .add(new CustomPropertyValue(v.getLong("id"), v.getString("number"), v.getString("name"), prop, ++order));
            }
        }
        Map<Long, Set<Long>> holders = new HashMap<>();
        // Only dimensions with at least one value have their members loaded, each from its
        // dimension's member entity together with its propertyentry rows.
        for (Long dimId : values.keySet()) {
            Dimension dim = modelCache.getDimension(dimId);
            for (DynamicObject m : BusinessDataServiceHelper.load(dim.getMemberModel(), "id,propertyentry",
                    new QFilter("dimension", "=", dimId).toArray())) {
                for (DynamicObject entry : m.getDynamicObjectCollection("propertyentry")) {
                    // A member is listed once per value, even when several of its entries hold
                    // that value.
                    holders.computeIfAbsent(entry.getLong("propertyvalue"), k -> new LinkedHashSet<>()).add(m.getLong("id"));
                }
            }
        }
        // Each map is built in a local and assigned here, so a getter never sees a half-built map.
        this.propsByDim = props;
        this.valuesByDim = values;
        this.membersByValue = holders;
    }

    public List<CustomProperty> getPropertiesByDim(String dimNumber) {
        return propsByDim.getOrDefault(dimNumber, Collections.emptyList());
    }

    public CustomProperty getProperty(String dimNumber, String propNumber) {
        return getPropertiesByDim(dimNumber).stream().filter(p -> p.getNumber().equals(propNumber)).findFirst().orElse(null);
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimensionId) {
        return valuesByDim.getOrDefault(dimensionId, Collections.emptyList());
    }

    /** A value of a property of a dimension, by its number, else by its name. */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String value) {
        CustomProperty prop = getProperty(dimNumber, propNumber);
        Dimension dim = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (prop == null || dim == null || value == null) {
            return null;
        }
        CustomPropertyValue byName = null;
        for (CustomPropertyValue v : getPropertyValuesByDim(dim.getId())) {
            // Properties are compared by identity, which works because values point at the
            // property objects built in the same read. A number match returns at once; otherwise
            // the first name match is returned.
            if (v.getProp() == prop && value.equals(v.getNumber())) {
                return v;
            }
            if (byName == null && v.getProp() == prop && value.equals(v.getName())) {
                byName = v;
            }
        }
        return byName;
    }

    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propValueId) {
        return getMembersByPropValues(dimensionId, viewId, Collections.singletonList(propValueId));
    }

    /** The members (as the view holds them) that hold any of the values, value by value. */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, List<Long> propValueIds) {
        Dimension dim = ModelCacheContext.getOrCreate(modelId).getDimension(dimensionId);
        List<Member> members = new ArrayList<>();
        // An unknown dimension gives an empty list. Members come value by value in holder order. A
        // member holding two of the values is listed twice, and a member that is not in the view
        // is skipped.
        for (Long valueId : dim == null ? Collections.<Long>emptyList() : propValueIds) {
            for (Long memberId : membersByValue.getOrDefault(valueId, Collections.emptySet())) {
                Member member = dim.getMember(viewId, memberId);
                if (member != null) {
                    members.add(member);
                }
            }
        }
        return members;
    }
}
