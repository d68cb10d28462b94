package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.shrek.standin.ShrekCube;
import kd.epm.eb.shrek.standin.ShrekServer;

/**
 * The module's gateway to the OLAP server: cells, ranges and rules turned into calls on the server's cubes.
 */
public class BgmdShrekDao {

    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    /**
     * Created eagerly when the class loads. Every caller shares this one instance.
     */
    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    private BgmdShrekDao() {
    }

    /**
     * Runs rules on a cube: each pair is the left side ("Dim@M" of the main dimension) and the right side
     * in the server's short form, calculated for the cells of calcInfos (dimension -> members).
     */
    public void calcRule(Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcInfos,
                         List<Pair<String, String>> rules, boolean addLog, OlapExecuteOption option) {
        // Resolved once before the loop, so every rule writes into the same cube.
        ShrekCube cube = getOrCreateCube(model, cubeNumber);
        for (Pair<String, String> rule : rules) {
            // The check includes '@', so main dimension "A" rejects a left side like "AB@x". A
            // failing rule stops the loop, but the rules before it are already calculated.
            if (!rule.getLeft().startsWith(mainDimNumber + "@")) {
                throw new KDBizException(ResManager.loadResFormat("规则左侧“%1”不是主维度“%2”的成员。",
                        "BgmdShrekDao_0", "epm-eb-olap", rule.getLeft(), mainDimNumber));
            }
            // A null option means no full compute. The count is only logged, never returned.
            int count = cube.calc(rule.getLeft(), rule.getRight(), calcInfos, option != null && option.isFullComputeMode());
            if (addLog) {
                log.info("calcRule " + cubeNumber + ": " + rule.getLeft() + " = " + rule.getRight() + ", cells written: " + count);
            }
        }
    }

    /** The distinct member rows of the dimensions among the cube's cells within the range. */
    public List<String[]> distinct(Model model, String cubeNumber, List<String> dims, Map<String, Set<String>> range) {
        // Reading never creates a cube. An unknown cube gives an empty list.
        ShrekCube cube = ShrekServer.get().getCube(cubeNumber);
        return cube == null ? new ArrayList<>(0) : cube.distinct(dims, range);
    }

    /** The cells within the member sets per dimension; each cell's members in the order of dims. */
    public List<BGCell> query(String cubeNumber, List<String> dims, Map<String, Set<String>> memberInfo) {
        ShrekCube cube = ShrekServer.get().getCube(cubeNumber);
        if (cube == null) {
            return new ArrayList<>(0);
        }
        List<BGCell> cells = new ArrayList<>();
        for (Map.Entry<String[], Object> cell : cube.select(memberInfo)) {
            // LinkedHashMap keeps the members in the order of dims.
            Map<String, String> members = new LinkedHashMap<>();
            for (String dim : dims) {
                // A dimension the cube lacks becomes a null member in the cell rather than an
                // error.
                int i = cube.getDims().indexOf(dim);
                members.put(dim, i < 0 ? null : cell.getKey()[i]);
            }
            cells.add(new BGCell(members, cell.getValue()));
        }
        return cells;
    }

    /** Stores the cells in the cube of the dims (a later save overwrites, a null value clears). */
    public void save(String cubeNumber, List<String> dims, List<BGCell> cells) {
        // Saving creates the cube over dims when it does not exist yet.
        ShrekCube cube = ShrekServer.get().getOrCreateCube(cubeNumber, dims);
        for (BGCell cell : cells) {
            cube.save(cell.getMemberMap(), cell.getValue());
        }
        // The audit event is only logged. A save without a context still stores its cells.
        SaveDataContext context = OlapContext.getSaveDataContext();
        log.info("save " + cubeNumber + ": " + cells.size() + " cells" + (context == null ? "" : ", event " + context.getAuditEvent().getCode()));
    }

    /** The cube, created over its dataset's dimensions when nothing was stored in it yet. */
    private ShrekCube getOrCreateCube(Model model, String cubeNumber) {
        // An existing cube returns at once, so the dataset query runs only for a cube not created
        // yet.
        ShrekCube cube = ShrekServer.get().getCube(cubeNumber);
        if (cube != null) {
            return cube;
        }
        // Scans the model's datasets for one with this cube number. The first match gives the
        // cube's dimensions, in the dataset's order.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number", new QFilter("model", "=", model.getId()).toArray())) {
            Dataset dataset = ModelCacheContext.getOrCreate(model.getId()).getDataSet(row.getLong("id"));
            if (dataset != null && cubeNumber.equals(dataset.getCubeNumber())) {
                List<String> dims = new ArrayList<>();
                dataset.getDimensions().forEach(dim -> dims.add(dim.getNumber()));
                return ShrekServer.get().getOrCreateCube(cubeNumber, dims);
            }
        }
        // No dataset of the model owns this cube number. The business error names the cube.
        throw new KDBizException(ResManager.loadResFormat("多维数据库中不存在Cube“%1”。", "BgmdShrekDao_1", "epm-eb-olap", cubeNumber));
    }
}
