package kd.epm.eb.olap.utils;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * The order in which rules must run: an edge goes from a rule to every rule whose right side reads cells that its
 * left side writes (same dataset, members overlapping on every dimension both restrict).
 */
public class RuleGraphUtils {

    private RuleGraphUtils() {
    }

    /**
     * The dependency graph of the rules, one node per rule id. A read through a period or Prior offset reaches
     * other periods or members, which a trace splits apart; it orders the rules only where it closes no cycle.
     * Any other cycle between rules is an error naming the rules on it, as the callers' topological runs need an
     * acyclic graph.
     */
    public static MutableGraph<Long> buildDagGraph(List<RuleDto> rules) {
        // Self loops are refused, and a rule is never compared with itself below, so a rule
        // reading what it writes gets no edge.
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        rules.forEach(rule -> graph.addNode(rule.getId()));
        List<RuleDto[]> offsetEdges = new ArrayList<>();
        for (RuleDto writer : rules) {
            for (RuleDto reader : rules) {
                if (writer.getId().equals(reader.getId())) {
                    continue;
                }
                if (reads(reader, writer, false)) {
                    graph.putEdge(writer.getId(), reader.getId());
                } else if (reads(reader, writer, true)) {
                    offsetEdges.add(new RuleDto[]{writer, reader});
                }
            }
        }
        // Only plain edges are in the graph here. Nodes between two cycles are also kept and
        // named.
        Set<Long> cycle = cycleNodes(graph);
        if (!cycle.isEmpty()) {
            // The TreeSet sorts the rule numbers, so the same cycle always gives the same message.
            Set<String> numbers = rules.stream().filter(r -> cycle.contains(r.getId())).map(RuleDto::getNumber)
                    .collect(Collectors.toCollection(TreeSet::new));
            throw new KDBizException(ResManager.loadResFormat("业务规则%1之间存在循环引用，请检查。", "RuleGraphUtils_0", "epm-eb-olap",
                    String.join(",", numbers)));
        }
        for (RuleDto[] edge : offsetEdges) {
            // The offset edge is added only if the reader cannot already reach the writer, which
            // would close a cycle. Earlier added offset edges count, so list order decides between
            // two conflicting ones.
            if (!Graphs.reachableNodes(graph, edge[1].getId()).contains(edge[0].getId())) {
                graph.putEdge(edge[0].getId(), edge[1].getId());
            }
        }
        return graph;
    }

    /**
     * Whether a right item of the reader reads a cell of the writer's left side: with offsetItems, only items read
     * through an offset are looked at (their offset dimension then unrestricted), otherwise only the others.
     */
    private static boolean reads(RuleDto reader, RuleDto writer, boolean offsetItems) {
        Map<String, Set<String>> written = writer.getLeftMembers();
        Map<String, Map<String, Set<String>>> rightMembers = reader.getRightMembers();
        String bpDim = SysDimensionEnum.BudgetPeriod.getNumber();
        for (RuleRightItemDto item : reader.getRuleRightItemDto()) {
            // A null dataset on either side counts as the same dataset.
            Long datasetId = item.getDataSetId() == null ? reader.getDataSetId() : item.getDataSetId();
            if (datasetId != null && writer.getDataSetId() != null && !datasetId.equals(writer.getDataSetId())) {
                continue;
            }
            boolean bpShift = item.getPeriodOffset() != null || item.isYearOffsetVar();
            Map<String, Integer> priorOffsetMap = reader.getPriorOffsetMap();
            String priorDim = priorOffsetMap != null && priorOffsetMap.get(item.getMemberKey()) != null ? reader.getPriorOffsetDim() : null;
            // Each pass looks only at its own kind of item: offset items with offsetItems, the
            // others without.
            if (offsetItems != (bpShift || priorDim != null)) {
                continue;
            }
            Map<String, Set<String>> read = rightMembers == null ? null : rightMembers.get(item.getMemberKey());
            boolean overlap = true;
            for (Map.Entry<String, Set<String>> entry : written.entrySet()) {
                String dim = entry.getKey();
                // With && binding first, this skips BudgetPeriod only for a period shift, and
                // skips the Prior dimension. dim.equals(null) is false, so a null priorDim skips
                // nothing.
                if (bpShift && bpDim.equals(dim) || dim.equals(priorDim)) {
                    continue;
                }
                Set<String> readSet = read == null ? null : read.get(dim);
                if (readSet == null || readSet.isEmpty()) {
                    // a dimension the item does not name is read at the member of the cell being calculated
                    readSet = reader.getLeftMembers().get(dim);
                }
                // A missing or empty set on either side means unrestricted and never separates.
                // Only two named sets with no member in common rule out the overlap.
                if (readSet != null && !readSet.isEmpty() && entry.getValue() != null && !entry.getValue().isEmpty()
                        && Collections.disjoint(readSet, entry.getValue())) {
                    overlap = false;
                    break;
                }
            }
            if (overlap) {
                return true;
            }
        }
        return false;
    }

    /** The nodes left after repeatedly dropping those without predecessors or successors: empty when acyclic. */
    private static Set<Long> cycleNodes(MutableGraph<Long> graph) {
        // The removal works on a copy, so the caller's graph keeps all its nodes.
        MutableGraph<Long> rest = Graphs.copyOf(graph);
        Set<Long> ends;
        do {
            // A node without a predecessor or successor cannot lie on a cycle. Removing it can
            // expose more such nodes, so the loop runs until a pass removes none.
            ends = rest.nodes().stream().filter(n -> rest.inDegree(n) == 0 || rest.outDegree(n) == 0).collect(Collectors.toSet());
            ends.forEach(rest::removeNode);
        } while (!ends.isEmpty());
        return rest.nodes();
    }
}
