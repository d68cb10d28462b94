package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * One cube cell: the member number of each dimension (dimension number -> member number) and its value.
 * A cleared cell keeps the value it had as oldValue.
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 4716563226981529163L;

    /**
     * Held as given, not copied, so the caller's later changes show in the cell.
     */
    private final Map<String, String> memberMap;
    private Object value;
    private Object oldValue;
    /**
     * Set once when the cell is made. setValue does not refresh it.
     */
    private final long updateTime = System.currentTimeMillis();

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    /** When the cell was made, in milliseconds. */
    public long getUpdateTime() {
        return updateTime;
    }

    /** The cell's members in the order of the given dimensions, joined with '!'. */
    public String getKey2(List<Dimension> dimensions) {
        StringBuilder key = new StringBuilder();
        for (Dimension dimension : dimensions) {
            // Every member, the last included, is followed by '!'. For example, dimensions [E, A]
            // give "E1!A1!", and a dimension missing from the cell adds "null!".
            key.append(memberMap.get(dimension.getNumber())).append('!');
        }
        return key.toString();
    }

    @Override
    public String toString() {
        return memberMap + "=" + value + (oldValue == null ? "" : " (was " + oldValue + ")");
    }
}
