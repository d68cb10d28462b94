package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The metadata of one model read from the platform store: its datasets, dimensions, views and members.
 * A view id of null or 0 means the dimension's own tree. Lookups of what is not there give null (or an
 * empty collection).
 */
public interface IModelCacheHelper {

    Model getModelobj();

    Dimension getDimension(String dimNumber);

    Dimension getDimension(Long dimensionId);

    Dataset getDataSet(Long datasetId);

    /** The dataset's dimensions in order. */
    List<Dimension> getDimensionList(Long datasetId);

    /**
     * Keyed by dimension number.
     */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    String[] getDimensionNums(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);

    /** Dimension number to view id of the dataset. */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    /** Dimension number to view id of the datasets of a business model. */
    Map<String, Long> getViewsByBusModel(Long bizModelId);

    /**
     * Null when the number is not in that tree.
     */
    Member getMember(String dimNumber, Long viewId, String number);

    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** The members a member condition takes: the member with the range of RangeEnum's index. */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    List<Member> getMembers(String dimNumber, Long viewId, Collection<String> numbers);

    List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> numbers);

    /** The member in the business model's view of the dimension, else in the own tree, else in any view. */
    Member getMemberByAnyView(Long bizModelId, String dimNumber, String number);

    /** The member in the dimension's own tree, else in any of its views. */
    Member getMemberByAnyView(String dimNumber, String number);

    Member getRootMember(String dimNumber, Long viewId);

    /** The numbers of the leaves below a member, in its tree. */
    Set<String> getLeafOfNumbers(Member member);

    /** The ancestors of the member in a view (or the own tree), nearest first, the member itself first if asked. */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** The member of the same level the offset away in tree order (for periods: N periods later or earlier). */
    Member getMemberOffset(String dimNumber, String number, int offset);

    /** The member of the given level the offset away from the member (or from its ancestor at that level). */
    Member getMemberOffsetByLevel(String dimNumber, Long viewId, String number, int offset, int level);

    /**
     * The budget period the offset of years away from a period's year: the period of that year named by the
     * defined period (its part after the last '.', such as Q1 or M03), else the same period as the one given
     * (FY2024.M03 + 1 year = FY2025.M03); for a year with no defined period, the year.
     */
    Member getMemberOffsetByYearOffset(String dimNumber, Long viewId, String periodNumber, int offset, String definePeriod);

    /** The members of the same level between two members in tree order, the two included if asked. */
    List<Member> getMemberBetween(String dimNumber, String fromNumber, String toNumber, boolean include);

    /** Budget period number to the number of its year (a year maps to itself). */
    Map<String, String> getBpMemberYearMap();

    /** Year number to the numbers of the year and all its periods. */
    Map<String, Set<String>> getBpMemberSetMap();
}
